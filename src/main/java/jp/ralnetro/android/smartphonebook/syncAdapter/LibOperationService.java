/*
 * Each queued intent carries a Bundle under "EXTRAS". onHandleIntent reads a SyncOperation ordinal
 * from it and calls the matching ContactsManager method with the ids, names and account it reads.
 * It then broadcasts a result named after the operation. getIds and getNames rebuild lists that
 * were sent as numbered keys.
 */
package jp.ralnetro.android.smartphonebook.syncAdapter;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import account.model.StringPair;
import app.data.ContactsManager;

/**
 * Carries out the contact operations that SmartSyncAdapter hands on, one at a time in the order
 * queued, through ContactsManager, and broadcasts each result to the screen that waits for it.
 */
public class LibOperationService extends IntentService {

    /**
     * Prefix of every broadcast action and result extra, giving for example the action
     * "jp.ralnetro.android.smartphonebook/DEL_CONTACT".
     */
    private static final String PREFIX = "jp.ralnetro.android.smartphonebook/";

    public LibOperationService() {
        super("LibOperationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getBundleExtra("EXTRAS");
        ContactsManager manager = ContactsManager.getInstance();
        // Bundle.getInt gives 0 when the key is absent, as for list operations that send only id0,
        // id1 and so on.
        Integer id = extras.getInt("id");
        String name = extras.getString("name");
        // Only the two MoveContact*OtherAccount cases use this account pair.
        StringPair account = new StringPair(extras.getString("account_name"), extras.getString("account_type"));
        Intent result = new Intent();
        String action;
        boolean success;
        switch (SmartSyncAdapter.SyncOperation.fromOrdinal(extras.getInt("operation"))) {
            case SaveContact:
                Integer contactId = manager.addRawContactForContact(id);
                // A negative id from addRawContactForContact means failure; the id is put in the
                // result even then.
                success = contactId.intValue() >= 0;
                result.putExtra(PREFIX + "EXTRA_CONTACT_ID", contactId.intValue());
                action = "SAVE_CONTACT";
                break;
            case DeleteContact:
                success = manager.deleteContactFromPrivate(id);
                action = "DEL_CONTACT";
                break;
            case DeleteContacts:
                success = manager.deleteContactsFromPrivate(getIds(extras, "id", "len"));
                action = "DEL_CONTACTS";
                break;
            case CopyContactPrivate:
                success = manager.copyContactToPrivateSingle(id, name);
                action = "COPY_CONTACT_PRIVATE";
                break;
            case CopyContactsPrivate:
                success = manager.copyContactsToPrivate(getIds(extras, "id", "len"), getNames(extras));
                action = "COPY_CONTACTS_PRIVATE";
                break;
            case UpdateGroupMember:
                // Here id is the group, and the enter and exit lists carry their own counts.
                success = manager.updateGroupMembership(id, getIds(extras, "enter", "enter_len"), getIds(extras, "exit", "exit_len"));
                action = "UPDATE_GROUP_MEMBER";
                break;
            case MoveContactPrivate:
                success = manager.copyContactToPrivate(id, name);
                action = "MOVE_CONTACT_PRIVATE";
                break;
            case MoveContactsPrivate:
                success = manager.copyContactsToPrivateAndRemove(getIds(extras, "id", "len"), getNames(extras));
                action = "MOVE_CONTACTS_PRIVATE";
                break;
            case MoveContactOtherAccount:
                success = manager.copyContactToAccount(id, name, account);
                action = "MOVE_CONTACT_OTHER";
                break;
            case MoveContactsOtherAccount:
                success = manager.copyContactsToAccount(getIds(extras, "id", "len"), getNames(extras), account);
                action = "MOVE_CONTACTS_OTHER";
                break;
            // An operation not listed returns with no broadcast, so nothing answers the waiting
            // screen.
            default:
                return;
        }
        result.setAction(PREFIX + action);
        // Limits delivery to receivers in this app's own package.
        result.setPackage(getPackageName());
        result.putExtra(PREFIX + "BROADCAST_RESULT", success ? "result_ok" : "result_fail");
        sendBroadcast(result);
    }

    /**
     * Lists arrive as numbered keys: key0, key1, ... and their count under lengthKey.
     */
    private static List getIds(Bundle extras, String key, String lengthKey) {
        // For example, len 2, id0 5 and id1 9 give [5, 9]; a missing length key reads as 0 and
        // gives an empty list.
        List ids = new ArrayList();
        for (int i = 0; i < extras.getInt(lengthKey); i++) {
            ids.add(extras.getInt(key + i));
        }
        return ids;
    }

    /**
     * Uses the same "len" as the ids, so name i belongs to id i; a missing name comes back as
     * null.
     */
    private static List getNames(Bundle extras) {
        List names = new ArrayList();
        for (int i = 0; i < extras.getInt("len"); i++) {
            names.add(extras.getString("name" + i));
        }
        return names;
    }
}
