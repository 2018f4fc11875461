package account.model;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.util.Pair;
import android.util.SparseArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import account.AccountType;
import app.log.ContactBatch;
import app.log.CursorColumns;
import app.log.SafeJsonObject;

/**
 * One group membership data row: data1 holds the group's row id, data_sync2 the group's type code.
 * On the server a contact's groups are a "group_list" of {group_id, group_type}; uploads send one
 * "group_list[]" pair of that JSON per group.
 */
public class ContactsUtil {

    private Integer groupId;

    public ContactsUtil(Cursor cursor) {
        this.groupId = cursor == null ? 0 : getGroupId(cursor);
    }

    public static Integer getGroupId(Cursor cursor) {
        return CursorColumns.getIntColumn(cursor, GroupMembership.GROUP_ROW_ID);
    }

    public static AccountType readAccountType(Cursor cursor) {
        return AccountType.fromCode(CursorColumns.getIntColumn(cursor, "data_sync2"));
    }

    public static ContentValues toContentValues(Cursor cursor) {
        ContentValues values = new ContentValues();
        values.put("mimetype", GroupMembership.CONTENT_ITEM_TYPE);
        values.put(GroupMembership.GROUP_ROW_ID, getGroupId(cursor));
        return values;
    }

    public static JSONArray readGroupList(SafeJsonObject json) {
        return json.has("group_list") ? json.optJSONArray("group_list") : null;
    }

    public static Integer readGroupId(SafeJsonObject json) {
        return json.getInt("group_id");
    }

    public static AccountType readGroupType(SafeJsonObject json) {
        return AccountType.fromCode(json.getInt("group_type"));
    }

    /** Nothing is written for the raw contact beyond its own row: memberships come from the group editor. */
    public static void appendSaveOperation(ContactBatch batch, Integer contactId) {
    }

    /** Adds the server group of the membership row when the group is one of groups; true if added. */
    public static boolean appendGroupsFromCursor(List params, Cursor cursor, SparseArray groups) {
        GroupColumns group = groups == null ? null : (GroupColumns) groups.get(getGroupId(cursor));
        if (group == null) {
            return false;
        }
        appendGroupMembership(params, group);
        return true;
    }

    public static void appendGroupMembership(List params, GroupColumns group) {
        addGroupEntry(params, group.getGroupId(), group.getAccountType());
    }

    /** Adds the group when it is a server group (it has a server id); true if added. */
    public static boolean isGroupInList(List params, GroupColumns group) {
        if (group.getGroupId() <= 0) {
            return false;
        }
        appendGroupMembership(params, group);
        return true;
    }

    /** The server's default group of the type: group id 0. */
    public static void appendDefaultGroup(List params, AccountType type) {
        addGroupEntry(params, 0, type);
    }

    public static void addEmptyProjection(List params, AccountType type) {
        params.add(new Pair<>("group_list[]", ""));
    }

    @SuppressWarnings("unchecked")
    private static void addGroupEntry(List params, int groupId, AccountType type) {
        JSONObject entry = new JSONObject();
        try {
            entry.put("group_id", groupId);
            entry.put("group_type", type.getValue());
        } catch (JSONException e) {
            return;
        }
        params.add(new Pair<>("group_list[]", entry.toString()));
    }

    public Integer getGroupId() {
        return groupId;
    }

    public void setGroupId(Integer groupId) {
        this.groupId = groupId;
    }

    /** Inserts the membership; a null raw contact id refers to the batch's first operation. */
    public void addInsertOperation(ContactBatch batch, Integer rawContactId) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(DataRow.CONTENT_URI)
                .withValue("mimetype", GroupMembership.CONTENT_ITEM_TYPE)
                .withValue(GroupMembership.GROUP_ROW_ID, groupId);
        if (rawContactId == null || rawContactId < 0) {
            builder.withValueBackReference(GroupMembership.RAW_CONTACT_ID, 0);
        } else {
            builder.withValue(GroupMembership.RAW_CONTACT_ID, rawContactId);
        }
        batch.add(builder.build());
    }
}
