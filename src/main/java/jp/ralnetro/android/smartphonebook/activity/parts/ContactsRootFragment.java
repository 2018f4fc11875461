/*
 * Hosts one child at a time in the contactsRoot container: a groups list first, then a
 * ContactsFragment for the group the user picks. The back key, or a tap on the title or sync
 * button in the contacts child, returns to the groups list. It passes sync state and refresh
 * requests on to the current child. The stored sync flag is also written into the arguments of
 * each new child.
 */
package jp.ralnetro.android.smartphonebook.activity.parts;

import android.Manifest;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;

import base.BaseFragment;
import app.log.LogBuilder;
import app.contacts.PermissionUtils;

import jp.ralnetro.android.smartphonebook.R;

public class ContactsRootFragment extends BaseFragment
        implements GroupsList.ActionListener,
        ContactsFragment.SyncListener

{
    /**
     * Key of the boolean argument that gives the starting sync state.
     */
    public enum GroupsSyncKey
    {
        IS_SYNCING,
    }

    private boolean mIsSyncing;
    private boolean mIsLegal;

    /**
     * The child currently in the container, or null before the first one is shown.
     */
    private BaseFragment mChildFragment = null;

    public ContactsRootFragment()
    {
        super();

        mChildFragment = null;

        mIsSyncing = false;
        mIsLegal = true;
    }

    /**
     * Shows the groups list only when there is no child, so a child restored on recreation stays
     * in place.
     */
    private void initView(View aView)
    {
        LogBuilder.debug().withPriority(Log.VERBOSE).withTag(getClass().getSimpleName()).withMessage("initView").log();

        if (mChildFragment == null)
        {
            showGroupsFragment();
        }
    }

    /**
     * Replaces the current child with a new groups list that starts with the current sync state
     * and reports group picks back here.
     */
    private void showGroupsFragment()
    {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        GroupsFragment ccf = new GroupsFragment();
        Bundle args = new Bundle();
        args.putBoolean(GroupsFragment.ExtraKeys.IS_SYNCING.name(), mIsSyncing);
        ccf.setArguments(args);
        ccf.setActionListener(this);
        mChildFragment = ccf;
        transaction.replace(R.id.contactsRoot, ccf);

        transaction.commit();
    }

    /**
     * A back key release is consumed only while a contacts child is shown, and it returns to the
     * groups list. Every other key goes to the base class.
     */
    @Override
    public boolean onKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP)
        {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
            {

                if (mChildFragment instanceof ContactsFragment) {
                    showGroupsFragment();
                    return true;
                }
            }
        }

        return super.onKeyEvent(event);
    }

    /**
     * Passes the new state to the current child before storing it, so children created later start
     * with it too.
     */
    @Override
    public void setSyncing(boolean aSyncing)
    {
        if (mChildFragment != null)
        {
            mChildFragment.setSyncing(aSyncing);
        }
        mIsSyncing = aSyncing;
    }

    @Override
    public void refreshContacts()
    {
        // Does nothing until a child has been shown.
        if (mChildFragment != null)
        {
            mChildFragment.refreshContacts();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        LogBuilder.debug().withPriority(Log.VERBOSE).withTag(getClass().getSimpleName()).withMessage("onCreateView").log();

        // On recreation the child restored by the child manager is kept and its listener set again.
        if (savedInstanceState != null)
        {
            LogBuilder.debug().withPriority(Log.VERBOSE).withTag(getClass().getSimpleName()).withMessage("savedInstanceState Not Null").log();
            mChildFragment = (BaseFragment) getChildFragmentManager().findFragmentById(R.id.contactsRoot);
            if (mChildFragment instanceof GroupsFragment)
            {
                ((GroupsFragment) mChildFragment).setActionListener(this);
            }
            else if (mChildFragment instanceof ContactsFragment)
            {
                ((ContactsFragment) mChildFragment).setSyncListener(this);
            }
        }

        // Requires arguments. This runs after a child is restored, so that child keeps the sync
        // state it had.
        mIsSyncing = getArguments().getBoolean(GroupsSyncKey.IS_SYNCING.name());

        if (!mIsLegal)
        {
            LogBuilder.debug().withPriority(Log.VERBOSE).withTag(getClass().getSimpleName()).withMessage("illegal case.").log();

            FragmentTransaction transaction = getParentFragmentManager().beginTransaction();

            transaction.remove(this);

            transaction.commit();

            return null;
        }

        if (!PermissionUtils.hasPermissions(getActivity(), Manifest.permission.READ_CONTACTS))
        {
            LogBuilder.debug().withPriority(Log.VERBOSE).withTag(getClass().getSimpleName()).withMessage("onCreateView has No Permission READ_CONTACTS ").log();
            return null;
        }

        View rootView = inflater.inflate(
                R.layout.contactsroot, container, false);

        initView(rootView);

        return rootView;
    }

    /**
     * Called by the contacts child on a title or sync tap; it returns to the groups list.
     */
    @Override
    public void onSelected()
    {
        showGroupsFragment();
    }

    /**
     * Builds a ContactsFragment with the argument keys that its onCreateView reads, and makes it
     * the current child in place of the groups list.
     */
    @Override
    public void onGroupSelected(Integer aId, String aTitle, String aName, String aType) {

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        ContactsFragment ccf = new ContactsFragment();
        Bundle args = new Bundle();
        args.putBoolean(ContactsFragment.ContactsSyncKey.IS_SYNCING.name(), mIsSyncing);
        args.putInt("GROUP_ID", aId);
        args.putString("ACCOUNT_NAME", aName);
        args.putString("ACCOUNT_TYPE", aType);
        ccf.setArguments(args);
        ccf.setSyncListener(this);
        mChildFragment = ccf;
        transaction.replace(R.id.contactsRoot, ccf);

        transaction.commit();
    }
}
