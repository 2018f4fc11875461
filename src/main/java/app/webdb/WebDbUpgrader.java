/*
 * Moves sync metadata and extra profile fields from a legacy SQLite file into the Android contacts
 * provider, then removes that file. upgrade opens the file read-only. migrateContacts reads its
 * rows through readRawContacts and turns each row into provider operations queued in a
 * ContactBatch. deleteWebDbFiles runs after the database handle is closed. Any Exception thrown
 * inside upgrade's try is caught and logged rather than propagated to the caller.
 */
package app.webdb;

import account.model.ContactsContractHelper;
import account.model.DataRow;

import app.log.BitmapLoader;
import app.log.ContactBatch;
import app.log.CursorColumns;
import app.log.LogBuilder;

import contactdata.RawContactRecord;

import account.AccountType;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.ContactsContract;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 古いWeb DBを最新DBにデータの紐付けを行う。
 */
public abstract class WebDbUpgrader {
    /**
     * The name is resolved through Context.getDatabasePath, so the file is looked for in the app's
     * private databases directory.
     */
    private static final String WEB_DB_NAME = "smartphonebook_address_web.db";

    /**
     * 古いWebDBのファイル一式を削除する。
     * @param context アプリケーションコンテキスト
     */
    private static void deleteWebDbFiles(Context context) {

        final String path = context.getDatabasePath(WEB_DB_NAME).getPath();
        File db = new File(path);
        if (db.exists()) {
            if (!db.delete()) {
                LogBuilder.error()
                        .withPriority(2)
                        .withMessage("db.delete() failed:")
                        .log();
            }
        }

        // SQLite's rollback journal sits beside the main file with a "-journal" suffix. A failed
        // delete of either file is only logged and does not stop the other.
        File dbJournal = new File(path + "-journal");
        if (dbJournal.exists()) {
            if (!dbJournal.delete()) {
                LogBuilder.error()
                        .withPriority(2)
                        .withMessage("dbJournal.delete() failed:")
                        .log();
            }
        }
    }

    /**
     * 古いWeb DBからraw_contactsと、それに紐付くoriginal_dataを読み込む。
     * @param context アプリケーションコンテキスト
     * @param dbWeb 古いWeb DB
     * @return 読み込んだレコードの一覧。raw_contactsを読めない場合はnull
     */
    private static List readRawContacts(Context context, SQLiteDatabase dbWeb) {

        // The method returns null only when the raw_contacts cursor is null. An empty table gives
        // an empty list instead.
        List<RawContactRecord> rawContacts = null;
        Cursor cursor = dbWeb.query("raw_contacts",
                null, null, null, null, null, null);
        if (cursor != null) {
            rawContacts = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                RawContactRecord rec = new RawContactRecord();
                rec.id = CursorColumns.getIntColumn(cursor, "_id");
                rec.contactIdDev = CursorColumns.getIntColumn(cursor, "contact_id_dev");
                rec.contactIdSvr = CursorColumns.getIntColumn(cursor, "contact_id_svr");
                rec.accountType = AccountType.fromValue(CursorColumns.getIntColumn(cursor, "db_type"));
                rec.syncTime = CursorColumns.getStringColumn(cursor, "sync_time");
                rawContacts.add(rec);
            }
            cursor.close();
        }

        // Each record is enriched with a separate query keyed by its _id. Only the first matching
        // original_data row is read, and a record with no match keeps its default field values.
        if ((rawContacts != null) && (rawContacts.size() > 0)) {
            for (RawContactRecord rec : rawContacts) {
                Cursor originalData = dbWeb.query("original_data",
                        null, "raw_contact_id = ?",
                        new String[]{Integer.toString(rec.id)}, null, null, null);
                if (originalData != null) {
                    if (originalData.moveToFirst()) {
                        rec.bloodType = CursorColumns.getStringColumn(originalData, "blood_type");
                        rec.zodiac = CursorColumns.getStringColumn(originalData, "zodiac");
                        rec.workAssign = CursorColumns.getStringColumn(originalData, "work_assigh");
                        rec.workSkill = CursorColumns.getStringColumn(originalData, "work_skill");
                        rec.workHistory = CursorColumns.getStringColumn(originalData, "work_history");
                    }
                    originalData.close();
                }
            }
        }

