/*
 * Keeps the device contacts provider, an internal SQLite database and a server API client in step,
 * behind one shared instance. Contacts are read through ContactQueries and changed with
 * ContactBatch. They can be copied into other accounts, uploaded to the server by address id and
 * downloaded back into the app's own account, or moved into the internal database and restored
 * from it. Server calls go through the api field, which isApiReady fills on demand by logging in
 * again with the session that AccountProvider stores. Syncing takes two calls: syncIfNeeded builds
 * a SyncTaskRunner holding a group step, a contact step and an upload step, and each syncExecute2
 * call runs them in that order under one shared budget, returning a percentage or a negative code.
 * Long loops stop when the interrupted flag is set, or when no account of the app's type is left
 * on the device, in which case that account's contacts and groups are deleted.
 */
package app.data;

import account.model.BirthdayData;
import account.model.ContactReader;
import account.model.ContactRow;
import account.model.ContactsContractHelper;
import account.model.ContactsUtil;
import account.model.DataReader;
import account.model.EmailData;
import account.model.ExtendedProfileRow;
import account.model.GroupColumns;
import account.model.Nickname;
import account.model.Note;
import account.model.OrganizationRow;
import account.model.PhotoData;
import account.model.RelationData;
import account.model.StringPair;
import account.model.StructuredName;
import account.model.StructuredPostalRow;
import account.model.UrlEntry;

import app.account.AccountStatusResponse;
import app.account.AddressChangeState;
import app.account.AddressCheckResponse;
import app.account.AddressListResponse;
import app.account.AuthResponse;
import app.account.CompanyAddressTask;
import app.account.ConflictAddressTask;
import app.account.ContactOperations;
import app.account.ContactSink;
import app.account.CustomerAddressTask;
import app.account.DeleteAddressTask;
import app.account.DisplayFlags;
import app.account.GroupAddressTask;
import app.account.GroupRecord;
import app.account.LogoutTask;
import app.account.PrivateAddressTask;
import app.account.ProfileResult;
import app.account.ResultCode;
import app.account.ShareAddressTask;
import app.account.UpdateAddressTask;
import app.account.ProfileUpdateResult;
import app.account.UserSession;

import app.api.AddressKind;
import app.api.ApiClient;
import app.server.CarrierType;

import auth.AccountHelper;

import app.db.schema.ContactsContract2;
import app.db.schema.DataContract;

import app.db.upgrade.DataTable;
import app.db.upgrade.RawContactStore;

import androidx.loader.content.Loader;

import app.log.BitmapLoader;
import app.log.ContactBatch;
import app.log.CursorColumns;
import app.log.KeyStoreHelper;
import app.log.LogBuilder;
import app.log.SafeJsonObject;
import app.log.StringUtils;

import app.prefs.AccountProvider;

import app.query.AccountFilter;
import app.query.CallTypeFilter;
import app.query.ContactQuery;
import app.query.ContactQueryBuilder;
import app.query.ContactSelectionBuilder;

import account.AccountType;

import app.webdb.AccountQueries;
import app.webdb.AddressBookDatabase;
import app.webdb.AggregationExceptions;
import app.webdb.CallLogs;
import app.webdb.ContactQueries;
import app.webdb.ContactRepository;
import app.webdb.WebDbUpgrader;

import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.ralnetro.android.smartphonebooklib.common.CommonProvider;

import org.json.JSONException;

/**
 * 連絡先情報を管理するクラスです。
 */
public class ContactsManager {

    /**
     * Context passed to initialize. Every provider query, session read and API task in this class
     * uses it, and nothing here replaces it after construction.
     */
    private Context context = null;

    /**
     * Set once by initialize and never cleared here, so getInstance returns null until initialize
     * has run. copyContactToAccountWithPrivate and logout reach the manager through getInstance
     * rather than through this.
     */
    private static ContactsManager instance = null;

    /**
     * Public stop flag written by setInterrupted. downloadAndSaveContacts,
     * uploadOtherContactsBatch and the three sync steps poll it between records and return
     * INTERRUPTED_ERROR or -3 once it is set. Nothing in this class sets it back to false, so a
     * caller that set it must clear it before starting another sync.
     */
    public boolean interrupted = false;

    /**
     * Server client, null until loginToServer runs. isApiReady logs in again whenever it is null.
     * reLogin and downloadProfile set it back to null after a failed login, so the next call tries
     * again.
     */
    private ApiClient api = null;
    /**
     * Writable handle on the internal database, opened once in the constructor. unstarContact,
     * deleteRawContact, updateDataStarred and getProfileCursor read or write contacts and data
     * rows held here through getDatabase or directly.
     */
    private SQLiteDatabase database = null;

    /**
     * Contact values meant for the server, stored by setPendingContacts and sent by
     * addRawContactForContact, which fails while this is still null.
     */
    private List pendingContacts = null;

    /**
     * Private, so only initialize can build the instance. The internal database is opened before
     * WebDbUpgrader.upgrade is called, and both run once for the whole process.
     */
    private ContactsManager(Context context) {
        this.context = context;
        database = new AddressBookDatabase(context).getWritableDatabase();
        WebDbUpgrader.upgrade(context);
    }

    public static ContactsManager getInstance() {
        // Returns null if initialize has not run yet; callers must initialize first.
        return instance;
    }

    public static synchronized void initialize(Context context) {
        // The method is synchronized, so two threads arriving together cannot both see null and
        // build two managers. Later calls keep the first context and ignore their own.
        if (instance == null) {
            instance = new ContactsManager(context);
        }
    }

    /*
     * 同名のグループがアカウントになければ作成する
     */
    public boolean checkAccount(String groupName, StringPair account) {
        // False when the account already has a group of that name, or when the insert fails.
        List accounts = new ArrayList(1);
        // Only the given account's groups are read, at every account scope. The title comparison
        // is exact and case-sensitive, and a null groupName matches nothing, so addGroup is
        // attempted with it.
        accounts.add(account);
        SparseArray groups = getGroups(ContactQueryBuilder.create().setAccountScope(AccountType.All).setAccounts(accounts));
        // Example: with groups titled "Work" and "Home" and groupName "Work", the loop returns
        // false and addGroup is never called.
        for (int i = 0; i < groups.size(); i++) {
            if (groupName != null && groupName.equals(((GroupColumns) groups.valueAt(i)).getTitle())) {
                return false;
            }
        }
        // Reached only when no group title matched. The result is whatever
        // ContactRepository.createContact reports through addGroup.
        return addGroup(groupName, account);
    }

    /*
     * サーバー管理グループの所属変更をサーバーへ送信し，結果を端末に保存する
     */
    private boolean syncContactChanges(Integer groupId, List contactList, List deletedIds, SparseArray oldGroupList) {
        // Runs for groups that updateGroupMembership found in the server scope. Each listed
        // contact is first checked with ConflictAddressTask. A server-side change since its last
        // sync time, or a failed call, ends the method with false; contacts handled before it stay
        // sent. The server is sent the contact's full membership set, not a change: added contacts
        // send the target group plus their current groups, and removed contacts send every group
        // except the target.
        if (!isApiReady()) {
            return false;
        }

        // Local raw contacts looked up by address id. The map is built once and passed to every
        // downloadAndSaveContacts call, so downloaded records update the existing rows instead of
        // adding new ones.
        SparseArray syncedData = ContactQueries.getRawContactsById(context);
        // Address ids returned by UpdateAddressTask that still have to be downloaded. The list is
        // flushed whenever it grows past 100, and once more at the end of the method.
        List sendedIds = new ArrayList();

        // One payload list reused for every contact. It is cleared at the start of each contact so
        // that no entry carries over to the next one.
        List params = new ArrayList();
        if (contactList != null && contactList.size() > 0) {
            // Example: contactList [3,7] becomes "deleted = 0 AND contact_id IN(3,7)". Each id is
            // followed by a comma, and the last comma is replaced by the closing parenthesis. This
            // only works because the list was checked to be non-empty above.
            StringBuilder selection = new StringBuilder();
            selection.append("deleted = 0");
            selection.append(" AND ");
            selection.append("contact_id IN(");
            for (Integer id : (List<Integer>) contactList) {
                selection.append(id.toString());
                selection.append(",");
            }
            selection.setCharAt(selection.length() - 1, ')');

            // Every non-deleted raw contact of the listed contacts is processed, so a contact made
            // of two raw contacts is sent twice.
            Cursor contact = ContactQueries.queryRawContacts(context, selection.toString());
            if (contact != null) {
                try {
                    while (contact.moveToNext()) {
                        ConflictAddressTask conflict = new ConflictAddressTask();
                        conflict.getData().setAddressId(ContactsContractHelper.readAddressId(contact));
                        conflict.getData().setLastSyncTime(ContactsContractHelper.readSyncTime(contact));
                        api.execute(conflict);
                        // A failed conflict check aborts the whole group change. Nothing done
                        // earlier in this call is rolled back.
                        if (!conflict.getResponse().getStatus().equals(ResultCode.SUCCESS)) {
                            return false;
                        }
                        // Any state other than UNCHANGED means the server entry was edited since
                        // this device last synced it. The method then stops, so that edit is not
                        // overwritten.
                        if (!conflict.getResponse().getResult().getState().equals(AddressChangeState.UNCHANGED)) {
                            return false;
                        }

                        params.clear();
                        params.add(new Pair("address_id", ContactsContractHelper.readAddressId(contact).toString()));

                        // Adds the target group first. oldGroupList is the server-scope map built
                        // in updateGroupMembership, keyed by local group id.
                        ContactsUtil.appendGroupMembership(params, (GroupColumns) oldGroupList.get(groupId.intValue()));

                        String idFilter = String.valueOf(ContactsContractHelper.readRawContactId(contact));
                        // Only the name row and the membership rows of this raw contact go into
                        // the payload. Other kinds of data are not part of a membership update.
                        Cursor dataContacts = ContactQueries.queryData(context, "raw_contact_id = " + idFilter
                                + " AND (mimetype = 'vnd.android.cursor.item/name' OR mimetype = 'vnd.android.cursor.item/group_membership')");
                        if (dataContacts != null) {
                            try {
                                while (dataContacts.moveToNext()) {
                                    String mimeType = DataReader.getMimeType(dataContacts);
                                    if (mimeType.equals("vnd.android.cursor.item/name")) {
                                        StructuredName.appendFromCursor(params, dataContacts);
                                    } else if (mimeType.equals("vnd.android.cursor.item/group_membership")) {
                                        ContactsUtil.appendGroupsFromCursor(params, dataContacts, oldGroupList);
                                    }
                                }
                            } finally {
                                dataContacts.close();
                            }
                        }

                        UpdateAddressTask update = new UpdateAddressTask();
                        update.getData().setValues(params);
                        api.execute(update);
                        if (!update.getResponse().getStatus().equals(ResultCode.SUCCESS)) {
                            return false;
                        }
                        // The server's address id for the updated entry is queued. At 101 queued
                        // ids they are downloaded and saved, which keeps a single download request
                        // bounded.
                        sendedIds.add(update.getResponse().getResult());
                        if (sendedIds.size() > 100) {
                            if (!downloadAndSaveContacts(sendedIds, syncedData).equals(ResultCode.SUCCESS)) {
                                return false;
                            }
                            sendedIds.clear();
                        }
                    }
                } finally {
                    contact.close();
                }
            }
        }
        // The removal path uses the same conflict check and batching as the addition path. Only
        // the way the payload's groups are chosen differs.
        if (deletedIds != null && deletedIds.size() > 0) {
            StringBuilder selection = new StringBuilder();
            selection.append("deleted = 0");
            selection.append(" AND ");
            selection.append("contact_id IN(");
            for (Integer id : (List<Integer>) deletedIds) {
                selection.append(id.toString());
                selection.append(",");
            }
            selection.setCharAt(selection.length() - 1, ')');

            Cursor contact = ContactQueries.queryRawContacts(context, selection.toString());
            if (contact != null) {
                try {
                    // type and privateFlag are declared outside the loop and are reset at the
                    // start of each contact.
                    AccountType type = AccountType.Private;
                    boolean privateFlag = false;
                    while (contact.moveToNext()) {
                        type = AccountType.Private;
                        privateFlag = false;
                        ConflictAddressTask conflict = new ConflictAddressTask();
                        conflict.getData().setAddressId(ContactsContractHelper.readAddressId(contact));
                        conflict.getData().setLastSyncTime(ContactsContractHelper.readSyncTime(contact));
                        api.execute(conflict);
                        if (!conflict.getResponse().getStatus().equals(ResultCode.SUCCESS)) {
                            return false;
                        }
                        if (!conflict.getResponse().getResult().getState().equals(AddressChangeState.UNCHANGED)) {
                            return false;
                        }

                        params.clear();
                        params.add(new Pair("address_id", ContactsContractHelper.readAddressId(contact).toString()));

                        String idFilter = String.valueOf(ContactsContractHelper.readRawContactId(contact));
                        Cursor dataContacts = ContactQueries.queryData(context, "raw_contact_id = " + idFilter
                                + " AND (mimetype = 'vnd.android.cursor.item/name' OR mimetype = 'vnd.android.cursor.item/group_membership')");
                        if (dataContacts != null) {
                            try {
                                while (dataContacts.moveToNext()) {
                                    String mimeType = DataReader.getMimeType(dataContacts);
                                    if (mimeType.equals("vnd.android.cursor.item/name")) {
                                        StructuredName.appendFromCursor(params, dataContacts);
                                    } else if (mimeType.equals("vnd.android.cursor.item/group_membership")) {
                                        // The membership of the group being removed is skipped;
                                        // every other membership is kept in the payload.
                                        // privateFlag turns true once a kept group is of the
                                        // Private type.
                                        if (!groupId.equals(ContactsUtil.getGroupId(dataContacts))) {
                                            if (!privateFlag) {
                                                GroupColumns data = (GroupColumns) oldGroupList.get(ContactsUtil.getGroupId(dataContacts).intValue());
                                                if (data != null && data.getAccountType().equals(AccountType.Private)) {
                                                    privateFlag = true;
                                                }
                                            }
                                            ContactsUtil.appendGroupsFromCursor(params, dataContacts, oldGroupList);
                                        }
                                        // type is read from every membership row, including the
                                        // skipped one, so it ends up as the account type of the
                                        // last membership row seen.
                                        type = ContactsUtil.readAccountType(dataContacts);
                                    }
                                }
                            } finally {
                                dataContacts.close();
                            }
                        }
                        // When no Private-type group is kept, a default group for the last seen
                        // type is appended. A contact whose only membership was the target group
                        // therefore still carries one group in its payload.
                        if (!privateFlag) {
                            ContactsUtil.appendDefaultGroup(params, type);
                        }

                        UpdateAddressTask update = new UpdateAddressTask();
                        update.getData().setValues(params);
                        api.execute(update);
                        if (!update.getResponse().getStatus().equals(ResultCode.SUCCESS)) {
                            return false;
                        }
                        sendedIds.add(update.getResponse().getResult());
                        if (sendedIds.size() > 100) {
                            if (!downloadAndSaveContacts(sendedIds, syncedData).equals(ResultCode.SUCCESS)) {
                                return false;
                            }
                            sendedIds.clear();
                        }
                    }
                } finally {
                    contact.close();
                }
            }
        }

        // Flushes the last partial batch. When nothing was sent, for example because both lists
        // were empty, the method reports success without a download.
        if (sendedIds.size() > 0) {
            return downloadAndSaveContacts(sendedIds, syncedData).equals(ResultCode.SUCCESS);
        } else {
            return true;
        }
    }

    /*
     * API接続が未確立の場合は再ログインを試みる
     */
    private boolean isApiReady() {
        // A null api triggers reLogin, which only tries when the stored session is in the LOGIN
        // state. The second null check covers a reLogin that reports success without api being
        // set.
        if (api == null) {
            if (!reLogin()) {
                return false;
            }
            if (api == null) {
                return false;
            }
        }
        return true;
    }

    /*
     * サーバー情報を取得して保存し，前回の情報から変わっていればtrueを返す
     */
    private boolean updateServerInfo() {
        // Returns true when the display flags reported by the server differ from the stored ones,
        // which makes syncIfNeeded reset both sync times. On a failed request nothing is saved and
        // false is returned.
        AccountStatusResponse status = new AccountStatusResponse();
        // The display flags read before the request are compared with the ones in the response.
        // The comparison uses DisplayFlags.equals.
        api.execute(status);
        UserSession session = AccountProvider.getSession(context);
        DisplayFlags oldInfo = session.getDisplaySettings();
        if (status.getResult().getStatus().equals(ResultCode.SUCCESS)) {
            session.setDisplaySettings(status.getResult().getFlags());
            AccountProvider.saveSession(context, session);
            if (!oldInfo.equals(status.getResult().getFlags())) {
                return true;
            }
        }
        return false;
    }

