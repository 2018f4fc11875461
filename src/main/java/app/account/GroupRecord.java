/*
 * Wraps one group record from JSON and writes it to the contacts groups table for the signed-in
 * account. The getters read single JSON fields; insert adds a new group row, and update changes
 * the row whose sync1 and sync2 match the record's group id and type value.
 */
package app.account;

import android.content.ContentValues;
import android.content.Context;

import account.AccountType;
import app.log.BitmapLoader;
import app.log.SafeJsonObject;
import app.prefs.AccountProvider;

import account.model.GroupColumns;

import org.json.JSONException;

public class GroupRecord {

    private SafeJsonObject json;

    public GroupRecord(Context context, String json) throws JSONException {
        SafeJsonObject mSafeJsonObject = new SafeJsonObject(json);
        this.json = mSafeJsonObject;
    }

    public AddressChangeState getChangeState() {
        return AddressChangeState.fromCode(this.json.getInt("change_state"));
    }

    public String getEditFlag() {
        return this.json.getString("edit_flg");
    }

    public Integer getGroupId() {
        return this.json.getInt("group_id");
    }

    public String getTime() {
        return this.json.getString("time");
    }

    /**
     * Formats the group name followed by its type in brackets, for example group_name "Team" and
     * group_type "share" give "Team[share]".
     */
    public String getGroupLabel() {
        StringBuilder mStringBuilder = new StringBuilder();
        mStringBuilder.append(this.json.getString("group_name"));
        mStringBuilder.append("[");
        mStringBuilder.append(this.json.getString("group_type"));
        mStringBuilder.append("]");
        return mStringBuilder.toString();
    }

    public AccountType getGroupType() {
        return AccountType.fromName(this.json.getString("group_type"));
    }

    /**
     * Returns false when there is no session or its state is NONE; otherwise true, including the
     * skipped case below, without checking the insert's result.
     */
    public boolean insert(Context context) {
        UserSession account = AccountProvider.getSession(context);
        if (account == null) {
            return false;
        }
        if (account.getState().equals(UserSession.SessionState.NONE)) {
            return false;
        }
        int groupId = this.json.getInt("group_id");
        AccountType groupType = AccountType.fromName(this.json.getString("group_type"));
        // The first private group is not stored as a row
        if (groupType.equals(AccountType.Private) && groupId == 1) {
            return true;
        }
        ContentValues ent = new ContentValues();
        ent.put("account_name", account.getId());
        ent.put("account_type", "SMART\u30a2\u30c9\u30ec\u30b9\u5e33");
        ent.put("title", this.json.getString("group_name"));
        // sync1 and sync2 hold the group id and type value that update later uses to find this
        // row.
        ent.put("sync1", Integer.valueOf(groupId));
        ent.put("sync2", groupType.getValue());
        ent.put("sync3", this.json.getString("time"));
        ent.put("deleted", Integer.valueOf(0));
        ent.put("dirty", Integer.valueOf(0));
        ent.put("sync4", this.json.getString("edit_flg"));
        context.getContentResolver().insert(BitmapLoader.addSyncAdapterFlag(GroupColumns.CONTENT_URI), ent);
        return true;
    }

    /**
     * Needs no session; returns true only when exactly one row matched id and type, so zero or
     * several matches give false.
     */
    public boolean update(Context context) {
        ContentValues ent = new ContentValues();
        ent.put("title", this.json.getString("group_name"));
        ent.put("sync3", this.json.getString("time"));
        ent.put("dirty", Integer.valueOf(0));
        ent.put("sync4", this.json.getString("edit_flg"));
        String groupId = Integer.toString(this.json.getInt("group_id"));
        String groupType = AccountType.fromName(this.json.getString("group_type")).getValue().toString();
        if (context.getContentResolver().update(BitmapLoader.addSyncAdapterFlag(GroupColumns.CONTENT_URI), ent, "sync1 = ? AND sync2 = ?", new String[]{groupId, groupType}) == 1) {
            return true;
        }
        return false;
    }
}