        return rawContacts;
    }

    /**
     * Web DBの情報を既存のContacts DBに紐付ける。
     * @param context アプリケーションコンテキスト
     * @param dbWeb 古いWeb DB
     * @return true:紐付け成功
     */
    private static boolean migrateContacts(Context context, SQLiteDatabase dbWeb) {
        boolean ret = true;

        List<RawContactRecord> rawContacts = readRawContacts(context, dbWeb);

        // Null and empty lists both take the else branch, so both make the method return false.
        if ((rawContacts != null) && (rawContacts.size() > 0)) {
            ContactBatch batch = new ContactBatch(context);
            for (RawContactRecord rec : rawContacts) {
                int devId = rec.contactIdDev;
                // Records whose device contact id is zero or negative are skipped entirely and add
                // no operations to the batch.
                if (devId > 0) {
                    // RawContacts DB
                    batch.add(ContentProviderOperation.newUpdate(
                                    BitmapLoader.addSyncAdapterFlag(ContactsContractHelper.CONTENT_URI))
                            .withSelection(ContactsContract.RawContacts._ID + " = " + Integer.toString(devId), null)
                            .withValue(ContactsContract.RawContacts.SYNC1, rec.contactIdSvr)
                            .withValue(ContactsContract.RawContacts.SYNC2, rec.accountType.getValue())
                            .withValue(ContactsContract.RawContacts.SYNC3, rec.syncTime)
                            .withValue(ContactsContract.RawContacts.AGGREGATION_MODE, ContactsContract.RawContacts.AGGREGATION_MODE_DISABLED)
                            .build());

                    // Data DB
                    batch.add(ContentProviderOperation.newUpdate(
                                    DataRow.CONTENT_URI)
                            .withSelection(ContactsContract.Data.RAW_CONTACT_ID + " = " + Integer.toString(devId), null)
                            .withValue(ContactsContract.Data.SYNC1, rec.accountType.getValue())
                            .build());

                   // Besides the two updates above, each record also inserts a new Data row of the
                   // custom MIME type, which carries the original_data fields in the DATA2 to
                   // DATA6 columns.
                   batch.add(ContentProviderOperation.newInsert(
                           DataRow.CONTENT_URI)
                           .withValue(ContactsContract.Data.RAW_CONTACT_ID, devId)
                           .withValue(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/vnd.smartphonebook.org")
                           .withValue(ContactsContract.Data.DATA3, rec.bloodType)
                           .withValue(ContactsContract.Data.DATA4, rec.workAssign)
                           .withValue(ContactsContract.Data.DATA6, rec.workHistory)
                           .withValue(ContactsContract.Data.DATA5, rec.workSkill)
                           .withValue(ContactsContract.Data.DATA2, rec.zodiac)
                           .build());
                }
                // 溜まった操作を100件ごとに反映する
                if (batch.size() > 100) {
                    // The size check runs after each record. With three operations per eligible
                    // record, the size first exceeds 100 at 102 operations, on the 34th eligible
                    // record. A failed commit aborts the whole migration at once.
                    if (!batch.commit()) {
                        return false;
                    }
                }
            }
            // This commits whatever is left after the loop. If every record was skipped, the batch
            // stays empty and ret remains true.
            if (batch.size() > 0) {
                return batch.commit();
            }
        }
        else {
            LogBuilder.debug()
                    .withPriority(2)
                    .withTag("DB")
                    .withMessage("### No web DB info")
                    .log();
            // Having no readable records counts as failure, although upgrade still deletes the
            // files afterwards.
            ret = false;
        }
        return ret;
    }

    private static SQLiteDatabase openWebDb(Context context) {
        SQLiteDatabase dbWeb = null;

        final String path = context.getDatabasePath(WEB_DB_NAME).getPath();
        // The database is opened only if the file already exists, because openDatabase without the
        // create flag would throw otherwise. Opening it read-only is enough, since it is only
        // queried.
        if ((new File(path)).exists()) {
            dbWeb = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        }
        return dbWeb;
    }

    /**
     * 古いWeb DBを新規のContacts DBに紐付ける。
     * @param context アプリケーションコンテキスト
     */
    public static void upgrade(Context context) {
        LogBuilder.debug()
                .withPriority(2)
                .withTag("DB")
                .withMessage("### Web DB upgrade Start")
                .log();
        // openDatabase and the provider operations may throw. Catching Exception here keeps
        // upgrade from failing its caller, but it also skips deleteWebDbFiles for that run.
        try {
            // Web DBがあるか確認する
            SQLiteDatabase dbWeb = openWebDb(context);
            if (dbWeb != null) {
                try {
                    if (migrateContacts(context, dbWeb)) {
                        LogBuilder.debug()
                                .withPriority(2)
                                .withTag("DB")
                                .withMessage("### upgrade success")
                                .log();
                    }
                    else {
                        LogBuilder.debug()
                                .withPriority(2)
                                .withTag("DB")
                                .withMessage("### upgrade failure")
                                .log();
                    }
                } finally {
                    // Closing in finally releases the handle even when migrateContacts throws, and
                    // it does so before the files are deleted.
                    dbWeb.close();
                }
            }
            else {
                LogBuilder.debug()
                        .withPriority(2)
                        .withTag("DB")
                        .withMessage("### No web DB file")
                        .log();
            }
            // This runs whether migration succeeded, failed or found no file, so a legacy database
            // is processed at most once unless an exception occurred first.
            deleteWebDbFiles(context);
        }
        catch (Exception e) {
            LogBuilder.error()
                    .withPriority(2)
                    .withException("Exception", e)
                    .log();
        }
        LogBuilder.debug()
                .withPriority(2)
                .withTag("DB")
                .withMessage("### Web DB upgrade End")
                .log();
    }
}