    /*
     * 指定されたアドレスIDの連絡先をサーバーから取得して端末に保存する
     */
    private ResultCode downloadAndSaveContacts(List downloadList, SparseArray linkedContacts) {
        // Fetches the full records for downloadList in one AddressListResponse. Before each record
        // it checks that an account of the app's type still exists on the device and that the
        // interrupted flag is clear. It then either saves a new contact or updates the linked raw
        // contact. A null or empty list returns ERROR_OTHER without sending any request.
        Integer priority = 2;
        LogBuilder.debug().withPriority(priority).withTag("SYNC").withMessage("ContactsManager contactsDownloadAndSave()").log();
        if (downloadList != null && !downloadList.isEmpty()) {
            AddressListResponse download = new AddressListResponse(context);
            download.getData().setIds(downloadList);
            api.execute(download);
            if (!download.getResponse().getStatus().equals(ResultCode.SUCCESS)) {
                return download.getResponse().getStatus();
            }
            // The sink is fetched once per download and passed to every save and update in the
            // loop.
            ContactSink sink = ContactRepository.getContactsByType(context);
            for (ContactOperations record : download.getResponse().getResult()) {
                try {
                    // When the device no longer has an account of the app's type, its contacts and
                    // groups are deleted and NOT_LOGIN is returned. Records saved earlier in this
                    // loop are deleted along with them.
                    if (AccountManager.get(context).getAccountsByType("SMARTアドレス帳").length == 0) {
                        LogBuilder.debug().withPriority(priority).withTag("SYNC").withMessage("contactsDownloadAndSave while Loop break -2").log();
                        clearAccountData();
                        return ResultCode.NOT_LOGIN;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return ResultCode.INTERRUPTED_ERROR;
                }
                // Checked once per record, so a stop request takes effect between records, never
                // in the middle of one.
                if (isInterrupted()) {
                    return ResultCode.INTERRUPTED_ERROR;
                }
                ContactsContractHelper linked;
                // linkedContacts maps address id to the local raw contact. A null map, as
                // copyContactsToPrivate passes, treats every record as new.
                if (linkedContacts == null) {
                    linked = null;
                } else {
                    linked = (ContactsContractHelper) linkedContacts.get(record.getAddressId().intValue());
                }
                try {
                    if (linked == null) {
                        // With no linked raw contact the record is inserted as a new contact
                        // through the sink; otherwise the existing raw contact is rewritten.
                        record.saveNew(context, sink);
                        LogBuilder.debug().withPriority(priority).withTag("SYNC").withValue("連絡先追加", record.getAddressId()).withMessage(record.getDisplayName()).log();
                    } else {
                        record.updateContact(context, linked.getRawContactId(), sink);
                        LogBuilder.debug().withPriority(priority).withTag("SYNC").withValue("連絡先更新", record.getAddressId()).withMessage(record.getDisplayName()).log();
                    }
                    // Removes by value: getAddressId returns an Integer, so List.remove(Object) is
                    // chosen rather than remove(int). This changes the caller's list. Ids whose
                    // record threw JSONException stay in it.
                    downloadList.remove(record.getAddressId());
                } catch (JSONException e) {
                    LogBuilder.error().withPriority(priority).withException("JSONException", e).log();
                }
            }
            // At this point the status is SUCCESS, because any other status returned before the
            // loop. Per-record JSON errors do not change it.
            return download.getResponse().getStatus();
        }
        return ResultCode.ERROR_OTHER;
    }

    /*
     * 指定されたアドレスIDの連絡先をサーバーから取得し，お気に入り情報付きで端末に保存する
     */
    private ResultCode uploadOtherContactsBatch(List downloadList, SparseArray linkedContacts, List favoriteList) {
        // Same flow as downloadAndSaveContacts, with one difference: a record with no linked local
        // contact is saved through saveStarred with a favorite value. Linked records are updated
        // without touching favorites. Unlike downloadAndSaveContacts it does not remove saved ids
        // from downloadList, so uploadOtherContacts clears the list itself.
        Integer priority = 2;
        LogBuilder.debug().withPriority(priority).withTag("SYNC").withMessage("ContactsManager contactsDownloadAndSaveWithFavorite()").log();
        if (downloadList != null && !downloadList.isEmpty()) {
            AddressListResponse download = new AddressListResponse(context);
            download.getData().setIds(downloadList);
            api.execute(download);
            if (!download.getResponse().getStatus().equals(ResultCode.SUCCESS)) {
                LogBuilder.debug().withPriority(priority).withTag("SYNC").withMessage("contactsDownloadAndSaveWithFavorite OutputParam Error").log();
                return download.getResponse().getStatus();
            }
            ContactSink sink = ContactRepository.getContactsByType(context);
            // The account and interrupt checks run before each record, as in
            // downloadAndSaveContacts, with the same return codes.
            for (ContactOperations record : download.getResponse().getResult()) {
                try {
                    if (AccountManager.get(context).getAccountsByType("SMARTアドレス帳").length == 0) {
                        LogBuilder.debug().withPriority(priority).withTag("SYNC").withMessage("contactsDownloadAndSaveWithFavorite Not LOGIN State").log();
                        clearAccountData();
                        return ResultCode.NOT_LOGIN;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return ResultCode.INTERRUPTED_ERROR;
                }
                if (isInterrupted()) {
                    return ResultCode.INTERRUPTED_ERROR;
                }
                ContactsContractHelper linked;
                if (linkedContacts == null) {
                    linked = null;
                } else {
                    linked = (ContactsContractHelper) linkedContacts.get(record.getAddressId().intValue());
                }
                try {
                    if (linked == null) {
                        // Example: with favoriteList [51, 60], record 60 is saved with favorite 1
                        // and record 52 with 0. favoriteList holds address ids returned by the
                        // server, not device contact ids.
                        Integer favorite = 0;
                        if (favoriteList.contains(record.getAddressId())) {
                            favorite = 1;
                        }
                        record.saveStarred(context, sink, favorite);
                        LogBuilder.debug().withPriority(priority).withTag("SYNC").withValue("連絡先追加", record.getAddressId()).withMessage(record.getDisplayName()).log();
                        // A new record skips the update branch below; the two paths never both run
                        // for one record.
                        continue;
                    }
                    record.updateContact(context, linked.getRawContactId(), sink);
                    LogBuilder.debug().withPriority(priority).withTag("SYNC").withValue("連絡先更新", record.getAddressId()).withMessage(record.getDisplayName()).log();
                } catch (JSONException e) {
                    LogBuilder.error().withPriority(priority).withException("JSONException", e).log();
                }
            }
            // SUCCESS here as well, because other statuses returned before the loop.
            return download.getResponse().getStatus();
        }
        LogBuilder.debug().withPriority(priority).withTag("SYNC").withMessage("contactsDownloadAndSaveWithFavorite downloadList Error").log();
        return ResultCode.ERROR_OTHER;
    }

    /*
     * サーバーにログインし，成功時はセッション情報を保存する
     */
    private ResultCode loginToServer(CarrierType carrier, String companyId, String password, String token, UserSession.AccountType type) {
        // A new ApiClient replaces the old one before the request, so api stays non-null even when
        // this login fails. reLogin and downloadProfile reset it to null themselves;
        // loginWithCredentials and loginWithSession do not.
        api = new ApiClient(context);
        AuthResponse login = new AuthResponse();
        login.getParams().setServer(carrier);
        login.getParams().setEmail(companyId);
        login.getParams().setPassword(password);
        login.getParams().setApiToken(token);
        // getDeviceId may read the device id and save it into the stored session first. On success
        // the session is rebuilt below from these parameters and carries the same uuid.
        login.getParams().setUuid(getDeviceId());
        login.getParams().setModel(Build.MODEL);
        login.getParams().setVersion(Build.VERSION.RELEASE);
        api.executeLogin(login);
        // Only a successful login writes a session. It holds the LOGIN state, the credentials that
        // were sent, and the display flags, external services and account-move flag from the
        // response. A failed login leaves the previously stored session untouched.
        if (login.getResult().getStatus().equals(ResultCode.SUCCESS)) {
            UserSession session = new UserSession();
            session.setState(UserSession.SessionState.LOGIN);
            session.setServer(login.getParams().getServer());
            session.setId(login.getParams().getEmail());
            session.setPassword(login.getParams().getPassword());
            session.setToken(login.getParams().getApiToken());
            session.setUuid(login.getParams().getUuid());
            session.setDisplaySettings(login.getResult().getFlags());
            session.setAccountType(type);
            session.setServices(login.getResult().getExternalServices());
            session.setAccountMoveMenu(login.getResult().isAccountMoveMenuEnabled());
            AccountProvider.saveSession(context, session);
        }
        return login.getResult().getStatus();
    }

    /*
     * 指定された連絡先をMASTERから削除する
     */
    public boolean deleteContactsFromPrivate(List contactIds) {
        // For each non-deleted raw contact of the listed contacts: if it has a server address, it
        // is deleted on the server first, and only then is its local delete queued. A server
        // failure returns false; earlier server deletes stay done, and local deletes still queued
        // are not committed. A null or empty list returns false.
        if (contactIds != null && contactIds.size() > 0) {
            ContactBatch operations = new ContactBatch(context);

            StringBuilder selection = new StringBuilder();
            selection.append("deleted = 0");
            selection.append(" AND ");
            selection.append("contact_id IN(");
            for (Integer id : (List<Integer>) contactIds) {
                selection.append(id.toString());
                selection.append(",");
            }
            selection.setCharAt(selection.length() - 1, ')');

            // The IN list is built as in syncContactChanges, which is safe because the list was
            // checked to be non-empty.
            Cursor contact = ContactQueries.queryRawContacts(context, selection.toString());
            if (contact != null) {
                try {
                    while (contact.moveToNext()) {
                        if (ContactsContractHelper.hasAddress(contact)) {
                            // The API is needed only for contacts that have a server address, so
                            // contacts with no server address can be deleted while logged out.
                            if (!isApiReady()) {
                                return false;
                            }

                            DeleteAddressTask delete = new DeleteAddressTask();
                            delete.getData().setAddressId(ContactsContractHelper.readAddressId(contact));
                            api.execute(delete);
                            if (!delete.getResponse().getStatus().equals(ResultCode.SUCCESS)) {
                                return false;
                            }
                        }

                        // Queued for every raw contact, whether or not a server delete was needed.
                        ContactsContractHelper.appendDelete(operations, contact);

                        // Once more than 100 operations are queued, a commit is attempted to keep
                        // one provider batch bounded. A failed commit ends the method with false.
                        if (operations.size() > 100) {
                            if (!operations.commit()) {
                                return false;
                            }
                        }
                    }
                } finally {
                    contact.close();
                }
            }
            // Commits whatever is left. When no raw contact matched, nothing is queued and the
            // result is true.
            if (operations.size() > 0) {
                return operations.commit();
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /*
     * 指定された連絡先を指定アカウントにコピーし，MASTERから削除する
     */
    public boolean copyContactToAccount(Integer contactId, String displayName, StringPair accountType) {
        // Copies first and deletes second. If the copy fails, the original is untouched; if the
        // delete fails, the copy remains and false is returned.
        if (contactId != null && contactId.intValue() > 0 && accountType != null) {
            if (!copyContactToAccountWithPrivate(contactId, displayName, accountType)) {
                return false;
            }

            // The delete goes through deleteContactsFromPrivate, so a source contact with a server
            // address is also deleted on the server.
            if (!deleteContactFromPrivate(contactId)) {
                return false;
            }

            return true;
        } else {
            return false;
        }
    }

    /*
     * 指定されたグループとそのグループ所属関係を削除する
     */
    public boolean deleteGroupMemberships(List groupIds, boolean local) {
        // Builds one delete for all membership data rows pointing at the listed groups, plus one
        // delete per group row, and commits them together. A null or empty list returns true
        // without doing anything.
        ContactBatch operations = new ContactBatch(context);
        if (groupIds != null && groupIds.size() > 0) {
            StringBuilder selection = new StringBuilder();
            selection.append("mimetype = 'vnd.android.cursor.item/group_membership'");
            selection.append(" AND ");
            // Example: groupIds [4,9] give the membership selection "mimetype =
            // '...group_membership' AND data1 IN(4,9)" and the group deletes "_id = 4" and "_id =
            // 9".
            selection.append("data1 IN(");
            for (Integer id : (List<Integer>) groupIds) {
                selection.append(id.toString());
                selection.append(",");

                // With local set, each group URI is passed through BitmapLoader.addSyncAdapterFlag
                // before the delete. Both sync group sweeps pass true.
                Uri target = GroupColumns.CONTENT_URI;
                if (local) {
                    target = BitmapLoader.addSyncAdapterFlag(target);
                }
                operations.add(ContentProviderOperation.newDelete(target).withSelection("_id = " + id, null).build());
            }
            selection.setCharAt(selection.length() - 1, ')');

            // Inserted at index 0 so that the membership rows are deleted before the group rows in
            // the same batch.
            operations.add(0, ContentProviderOperation.newDelete(DataReader.CONTENT_URI).withSelection(selection.toString(), null).withSelection(selection.toString(), null).build());

            return operations.commit();
        } else {
            return true;
        }
    }

    /*
     * 指定された連絡先をSMARTアドレス帳にコピーし，元の連絡先を削除する
     */
    public boolean copyContactToPrivate(Integer contactId, String displayName) {
        if (contactId != null && contactId.intValue() > 0) {
            // copyContactToPrivateSingle uploads the contact as a new Private entry and downloads
            // it into the app's account before the original is touched.
            if (!copyContactToPrivateSingle(contactId, displayName)) {
                return false;
            }

            // The original is deleted through deleteContactsFromPrivate, which also deletes it on
            // the server if it had an address id.
            if (!deleteContactFromPrivate(contactId)) {
                return false;
            }

            return true;
        } else {
            return false;
        }
    }

    /*
     * 指定された連絡先をアドレス帳から削除(RawContacts)する
     */
    public boolean deleteRawContacts(List contactList) {
        // Deletes on the device only, with no server call, committing whenever more than 100
        // operations are queued. A null or empty list returns false, while a list that matches no
        // raw contact returns true.
        if (contactList != null && contactList.size() > 0) {
            ContactBatch operations = new ContactBatch(context);
            StringBuilder selection = new StringBuilder();
            selection.append("deleted = 0");
            selection.append(" AND ");
            selection.append("contact_id IN(");
            for (Integer id : (List<Integer>) contactList) {
                selection.append(id.toString());
                selection.append(",");
            }
            selection.setCharAt(selection.length() - 1, ')');

            // Every non-deleted raw contact of each listed contact is deleted, not only the first
            // one.
            Cursor contact = ContactQueries.queryRawContacts(context, selection.toString());
            if (contact != null) {
                try {
                    while (contact.moveToNext()) {
                        ContactsContractHelper.appendDelete(operations, contact);

                        if (operations.size() > 100) {
                            if (!operations.commit()) {
                                return false;
                            }
                        }
                    }
                } finally {
                    contact.close();
                }
            }
            // The final commit's result decides the return value; with nothing queued the result
            // is true.
            if (operations.size() > 0) {
                return operations.commit();
            } else {
                return true;
            }
        }
        return false;
    }

    /*
     * 独自データのdata1が1の連絡先を内部DBへ移す
     */
    public void starContactsFromPhone() {
        // Contact ids are collected and every cursor is closed before unstarContact runs, because
        // unstarContact removes the raw contacts these queries point at.
        List contactIds = new ArrayList();

        StringBuilder selection = new StringBuilder();
        selection.append("mimetype = 'vnd.android.cursor.item/vnd.smartphonebook.org'");
        selection.append(" AND ");
        selection.append("data1 = 1");
        // Finds data rows of the app's custom mime type whose data1 is 1, across all contacts on
        // the device.
        Cursor data = ContactQueries.queryData(context, selection.toString());
        if (data != null) {
            while (data.moveToNext()) {
                String idFilter = "_id = " + Integer.toString(CursorColumns.getIntColumn(data, "raw_contact_id"));
                Cursor contact = ContactQueries.queryRawContacts(context, idFilter);
                if (contact != null) {
                    if (contact.moveToFirst()) {
                        int id = CursorColumns.getIntColumn(contact, "contact_id");
                        // Each matching data row is mapped to its contact through its raw contact.
                        // A contact with several matching rows adds its id more than once.
                        if (id > 0) {
                            contactIds.add(Integer.valueOf(id));
                        }
                    }
                    contact.close();
                }
            }
            data.close();

            if (contactIds.size() > 0) {
                for (Iterator iterator = contactIds.iterator(); iterator.hasNext(); ) {
                    // Each contact's first raw contact and its data rows are copied into the
                    // internal database and deleted from the device.
                    unstarContact((Integer) iterator.next());
                }
            }
        }
    }

    /*
     * コンタクトの集約を解除する
     */
    public void unlinkContact(Integer contactId) {
        // Every pair of raw contacts in the contact gets a keep-separate exception: the raw id at
        // position i is paired with each later row. Example: raws 10, 11 and 12 give the pairs
        // (10,11), (10,12) and (11,12).
        String target = String.valueOf(contactId);
        // The inner moveToNext moves the cursor to the end, but moveToPosition puts it back at i
        // on each pass of the outer loop.
        Cursor contact = ContactQueries.queryRawContacts(context, "deleted = 0 AND contact_id = " + target);
        if (contact != null) {
            for (int i = 0; i < contact.getCount(); i++) {
                if (contact.moveToPosition(i)) {
                    Integer keysRawId = ContactsContractHelper.readRawContactId(contact);
                    while (contact.moveToNext()) {
                        AggregationExceptions.keepSeparate(context, keysRawId, ContactsContractHelper.readRawContactId(contact));
                    }
                }
            }
            contact.close();
        }
    }

    /*
     * 内部DBに退避した連絡先をすべて端末に戻す
     */
    public void syncStarredContacts() {
        // Reads every row held in the internal database (a null selection) and calls
        // deleteRawContact for each contact id. deleteRawContact recreates the contact on the
        // device and removes it from the internal database.
        List contactIds = new ArrayList();

        Cursor contact = RawContactStore.queryWithSelection(getDatabase(), null);
        if (contact != null) {
            while (contact.moveToNext()) {
                // Rows with a non-positive contact id are skipped. All ids are read, and the
                // cursor closed, before any contact is moved.
                int id = CursorColumns.getIntColumn(contact, ContactsContract2.ContactsColumns.CONTACT_ID.getColumnName());
                if (id > 0) {
                    contactIds.add(Integer.valueOf(id));
                }
            }
            contact.close();

            if (contactIds.size() > 0) {
                for (Iterator iterator = contactIds.iterator(); iterator.hasNext(); ) {
                    deleteRawContact((Integer) iterator.next());
                }
            }
        }
    }

    /*
     * 保留中の連絡先データをサーバーへ登録して端末に保存し，保存先のコンタクトIDを返す
     */
    public Integer addRawContactForContact(Integer contactId) {
        // Returns -1 on every failure. With a positive contactId, the first raw contact's address
        // id and sync time are first checked against the server, and any change or failed check
        // aborts. A null or non-positive contactId skips that check and sends address id 0.
        Integer failed = -1;
        if (pendingContacts == null) {
            return failed;
        }
        if (!isApiReady()) {
            return failed;
        }

        Cursor contact = null;
        Integer addressId = null;
        Integer newAddressId;
        try {
            if (contactId != null && contactId.intValue() > 0) {
                String target = String.valueOf(contactId);
                // This query has no deleted filter, unlike most raw contact queries in this class.
                contact = ContactQueries.queryRawContacts(context, "contact_id = " + target);
                if (contact == null || !contact.moveToFirst()) {
                    return failed;
                }
                addressId = ContactsContractHelper.readAddressId(contact);
                String syncTime = ContactsContractHelper.readSyncTime(contact);

                ConflictAddressTask conflict = new ConflictAddressTask();
                conflict.getData().setAddressId(addressId);
                conflict.getData().setLastSyncTime(syncTime);
                api.execute(conflict);

                // Same conflict rule as syncContactChanges: any server-side change since the last
                // sync cancels the upload.
                if (!conflict.getResponse().getStatus().equals(ResultCode.SUCCESS)) {
                    return failed;
                }
                if (!conflict.getResponse().getResult().getState().equals(AddressChangeState.UNCHANGED)) {
                    return failed;
                }
            }

            // The address_id pair is appended to the list held in pendingContacts itself, so it
            // stays in that list after this call.
            pendingContacts.add(new Pair("address_id", addressId != null ? addressId.toString() : "0"));

            UpdateAddressTask entry = new UpdateAddressTask();
            entry.getData().setValues(pendingContacts);
            api.execute(entry);
            if (!entry.getResponse().getStatus().equals(ResultCode.SUCCESS)) {
                return failed;
            }
            // Maps the old address id to a helper built from the still-open cursor, so the
            // download updates that raw contact instead of adding one. With no contactId the map
            // stays empty and the record is saved as new.
            SparseArray oldContacts = new SparseArray();
            if (addressId != null) {
                oldContacts.append(addressId, new ContactsContractHelper(contact));
            }

            List contactList = new ArrayList();
            contactList.add(entry.getResponse().getResult());
            if (!downloadAndSaveContacts(contactList, oldContacts).equals(ResultCode.SUCCESS)) {
                return failed;
            }
            // Read again after the download; downloadAndSaveContacts only changes its own list,
            // not the response.
            newAddressId = entry.getResponse().getResult();
        } finally {
            if (contact != null) {
                contact.close();
            }
        }

        // The saved contact is found through the app account's raw contact whose sync1 equals the
        // returned address id, and that raw contact's contact id is returned.
        if (newAddressId != null && newAddressId.intValue() > 0) {
            String target = String.valueOf(newAddressId);
            Cursor added = ContactQueries.queryRawContacts(context, "deleted = 0 AND account_type = 'SMARTアドレス帳' AND sync1 = " + target);
            if (added != null) {
                try {
                    if (added.moveToFirst()) {
                        return ContactsContractHelper.readContactId(added);
                    }
                } finally {
                    added.close();
                }
            }
        }
        return failed;
    }

    /*
     * RawContactのIDからコンタクトIDを取得する
     */
    public int getContactIdForRawContact(int rawId) {
        // Non-positive ids return 0 without a query. 0 is also returned when no raw contact has
        // that _id.
        if (rawId <= 0) {
            return 0;
        }

        String target = Integer.toString(rawId);
        Cursor contact = ContactQueries.queryRawContacts(context, "_id = " + target);
        try {
            if (contact != null && contact.moveToFirst()) {
                return CursorColumns.getIntColumn(contact, "contact_id");
            } else {
                return 0;
            }
        } finally {
            if (contact != null) {
                contact.close();
            }
        }
    }

    /**
     * Passes the list unchanged to CallLogs.markCallsRead.
     */
    public void deleteGroups(List groupIds) {
        CallLogs.markCallsRead(context, groupIds);
    }

    public List getAccounts(AccountFilter filter) {
        // With a stored company id, the pair (company id, the app's account type) goes to
        // AccountQueries.queryAccounts; without one, null is passed instead.
        String companyId = getCompanyId();
        StringPair account = StringUtils.isNotEmpty(companyId) ? new StringPair(companyId, "SMARTアドレス帳") : null;
        return AccountQueries.queryAccounts(context, filter, account);
    }

    public boolean copyContactsToAccount(List contactIds, List displayNames, StringPair accountType) {
        if (contactIds != null && contactIds.size() != 0) {
            // displayNames is read at the same index as contactIds, so it needs at least as many
            // entries or List.get throws. The first failed copy stops the loop; contacts handled
            // before it stay copied and deleted.
            int index = 0;
            for (Integer contactId : (List<Integer>) contactIds) {
                String displayName = (String) displayNames.get(index);
                index++;
                if (!copyContactToAccount(contactId, displayName, accountType)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public Cursor getBirthdayCursor() {
        // Matches event rows whose type column data2 holds the BIRTHDAY code, across all contacts
        // on the device.
        String type = String.valueOf(BirthdayData.EventType.BIRTHDAY.getCode());
        return ContactQueries.queryData(context, "mimetype = 'vnd.android.cursor.item/contact_event' AND data2 = " + type);
    }

    public boolean copyContactsToPrivateAndRemove(List contactIds, List displayNames) {
        if (contactIds != null && contactIds.size() != 0) {
            int index = 0;
            // Every contact is copied first, each with its own upload and download. The originals
            // are deleted together only after all copies succeed, so a failure midway leaves the
            // copies made so far and deletes no original. A null or non-positive id counts as a
            // failure.
            for (Integer contactId : (List<Integer>) contactIds) {
                String displayName = (String) displayNames.get(index);
                index++;
                if (contactId != null && contactId.intValue() > 0 && copyContactToPrivateSingle(contactId, displayName)) {
                    continue;
                }
                return false;
            }
            // A single deleteContactsFromPrivate call handles every original, including server
            // deletes for those with an address id.
            if (!deleteContactsFromPrivate(contactIds)) {
                return false;
            }
            return true;
        }
        return false;
    }

    public Cursor getCallLogCursor() {
        return CallLogs.queryCallLogs(context);
    }

    public Cursor getGroupCursor() {
        return CallLogs.getUnreadCalls(context);
    }

    public Cursor getContactCursor(ContactQuery query) {
        // A null query reads the whole ContactRow.contentUri with no selection; otherwise the
        // query's own URI and selection are used.
        if (query == null) {
            return ContactQueries.queryContactsByUri(context, ContactRow.contentUri, new String[] {"sort_key"}, null);
        }
        return ContactQueries.queryContactsByUri(context, query.getUri(), new String[] {"sort_key"}, query.getSelection());
    }

    /**
     * サーバー登録用の連絡先データを受け取ります。
     */
    public boolean setPendingContacts(List contacts) {
        // Keeps the list itself, not a copy, and addRawContactForContact later appends an
        // address_id pair to it. A null list is rejected and leaves the previous list in place.
        if (contacts == null) {
            return false;
        }
        pendingContacts = contacts;
        return true;
    }

    public Cursor getContactsSortCursor(ContactSelectionBuilder selectionBuilder) {
        String[] projection = {
            "_id", "sort_key"
        };
        // A null builder means no selection, so every contact row is returned.
        return ContactQueries.queryContactsProjected(context, projection, selectionBuilder == null ? null : selectionBuilder.buildSelection(context));
    }

    /**
     * 連絡先に対するお気に入りのON/OFFを切り換えます。
     *
     * @param contactId 連絡先ID
     * @param starred true:お気に入りON false:お気に入りOFF
     * @return 処理結果 true:正常終了 false:異常発生
     */
    public boolean setStarred(Integer contactId, boolean starred) {
        // A positive id goes to updateStarred as the only entry of either the star list or the
        // unstar list, with the other list null. Null or non-positive ids return false.
        if (contactId != null && contactId.intValue() > 0) {
            List contacts = new ArrayList(1);
            contacts.add(contactId);
            return updateStarred(starred ? contacts : null, starred ? null : contacts);
        }
        return false;
    }

    /**
     * 内部DBのインスタンスを取得します。
     */
    public SQLiteDatabase getDatabase() {
        return database;
    }

    /**
     * 連絡先のお気に入り状態を更新します。
     *
     * @param newStars お気に入り登録する連絡先ID
     * @param newUnstars お気に入り解除する連絡先ID
     * @return 処理結果 true:正常終了 false:異常発生
     */
    public boolean updateStarred(List newStars, List newUnstars) {
        // Both lists null is an error. Empty lists, or ids that match no raw contact, queue
        // nothing and return true.
        if (newStars == null && newUnstars == null) {
            return false;
        }

        ContactBatch operations = new ContactBatch(context);
        // Starring and unstarring share one batch, so an id that appears in both lists is set to 1
        // and then back to 0 when the batch is committed in order.
        if (newStars != null && newStars.size() > 0) {
            StringBuilder selection = new StringBuilder();
            selection.append("deleted = 0");
            selection.append(" AND ");
            selection.append("contact_id IN(");
            for (Integer id : (List<Integer>) newStars) {
                selection.append(id.toString());
                selection.append(",");
            }
            selection.setCharAt(selection.length() - 1, ')');

            Cursor contact = ContactQueries.queryRawContacts(context, selection.toString());
            if (contact != null) {
                try {
                    while (contact.moveToNext()) {
                        Integer id = ContactsContractHelper.readRawContactId(contact);
                        if (id != null && id.intValue() > 0) {
                            // starred is set on each raw contact of the contact, by raw _id, not
                            // on the aggregate contact row.
                            operations.add(ContentProviderOperation.newUpdate(ContactsContractHelper.CONTENT_URI).withSelection("_id = " + id, null).withValue("starred", 1).build());
                        }

                        if (operations.size() > 100) {
                            if (!operations.commit()) {
                                return false;
                            }
                        }
                    }
                } finally {
                    contact.close();
                }
            }
        }
        // Same steps as the starring block, but writes 0, with the same 100-operation commit
        // threshold.
        if (newUnstars != null && newUnstars.size() > 0) {
            StringBuilder selection = new StringBuilder();
            selection.append("deleted = 0");
            selection.append(" AND ");
            selection.append("contact_id IN(");
            for (Integer id : (List<Integer>) newUnstars) {
                selection.append(id.toString());
                selection.append(",");
            }
            selection.setCharAt(selection.length() - 1, ')');

            Cursor contact = ContactQueries.queryRawContacts(context, selection.toString());
            if (contact != null) {
                try {
                    while (contact.moveToNext()) {
                        Integer id = ContactsContractHelper.readRawContactId(contact);
                        if (id != null && id.intValue() > 0) {
                            operations.add(ContentProviderOperation.newUpdate(ContactsContractHelper.CONTENT_URI).withSelection("_id = " + id, null).withValue("starred", 0).build());
                        }

                        if (operations.size() > 100) {
                            if (!operations.commit()) {
                                return false;
                            }
                        }
                    }
                } finally {
                    contact.close();
                }
            }
        }

        // Commits whatever is left of both blocks in one call.
        if (operations.size() > 0) {
            return operations.commit();
        } else {
            return true;
        }
    }

    public boolean isLoggedIn() {
        UserSession session = AccountProvider.getSession(context);
        // Returns the stored session's account-move-menu flag, which loginToServer copies from the
        // login response. It does not look at the session state.
        return session.isAccountMoveMenu();
    }

    public void saveAccountKey(String data) {
        AccountProvider.saveAccountKey(context, data);
    }

    public DisplayFlags getAccountInfo() {
        return AccountProvider.getSession(context).getDisplaySettings();
    }

    /**
     * 連絡先の独自データのdata1を更新します。独自データが無い場合は追加します。
     *
     * @param contactId 連絡先ID
     * @param newValue true:1 false:0
     * @return 処理結果 true:正常終了 false:異常発生
     */
    public boolean updateContactPrimaryData(Integer contactId, Boolean newValue) {
        // Works on every non-deleted raw contact of the contact. If any of them already has a data
        // row of the app's custom mime type, every such row gets data1 set to 1 or 0. Only when
        // none has one is a new row inserted for each raw contact. newValue must not be null.
        if (contactId == null || contactId.intValue() <= 0) {
            return false;
        }
        String contactFilter = String.valueOf(contactId);
        Cursor contact = ContactQueries.queryRawContacts(context, "deleted = 0 AND contact_id = " + contactFilter);

        List ids = new ArrayList();
        if (contact != null) {
            while (contact.moveToNext()) {
                ids.add(ContactsContractHelper.readRawContactId(contact));
            }
            contact.close();
        }

        if (ids.isEmpty()) {
            return false;
        }
        ContactBatch operations = new ContactBatch(context);
        StringBuilder selection = new StringBuilder();

        // Example: raw contacts 21 and 22 give "raw_contact_id IN(21,22) AND mimetype = '...'".
        // The list is known to be non-empty here because of the check above.
        selection.append("raw_contact_id IN(");
        for (Iterator iterator = ids.iterator(); iterator.hasNext(); ) {
            Integer id = (Integer) iterator.next();

            selection.append(id.toString());
            selection.append(",");
        }
        selection.setCharAt(selection.length() - 1, ')');
        selection.append(" AND ");
        selection.append("mimetype = 'vnd.android.cursor.item/vnd.smartphonebook.org'");

        Cursor data = ContactQueries.queryData(context, selection.toString());
        try {
            // Example: if only raw contact 21 has the row, row 21 is updated and raw contact 22
            // gets no new row.
            if (data != null && data.getCount() > 0) {
                while (data.moveToNext()) {
                    operations.add(ContentProviderOperation.newUpdate(DataReader.CONTENT_URI).withSelection("_id = " + DataReader.getRowId(data), null).withValue("data1", newValue.booleanValue() ? 1 : 0).build());
                }
            } else {
                // The insert path fills data2 to data6 with empty strings alongside data1.
                for (Iterator iterator = ids.iterator(); iterator.hasNext(); ) {
                    Integer id = (Integer) iterator.next();

                    operations.add(ContentProviderOperation.newInsert(DataReader.CONTENT_URI)
                        .withValue("raw_contact_id", id)
                        .withValue("mimetype", "vnd.android.cursor.item/vnd.smartphonebook.org")
                        .withValue("data1", newValue.booleanValue() ? 1 : 0)
                        .withValue("data3", "")
                        .withValue("data2", "")
                        .withValue("data4", "")
                        .withValue("data5", "")
                        .withValue("data6", "")
                        .build());
                }
            }
        } finally {
            if (data != null) {
                data.close();
            }
        }
        return operations.commit();
    }

    /**
     * グループまたはアカウントに属する連絡先の数を返します。
     *
     * @param groupId 0以上の場合はこのグループの所属数を返す
     * @param accountType groupIdが負の場合に対象とするアカウント
     * @param contactType 対象とする連絡先の種別
     * @return 件数
     */
    public int countContacts(int groupId, StringPair accountType, AccountType contactType) {
        // A non-negative groupId counts membership data rows for that group, so a contact with
        // several raw contacts in the group counts once per raw contact. A negative groupId counts
        // distinct contacts of the account that belong to no group of the given kind.
        if (groupId >= 0) {
            Cursor contact = ContactQueries.queryData(context, "mimetype = 'vnd.android.cursor.item/group_membership' AND data1 = " + groupId);
            if (contact != null) {
                int count = contact.getCount();
                contact.close();
                return count;
            }
            return 0;
        }
        if (accountType == null) {
            return 0;
        }

        // Example: account ("sales", type T) starts the selection as "account_name = 'sales' AND
        // account_type = 'T'". The same prefix is used for both the membership query and the count
        // query.
        StringBuilder target = new StringBuilder();
        target.append("account_name = '");
        target.append(accountType.getFirst());
        target.append("'");
        target.append(" AND ");
        target.append("account_type = '");
        target.append(accountType.getSecond());
        target.append("'");
        Cursor contact;
        // For Private, the data rows counted are those whose data_sync1 is Private or
        // PrivateShare. Share accepts Share or PrivateShare, and Customer accepts Customer only.
        // Each of these three excludes contacts with a membership whose data_sync2 equals the
        // type.
        if (contactType.equals(AccountType.Private)) {
            contact = ContactQueries.queryData(context, target.toString() + " AND mimetype = 'vnd.android.cursor.item/group_membership' AND data_sync2 = " + contactType.getValue());

            target.append(" AND ");
            target.append("(");
            target.append("data_sync1 = ");
            target.append(AccountType.Private.getValue());
            target.append(" OR ");
            target.append("data_sync1 = ");
            target.append(AccountType.PrivateShare.getValue());
            target.append(")");
        } else if (contactType.equals(AccountType.Share)) {
            contact = ContactQueries.queryData(context, target.toString() + " AND mimetype = 'vnd.android.cursor.item/group_membership' AND data_sync2 = " + contactType.getValue());

            target.append(" AND ");
            target.append("(");
            target.append("data_sync1 = ");
            target.append(AccountType.Share.getValue());
            target.append(" OR ");
            target.append("data_sync1 = ");
            target.append(AccountType.PrivateShare.getValue());
            target.append(")");
        } else if (contactType.equals(AccountType.Customer)) {
            contact = ContactQueries.queryData(context, target.toString() + " AND mimetype = 'vnd.android.cursor.item/group_membership' AND data_sync2 = " + contactType.getValue());

            target.append(" AND ");
            target.append("data_sync1 = ");
            target.append(AccountType.Customer.getValue());
        } else {
            // Any other type adds no data_sync1 filter and excludes contacts that have any
            // membership row in the account.
            contact = ContactQueries.queryData(context, target.toString() + " AND mimetype = 'vnd.android.cursor.item/group_membership'");
        }
        /*
         * グループに所属している連絡先を除外する
         */
        if (contact != null) {
            // Skipped when there are no membership rows, because an empty list would leave "NOT
            // IN" with only an opening parenthesis after the comma swap. Example: memberships for
            // contacts 5, 5 and 8 give "contact_id NOT IN(5,5,8)".
            if (contact.getCount() > 0) {
                target.append(" AND ");
                target.append("contact_id NOT IN(");

                while (contact.moveToNext()) {
                    target.append(DataReader.getContactId(contact));
                    target.append(",");
                }
                target.setCharAt(target.length() - 1, ')');
            }
            contact.close();
        }

        // Every data row of the remaining contacts is returned, so a single contact appears once
        // per data row.
        Cursor rows = ContactQueries.queryData(context, target.toString());
        if (rows != null) {
            // Counts each contact id once, using a list lookup. Example: rows for contacts 3, 3
            // and 7 count 2.
            List status = new ArrayList();
            int count = 0;
            while (rows.moveToNext()) {
                Integer contactRaw = DataReader.getContactId(rows);
                if (!status.contains(contactRaw)) {
                    status.add(contactRaw);
                    count++;
                }
            }
            rows.close();
            return count;
        }
        return 0;
    }

    /**
     * 内部DBに退避した連絡先の独自データのdata1を更新します。
     *
     * @param contactId 連絡先ID
     * @param dataValue true:1 false:0
     * @return 処理結果 true:更新した false:対象なし
     */
    public boolean updateDataStarred(Integer contactId, Boolean dataValue) {
        // Edits the internal database only, not the device. The first stored row for the contact
        // gives the raw contact id, and the first data row of the custom mime type under it gets
        // data1 set. Returns false when there is no stored row or no such data row, or when the id
        // is null or non-positive.
        if (contactId != null && contactId.intValue() > 0) {
            Integer rawContactId = 0;
            Cursor contact = RawContactStore.queryByContactId(getDatabase(), contactId);
            if (contact != null) {
                if (contact.moveToFirst()) {
                    rawContactId = ContactsContractHelper.readRawContactId(contact);
                }
                contact.close();
            }
            if (rawContactId.intValue() <= 0) {
                return false;
            }

            String rawColumn = DataContract.DataColumns.RAW_CONTACT_ID.getColumnName();
            String rawFilter = rawContactId.toString();
            String mimeColumn = DataContract.DataColumns.MIMETYPE.getColumnName();
            // Only the first matching data row is changed, even when several exist.
            Cursor dataContact = DataTable.queryBySelection(getDatabase(), rawColumn + " = " + rawFilter + " AND " + mimeColumn + " = 'vnd.android.cursor.item/vnd.smartphonebook.org'");
            if (dataContact != null) {
                try {
                    if (dataContact.moveToFirst()) {
                        ContentValues values = new ContentValues();
                        values.put("data1", Integer.valueOf(dataValue.booleanValue() ? 1 : 0));
                        String[] targetArgs = new String[1];
                        DataContract.DataColumns idColumn = DataContract.DataColumns.ID;
                        int dataId = CursorColumns.getIntColumn(dataContact, idColumn.getColumnName());
                        SQLiteDatabase database = getDatabase();
                        String tableName = DataContract.getTableName();
                        String where = idColumn.getColumnName() + " =? ";
                        targetArgs[0] = Integer.toString(dataId);
                        // The id is bound as a selection argument. The method returns true once
                        // the update is issued, whatever row count it reports.
                        database.update(tableName, values, where, targetArgs);
                        return true;
                    }
                } finally {
                    dataContact.close();
                }
            }
        }
        return false;
    }

    /**
     * 条件に合うグループをグループIDをキーにして取得します。
     *
     * @param queryBuilder フィルタ条件
     * @return グループ情報
     */
    public SparseArray getGroups(ContactQueryBuilder queryBuilder) {
        SparseArray answer = new SparseArray();
        // A null builder uses the defaults of ContactQueryBuilder.create(). Results are keyed by
        // group id; SparseArray.append falls back to put for keys that are not increasing, so a
        // repeated id keeps the last row read.
        Cursor target = ContactRepository.queryContacts(context, null, (queryBuilder == null ? ContactQueryBuilder.create() : queryBuilder).toWhereClause());
        if (target != null) {
            while (target.moveToNext()) {
                Integer id = GroupColumns.readId(target);
                GroupColumns field = new GroupColumns(target);

                answer.append(id, field);
            }

            target.close();
        }

        return answer;
    }

    /**
     * 同期処理の中断フラグを設定します。
     *
     * @param interrupted true:中断 false:継続
     */
    public void setInterrupted(boolean interrupted) {
        this.interrupted = interrupted;
    }

    /**
     * Returns the contact's data rows of the custom "...orgim" mime type, the same kind that
     * uploadOtherContacts sends through ContactReader. A null contactId returns null.
     */
    public Cursor getGroupMemberships(Integer contactId) {
        if (contactId == null) {
            return null;
        }

        String contactIdDetail = String.valueOf(contactId);
        return ContactQueries.queryData(context, "contact_id = " + contactIdDetail + " AND mimetype = 'vnd.android.cursor.item/vnd.smartphonebook.orgim'");
    }

    public ResultCode loginWithCredentials(String companyId, String idOrToken, CarrierType carrierCode, UserSession.AccountType type) {
        // Token login: no password is sent, idOrToken goes out as the API token, and on success
        // the session is saved with the given account type.
        return loginToServer(carrierCode, companyId, null, idOrToken, type);
    }

    /**
     * 同期処理を1回分実行します。
     *
     * @param input syncIfNeededで取得した同期処理
     * @return 同期達成率，負の値はエラー
     */
    public int syncExecute2(Object input) {
        LogBuilder.debug().withPriority(2).withMessage("syncExecute()").log();
        // input must be the object returned by syncIfNeeded; any other type throws
        // ClassCastException. Returns -1 when no API client can be obtained, 100 once every step
        // reports done, and otherwise the percentage or negative code from SyncTaskRunner.execute.
        if (!isApiReady()) {
            return -1;
        }

        SyncTaskRunner sync = (SyncTaskRunner) input;
        if (!sync.isComplete()) {
            return sync.execute();
        } else {
            return 100;
        }
    }

    public Cursor getContactAccountData(Integer contactId) {
        // contactId must be non-null, because toString is called on it directly.
        String target = contactId.toString();
        String[] projection = {"account_type", "data_sync1", "mimetype", "data1", "data5", "data6"};
        return ContactQueries.queryDataProjected(context, projection, "contact_id = " + target);
    }

    public void logoutIfNeeded() {
        // Only a LOGIN session moves to TIMEOUT; other states are left alone. No server call is
        // made and the device account is not touched.
        UserSession session = AccountProvider.getSession(context);
        if (session.getState().equals(UserSession.SessionState.LOGIN)) {
            session.setState(UserSession.SessionState.TIMEOUT);
            AccountProvider.saveSession(context, session);
        }
    }

    public Cursor queryRawData(String selection, String[] selectionArgs) {
        return ContactQueries.findContactIdByPhone(context, selection, selectionArgs);
    }

    /**
     * 端末のコンタクトにグループ所属関係を保存します。
     *
     * @param groupId グループのローカルID
     * @param addContacts 加える
     * @param removeContacts 取り除く
     * @return 処理結果 true:成功 false:失敗
     */
    public boolean updateGroupMembership(Integer groupId, List addContacts, List removeContacts) {
        // Groups found in the server scope are changed through the server with syncContactChanges;
        // all other groups are edited only in the device provider. On the device, additions insert
        // one membership row per raw contact and removals delete matching rows. If neither list
        // produces an operation the result is false, unlike updateStarred.
        if (groupId == null || groupId.intValue() <= 0) {
            return false;
        }

        SparseArray allGroups = getGroups(ContactQueryBuilder.create().setAccountScope(AccountType.Server));
        // Server-scope groups never reach the local branch below.
        if (allGroups.get(groupId.intValue()) != null) {
            return syncContactChanges(groupId, addContacts, removeContacts, allGroups);
        }

        ContactBatch operations = new ContactBatch(context);

        if (addContacts != null && addContacts.size() > 0) {
            StringBuilder selection = new StringBuilder();
            selection.append("deleted = 0");
            selection.append(" AND ");
            selection.append("contact_id IN(");
            for (Integer id : (List<Integer>) addContacts) {
                selection.append(id.toString());
                selection.append(",");
            }
            selection.setCharAt(selection.length() - 1, ')');

            Cursor contact = ContactQueries.queryRawContacts(context, selection.toString());
            if (contact != null) {
                try {
                    while (contact.moveToNext()) {
                        // One row is added per raw contact, so a contact made of two raw contacts
                        // gets two membership rows.
                        operations.add(ContentProviderOperation.newInsert(DataReader.CONTENT_URI)
                            .withValue("raw_contact_id", ContactsContractHelper.readRawContactId(contact))
                            .withValue("mimetype", "vnd.android.cursor.item/group_membership")
                            .withValue("data1", groupId)
                            .build());

                        if (operations.size() > 100) {
                            if (!operations.commit()) {
                                return false;
                            }
                        }
                    }
                } finally {
                    contact.close();
                }
            }
        }

        if (removeContacts != null && removeContacts.size() > 0) {
            for (Iterator iterator = removeContacts.iterator(); iterator.hasNext(); ) {
                Integer contactId = (Integer) iterator.next();
                // Removal binds its values as selection arguments and matches at contact level, so
                // every raw contact's row for this group is removed.
                operations.add(ContentProviderOperation.newDelete(DataReader.CONTENT_URI)
                    .withSelection("contact_id = ? AND mimetype = ? AND data1 = ?", new String[] {
                    contactId.toString(), "vnd.android.cursor.item/group_membership", groupId.toString()
                }).build());

                if (operations.size() > 100) {
                    if (!operations.commit()) {
                        return false;
                    }
                }
            }
        }

        // Empty input, or ids that match no raw contact, return false here.
        if (operations.size() > 0) {
            return operations.commit();
        } else {
            return false;
        }
    }

    /**
     * 会社IDを取得します。
     *
     * @return 会社ID
     */
    public String getCompanyId() {
        // Reads the stored session's id, which loginToServer fills from the email parameter of the
        // last successful login.
        UserSession session = AccountProvider.getSession(context);
        return session.getId();
    }

    public boolean deleteContactById(Integer contactId, String displayName) {
        // Passes the id and name to ContactRepository.renameContact and returns that call's
        // result.
        return ContactRepository.renameContact(context, contactId, displayName);
    }

    public UserSession getAccountState() {
        UserSession session = AccountProvider.getSession(context);
        return session;
    }

    /*
     * 保存済みの認証情報をKeyStoreHelperで変換して保存し直す
     */
    public void migrateProviderCredentials() {
        // Each of the five stored keys is read, passed through KeyStoreHelper.getSecureValue and
        // written back under the same key. Empty values are skipped, so keys that were never
        // stored are not written.
        CommonProvider prefs = new CommonProvider(context);

        String value = prefs.getString("SM_COMPANY_ID", "");
        if (StringUtils.isNotEmpty(value)) {
            prefs.putString("SM_COMPANY_ID", KeyStoreHelper.getSecureValue(value));
        }

        value = prefs.getString("SM_USER_ID", "");
        if (StringUtils.isNotEmpty(value)) {
            prefs.putString("SM_USER_ID", KeyStoreHelper.getSecureValue(value));
        }

        value = prefs.getString("SM_PASSWORD", "");
        if (StringUtils.isNotEmpty(value)) {
            prefs.putString("SM_PASSWORD", KeyStoreHelper.getSecureValue(value));
        }

        value = prefs.getString("SM_TOKEN", "");
        if (StringUtils.isNotEmpty(value)) {
            prefs.putString("SM_TOKEN", KeyStoreHelper.getSecureValue(value));
        }

        value = prefs.getString("SM_UUID", "");
        if (StringUtils.isNotEmpty(value)) {
            prefs.putString("SM_UUID", KeyStoreHelper.getSecureValue(value));
        }
    }

    public UserSession getAccountStateQuiet() {
        UserSession session = AccountProvider.getSession(context);
        return session;
    }

    public void saveAccountState(UserSession data) {
        AccountProvider.saveSession(context, data);
    }

    public CarrierType getUserId() {
        UserSession carrier = AccountProvider.getSession(context);
        return carrier.getServer();
    }

    /**
     * 連絡先データをサーバーへ送信します。
     *
     * @param contactList 送信するデータ
     * @return 処理結果
     */
    public ResultCode uploadContacts(List contactList) {
        // A null list gives PARAM_ERROR before any login attempt, and a missing API client gives
        // ERROR_OTHER. Otherwise the whole list is sent in one ProfileUpdateResult and its status
        // is returned.
        if (contactList == null) {
            return ResultCode.PARAM_ERROR;
        }

        if (!isApiReady()) {
            return ResultCode.ERROR_OTHER;
        }

        ProfileUpdateResult upload = new ProfileUpdateResult();
        upload.getData().setList(contactList);
        api.execute(upload);
        return upload.getResponse().getStatus();
    }

    public UserSession.SessionState getLoginStatus() {
        UserSession session = AccountProvider.getSession(context);
        return session.getState();
    }

    /*
     * セッションを未ログインの状態で保存し直す
     */
    public void initSession() {
        // Replaces the stored session with a new UserSession in LOGOUT state instead of editing
        // the current one.
        UserSession session = new UserSession();
        session.setState(UserSession.SessionState.LOGOUT);
        AccountProvider.saveSession(context, session);
    }

    /*
     * 端末から消えたアカウントを削除し，サーバーの連絡先とグループも消す
     */
    public void removeAccount() {
        // Clears the device account through AccountHelper first, then deletes the app account's
        // contacts and groups with clearAccountData. The stored session is not changed here.
        AccountHelper.clearAccount(context, null);
        clearAccountData();
    }

    /*
     * 一度ログインしたアカウントがある（ログアウト後も残る）
     */
    public boolean isAccountRegistered() {
        UserSession session = AccountProvider.getSession(context);
        // Either a stored id or a stored token is enough. logout only changes the state, so both
        // survive a logout.
        return StringUtils.isNotEmpty(session.getId()) || StringUtils.isNotEmpty(session.getToken());
    }

    /*
     * ログイン中で，連絡先の初回同期がまだ済んでいない
     */
    public boolean isSyncRequired() {
        // The sentinel time is what SyncTaskRunner writes on a reset. SyncContactsTask replaces it
        // with the newest entry time only once it has finished.
        return getLoginStatus().equals(UserSession.SessionState.LOGIN)
            && AccountProvider.getContactSyncTime(context).equals("1971-01-01 00:00:00");
    }

    /*
     * KBI（シングルサインオン）でログインしたセッション
     */
    public boolean isPrivateMode() {
        return AccountProvider.getSession(context).isKbi();
    }

    /**
     * メールアドレスの取得
     *
     * @param contactId 連絡先ID
     * @return カーソル
     */
    public Cursor getEmailRows(Integer contactId) {
        if (contactId == null) {
            return null;
        }

        String contactIdDetail = String.valueOf(contactId);
        return ContactQueries.queryData(context, "contact_id = " + contactIdDetail + " AND mimetype = 'vnd.android.cursor.item/email_v2'");
    }

    public boolean starContact(Integer contactId) {
        // Wraps one positive id in a list for uploadOtherContacts, which uploads it and downloads
        // the result into the app's account. The sync upload step calls this once for each pending
        // contact.
        if (contactId != null && contactId.intValue() > 0) {
            List contactIds = new ArrayList(1);
            contactIds.add(contactId);
            return uploadOtherContacts(contactIds);
        }
        return false;
    }

    /**
     * アカウント名一覧のcursor値を返す
     * @return Cursor
     */
    public Cursor getAccountCursor(ContactQueryBuilder queryBuilder) {
        // Builds one pseudo-group row labelled as having no group for each account returned by
        // getAccounts. A null builder uses the defaults of AccountFilter.create().
        List accountNames = getAccounts(queryBuilder == null ? AccountFilter.create() : queryBuilder.buildOptions());
        MatrixCursor accountCursor = new MatrixCursor(GroupColumns.getProjection());
        // Ids count down from -1 (-1, -2, ...), keeping these rows apart from real group rows.
        // Only the app's own account type gets the Private value in the seventh position. Values
        // follow the order of GroupColumns.getProjection().
        int rowCount = -1;
        for (StringPair accountKey : (List<StringPair>) accountNames) {
            accountCursor.addRow(new Object[] {
                Integer.valueOf(rowCount), "グループ指定なし", accountKey.getFirst(), accountKey.getSecond(), Integer.valueOf(1), Integer.valueOf(0),
                accountKey.getSecond().equals("SMARTアドレス帳") ? AccountType.Private.getValue() : null, "1", ""
            });
            rowCount--;
        }
        return accountCursor;
    }

    /**
     * SMARTアドレス帳以外の連絡先をサーバーへ登録し，登録結果を端末に保存します
     *
     * @param contactIds 連絡先
     * @return 処理結果 true:正常終了 false:異常発生
     */
    public boolean uploadOtherContacts(List contactIds) {
        // For each contact: read all its data rows, read the first raw contact for its address id,
        // account type and starred flag, build a capped payload and send it with
        // UpdateAddressTask. The returned address ids are downloaded into the app's account once
        // more than 100 build up, and again at the end. Contacts in failureList are deleted
        // locally only after a batch download has succeeded.
        Integer priority = 3;
        LogBuilder.debug().withPriority(priority).withMessage("uploadOtherContactsToServer Function start.").log();

        if (!isApiReady()) {
            LogBuilder.debug().withPriority(priority).withMessage("uploadOtherContactsToServer Function exit( Can Not Use API ).").log();
            return false;
        } else if (contactIds == null || contactIds.size() == 0) {
            LogBuilder.debug().withPriority(priority).withMessage("uploadOtherContactsToServer Function exit( Parameter Error ).").log();
            return false;
        }

        List executeList = new ArrayList();
        List favoriteList = new ArrayList();
        List failureList = new ArrayList();
        SparseArray localLinkedData = null;
        int isStarred = 0;

        for (Integer contactId : (List<Integer>) contactIds) {
            LogBuilder.debug().withPriority(priority).withMessage("uploadOtherContactsToServer process start").log();

            String target = String.valueOf(contactId);
            // A contact whose data query returns null is skipped without counting as a failure.
            Cursor detail = ContactQueries.queryData(context, "contact_id = " + target);
            if (detail != null) {
                try {
                    List params = new ArrayList();

                    Integer aid = Integer.valueOf(-1);
                    AccountType accountType = AccountType.Invalid;
                    target = String.valueOf(contactId);
                    Cursor contactCursor = ContactQueries.queryRawContacts(context, "contact_id = " + target);
                    int phoneCount = 5;
                    if (contactCursor != null && contactCursor.moveToFirst()) {
                        aid = ContactsContractHelper.readAddressId(contactCursor);
                        accountType = ContactsContractHelper.readAccountType(contactCursor);

                        // Created on first use and cleared after each batch. Entries are keyed by
                        // the old address id, so a download can find the raw contact to update
                        // when the server returns that same id.
                        if (localLinkedData == null) {
                            localLinkedData = new SparseArray();
                        }
                        localLinkedData.append(aid, new ContactsContractHelper(contactCursor));

                        // The starred flag decides whether the returned address id also goes into
                        // favoriteList.
                        isStarred = CursorColumns.getIntColumn(contactCursor, ContactsContract2.ContactsColumns.STARRED.getColumnName());
                    }
                    if (contactCursor != null) {
                        contactCursor.close();
                    }

                    /* グループなし設定 */
                    boolean noneCheck = true;
                    // Caps on how many rows of each kind go into one payload: 5 phones, 5 emails,
                    // 3 IM rows, and one of each other kind, with birthdays and other events
                    // counted separately. A cap drops only when the append helper reports that it
                    // added something. Example: 7 phone rows send the first 5 that append.
                    int emailCount = 5;
                    int nameCount = 1;
                    int photoCount = 1;
                    int nicknameCount = 1;
                    int organizationCount = 1;
                    int addressCount = 1;
                    int birthdayCount = 1;
                    int eventCount = 1;
                    int relationCount = 1;
                    int imCount = 3;
                    int urlCount = 1;
                    int originalCount = 1;

                    while (detail.moveToNext()) {
                        String mimeType = DataReader.getMimeType(detail);
                        if ("vnd.android.cursor.item/name".equals(mimeType)) {
                            LogBuilder.debug().withPriority(priority).withMessage("uploadOtherContactsToServer MIME_TYPE : NameInfo").log();
                            if (nameCount > 0 && StructuredName.appendFromCursor(params, detail)) {
                                LogBuilder.debug().withPriority(priority).withMessage("uploadOtherContactsToServer NameInfo Add Value").log();
                                nameCount--;
                            }
                        } else if ("vnd.android.cursor.item/photo".equals(mimeType)) {
                            LogBuilder.debug().withPriority(priority).withMessage("uploadOtherContactsToServer MIME_TYPE : PhotoInfo").log();
                            if (photoCount > 0 && PhotoData.appendFromCursor(params, detail)) {
                                LogBuilder.debug().withPriority(priority).withMessage("uploadOtherContactsToServer PhotoInfo Add Value").log();
                                photoCount--;
                            }
                        } else if ("vnd.android.cursor.item/phone_v2".equals(mimeType)) {
                            LogBuilder.debug().withPriority(priority).withMessage("uploadOtherContactsToServer MIME_TYPE : PhoneInfo").log();
                            if (phoneCount > 0 && DataReader.appendFromCursor(params, detail)) {
                                LogBuilder.debug().withPriority(priority).withMessage("uploadOtherContactsToServer PhoneInfo Add Value").log();
                                LogBuilder.debug().withPriority(priority).withMessage("uploadOtherContactsToServer PhoneInfo value = [" + params + "]").log();
                                phoneCount--;
                            }
                        } else if ("vnd.android.cursor.item/email_v2".equals(mimeType)) {
                            LogBuilder.debug().withPriority(priority).withMessage("uploadOtherContactsToServer MIME_TYPE : MailInfo").log();
                            if (emailCount > 0 && EmailData.appendFromCursor(params, detail)) {
                                LogBuilder.debug().withPriority(priority).withMessage("uploadOtherContactsToServer MailInfo Add Value").log();
                                LogBuilder.debug().withPriority(priority).withMessage("uploadOtherContactsToServer MailInfo value = [" + params + "]").log();
                                emailCount--;
                            }
                        } else if ("vnd.android.cursor.item/nickname".equals(mimeType)) {
                            LogBuilder.debug().withPriority(priority).withMessage("uploadOtherContactsToServer MIME_TYPE : NicknameInfo").log();
                            if (nicknameCount > 0 && Nickname.appendFromCursor(params, detail)) {
                                LogBuilder.debug().withPriority(priority).withMessage("uploadOtherContactsToServer NicknameInfo Add Value").log();
                                nicknameCount--;
                            }
                        } else if ("vnd.android.cursor.item/organization".equals(mimeType)) {
                            LogBuilder.debug().withPriority(priority).withMessage("uploadOtherContactsToServer MIME_TYPE : OrganizationInfo").log();
                            if (organizationCount > 0 && OrganizationRow.appendFromCursor(params, detail)) {
                                LogBuilder.debug().withPriority(priority).withMessage("uploadOtherContactsToServer OrganizationInfo Add Value").log();
                                organizationCount--;
                            }
                        } else if ("vnd.android.cursor.item/postal-address_v2".equals(mimeType)) {
                            LogBuilder.debug().withPriority(priority).withMessage("uploadOtherContactsToServer MIME_TYPE : AddressInfo").log();
                            if (addressCount > 0 && StructuredPostalRow.addEntryFromCursor(params, detail)) {
                                LogBuilder.debug().withPriority(priority).withMessage("uploadOtherContactsToServer AddressInfo Add Value").log();
                                addressCount--;
                            }
                        } else if ("vnd.android.cursor.item/contact_event".equals(mimeType)) {
                            LogBuilder.debug().withPriority(priority).withMessage("uploadOtherContactsToServer MIME_TYPE : EventInfo").log();
                            // A birthday uses the birthday cap and any other event type uses the
                            // event cap, though both are sent through appendBirthday. A second
                            // birthday is dropped even while the event cap remains.
                            if (birthdayCount > 0 || eventCount > 0) {
                                if (BirthdayData.readEventType(detail).equals(BirthdayData.EventType.BIRTHDAY)) {
                                    if (birthdayCount > 0) {
                                        LogBuilder.debug().withPriority(priority).withMessage("uploadOtherContactsToServer EventInfo Add Value").log();
                                        BirthdayData.appendBirthday(params, detail);
                                        birthdayCount--;
                                    }
                                } else if (eventCount > 0) {
                                    LogBuilder.debug().withPriority(priority).withMessage("uploadOtherContactsToServer EventInfo Add Value").log();
                                    LogBuilder.debug().withPriority(priority).withMessage("uploadOtherContactsToServer EventInfo process 6").log();
                                    BirthdayData.appendBirthday(params, detail);
                                    eventCount--;
                                }
                            }
                        } else if ("vnd.android.cursor.item/relation".equals(mimeType)) {
                            LogBuilder.debug().withPriority(priority).withMessage("uploadOtherContactsToServer MIME_TYPE : RelationInfo").log();
                            if (relationCount > 0 && RelationData.appendFromCursor(params, detail)) {
                                LogBuilder.debug().withPriority(priority).withMessage("uploadOtherContactsToServer RelationInfo Add Value").log();
                                relationCount--;
                            }
                        } else if ("vnd.android.cursor.item/vnd.smartphonebook.orgim".equals(mimeType)) {
                            LogBuilder.debug().withPriority(priority).withMessage("uploadOtherContactsToServer MIME_TYPE : IMInfo").log();
                            if (imCount > 0 && ContactReader.appendFromCursor(params, detail)) {
                                LogBuilder.debug().withPriority(priority).withMessage("uploadOtherContactsToServer IMInfo Add Value").log();
                                imCount--;
                            }
                        } else if ("vnd.android.cursor.item/website".equals(mimeType)) {
                            LogBuilder.debug().withPriority(priority).withMessage("uploadOtherContactsToServer MIME_TYPE : WebsiteInfo").log();
                            if (urlCount > 0 && UrlEntry.appendFromCursor(params, detail)) {
                                LogBuilder.debug().withPriority(priority).withMessage("uploadOtherContactsToServer WebsiteInfo Add Value").log();
                                urlCount--;
                            }
                        } else if ("vnd.android.cursor.item/vnd.smartphonebook.org".equals(mimeType)) {
                            LogBuilder.debug().withPriority(priority).withMessage("uploadOtherContactsToServer MIME_TYPE : OriginalInfo").log();
                            if (originalCount > 0 && ExtendedProfileRow.appendPairs(params, detail)) {
                                LogBuilder.debug().withPriority(priority).withMessage("uploadOtherContactsToServer OriginalInfo Add Value").log();
                                originalCount--;
                            }
                        } else if ("vnd.android.cursor.item/group_membership".equals(mimeType)) {
                            // A PrivateShare contact also sends its memberships in Share-scope
                            // groups. Memberships are then matched against Customer-scope groups
                            // for Customer contacts and against Private-scope groups for every
                            // other type. noneCheck clears only when that second match appends
                            // something.
                            if (accountType.equals(AccountType.PrivateShare)) {
                                ContactsUtil.appendGroupsFromCursor(params, detail, getGroups(ContactQueryBuilder.create().setAccountScope(AccountType.Share)));
                            }

                            ContactQueryBuilder builder = ContactQueryBuilder.create();
                            AccountType groupType = AccountType.Customer;
                            if (accountType != groupType) {
                                groupType = AccountType.Private;
                            }
                            if (ContactsUtil.appendGroupsFromCursor(params, detail, getGroups(builder.setAccountScope(groupType)))) {
                                noneCheck = false;
                            }
                        }
                    }

                    // A missing address id (-1 by default, or 0) is sent as 0, as
                    // copyContactsToPrivate does for new entries. The contact is then listed in
                    // failureList for local deletion.
                    if (aid.intValue() <= 0) {
                        params.add(new Pair("address_id", "0"));
                        failureList.add(contactId);
                    } else {
                        params.add(new Pair("address_id", aid.toString()));
                    }

                    if (noneCheck) {
                        AccountType contactGroupType = AccountType.Customer;
                        if (accountType != contactGroupType) {
                            contactGroupType = AccountType.Private;
                        }
                        // With no matched group, the default group is chosen by the same rule:
                        // Customer for Customer contacts, Private otherwise.
                        ContactsUtil.appendDefaultGroup(params, contactGroupType);
                    }

                    UpdateAddressTask update = new UpdateAddressTask();
                    update.getData().setValues(params);
                    api.execute(update);
                    if (!update.getResponse().getStatus().equals(ResultCode.SUCCESS)) {
                        // ERROR_CODE_200 for a contact that already had an address id skips that
                        // contact and lists it for local deletion instead of aborting. Any other
                        // error returns false and leaves the queued ids undownloaded.
                        if (update.getResponse().getStatus().equals(ResultCode.ERROR_CODE_200) && aid.intValue() > 0) {
                            failureList.add(contactId);
                            continue;
                        }
                        LogBuilder.debug().withPriority(priority).withMessage("uploadOtherContactsToServer Function exit( API Error ) [" + update.getResponse().getStatus() + "]").log();
                        return false;
                    }
                    // The returned address id is queued for download, and also marked as a
                    // favorite when the source contact was starred.
                    executeList.add(update.getResponse().getResult());
                    if (isStarred == 1) {
                        favoriteList.add(update.getResponse().getResult());
                    }

                    // At 101 queued ids the batch is downloaded, all three queues are cleared, and
                    // the contacts listed so far are deleted locally. A failed download or delete
                    // ends the method with false.
                    if (executeList.size() > 100) {
                        Log.d("", "uploadOtherContactsToServer route8");
                        if (!uploadOtherContactsBatch(executeList, localLinkedData, favoriteList).equals(ResultCode.SUCCESS)) {
                            LogBuilder.debug().withPriority(priority).withMessage("uploadOtherContactsToServer Function exit( API Exit )").log();
                            return false;
                        }
                        executeList.clear();
                        localLinkedData.clear();
                        favoriteList.clear();

                        if (failureList.size() > 0) {
                            if (deleteRawContacts(failureList)) {
                                failureList.clear();
                            } else {
                                return false;
                            }
                        }
                    }
                } finally {
                    detail.close();
                }
            }
        }

        if (executeList.size() > 0) {
            LogBuilder.debug().withPriority(priority).withMessage("uploadOtherContactsToServer Function Data Download").log();
            if (!uploadOtherContactsBatch(executeList, localLinkedData, favoriteList).equals(ResultCode.SUCCESS)) {
                LogBuilder.debug().withPriority(priority).withMessage("uploadOtherContactsToServer Function exit( API Exit )").log();
                return false;
            }
        }

        // The last partial batch is downloaded before the remaining listed contacts are deleted,
        // so a failed download leaves them on the device.
        if (failureList.size() > 0 && !deleteRawContacts(failureList)) {
            return false;
        }
        LogBuilder.debug().withPriority(priority).withMessage("uploadOtherContactsToServer Function exit( Success Finish )").log();
        return true;
    }

    /**
     * 個別指定アカウント名一覧のcursor値を返す
     * @return Cursor
     */
    public Cursor getAccountCursorForList(List accountNames) {
        // Same rows as getAccountCursor, but for a list the caller supplies; accountNames must not
        // be null.
        MatrixCursor accountCursor = new MatrixCursor(GroupColumns.getProjection());
        int i = -1;
        for (StringPair key : (List<StringPair>) accountNames) {
            accountCursor.addRow(new Object[] {
                Integer.valueOf(i), "グループ指定なし", key.getFirst(), key.getSecond(), Integer.valueOf(1),
                Integer.valueOf(0), key.getSecond().equals("SMARTアドレス帳") ? AccountType.Private.getValue() : null, "1", ""
            });
            i--;
        }
        return accountCursor;
    }

    /**
     * 電話番号に指定文字列を含む行だけを抜き出したカーソルを返します。
     * 該当が無い場合はnullを返します。
     */
    public Cursor filterContactsCursor(Cursor contacts, String filter) {
        // Reads from the cursor's current position onward without rewinding it, and filter must
        // not be null. Numbers are compared after StringUtils.stripPunctuation, using a plain
        // substring test.
        if (contacts == null) {
            return null;
        }

        MatrixCursor filtered = new MatrixCursor(new String[] {
            "_id",
            "contact_id",
            "display_name",
            "data1"
        });

        while (contacts.moveToNext()) {
            String number = DataReader.getNumber(contacts);
            if (StringUtils.isNotEmpty(number) && StringUtils.stripPunctuation(number).contains(filter)) {
                // Only _id, contact_id, display_name and data1 are copied into the result row.
                filtered.addRow(new Object[] {
                        Integer.valueOf(CursorColumns.getIntColumn(contacts, "_id")),
                        Integer.valueOf(CursorColumns.getIntColumn(contacts, "contact_id")),
                        CursorColumns.getStringColumn(contacts, "display_name"),
                        CursorColumns.getStringColumn(contacts, "data1")
                });
            }
        }
        // An empty result is closed and null is returned. A non-empty one is returned already on
        // its first row, so a caller that starts with moveToNext skips that row.
        if (filtered.getCount() <= 0) {
            filtered.close();
            return null;
        }
        filtered.moveToFirst();
        return filtered;
    }

    /**
     * 組織データの取得
     *
     * @param contactId 連絡先ID
     * @return カーソル
     */
    public Cursor getOrganizationRows(Integer contactId) {
        if (contactId == null) {
            return null;
        }

        String contactIdDetail = String.valueOf(contactId);
        return ContactQueries.queryData(context, "mimetype = 'vnd.android.cursor.item/organization' AND contact_id = " + contactIdDetail);
    }

    /**
     * 2つのコンタクトを集約します。
     *
     * @param masterContactId 集約先の連絡先
     * @param oldContactId 集約する連絡先
     * @return 集約後のコンタクトID，失敗時は-1
     */
    public Integer mergeContacts(Integer masterContactId, Integer oldContactId) {
        // Every pair of raw contacts across both contacts gets a keep-together exception, as in
        // unlinkContact. Returns -1 when either id is null or non-positive, or when no raw contact
        // is found.
        Integer failed = -1;
        if (masterContactId != null && masterContactId.intValue() > 0 && oldContactId != null && oldContactId.intValue() > 0) {
            String masterIdDetail = String.valueOf(masterContactId);
            String oldIdDetail = String.valueOf(oldContactId);
            Cursor rawContacts = ContactQueries.queryRawContacts(context, "deleted = 0 AND contact_id IN(" + masterIdDetail + "," + oldIdDetail + ")");

            Integer rawContactMasterId = null;
            if (rawContacts != null) {
                // Example: raws 10, 11 and 12 give the pairs (10,11), (10,12) and (11,12), and
                // rawContactMasterId ends as 12, the raw id at the last position.
                for (int i = 0; i < rawContacts.getCount(); i++) {
                    if (rawContacts.moveToPosition(i)) {
                        rawContactMasterId = ContactsContractHelper.readRawContactId(rawContacts);
                        while (rawContacts.moveToNext()) {
                            AggregationExceptions.keepTogether(context, rawContactMasterId, ContactsContractHelper.readRawContactId(rawContacts));
                        }
                    }
                }
                rawContacts.close();
            }

            if (rawContactMasterId != null) {
                String target = String.valueOf(rawContactMasterId);
                // The contact id is read after the exceptions are written, so it reflects the
                // aggregation the provider applied.
                Cursor merged = ContactQueries.queryRawContacts(context, "deleted = 0 AND _id = " + target);
                if (merged != null) {
                    try {
                        if (merged.moveToFirst()) {
                            return ContactsContractHelper.readContactId(merged);
                        }
                    } finally {
                        merged.close();
                    }
                }
            }
        }
        return failed;
    }

    /**
     * 電話番号の取得
     *
     * @param contactId 連絡先ID
     * @return カーソル
     */
    public Cursor getPhoneRows(Integer contactId) {
        if (contactId == null) {
            return null;
        }

        String contactIdDetail = String.valueOf(contactId);
        return ContactQueries.queryData(context, "contact_id = " + contactIdDetail + " AND mimetype = 'vnd.android.cursor.item/phone_v2'");
    }

    /**
     * 内部DBからプロフィールのデータを取得します。
     */
    public Cursor getProfileCursor() {
        // Selects rows in the internal database's data table whose user-profile column is 1.
        if (database == null) {
            LogBuilder.error().withPriority(2).withMessage("Internal DB is null").log();
            return null;
        }

        String column = DataContract.DataColumns.IS_USER_PROFILE.getColumnName();
        return DataTable.queryColumns(database, null, column + " = 1");
    }

    /**
     * サーバーからプロフィールを取得します。
     *
     * @return 取得できなかった場合はnull
     */
    public SafeJsonObject downloadProfile() {
        Integer priority = 2;
        // Repeats reLogin's steps here so that ERROR_CODE_104 can be handled. A session that is
        // not in LOGIN state returns null without any request.
        if (api == null) {
            UserSession session = AccountProvider.getSession(context);
            if (!session.getState().equals(UserSession.SessionState.LOGIN)) {
                return null;
            }
            // ERROR_CODE_104 logs out, deletes the app account's contacts and groups, and returns
            // null. Any other failure only resets api.
            ResultCode loginCheck = loginToServer(session.getServer(), session.getId(), session.getPassword(), session.getToken(), session.getAccountType());
            if (loginCheck.equals(ResultCode.ERROR_CODE_104)) {
                api = null;
                logout();
                clearAccountData();
                return null;
            }
            if (!loginCheck.equals(ResultCode.SUCCESS)) {
                api = null;
                return null;
            }
            if (api == null) {
                return null;
            }
        }

        ProfileResult profile = new ProfileResult(context);
        api.execute(profile);
        if (profile.getResponse().getStatus().equals(ResultCode.SUCCESS)) {
            return profile.getResponse().getProfile();
        }
        // ERROR_CODE_104 from the profile request has the same effect as at login. Both branches
        // log the code and return null.
        if (profile.getResponse().getStatus().equals(ResultCode.ERROR_CODE_104)) {
            logout();
            clearAccountData();
            LogBuilder.error().withPriority(priority).withTag("API").withKeyValue("error code", profile.getResponse().getStatus().toString()).log();
        } else {
            LogBuilder.error().withPriority(priority).withTag("API").withKeyValue("error code", profile.getResponse().getStatus().toString()).log();
        }
        return null;
    }

    /**
     * SMARTアドレス帳のコンタクトとグループを削除します。
     */
    public void clearAccountData() {
        // Raw contacts are deleted before groups. Both deletes are limited to the app's account
        // type, and both URIs go through BitmapLoader.addSyncAdapterFlag. The sync loops and
        // downloads call this whenever no account of that type is left on the device.
        context.getContentResolver().delete(BitmapLoader.addSyncAdapterFlag(ContactsContractHelper.CONTENT_URI), "account_type = 'SMARTアドレス帳'", null);
        context.getContentResolver().delete(BitmapLoader.addSyncAdapterFlag(GroupColumns.CONTENT_URI), "account_type = 'SMARTアドレス帳'", null);
    }

    public Cursor getStarredRows(Integer contactId) {
        // Reads the internal database rows whose ID column equals the given id; null or
        // non-positive ids return null.
        if (contactId != null && contactId.intValue() > 0) {
            String selection = ContactsContract2.ContactsColumns.ID.getColumnName() + " = " + contactId.toString();
            return RawContactStore.queryWithSelection(getDatabase(), selection);
        }
        return null;
    }

    public String getAccountKey() {
        return AccountProvider.getAccountKey(context);
    }

    public boolean isInterrupted() {
        return interrupted;
    }

    /*
     * 指定された連絡先を指定アカウントの新しい連絡先としてコピーする
     */
    public boolean copyContactToAccountWithPrivate(Integer contactId, String displayName, StringPair account) {
        // Creates one new raw contact in the target account from the first raw contact's values,
        // then copies data rows from all of the contact's raw contacts onto it. The copies use a
        // back reference to operation 0, so the raw contact insert must stay first in the batch.
        // Aggregation mode 2 is the platform's suspended mode.
        if (contactId != null && contactId.intValue() > 0 && account != null) {
            ArrayList groupIds = new ArrayList();
            ArrayList rawContactIds = new ArrayList();
            ContactBatch operations = new ContactBatch(context);
            String target = String.valueOf(contactId);
            // Only non-deleted raw contacts are copied; none at all returns false below.
            Cursor contact = ContactQueries.queryRawContacts(context, "deleted = 0 AND contact_id = " + target);
            if (contact != null) {
                boolean sameAccount;
                try {
                    if (contact.getCount() == 0) {
                        return false;
                    }
                    sameAccount = false;
                    while (contact.moveToNext()) {
                        // Only the first raw row creates the new raw contact and decides
                        // sameAccount; every row adds its id to the data query.
                        if (contact.isFirst()) {
                            operations.add(ContentProviderOperation.newInsert(ContactsContractHelper.CONTENT_URI)
                                .withValue("account_name", account.getFirst())
                                .withValue("account_type", account.getSecond())
                                .withValues(ContactsContractHelper.toContentValues(contact))
                                .withValue("aggregation_mode", 2)
                                .build());
                            ContactsUtil.appendSaveOperation(operations, null);
                            // Membership rows are copied only when the first source raw contact is
                            // already in the target account, because groups belong to one account.
                            sameAccount = account.equals(ContactsContractHelper.readAccount(contact));
                        }
                        rawContactIds.add(ContactsContractHelper.readRawContactId(contact));
                    }
                } finally {
                    contact.close();
                }
                StringBuilder selection = new StringBuilder();
                selection.append("raw_contact_id IN(");
                for (int i = 0; i < rawContactIds.size(); i++) {
                    selection.append(((Integer) rawContactIds.get(i)).toString());
                    selection.append(",");
                }
                int notFound = 1;
                selection.setCharAt(selection.length() - 1, ')');
                Cursor data = ContactQueries.queryData(context, selection.toString());
                if (data != null) {
                    while (data.moveToNext()) {
                        String mimeType = DataReader.getMimeType(data);
                        ContentValues values;
                        if ("vnd.android.cursor.item/name".equals(mimeType)) {
                            // Only the name row whose display name equals displayName is copied,
                            // so a contact with several name rows keeps the one the caller chose.
                            // When none matches, no name is copied.
                            if (ContactRow.getDisplayName(data).equals(displayName)) {
                                values = StructuredName.toContentValues(data);
                            } else {
                                values = null;
                            }
                        } else if ("vnd.android.cursor.item/photo".equals(mimeType)) {
                            values = PhotoData.toContentValues(data);
                        } else if ("vnd.android.cursor.item/phone_v2".equals(mimeType)) {
                            values = DataReader.toContentValues(data);
                        } else if ("vnd.android.cursor.item/email_v2".equals(mimeType)) {
                            values = EmailData.toContentValues(data);
                        } else if ("vnd.android.cursor.item/contact_event".equals(mimeType)) {
                            values = BirthdayData.toContentValues(data);
                        } else if ("vnd.android.cursor.item/postal-address_v2".equals(mimeType)) {
                            values = StructuredPostalRow.toContentValues(data);
                        } else if ("vnd.android.cursor.item/vnd.smartphonebook.orgim".equals(mimeType)) {
                            values = ContactReader.toContentValues(data);
                        } else if ("vnd.android.cursor.item/nickname".equals(mimeType)) {
                            values = Nickname.toContentValues(data);
                        } else if ("vnd.android.cursor.item/note".equals(mimeType)) {
                            values = Note.toContentValues(data);
                        } else if ("vnd.android.cursor.item/organization".equals(mimeType)) {
                            values = OrganizationRow.toContentValues(data);
                        } else if ("vnd.android.cursor.item/relation".equals(mimeType)) {
                            values = RelationData.toContentValues(data);
                        } else if ("vnd.android.cursor.item/website".equals(mimeType)) {
                            values = UrlEntry.toContentValues(data);
                        } else if ("vnd.android.cursor.item/vnd.smartphonebook.org".equals(mimeType)) {
                            values = ExtendedProfileRow.toContentValues(data);
                        } else if (sameAccount && mimeType.equals("vnd.android.cursor.item/group_membership")) {
                            values = ContactsUtil.toContentValues(data);
                            // The copied group ids are kept to decide below whether the default
                            // group is already among them.
                            groupIds.add(values.get("data1"));
                        } else {
                            values = null;
                        }
                        if (values != null) {
                            operations.add(ContentProviderOperation.newInsert(DataReader.CONTENT_URI)
                                .withValueBackReference("raw_contact_id", 0).withValues(values).build());
                        }
                    }
                    data.close();
                    /*
                     * Googleアカウントの場合，端末グループに未所属ならそのアカウントの先頭グループへ所属させる
                     */
                    if (account.getFirst().endsWith("@gmail.com")) {
                        ContactQueryBuilder builder = ContactQueryBuilder.create();
                        builder.setAccountScope(AccountType.Device);
                        List accounts = new ArrayList();
                        accounts.add(account);
                        builder.setAccounts(accounts);
                        builder.setMyContactsOnly(true);
                        SparseArray groups = ContactsManager.getInstance().getGroups(builder);
                        // groups.keyAt(0) is the smallest group id, because SparseArray keeps its
                        // keys sorted.
                        if (groups.size() != 0) {
                            GroupColumns group = (GroupColumns) groups.get(groups.keyAt(0));
                            if (group != null) {
                                for (int i = 0; i < groupIds.size(); i++) {
                                    if (group.getId().equals(groupIds.get(i))) {
                                        notFound = 0;
                                    }
                                }
                                // notFound stays 1 only when no copied membership names that
                                // group. The membership is then added with the same back reference
                                // to operation 0.
                                if (notFound != 0) {
                                    ContentValues values = new ContentValues();
                                    values.clear();
                                    values.put("mimetype", "vnd.android.cursor.item/group_membership");
                                    values.put("data1", group.getId());
                                    operations.add(ContentProviderOperation.newInsert(DataReader.CONTENT_URI)
                                        .withValueBackReference("raw_contact_id", 0).withValues(values).build());
                                }
                            }
                        }
                    }
                }
                // One commit holds the raw contact and all its data rows, so the copy is written
                // as a single batch.
                return operations.commit();
            }
        }
        return false;
    }

    public String fetchAddressInfo(AddressKind kind) {
        // Each kind sends its own task and returns the response's HTML on SUCCESS. A failed call,
        // an unknown kind or a missing API client returns null. kind must not be null, since
        // switching on a null enum throws.
        if (!isApiReady()) {
            return null;
        }
        switch (kind) {
            case COMPANY:
                {
                    CompanyAddressTask task = new CompanyAddressTask();
                    api.execute(task);
                    if (task.getResponse().getStatus().equals(ResultCode.SUCCESS)) {
                        return task.getResponse().getHtml();
                    }
                    break;
                }
            case SHARE:
                {
                    ShareAddressTask task = new ShareAddressTask();
                    api.execute(task);
                    if (task.getResponse().getStatus().equals(ResultCode.SUCCESS)) {
                        return task.getResponse().getHtml();
                    }
                    break;
                }
            case PRIVATE:
                {
                    PrivateAddressTask task = new PrivateAddressTask();
                    api.execute(task);
                    if (task.getResponse().getStatus().equals(ResultCode.SUCCESS)) {
                        return task.getResponse().getHtml();
                    }
                    break;
                }
            case CUSTOMER:
                {
                    CustomerAddressTask task = new CustomerAddressTask();
                    api.execute(task);
                    if (task.getResponse().getStatus().equals(ResultCode.SUCCESS)) {
                        return task.getResponse().getHtml();
                    }
                    break;
                }
            default:
                break;
        }
        return null;
    }

    public boolean copyContactToPrivateSingle(Integer contactId, String displayName) {
        // Wraps one id and name in lists for copyContactsToPrivate; null or non-positive ids
        // return false.
        if (contactId != null && contactId.intValue() > 0) {
            List contactIds = new ArrayList(1);
            contactIds.add(contactId);
            List displayNames = new ArrayList(1);
            displayNames.add(displayName);
            return copyContactsToPrivate(contactIds, displayNames);
        }
        return false;
    }

    public Map getSettings() {
        // Returns the external-services map that the last successful login stored in the session.
        return AccountProvider.getSession(context).getServices();
    }

    public boolean copyContactsToAccountWithPrivate(List contactIds, List displayNames, StringPair account) {
        // Copies without deleting and stops at the first failure; earlier copies stay.
        // displayNames is read at the same index as contactIds.
        if (contactIds != null && contactIds.size() != 0) {
            int index = 0;
            for (Integer contactId : (List<Integer>) contactIds) {
                String displayName = (String) displayNames.get(index);
                index++;
                if (!copyContactToAccountWithPrivate(contactId, displayName, account)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /*
     * 保存済みの端末IDを返す。未保存の場合はANDROID_IDを保存して返す
     */
    public String getDeviceId() {
        // A stored uuid is returned as is. Otherwise the Settings.Secure android_id value is read
        // and saved into the session, so later logins send the same id.
        UserSession session = AccountProvider.getSession(context);
        if (StringUtils.isNotEmpty(session.getUuid())) {
            return session.getUuid();
        }
        TelephonyManager telephony = (TelephonyManager) context.getSystemService("phone");
        String deviceId = null;
        if (!StringUtils.isNotEmpty(null)) {
            deviceId = Settings.Secure.getString(context.getContentResolver(), "android_id");
        }
        session.setUuid(deviceId);
        AccountProvider.saveSession(context, session);
        return deviceId;
    }

    /*
     * 指定された連絡先をSMARTアドレス帳の個人連絡先としてサーバーに登録し，端末に保存する
     */
    public boolean copyContactsToPrivate(List contactIds, List displayNames) {
        // Every contact is sent as a new Private entry (address_id 0 plus the default Private
        // group) and never updates an existing server entry. The returned ids are downloaded with
        // no link map, so each one is saved on the device as a new contact. The upload stops at
        // the first API error; contacts sent before it stay uploaded.
        Integer priority = 3;
        LogBuilder.debug().withPriority(priority).withMessage("copyContactsToPrivate Function start.").log();
        if (!isApiReady()) {
            LogBuilder.debug().withPriority(priority).withMessage("copyContactsToPrivate Function exit( Can Not Use API ).").log();
            return false;
        }
        if (contactIds != null && contactIds.size() != 0) {
            List executeList = new ArrayList();
            int index = 0;
            for (Iterator iterator = contactIds.iterator(); iterator.hasNext(); ) {
                // nameCount and the other caps are reset for each contact. Only the name row
                // matching the caller's displayName is sent.
                int nameCount = 1;
                Integer contactId = (Integer) iterator.next();
                LogBuilder.debug().withPriority(priority).withMessage("copyContactsToPrivate process start").log();
                String displayName = (String) displayNames.get(index);
                index++;
                String target = String.valueOf(contactId);
                Cursor detail = ContactQueries.queryData(context, "contact_id = " + target);
                if (detail != null) {
                    try {
                        List params = new ArrayList();
                        int imCount = 3;
                        int nicknameCount = 1;
                        int organizationCount = 1;
                        int addressCount = 1;
                        int birthdayCount = 1;
                        int eventCount = 1;
                        int relationCount = 1;
                        int urlCount = 1;
                        int originalCount = 1;
                        int phoneCount = 5;
                        int emailCount = 5;
                        int photoCount = 1;
                        while (detail.moveToNext()) {
                            String mimeType = DataReader.getMimeType(detail);
                            if ("vnd.android.cursor.item/name".equals(mimeType)) {
                                LogBuilder.debug().withPriority(priority).withMessage("copyContactsToPrivate MIME_TYPE : NameInfo").log();
                                // Unlike uploadOtherContacts, no group memberships are read here;
                                // the default Private group is added after the loop.
                                if (nameCount > 0 && ContactRow.getDisplayName(detail).equals(displayName) && StructuredName.appendFromCursor(params, detail)) {
                                    LogBuilder.debug().withPriority(priority).withMessage("copyContactsToPrivate NameInfo Add Value").log();
                                    nameCount--;
                                }
                            } else if ("vnd.android.cursor.item/photo".equals(mimeType)) {
                                LogBuilder.debug().withPriority(priority).withMessage("copyContactsToPrivate MIME_TYPE : PhotoInfo").log();
                                if (photoCount > 0 && PhotoData.appendFromCursor(params, detail)) {
                                    LogBuilder.debug().withPriority(priority).withMessage("copyContactsToPrivate PhotoInfo Add Value").log();
                                    photoCount--;
                                }
                            } else if ("vnd.android.cursor.item/phone_v2".equals(mimeType)) {
                                LogBuilder.debug().withPriority(priority).withMessage("copyContactsToPrivate MIME_TYPE : PhoneInfo").log();
                                if (phoneCount > 0 && DataReader.appendFromCursor(params, detail)) {
                                    LogBuilder.debug().withPriority(priority).withMessage("copyContactsToPrivate PhoneInfo Add Value").log();
                                    LogBuilder.debug().withPriority(priority).withMessage("copyContactsToPrivate PhoneInfo value = [" + params + "]").log();
                                    phoneCount--;
                                }
                            } else if ("vnd.android.cursor.item/email_v2".equals(mimeType)) {
                                LogBuilder.debug().withPriority(priority).withMessage("copyContactsToPrivate MIME_TYPE : MailInfo").log();
                                if (emailCount > 0 && EmailData.appendFromCursor(params, detail)) {
                                    LogBuilder.debug().withPriority(priority).withMessage("copyContactsToPrivate MailInfo Add Value").log();
                                    LogBuilder.debug().withPriority(priority).withMessage("copyContactsToPrivate MailInfo value = [" + params + "]").log();
                                    emailCount--;
                                }
                            } else if ("vnd.android.cursor.item/nickname".equals(mimeType)) {
                                LogBuilder.debug().withPriority(priority).withMessage("copyContactsToPrivate MIME_TYPE : NicknameInfo").log();
                                if (nicknameCount > 0 && Nickname.appendFromCursor(params, detail)) {
                                    LogBuilder.debug().withPriority(priority).withMessage("copyContactsToPrivate NicknameInfo Add Value").log();
                                    nicknameCount--;
                                }
                            } else if ("vnd.android.cursor.item/organization".equals(mimeType)) {
                                LogBuilder.debug().withPriority(priority).withMessage("copyContactsToPrivate MIME_TYPE : OrganizationInfo").log();
                                if (organizationCount > 0 && OrganizationRow.appendFromCursor(params, detail)) {
                                    LogBuilder.debug().withPriority(priority).withMessage("copyContactsToPrivate OrganizationInfo Add Value").log();
                                    organizationCount--;
                                }
                            } else if ("vnd.android.cursor.item/postal-address_v2".equals(mimeType)) {
                                LogBuilder.debug().withPriority(priority).withMessage("copyContactsToPrivate MIME_TYPE : AddressInfo").log();
                                if (addressCount > 0 && StructuredPostalRow.addEntryFromCursor(params, detail)) {
                                    LogBuilder.debug().withPriority(priority).withMessage("copyContactsToPrivate AddressInfo Add Value").log();
                                    addressCount--;
                                }
                            } else if ("vnd.android.cursor.item/contact_event".equals(mimeType)) {
                                LogBuilder.debug().withPriority(priority).withMessage("copyContactsToPrivate MIME_TYPE : EventInfo").log();
                                if (birthdayCount > 0 || eventCount > 0) {
                                    if (BirthdayData.readEventType(detail).equals(BirthdayData.EventType.BIRTHDAY)) {
                                        if (birthdayCount > 0) {
                                            LogBuilder.debug().withPriority(priority).withMessage("copyContactsToPrivate EventInfo Add Value").log();
                                            BirthdayData.appendBirthday(params, detail);
                                            birthdayCount--;
                                        }
                                    } else if (eventCount > 0) {
                                        LogBuilder.debug().withPriority(priority).withMessage("copyContactsToPrivate EventInfo Add Value").log();
                                        LogBuilder.debug().withPriority(priority).withMessage("copyContactsToPrivate EventInfo process 6").log();
                                        BirthdayData.appendBirthday(params, detail);
                                        eventCount--;
                                    }
                                }
                            } else if ("vnd.android.cursor.item/relation".equals(mimeType)) {
                                LogBuilder.debug().withPriority(priority).withMessage("copyContactsToPrivate MIME_TYPE : RelationInfo").log();
                                if (relationCount > 0 && RelationData.appendFromCursor(params, detail)) {
                                    LogBuilder.debug().withPriority(priority).withMessage("copyContactsToPrivate RelationInfo Add Value").log();
                                    relationCount--;
                                }
                            } else if ("vnd.android.cursor.item/vnd.smartphonebook.orgim".equals(mimeType)) {
                                LogBuilder.debug().withPriority(priority).withMessage("copyContactsToPrivate MIME_TYPE : IMInfo").log();
                                if (imCount > 0 && ContactReader.appendFromCursor(params, detail)) {
                                    LogBuilder.debug().withPriority(priority).withMessage("copyContactsToPrivate IMInfo Add Value").log();
                                    imCount--;
                                }
                            } else if ("vnd.android.cursor.item/website".equals(mimeType)) {
                                LogBuilder.debug().withPriority(priority).withMessage("copyContactsToPrivate MIME_TYPE : WebsiteInfo").log();
                                if (urlCount > 0 && UrlEntry.appendFromCursor(params, detail)) {
                                    LogBuilder.debug().withPriority(priority).withMessage("copyContactsToPrivate WebsiteInfo Add Value").log();
                                    urlCount--;
                                }
                            } else if ("vnd.android.cursor.item/vnd.smartphonebook.org".equals(mimeType)) {
                                LogBuilder.debug().withPriority(priority).withMessage("copyContactsToPrivate MIME_TYPE : OriginalInfo").log();
                                if (originalCount > 0 && ExtendedProfileRow.appendPairs(params, detail)) {
                                    LogBuilder.debug().withPriority(priority).withMessage("copyContactsToPrivate OriginalInfo Add Value").log();
                                    originalCount--;
                                }
                            }
                        }
                        // 0 asks for a new entry; the source contact's own address id is ignored.
                        params.add(new Pair("address_id", "0"));
                        ContactsUtil.appendDefaultGroup(params, AccountType.Private);
                        UpdateAddressTask update = new UpdateAddressTask();
                        update.getData().setValues(params);
                        api.execute(update);
                        if (!update.getResponse().getStatus().equals(ResultCode.SUCCESS)) {
                            LogBuilder.debug().withPriority(priority).withMessage("copyContactsToPrivate Function exit( API Error ) [" + update.getResponse().getStatus() + "]").log();
                            return false;
                        }
                        executeList.add(update.getResponse().getResult());
                        // Up to 100 queued ids simply continue. At 101 the batch is downloaded and
                        // cleared. Getting past the finally block, which closes the cursor, means
                        // that download failed, and the method returns false.
                        if (executeList.size() <= 100) {
                            continue;
                        }
                        Log.d("", "copyContactsToPrivate route8");
                        if (downloadAndSaveContacts(executeList, null).equals(ResultCode.SUCCESS)) {
                            executeList.clear();
                            continue;
                        }
                        LogBuilder.debug().withPriority(priority).withMessage("copyContactsToPrivate Function exit( API Error ) [" + update.getResponse().getStatus() + "]").log();
                    } finally {
                        detail.close();
                    }
                    return false;
                }
            }
            if (executeList.size() > 0) {
                LogBuilder.debug().withPriority(priority).withMessage("copyContactsToPrivate Function exit( Exec Data Download ).").log();
                // The last partial batch decides the result. A contact whose data query returned
                // null is skipped and does not affect it.
                return downloadAndSaveContacts(executeList, null).equals(ResultCode.SUCCESS);
            }
            LogBuilder.debug().withPriority(priority).withMessage("copyContactsToPrivate Function exit( Success Finish )").log();
            return true;
        }
        LogBuilder.debug().withPriority(priority).withMessage("copyContactsToPrivate Function exit( Parameter Error ).").log();
        return false;
    }

    public Loader loadContact(Integer contactId) {
        // Zero is accepted here, unlike most id checks in this class; a null or negative id gives
        // null.
        if (contactId != null && contactId.intValue() >= 0) {
            return ContactQueries.loaderByUri(context, ContactRow.contentUri, "_id = " + contactId);
        }
        return null;
    }

    public boolean isServerLogoutEnabled() {
        return AccountProvider.getSession(context).isServerLogoutEnabled();
    }

    public Loader loadContactsWithPhoto(ContactQuery query) {
        // A null query loads every row of ContactRow.contentUri with this projection.
        String[] projection = {"_id", "photo_thumb_uri", "photo_uri", "display_name", "has_phone_number"};
        if (query == null) {
            return ContactQueries.loaderByUriProjection(context, ContactRow.contentUri, projection, null);
        }
        return ContactQueries.loaderByUriProjection(context, query.getUri(), projection, query.getSelection());
    }

    /*
     * サーバー上の連絡先が前回同期から変更されているかを判定する
     */
    public boolean hasServerConflict(Integer contactId) {
        // No API client, or a failed check, is reported as a conflict (true).
        if (!isApiReady()) {
            return true;
        }
        if (contactId != null && contactId.intValue() > 0) {
            String target = String.valueOf(contactId);
            Cursor contact = ContactQueries.queryRawContacts(context, "deleted = 0 AND contact_id = " + target);
            if (contact != null) {
                try {
                    if (contact.moveToFirst()) {
                        // A contact without a server address id cannot conflict, and neither can
                        // one with no non-deleted raw contact; both give false.
                        if (!ContactsContractHelper.hasAddress(contact)) {
                            return false;
                        }
                        ConflictAddressTask conflict = new ConflictAddressTask();
                        conflict.getData().setAddressId(ContactsContractHelper.readAddressId(contact));
                        conflict.getData().setLastSyncTime(ContactsContractHelper.readSyncTime(contact));
                        api.execute(conflict);
                        if (!conflict.getResponse().getStatus().equals(ResultCode.SUCCESS)) {
                            return true;
                        }
                        // Only the first non-deleted raw contact is checked against the server.
                        return !conflict.getResponse().getResult().getState().equals(AddressChangeState.UNCHANGED);
                    }
                } finally {
                    contact.close();
                }
            }
        }
        return false;
    }

    public Loader loadContactData(Integer contactId) {
        if (contactId != null && contactId.intValue() >= 0) {
            String target = String.valueOf(contactId);
            return ContactQueries.loaderData(context, "contact_id = " + target);
        }
        return null;
    }

    public boolean isCustomerContact(Integer contactId) {
        if (contactId != null && contactId.intValue() > 0) {
            String target = String.valueOf(contactId);
            Cursor contact = ContactQueries.queryRawContacts(context, "deleted = 0 AND contact_id = " + target);
            if (contact != null) {
                try {
                    if (contact.moveToFirst()) {
                        // Only the first non-deleted raw contact is examined, and its account type
                        // result is tested for Customer with contains.
                        return ContactsContractHelper.readAccountType(contact).contains(AccountType.Customer);
                    }
                } finally {
                    contact.close();
                }
            }
        }
        return false;
    }

    public Loader loadContactList(ContactSelectionBuilder selectionBuilder) {
        return ContactQueries.loaderContacts(context, selectionBuilder == null ? null : selectionBuilder.buildSelection(context));
    }

    public boolean isOptionEnabled() {
        return AccountProvider.getSession(context).isOptionEnabled();
    }

    public Loader loadContactAccounts(ContactSelectionBuilder selectionBuilder) {
        String[] projection = {"account_name", "account_type"};
        return ContactQueries.loaderContactsProjected(context, projection, selectionBuilder == null ? null : selectionBuilder.buildSelection(context));
    }

    public boolean isLoggedInWithHomeCarrier() {
        boolean loggedIn = getLoginStatus().equals(UserSession.SessionState.LOGIN);
        CarrierType carrier = getUserId();
        return loggedIn && carrier.equals(CarrierType.NEOS);
    }

    public Loader loadContactsBySelection(ContactSelectionBuilder selectionBuilder) {
        return ContactQueries.loaderContactIds(context, selectionBuilder == null ? null : selectionBuilder.buildSelection(context));
    }

    public boolean isPrivateContact(Integer contactId) {
        if (contactId != null && contactId.intValue() > 0) {
            String target = String.valueOf(contactId);
            Cursor contact = ContactQueries.queryRawContacts(context, "deleted = 0 AND contact_id = " + target);
            if (contact != null) {
                try {
                    if (contact.moveToFirst()) {
                        return ContactsContractHelper.readAccountType(contact).contains(AccountType.Private);
                    }
                } finally {
                    contact.close();
                }
            }
        }
        return false;
    }

    public boolean addGroup(String name, StringPair account) {
        // Passes the title and account to ContactRepository.createContact. checkAccount calls this
        // only when no group with that title exists.
        return ContactRepository.createContact(context, name, account);
    }

    public Loader loadGroups(ContactQueryBuilder queryBuilder) {
        return ContactRepository.loadContacts(context, GroupColumns.getProjection(), (queryBuilder == null ? ContactQueryBuilder.create() : queryBuilder).toWhereClause());
    }

    public ResultCode loginWithSession(String companyId, String password, CarrierType carrier) {
        // Password login: no token is sent, and on success the session is saved with account type
        // OTHER.
        return loginToServer(carrier, companyId, password, null, UserSession.AccountType.OTHER);
    }

    public Loader loadCallLogs(CallTypeFilter query) {
        return CallLogs.getCallLogLoader(context, query.toSelection());
    }

    /*
     * 保存済みのセッション情報で再ログインする
     */
    public boolean reLogin() {
        // Uses the credentials saved by the last successful login. A session in any state other
        // than LOGIN returns false without a request.
        UserSession session = AccountProvider.getSession(context);
        if (session.getState().equals(UserSession.SessionState.LOGIN)) {
            // A failed login sets api to null, so the next isApiReady call tries again.
            if (!loginToServer(session.getServer(), session.getId(), session.getPassword(), session.getToken(), session.getAccountType()).equals(ResultCode.SUCCESS)) {
                api = null;
                return false;
            }
            return true;
        }
        return false;
    }

    /*
     * 各文字の間に%を挟んだLIKE条件でdata1を検索する
     */
    public Loader searchPhoneNumber(String number, ContactSelectionBuilder selectionBuilder) {
        // Each character is preceded by %, and one more % ends the pattern, so the digits match
        // with anything between them. Example: "123" becomes "%1%2%3%" and matches "1-2-3" or
        // "0123". number must not be null.
        StringBuffer buffer = new StringBuffer();
        int next;
        for (int i = 0; i < number.length(); i = next) {
            buffer.append("%");
            next = i + 1;
            buffer.append(number.substring(i, next));
        }
        // Single quotes are doubled because the pattern is placed inside a quoted SQL literal.
        String pattern = (new String(buffer) + "%").replace("'", "''");
        StringBuilder builder = new StringBuilder();
        String selection;
        if (selectionBuilder != null) {
            selection = selectionBuilder.buildSelection(context);
        } else {
            selection = null;
        }
        builder.append(selection == null ? "" : selection);
        builder.append(builder.length() > 0 ? " AND " : "").append("data1 LIKE '").append(pattern).append("'");
        return ContactQueries.loaderPhoneContacts(context, builder.toString());
    }

    /**
     * ログアウト実行
     */
    public void logout() {
        // A session already in LOGOUT returns at once. The device account is then cleared and the
        // state saved as LOGOUT, while the stored id and token are kept.
        UserSession data = AccountProvider.getSession(context);
        if (data.getState().equals(UserSession.SessionState.LOGOUT)) {
            return;
        }

        ContactsManager contacts = ContactsManager.getInstance();
        if (contacts.isServerLogoutEnabled()) {
            LogoutTask logout = new LogoutTask();

            // A fresh ApiClient that this method does not log in sends LogoutTask, and it stays in
            // api afterwards.
            api = new ApiClient(context);
            api.execute(logout);
        }

        AccountHelper.clearAccount(context, null);

        data.setState(UserSession.SessionState.LOGOUT);
        AccountProvider.saveSession(context, data);
    }

    /**
     * 同期処理を準備します。
     *
     * @param newInformationExists trueの場合は全件を同期し直す
     * @return 同期が必要な場合は同期処理，不要な場合はnull
     */
    public Object syncIfNeeded(boolean newInformationExists) {
        // Returns null when no API client can be obtained or when nothing needs syncing.
        Integer priority = 2;

        if (!isApiReady()) {
            return null;
        }

        // updateServerInfo runs first, so changed display flags force a full re-sync even when
        // newInformationExists is false. The SyncTaskRunner constructor then resets both sync
        // times, and its steps query the server.
        SyncTaskRunner data = new SyncTaskRunner(updateServerInfo() || newInformationExists);
        if (data.isComplete()) {
            LogBuilder.debug().withPriority(priority).withMessage("update none.").log();
            return null;
        }
        LogBuilder.debug().withPriority(priority).withValue("update count", data.getTotalCount()).log();
        return data;
    }

    public void setModeChanged() {
        // Acts once: while the state is already MODE_CHANGED nothing happens. Otherwise the device
        // account is cleared and the new state saved.
        UserSession session = AccountProvider.getSession(context);
        if (!session.getState().equals(UserSession.SessionState.MODE_CHANGED)) {
            AccountHelper.clearAccount(context, null);
            session.setState(UserSession.SessionState.MODE_CHANGED);
            AccountProvider.saveSession(context, session);
        }
    }

    public void deleteContactsById(List contactIds) {
        // Passes the list unchanged to CallLogs.deleteCallLogs.
        CallLogs.deleteCallLogs(context, contactIds);
    }

    /*
     * 内部DBに退避した連絡先の行IDを返す。無い時は0
     */
    public int getServerRawContactId(Integer contactId) {
        // Returns the ID column of the first internal database row for the contact, or 0 when
        // there is none or the id is null or non-positive.
        int rowId = 0;
        if (contactId != null && contactId.intValue() > 0) {
            Cursor data = RawContactStore.queryByContactId(getDatabase(), contactId);
            if (data != null) {
                if (data.moveToFirst()) {
                    rowId = CursorColumns.getIntColumn(data, ContactsContract2.ContactsColumns.ID.getColumnName());
                }
                data.close();
            }
        }
        return rowId;
    }

    /*
     * 端末の連絡先の最初のRawContactのIDを返す。無い時は0
     */
    public int getLocalRawContactId(Integer contactId) {
        // Queries the provider directly with a bound argument and returns the id of the first
        // non-deleted raw contact. Returns 0 when there is none, or when the id is null or
        // non-positive.
        int rawId = 0;
        if (contactId != null && contactId.intValue() > 0) {
            Cursor data = context.getContentResolver().query(ContactsContractHelper.CONTENT_URI, null,
                    "deleted = 0 AND contact_id = ?", new String[] {contactId.toString()}, null);
            if (data != null) {
                if (data.moveToFirst()) {
                    rawId = ContactsContractHelper.readRawContactId(data);
                }
                data.close();
            }
        }
        return rawId;
    }

    /**
     * 連絡先を内部DBへ移し，端末から削除します。
     *
     * @param contactId 連絡先ID
     * @return 内部DBに追加された行のID，失敗時は0
     */
    public int unstarContact(Integer contactId) {
        // Only the first raw contact is moved: its row goes to the internal database, each of its
        // data rows is inserted there under the new row id, and only then is it deleted from the
        // device. Returns the new internal row id, or 0.
        int addedId = 0;
        if (contactId != null && contactId.intValue() > 0) {
            Cursor data = ContactQueries.queryRawContacts(context, "contact_id = " + contactId);
            int rawContactId;
            if (data != null) {
                if (data.moveToFirst()) {
                    rawContactId = ContactsContractHelper.readRawContactId(data);
                    addedId = RawContactStore.insertRawContact(getDatabase(), data);
                } else {
                    rawContactId = 0;
                }
                data.close();
            } else {
                rawContactId = 0;
            }

            if (addedId > 0) {
                // Data rows are read by the device raw contact id but stored under addedId, the
                // internal row id.
                Cursor dataContacts = ContactQueries.queryData(context, "raw_contact_id = " + rawContactId);
                if (dataContacts != null) {
                    while (dataContacts.moveToNext()) {
                        DataTable.insertFromCursor(getDatabase(), dataContacts, addedId);
                    }
                    dataContacts.close();
                }

                // Reached only when the insert returned a positive id, so a raw contact that could
                // not be stored is never deleted.
                ContactQueries.deleteRawContact(context, rawContactId);
            }
        }
        return addedId;
    }

    /*
     * 連絡先をMASTERから削除する
     */
    public boolean deleteContactFromPrivate(Integer contactId) {
        // Wraps one id for deleteContactsFromPrivate, so that method's server-delete and
        // local-delete rules apply.
        List contactList = new ArrayList(1);
        contactList.add(contactId);
        return deleteContactsFromPrivate(contactList);
    }

    /**
     * 内部DBに退避した連絡先を端末に戻し，内部DBから削除します。
     *
     * @param contactId 連絡先ID
     * @return 端末に追加されたRawContactのID，失敗時は0
     */
    public int deleteRawContact(Integer contactId) {
        // Recreates the raw contact in one commit and its data rows in a second. The new raw
        // contact id is returned, or 0 when nothing was restored.
        int addedId = 0;
        if (contactId != null && contactId.intValue() > 0) {
            Cursor data = RawContactStore.queryByContactId(getDatabase(), contactId);
            int rowId;
            if (data != null) {
                if (data.moveToFirst()) {
                    rowId = CursorColumns.getIntColumn(data, ContactsContract2.ContactsColumns.ID.getColumnName());
                    int starred = CursorColumns.getIntColumn(data, ContactsContract2.ContactsColumns.STARRED.getColumnName());
                    String customRingtone = CursorColumns.getStringColumn(data, ContactsContract2.ContactsColumns.CUSTOM_RINGTONE.getColumnName());
                    String accountName = CursorColumns.getStringColumn(data, ContactsContract2.ContactsColumns.ACCOUNT_NAME.getColumnName());
                    String accountType = CursorColumns.getStringColumn(data, ContactsContract2.ContactsColumns.ACCOUNT_TYPE.getColumnName());
                    ContactBatch operations = new ContactBatch(context);

                    // The recreated raw contact keeps its original contact_id, starred flag,
                    // ringtone and account. Aggregation mode 2 is the platform's suspended mode.
                    operations.add(ContentProviderOperation.newInsert(ContactsContractHelper.CONTENT_URI)
                        .withValue("contact_id", contactId)
                        .withValue("starred", starred)
                        .withValue("custom_ringtone", customRingtone)
                        .withValue("account_name", accountName)
                        .withValue("account_type", accountType)
                        .withValue("aggregation_mode", 2)
                        .build());
                    ContactsUtil.appendSaveOperation(operations, null);
                    if (operations.commit()) {
                        ContentProviderResult[] results = operations.getResults();
                        if (results != null && results.length > 0) {
                            // results[0] is the raw contact insert, and its URI gives the new raw
                            // contact id.
                            Cursor result = ContactQueries.queryContactsByUri(context, results[0].uri, null, null);
                            if (result.moveToFirst()) {
                                addedId = ContactsContractHelper.readRawContactId(result);
                            }
                            result.close();

                            // The stored raw row is removed as soon as the insert result has been
                            // read, before the data rows are copied.
                            RawContactStore.deleteByContactId(getDatabase(), rowId);
                        }
                    }
                } else {
                    rowId = 0;
                }
                data.close();
            } else {
                rowId = 0;
            }

            // addedId stays 0 after a failed commit or a missing stored row; no data is moved and
            // 0 is returned.
            if (addedId > 0) {
                Cursor dataContacts = DataTable.queryByRawContactId(getDatabase(), rowId);
                if (dataContacts != null) {
                    ContactBatch operations = new ContactBatch(context);
                    while (dataContacts.moveToNext()) {
                        String mimeType = CursorColumns.getStringColumn(dataContacts, DataContract.DataColumns.MIMETYPE.getColumnName());
                        String data1 = CursorColumns.getStringColumn(dataContacts, DataContract.DataColumns.DATA1.getColumnName());
                        String data2 = CursorColumns.getStringColumn(dataContacts, DataContract.DataColumns.DATA2.getColumnName());
                        String data3 = CursorColumns.getStringColumn(dataContacts, DataContract.DataColumns.DATA3.getColumnName());
                        String data4 = CursorColumns.getStringColumn(dataContacts, DataContract.DataColumns.DATA4.getColumnName());
                        String data5 = CursorColumns.getStringColumn(dataContacts, DataContract.DataColumns.DATA5.getColumnName());
                        String data6 = CursorColumns.getStringColumn(dataContacts, DataContract.DataColumns.DATA6.getColumnName());
                        String data7 = CursorColumns.getStringColumn(dataContacts, DataContract.DataColumns.DATA7.getColumnName());
                        String data8 = CursorColumns.getStringColumn(dataContacts, DataContract.DataColumns.DATA8.getColumnName());
                        String data9 = CursorColumns.getStringColumn(dataContacts, DataContract.DataColumns.DATA9.getColumnName());
                        String data10 = CursorColumns.getStringColumn(dataContacts, DataContract.DataColumns.DATA10.getColumnName());
                        String data11 = CursorColumns.getStringColumn(dataContacts, DataContract.DataColumns.DATA11.getColumnName());
                        String data12 = CursorColumns.getStringColumn(dataContacts, DataContract.DataColumns.DATA12.getColumnName());
                        String data13 = CursorColumns.getStringColumn(dataContacts, DataContract.DataColumns.DATA13.getColumnName());
                        String data14 = CursorColumns.getStringColumn(dataContacts, DataContract.DataColumns.DATA14.getColumnName());
                        byte[] data15 = CursorColumns.getBlobColumn(dataContacts, DataContract.DataColumns.DATA15.getColumnName());

                        // data1 to data14 are copied as strings and data15 as a blob, all attached
                        // to the new raw contact id.
                        operations.add(ContentProviderOperation.newInsert(DataReader.CONTENT_URI)
                            .withValue("raw_contact_id", addedId)
                            .withValue("mimetype", mimeType)
                            .withValue("data1", data1)
                            .withValue("data2", data2)
                            .withValue("data3", data3)
                            .withValue("data4", data4)
                            .withValue("data5", data5)
                            .withValue("data6", data6)
                            .withValue("data7", data7)
                            .withValue("data8", data8)
                            .withValue("data9", data9)
                            .withValue("data10", data10)
                            .withValue("data11", data11)
                            .withValue("data12", data12)
                            .withValue("data13", data13)
                            .withValue("data14", data14)
                            .withValue("data15", data15)
                            .build());
                    }
                    dataContacts.close();

                    // The stored data rows are removed only after the second commit succeeds.
                    if (operations.commit()) {
                        DataTable.deleteByRawContactId(getDatabase(), rowId);
                        return addedId;
                    }
                }
            }
            return addedId;
        }
        return 0;
    }

    /**
     * One sync pass: a group step, a contact step and an upload step, built in that order and run
     * in that order by execute, with progress summed over all three.
     */
    private class SyncTaskRunner {
        /**
         * Limits the first execute call to one change; later calls allow up to 100.
         */
        private boolean firstRun = true;
        private List tasks = null;

        public SyncTaskRunner(boolean reset) {
            // Sync times are reset before the steps are built, because the group and contact step
            // constructors read them to ask the server for changes since that time. The reset
            // value also puts both steps into initial-sync mode.
            if (reset) {
                AccountProvider.setGroupSyncTime(ContactsManager.this.context, "1971-01-01 00:00:00");
                AccountProvider.setContactSyncTime(ContactsManager.this.context, "1971-01-01 00:00:00");
            }

            tasks = new ArrayList();
            tasks.add(new SyncGroupsTask());
            tasks.add(new SyncContactsTask());
            tasks.add(new SyncDataToServerTask());
        }

        /**
         * Integer percentage of done over total. Example: 30 of 120 gives 25. A total of zero, or
         * done not below total, reports 100.
         */
        private int getPercent() {
            int doneCount = getDoneCount();
            int total = getTotalCount();
            if (total != 0 && doneCount < total) {
                return doneCount * 100 / total;
            }
            return 100;
        }

        private int getDoneCount() {
            int doneCount = 0;
            for (SyncTask task : (List<SyncTask>) tasks) {
                doneCount += task.getDoneCount();
            }
            return doneCount;
        }

        private int getTotalCount() {
            int total = 0;
            for (SyncTask task : (List<SyncTask>) tasks) {
                total += task.getTotalCount();
            }
            return total;
        }

        public boolean isComplete() {
            for (SyncTask task : (List<SyncTask>) tasks) {
                if (!task.isDone()) {
                    return false;
                }
            }
            return true;
        }

        /*
         * 各同期処理を順に実行する。初回は1件，以降は100件までで打ち切る
         */
        public int execute() {
            Integer priority = 2;
            boolean wasFirstRun = firstRun;
            int allCount = 0;
            firstRun = false;
            int maxUpdate;
            // The first call processes a single change, so progress is reported quickly.
            if (wasFirstRun) {
                maxUpdate = 1;
            } else {
                maxUpdate = 100;
            }
            LogBuilder.debug().withPriority(priority).withTag("SYNC").withMessage("1.syncExecute() start").log();
            for (SyncTask task : (List<SyncTask>) tasks) {
                // Each step gets the budget still left. Example: on the first call the budget is
                // 1; if the group step returns 0 and the contact step 1, allCount reaches 1 and
                // the upload step does not run.
                int count = task.execute(maxUpdate - allCount);
                if (count < 0) {
                    return count;
                }
                allCount += count;
                // A negative count from a step has already been returned as is; here the budget is
                // spent and the percentage is reported.
                if (allCount >= maxUpdate) {
                    LogBuilder.debug().withPriority(priority).withTag("SYNC").withMessage("1.syncExecute() Loop exit max").log();
                    return getPercent();
                }
            }
            LogBuilder.debug().withPriority(priority).withTag("SYNC").withMessage("1.syncExecute() Loop end").log();
            // A first call in which no step changed anything returns -2, the same value the steps
            // use when the device account is gone.
            if (wasFirstRun && allCount == 0) {
                LogBuilder.debug().withPriority(priority).withTag("SYNC").withMessage("1.syncExecute No Update").log();
                return -2;
            }
            return getPercent();
        }
    }

    /**
     * Pushes local changes: it uploads dirty contacts through starContact, deletes locally deleted
     * contacts on the server and then on the device, and downloads contacts listed as dirty
     * shares. The constructor's three lists fix the totals used for progress.
     */
    private class SyncDataToServerTask extends SyncTask {
        private int uploadDone = 0;
        private List pendingUploads = null;
        private int deleteDone = 0;
        private SparseArray pendingDeletes = null;
        private int shareDone = 0;
        private SparseArray pendingShares = null;

        public SyncDataToServerTask() {
            super();
            pendingUploads = ContactQueries.getDirtyPendingIds(ContactsManager.this.context);
            pendingDeletes = ContactQueries.getDeletedPendingContacts(ContactsManager.this.context);
            pendingShares = ContactQueries.getDirtyShareContacts(ContactsManager.this.context);
        }

        @Override
        public int getDoneCount() {
            return uploadDone + deleteDone + shareDone;
        }

        @Override
        public int getTotalCount() {
            int sum = pendingUploads != null ? pendingUploads.size() : 0;
            if (pendingDeletes != null) {
                sum += pendingDeletes.size();
            }
            return pendingShares != null ? sum + pendingShares.size() : sum;
        }

        @Override
        public boolean isDone() {
            // All three lists null means there is nothing to do. Otherwise all three must be
            // non-null, and each done counter must equal its list's size.
            if (pendingUploads == null && pendingDeletes == null && pendingShares == null) {
                return true;
            }
            return pendingUploads != null && pendingDeletes != null && pendingShares != null
                    && uploadDone == pendingUploads.size() && deleteDone == pendingDeletes.size() && shareDone == pendingShares.size();
        }

        @Override
        public int execute(int maxUpdate) {
            Integer priority = 2;

            // The lists are queried again on every call, so the loops work on the current state,
            // not on the constructor's snapshot.
            List uploadList = ContactQueries.getDirtyPendingIds(ContactsManager.this.context);
            SparseArray deleteList = ContactQueries.getDeletedPendingContacts(ContactsManager.this.context);
            SparseArray shareSync = ContactQueries.getDirtyShareContacts(ContactsManager.this.context);
            // A part whose fresh list is empty counts as finished: its counter is set to its
            // snapshot size, even if fewer items were counted.
            if (uploadList.size() == 0) {
                uploadDone = pendingUploads.size();
            }
            if (deleteList.size() == 0) {
                deleteDone = pendingDeletes.size();
            }
            if (shareSync.size() == 0) {
                shareDone = pendingShares.size();
            }
            if (isDone()) {
                return 0;
            }
            LogBuilder.debug().withPriority(priority).withTag("SYNC").withMessage("4.SyncDataToServer start").log();

            ContactBatch batch = new ContactBatch(ContactsManager.this.context);
            List downloadShare = new ArrayList();
            // One budget counter is shared by the upload, delete and share loops, so a full upload
            // loop leaves nothing for the other two in this call.
            int count = 0;
            for (int i = 0; i < uploadList.size(); i++) {
                if (ContactsManager.this.isInterrupted()) {
                    return -3;
                }
                LogBuilder.debug().withPriority(priority).withTag("SYNC").withValue("4.SyncDataToServer ToServer Loop ExecuteCount:", count).log();
                try {
                    // Each item first checks that an account of the app's type still exists. If
                    // not, the app account's data is deleted and -2 returned; an exception from
                    // the lookup returns -3.
                    if (AccountManager.get(ContactsManager.this.context).getAccountsByType("SMARTアドレス帳").length == 0) {
                        LogBuilder.debug().withPriority(priority).withTag("SYNC").withMessage("4.SyncDataToServer ToServer Loop Exit -2").log();
                        ContactsManager.this.clearAccountData();
                        return -2;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return -3;
                }

                if (count >= maxUpdate) {
                    break;
                }

                count++;
                // Counted as done whatever starContact returns.
                ContactsManager.this.starContact((Integer) uploadList.get(i));
                uploadDone++;
            }

            for (int i = 0; i < deleteList.size(); i++) {
                if (ContactsManager.this.isInterrupted()) {
                    return -3;
                }
                LogBuilder.debug().withPriority(priority).withTag("SYNC").withValue("4.SyncDataToServer delete Loop ExecuteCount:", count).log();
                try {
                    if (AccountManager.get(ContactsManager.this.context).getAccountsByType("SMARTアドレス帳").length == 0) {
                        LogBuilder.debug().withPriority(priority).withTag("SYNC").withMessage("4.SyncDataToServer delete Loop Exit -2").log();
                        ContactsManager.this.clearAccountData();
                        return -2;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return -3;
                }

                if (count >= maxUpdate) {
                    break;
                }

                count++;
                DeleteAddressTask del = new DeleteAddressTask();
                del.getData().setAddressId(deleteList.keyAt(i));
                ContactsManager.this.api.execute(del);
                // deleteList is keyed by address id. Only after the server delete succeeds is the
                // raw contact's delete appended and the batch committed, one contact at a time.
                if (!del.getResponse().getStatus().equals(ResultCode.SUCCESS)) {
                    return -1;
                }
                ((ContactsContractHelper) deleteList.get(deleteList.keyAt(i))).appendDeleteOperation(batch);
                batch.commit();

                deleteDone++;
            }

            for (int i = 0; i < shareSync.size(); i++) {
                if (ContactsManager.this.isInterrupted()) {
                    return -3;
                }
                LogBuilder.debug().withPriority(priority).withTag("SYNC").withValue("4.SyncDataToServer shareDL Loop ExecuteCount:", count).log();
                try {
                    if (AccountManager.get(ContactsManager.this.context).getAccountsByType("SMARTアドレス帳").length == 0) {
                        LogBuilder.debug().withPriority(priority).withTag("SYNC").withMessage("4.SyncDataToServer shareDL Loop Exit -2").log();
                        ContactsManager.this.clearAccountData();
                        return -2;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return -3;
                }

                if (count >= maxUpdate) {
                    break;
                }

                count++;
                // Share entries are only queued here and downloaded in one request after the loop.
                // shareSync is the link map, so existing raw contacts are updated.
                downloadShare.add(Integer.valueOf(shareSync.keyAt(i)));
                shareDone++;
            }
            if (downloadShare.size() > 0) {
                // Result codes map to step codes: NOT_LOGIN gives -2, INTERRUPTED_ERROR -3,
                // ERROR_OTHER -4, and any other failure -1.
                ResultCode shareRet = ContactsManager.this.downloadAndSaveContacts(downloadShare, shareSync);
                if (shareRet.equals(ResultCode.NOT_LOGIN)) {
                    LogBuilder.debug().withPriority(priority).withTag("SYNC").withMessage("4.SyncDataToServer NOT_LOGIN end").log();
                    return -2;
                }
                if (shareRet.equals(ResultCode.INTERRUPTED_ERROR)) {
                    LogBuilder.debug().withPriority(priority).withTag("SYNC").withMessage("4.SyncDataToServer INTERRUPTED end").log();
                    return -3;
                }
                if (shareRet.equals(ResultCode.ERROR_OTHER)) {
                    LogBuilder.debug().withPriority(priority).withTag("SYNC").withMessage("4.SyncDataToServer ERROR_OTHER end").log();
                    return -4;
                }
                if (!shareRet.equals(ResultCode.SUCCESS)) {
                    return -1;
                }
            }

            LogBuilder.debug().withPriority(priority).withTag("SYNC").withMessage("4.SyncDataToServer end").log();
            // Returns how many items were handled in this call across the three loops.
            return count;
        }
    }

    /**
     * Applies server contact changes since the stored contact sync time to the app's raw contacts:
     * deletions, updates of entries newer than the local copy, and new entries. On an initial sync
     * it also deletes local contacts that the server list never mentioned.
     */
    private class SyncContactsTask extends SyncTask {
        /**
         * False when there was no API client or the change list request failed; execute then
         * returns -1 on every call.
         */
        private boolean valid = true;
        private int doneCount = 0;
        private List remoteList = null;
        /**
         * Holds the local contact count at construction, used only for initial-sync progress.
         */
        private int remoteSize = 0;
        /**
         * Local raw contacts keyed by address id. Each entry is removed when its server entry is
         * processed, so after an initial sync the leftovers are the contacts the server did not
         * list.
         */
        private SparseArray localMap = null;
        /**
         * Starts at the stored sync time and rises to the latest entry time seen. Times in the
         * sentinel's "yyyy-MM-dd HH:mm:ss" form compare correctly as strings.
         */
        private String newestTime = "";
        /**
         * Ids to download, with their linked local rows. They are kept across calls when a
         * download fails, so the next execute retries them first, and isDone stays false while any
         * remain.
         */
        private SparseArray pendingMap = new SparseArray();
        private List pendingIds = new ArrayList();

        public SyncContactsTask() {
            super();

            // The request asks only for entries changed since the stored time; with the reset
            // value that means every entry.
            AddressCheckResponse task = new AddressCheckResponse();
            task.getParams().setLastSyncTime(AccountProvider.getContactSyncTime(ContactsManager.this.context));

            if (ContactsManager.this.api == null) {
                valid = false;
                return;
            }

            ContactsManager.this.api.execute(task);
            if (task.getResult().getStatus().equals(ResultCode.SUCCESS)) {
                remoteList = task.getResult().getAddresses();
                localMap = ContactQueries.getRawContactsById(ContactsManager.this.context);
                // localMap is read only after a successful request, so remoteSize stays 0 when the
                // request fails.
                remoteSize = localMap.size();
                newestTime = AccountProvider.getContactSyncTime(ContactsManager.this.context);
                return;
            }
            valid = false;
        }

        private boolean isInitialSync() {
            return AccountProvider.getContactSyncTime(ContactsManager.this.context).equals("1971-01-01 00:00:00");
        }

        @Override
        public int getDoneCount() {
            int sum = doneCount;
            if (isInitialSync() && localMap != null) {
                // On an initial sync, local entries already removed from localMap count as done.
                // Example: 3 server entries and 5 local contacts give a total of 8; after the 3
                // entries matched 2 local contacts, localMap holds 3 and done is 3 + 2 = 5.
                sum += remoteSize - localMap.size();
            }
            return sum;
        }

        @Override
        public int getTotalCount() {
            int sum = remoteList != null ? remoteList.size() : 0;
            return isInitialSync() && localMap != null ? sum + remoteSize : sum;
        }

        @Override
        public boolean isDone() {
            // Pending downloads keep the step open. Otherwise every server entry must be
            // processed, and on an initial sync localMap must also be empty.
            if (pendingIds.size() > 0) {
                return false;
            }
            if (!isInitialSync()) {
                if (remoteList == null || doneCount == remoteList.size()) {
                    return true;
                }
            } else {
                if (remoteList == null || doneCount == remoteList.size()) {
                    if (localMap == null || localMap.size() == 0) {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public int execute(int maxUpdate) {
            Integer priority = 2;
            if (!valid) {
                return -1;
            }
            if (isDone()) {
                return 0;
            }
            LogBuilder.debug().withPriority(priority).withTag("SYNC").withMessage("3.SyncDataContacts syncExecute() start").log();
            ContactBatch batch = new ContactBatch(ContactsManager.this.context);
            // Retries ids left over from a download that failed in an earlier call, with the same
            // error mapping used further down.
            if (pendingIds.size() > 0) {
                ResultCode downloadRet = ContactsManager.this.downloadAndSaveContacts(pendingIds, pendingMap);
                if (downloadRet.equals(ResultCode.NOT_LOGIN)) {
                    LogBuilder.debug().withPriority(priority).withTag("SYNC").withMessage("3.SyncDataContacts DL NOT_LOGIN end").log();
                    return -2;
                }
                if (downloadRet.equals(ResultCode.INTERRUPTED_ERROR)) {
                    LogBuilder.debug().withPriority(priority).withTag("SYNC").withMessage("3.SyncDataContacts INTERRUPTED end").log();
                    return -3;
                }
                if (downloadRet.equals(ResultCode.ERROR_OTHER)) {
                    LogBuilder.debug().withPriority(priority).withTag("SYNC").withMessage("3.SyncDataContacts ERROR_OTHER end").log();
                    return -4;
                }
                if (!downloadRet.equals(ResultCode.SUCCESS)) {
                    return -1;
                }
            }

            // Reset after a successful download, which also drops any ids left in the list by
            // records that failed JSON parsing.
            pendingIds = new ArrayList();
            pendingMap = new SparseArray();

            int count = 0;
            if (remoteList != null) {
                // Continues from doneCount, so each call picks up where the previous one stopped.
                while (doneCount < remoteList.size()) {
                    if (ContactsManager.this.isInterrupted()) {
                        return -3;
                    }

                    try {
                        if (AccountManager.get(ContactsManager.this.context).getAccountsByType("SMARTアドレス帳").length == 0) {
                            LogBuilder.debug().withPriority(priority).withTag("SYNC").withMessage("3.SyncDataContacts syncExecute() Loop Exit -2").log();
                            ContactsManager.this.clearAccountData();
                            return -2;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return -3;
                    }

                    if (count >= maxUpdate) {
                        break;
                    }
                    AddressCheckResponse.AddressCheckResult.AddressEntry entry = (AddressCheckResponse.AddressCheckResult.AddressEntry) remoteList.get(doneCount);
                    ContactsContractHelper linked = (ContactsContractHelper) localMap.get(entry.getAddressId().intValue());

                    // DELETE queues removal of a linked local contact and uses budget only when
                    // one exists. Other states queue a download when the entry is new on the
                    // device, or when its time string is later than the local copy's.
                    switch (entry.getChangeState()) {
                        case DELETE:
                            if (linked != null) {
                                count++;
                                linked.appendDeleteOperation(batch);
                                localMap.delete(entry.getAddressId());

                                LogBuilder.debug().withPriority(priority).withTag("SYNC").withValue("連絡先削除", entry.getAddressId()).log();
                            }
                            break;
                        default:
                            if (linked != null) {
                                if (entry.getLastSyncTime().compareTo(linked.getLastSyncTime()) > 0) {
                                    count++;
                                    pendingIds.add(entry.getAddressId());
                                    pendingMap.append(entry.getAddressId(), linked);
                                    LogBuilder.debug().withPriority(priority).withTag("SYNC").withValue("連絡先更新", entry.getAddressId()).log();
                                }
                                // Removed from localMap whether or not it was queued, so an
                                // unchanged contact is not deleted by the initial-sync sweep. Only
                                // queued entries use budget.
                                localMap.delete(entry.getAddressId());
                                break;
                            }
                            // With no local copy, the id is queued without a pendingMap entry, so
                            // downloadAndSaveContacts saves it as a new contact.
                            count++;
                            pendingIds.add(entry.getAddressId());
                            break;
                    }

                    if (newestTime.compareTo(entry.getLastSyncTime()) < 0) {
                        newestTime = entry.getLastSyncTime();
                    }
                    doneCount++;
                }
            }

            if (pendingIds.size() > 0) {
                // Downloads run before the collected deletes are committed. A download error
                // returns before the deletes, which are not carried over to the next call.
                ResultCode downloadRet = ContactsManager.this.downloadAndSaveContacts(pendingIds, pendingMap);
                if (downloadRet.equals(ResultCode.NOT_LOGIN)) {
                    LogBuilder.debug().withPriority(priority).withTag("SYNC").withMessage("3.SyncDataContacts DL NOT_LOGIN end").log();
                    return -2;
                }
                if (downloadRet.equals(ResultCode.INTERRUPTED_ERROR)) {
                    LogBuilder.debug().withPriority(priority).withTag("SYNC").withMessage("3.SyncDataContacts INTERRUPTED end").log();
                    return -3;
                }
                if (downloadRet.equals(ResultCode.ERROR_OTHER)) {
                    LogBuilder.debug().withPriority(priority).withTag("SYNC").withMessage("3.SyncDataContacts ERROR_OTHER end").log();
                    return -4;
                }
                if (!downloadRet.equals(ResultCode.SUCCESS)) {
                    return -1;
                }
            }

            pendingIds = new ArrayList();
            pendingMap = new SparseArray();

            // Deletes collected from DELETE entries are committed only if the device account still
            // exists.
            if (batch.size() > 0) {
                try {
                    if (AccountManager.get(ContactsManager.this.context).getAccountsByType("SMARTアドレス帳").length == 0) {
                        LogBuilder.debug().withPriority(priority).withTag("SYNC").withMessage("3.SyncDataContacts delete NOT_LOGIN end").log();
                        ContactsManager.this.clearAccountData();
                        return -2;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return -3;
                }

                LogBuilder.debug().withPriority(priority).withTag("SYNC").withValue("delOperations", batch.size()).log();
                batch.commit();
            }

            /*
             * 初回同期ではサーバーに存在しない端末の連絡先を削除する
             */
            if ((remoteList == null || doneCount == remoteList.size()) && isInitialSync() && localMap.size() > 0) {
                // Initial-sync sweep, run once every server entry has been processed. Leftover
                // local contacts are drained within the remaining budget, and only those with a
                // positive address id get a delete operation.
                while (localMap.size() > 0 && count < maxUpdate) {
                    count++;
                    // Always takes the smallest key and removes index 0, so the map is emptied in
                    // key order.
                    ContactsContractHelper helper = (ContactsContractHelper) localMap.get(localMap.keyAt(0));
                    if (helper.getAddressId().intValue() > 0) {
                        helper.appendDeleteOperation(batch);

                        LogBuilder.debug().withPriority(priority).withTag("SYNC").withValue("連絡先削除", helper.getAddressId()).log();
                    }
                    localMap.removeAt(0);
                }
                // The same batch is reused, and the same account check guards this commit.
                if (batch.size() > 0) {
                    try {
                        if (AccountManager.get(ContactsManager.this.context).getAccountsByType("SMARTアドレス帳").length == 0) {
                            LogBuilder.debug().withPriority(priority).withTag("SYNC").withMessage("3.SyncDataContacts NOT_LOGIN end").log();
                            ContactsManager.this.clearAccountData();
                            return -2;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return -3;
                    }

                    LogBuilder.debug().withPriority(priority).withTag("SYNC").withValue("delOperations", batch.size()).log();
                    batch.commit();
                }
            }

            // The newest time is saved only when the whole step is done, so a partial run keeps
            // the old time and the next sync asks from there again.
            if (isDone()) {
                AccountProvider.setContactSyncTime(ContactsManager.this.context, newestTime);
            }
            LogBuilder.debug().withPriority(priority).withTag("SYNC").withMessage("3.SyncDataContacts syncExecute() end").log();
            return count;
        }
    }

    /**
     * Applies server group changes since the stored group sync time, finding each local group in
     * the sink by type and server group id. On an initial sync it also deletes local groups the
     * server did not list. All group deletes go through deleteGroupMemberships with local set to
     * true.
     */
    private class SyncGroupsTask extends SyncTask {
        private boolean valid = true;
        private int doneCount = 0;
        private List remoteList = null;
        /**
         * Holds the local group count at construction, used only for initial-sync progress.
         */
        private int remoteSize = 0;
        /**
         * Local groups. Each is removed as its server entry is matched, so after an initial sync
         * the leftovers are the groups to delete.
         */
        private ContactSink sink = null;
        private String newestTime = "";

        public SyncGroupsTask() {
            super();

            GroupAddressTask group = new GroupAddressTask(ContactsManager.this.context);
            group.getParams().setLastSyncTime(AccountProvider.getGroupSyncTime(ContactsManager.this.context));

            if (ContactsManager.this.api == null) {
                valid = false;
                return;
            }

            ContactsManager.this.api.execute(group);
            // The sink and newestTime are set only after a successful request; otherwise valid
            // turns false.
            if (group.getResponse().getStatus().equals(ResultCode.SUCCESS)) {
                remoteList = group.getResponse().getData();
                sink = ContactRepository.getContactsByType(ContactsManager.this.context);
                remoteSize = sink.getGroups().size();
                newestTime = AccountProvider.getGroupSyncTime(ContactsManager.this.context);
                return;
            }
            valid = false;
        }

        private boolean isInitialSync() {
            return AccountProvider.getGroupSyncTime(ContactsManager.this.context).equals("1971-01-01 00:00:00");
        }

        @Override
        public int getDoneCount() {
            int sum = doneCount;
            if (isInitialSync() && sink != null) {
                sum += remoteSize - sink.getGroups().size();
            }
            return sum;
        }

        @Override
        public int getTotalCount() {
            int sum = remoteList != null ? remoteList.size() : 0;
            return isInitialSync() && sink != null ? sum + remoteSize : sum;
        }

        @Override
        public boolean isDone() {
            if (!isInitialSync()) {
                if (remoteList == null || doneCount == remoteList.size()) {
                    return true;
                }
            } else {
                if (remoteList == null || doneCount == remoteList.size()) {
                    if (sink == null || sink.getGroups().size() == 0) {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public int execute(int maxUpdate) {
            Integer priority = 2;
            if (!valid) {
                return -1;
            }
            int count = 0;
            if (isDone()) {
                return 0;
            }
            LogBuilder.debug().withPriority(priority).withTag("SYNC").withMessage("2.SyncDataGroups syncExecute() start").log();
            List deleteList = new ArrayList();
            if (remoteList != null) {
                while (doneCount < remoteList.size()) {
                    if (ContactsManager.this.isInterrupted()) {
                        return -3;
                    }

                    try {
                        if (AccountManager.get(ContactsManager.this.context).getAccountsByType("SMARTアドレス帳").length == 0) {
                            LogBuilder.debug().withPriority(priority).withTag("SYNC").withMessage("2.SyncDataGroups syncExecute() Loop Exit -2").log();
                            ContactsManager.this.clearAccountData();
                            return -2;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return -3;
                    }

                    if (count >= maxUpdate) {
                        break;
                    }

                    GroupRecord data = (GroupRecord) remoteList.get(doneCount);
                    AccountType accountType = data.getGroupType();
                    GroupColumns group;
                    switch (accountType) {
                        case Private:
                            // The lookup uses the finder for the entry's type. Any other type
                            // finds nothing, so its entry is inserted unless it is a DELETE.
                            group = sink.findPrivateGroup(data.getGroupId());
                            break;
                        case Share:
                            group = sink.findShareGroup(data.getGroupId());
                            break;
                        case Customer:
                            group = sink.findCustomerGroup(data.getGroupId());
                            break;
                        default:
                            group = null;
                            break;
                    }
                    switch (data.getChangeState()) {
                        // A matched group's local id is queued for deletion, and the group leaves
                        // the sink so the initial sweep does not handle it again. A DELETE for a
                        // group that is not on the device is skipped without using budget.
                        case DELETE:
                            if (group != null) {
                                count++;
                                deleteList.add(group.getId());

                                switch (accountType) {
                                    case Private:
                                        sink.removePrivateGroup(data.getGroupId());
                                        break;
                                    case Share:
                                        sink.removeShareGroup(data.getGroupId());
                                        break;
                                    case Customer:
                                        sink.removeCustomerGroup(data.getGroupId());
                                        break;
                                    default:
                                        break;
                                }

                                LogBuilder.debug().withPriority(priority).withTag("SYNC").withValue("グループ削除", data.getGroupId()).withMessage(data.getGroupLabel()).log();
                            }
                            break;
                        default:
                            // An entry with no local group is inserted, except for the Private
                            // group with id 1, which is skipped without using budget.
                            if (group == null) {
                                /* 個人のID1のグループは追加しない */
                                if (data.getGroupType().equals(AccountType.Private) && 1 == data.getGroupId().intValue()) {
                                    break;
                                }
                                count++;
                                data.insert(ContactsManager.this.context);
                                LogBuilder.debug().withPriority(priority).withTag("SYNC").withValue("グループ追加", data.getGroupId()).withMessage(data.getGroupLabel()).log();
                                break;
                            }
                            // An existing group is updated only when the server time string is
                            // later than the local updated time. Either way it leaves the sink.
                            if (data.getTime().compareTo(group.getUpdatedTime()) > 0) {
                                count++;
                                data.update(ContactsManager.this.context);
                                LogBuilder.debug().withPriority(priority).withTag("SYNC").withValue("グループ更新", data.getGroupId()).withMessage(data.getGroupLabel()).log();
                            }
                            switch (accountType) {
                                case Private:
                                    sink.removePrivateGroup(data.getGroupId());
                                    break;
                                case Share:
                                    sink.removeShareGroup(data.getGroupId());
                                    break;
                                case Customer:
                                    sink.removeCustomerGroup(data.getGroupId());
                                    break;
                                default:
                                    break;
                            }
                            break;
                    }

                    // Tracks the latest entry time, which is saved only once the step is done.
                    if (newestTime.compareTo(data.getTime()) < 0) {
                        newestTime = data.getTime();
                    }
                    doneCount++;
                }
                LogBuilder.debug().withPriority(priority).withTag("SYNC").withMessage("2.SyncDataGroups syncExecute() Loop end").log();
            }

            // Deletes the queued groups and their memberships in one batch after the loop.
            if (deleteList.size() > 0) {
                ContactsManager.this.deleteGroupMemberships(deleteList, true);
                deleteList.clear();
            }

            /*
             * 初回同期ではサーバーに存在しない端末のグループを削除する
             */
            if ((remoteList == null || doneCount == remoteList.size()) && isInitialSync() && sink.getGroups().size() > 0) {
                // Initial sweep: each leftover local group, up to the budget, is queued for
                // deletion and removed from the sink by its type and server group id.
                for (GroupColumns group : (List<GroupColumns>) sink.getGroups()) {
                    if (count >= maxUpdate) {
                        break;
                    }
                    count++;
                    deleteList.add(group.getId());

                    AccountType accountType = group.getAccountType();
                    switch (accountType) {
                        case Private:
                            sink.removePrivateGroup(group.getGroupId());
                            break;
                        case Share:
                            sink.removeShareGroup(group.getGroupId());
                            break;
                        case Customer:
                            sink.removeCustomerGroup(group.getGroupId());
                            break;
                        default:
                            break;
                    }

                    LogBuilder.debug().withPriority(priority).withTag("SYNC").withValue("グループ削除", group.getId()).withMessage(group.getTitle() + "[" + group.getAccountType().name() + "]").log();
                }
                // The sweep's groups are deleted in their own batch, separate from those deleted
                // by server DELETE entries.
                if (deleteList.size() > 0) {
                    ContactsManager.this.deleteGroupMemberships(deleteList, true);
                    deleteList.clear();
                }
            }

            if (isDone()) {
                // Saved only when the step is done, as in SyncContactsTask.
                AccountProvider.setGroupSyncTime(ContactsManager.this.context, newestTime);
            }
            LogBuilder.debug().withPriority(priority).withTag("SYNC").withMessage("2.SyncDataGroups syncExecute() end").log();
            return count;
        }
    }

    /**
     * Contract for the steps SyncTaskRunner runs. execute makes at most maxCount changes and
     * returns how many it made, or a negative code: -1 for a failed request or setup, -2 when the
     * device account is gone or the user is logged out, -3 when interrupted or on an exception, -4
     * for ERROR_OTHER from a download. getDoneCount and getTotalCount feed the percentage, and
     * isDone ends the pass.
     */
    private abstract class SyncTask {
        public abstract int getDoneCount();

        public abstract int getTotalCount();

        public abstract boolean isDone();

        public abstract int execute(int maxCount);
    }
}
