/*
 * Binds a Contacts cursor to list rows through the inner ContactsAdapter. It turns row taps and
 * the two row buttons into calls on one OnActionListener, each carrying the contact id of the
 * touched row. setAdapter builds the adapter once and swaps cursors into it afterwards.
 * setListType and the application's contact flag decide, at bind time, which buttons and photos a
 * row shows.
 */
package jp.ralnetro.android.smartphonebook.activity.parts;

import account.model.ContactRow;

import app.log.StringUtils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import jp.ralnetro.android.smartphonebook.R;
import jp.ralnetro.android.smartphonebook.common.SPBApplication;

/**
 * Contact list over a Contacts cursor (ContactRow columns). A tap opens the contact, the phone
 * button its numbers, the mail button its mail addresses and profiles, and a long press on the
 * mail button its mail addresses only. In the SELECT list the buttons are hidden and a tap is the
 * picker's action.
 */
public class ContactsList extends ListView implements AdapterView.OnItemClickListener {

    /**
     * Callbacks for the row actions; each receives the contact id of the row that was touched.
     */
    public interface OnActionListener {
        void openDetail(Integer contactId);

        void onPhoneSelected(Integer contactId);

        void onGroupSelected(Integer contactId);

        void onGroupLongSelected(Integer contactId);
    }

    /** Listener of the SELECT list: a tap is onAction. */
    public static class ContactActionListener implements OnActionListener {
        /**
         * These four methods are empty hooks for subclasses; this list reaches only onAction, and
         * only through openDetail.
         */
        public void onEdit(Integer contactId) {
        }

        public void onDelete(Integer contactId) {
        }

        public void onAction(Integer contactId) {
        }

        public void onDetail(Integer contactId) {
        }

        @Override
        public void openDetail(Integer contactId) {
            onAction(contactId);
        }

        @Override
        public void onPhoneSelected(Integer contactId) {
        }

        @Override
        public void onGroupSelected(Integer contactId) {
        }

        @Override
        public void onGroupLongSelected(Integer contactId) {
        }
    }

    public enum ListType {
        SELECT
    }

    private OnActionListener actionListener = null;
    /**
     * Null means the normal list; only SELECT changes what bindView shows.
     */
    private ListType listType = null;

    public ContactsList(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemClickListener(this);
    }

    public void setOnActionListener(OnActionListener listener) {
        this.actionListener = listener;
    }

    public void setListType(ListType listType) {
        this.listType = listType;
    }

    /** Shows the rows of the cursor; the cursor stays the caller's (it is not closed here). */
    public void setAdapter(Cursor cursor) {
        // The first call creates the one adapter; later calls keep it and only swap in the new
        // cursor.
        if (getAdapter() == null) {
            // This calls ListView's setAdapter(ListAdapter), not this method, because the argument
            // is an adapter rather than a Cursor.
            setAdapter(new ContactsAdapter(getContext(), cursor));
        } else {
            ((ContactsAdapter) getAdapter()).swapCursor(cursor);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (actionListener != null) {
            // The id is the row id that CursorAdapter takes from the cursor's _id column, narrowed
            // from long to int; with no listener the tap is dropped.
            actionListener.openDetail((int) id);
        }
    }

    private class ContactsAdapter extends CursorAdapter {

        ContactsAdapter(Context context, Cursor cursor) {
            // autoRequery is false, so a change in the data does not make the adapter requery the
            // cursor; fresh rows come in through setAdapter.
            super(context, cursor, false);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = LayoutInflater.from(context).inflate(R.layout.list_contact_item, parent, false);
            // The photo slot's visibility is fixed when the row view is inflated; bindView fills
            // it only when the same flag is set.
            view.findViewById(R.id.list_contact_photo).setVisibility(
                    SPBApplication.getInstance().isContactFlag() ? VISIBLE : GONE);
            // Focusable buttons would keep the row's tap from reaching the list.
            view.findViewById(R.id.list_contact_phone).setFocusable(false);
            view.findViewById(R.id.list_contact_mail).setFocusable(false);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Final so that the click listeners made below capture this row's id; they are
            // replaced on every bind, so a recycled view never reports its previous contact.
            final Integer contactId = ContactRow.getId(cursor);
            String name = ContactRow.getDisplayName(cursor);
            ((TextView) view.findViewById(R.id.list_contact_name)).setText(
                    StringUtils.isNotEmpty(name) ? name : context.getString(R.string.none));

            if (SPBApplication.getInstance().isContactFlag()) {
                Bitmap photo = ContactRow.getPhotoThumbnail(context, cursor);
                ImageView photoView = view.findViewById(R.id.list_contact_photo);
                if (photo != null) {
                    photoView.setImageBitmap(photo);
                } else {
                    photoView.setImageResource(R.drawable.favorite_default_avatar);
                }
            }

            boolean select = ListType.SELECT.equals(listType);
            View phone = view.findViewById(R.id.list_contact_phone);
            // The phone button shows only outside SELECT and when the contact has a number; the
            // mail button below checks only SELECT.
            phone.setVisibility(!select && ContactRow.hasPhoneNumber(cursor) ? VISIBLE : GONE);
            phone.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (actionListener != null) {
                        actionListener.onPhoneSelected(contactId);
                    }
                }
            });
            View mail = view.findViewById(R.id.list_contact_mail);
            mail.setVisibility(select ? GONE : VISIBLE);
            mail.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (actionListener != null) {
                        actionListener.onGroupSelected(contactId);
                    }
                }
            });
            // Returning true consumes the long press, so the mail button's click does not also
            // fire.
            mail.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (actionListener != null) {
                        actionListener.onGroupLongSelected(contactId);
                    }
                    return true;
                }
            });
        }
    }
}
