package app.db.upgrade;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

import app.db.schema.AggregationExceptionsContract;
import app.log.LogBuilder;
import app.log.ContactBatch;

/**
 * Upgrade steps for the agg_exceptions table. Each public step logs its own failure and never
 * rethrows it.
 */
public abstract class AggregationExceptionTable {

    /**
     * Drops agg_exceptions in its own transaction. Without IF EXISTS the drop fails when the table
     * is absent. That error is logged, the transaction rolls back unmarked, and the method still
     * returns normally.
     */
    public static void dropTable(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            db.execSQL("DROP TABLE agg_exceptions");

            LogBuilder.debug()
                    .withPriority(2)
                    .withTag("DB")
                    .withMessage("### delete agg_exceptions table")
                    .log();

            db.setTransactionSuccessful();

        } catch (Exception exc) {
            LogBuilder.error()
                    .withPriority(2)
                    .withException("Exception", exc)
                    .log();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Replays every keep-together pair through the contacts provider, then drops the local table
     * and deletes the rows of the affected contacts. The provider batch is committed only after the
     * local drop and deletes succeed, and a local failure is rethrown to the caller.
     */
    private static void rebuildAggregationExceptions(Context context, SQLiteDatabase db) {
        String[] projection = new String[]{
                "raw_contact_id1",
                "raw_contact_id2",
                "contact_id"
        };
        // Only rows with type 1 (keep together)
        String selection = "type = ?";
        String[] selectionArgs = new String[]{
                "1"
        };
        Cursor cursor;
        cursor = db.query("agg_exceptions", projection, selection, selectionArgs, null, null, null);

        // The same contact id can appear more than once when several pairs share a contact. The
        // repeated delete then matches no rows.
        List<Integer> contactIds = new ArrayList<>();
        // Three updates are queued per pair, so 4 pairs give 12 operations.
        ContactBatch batch = new ContactBatch(context);
        // With a null cursor nothing is queued and an empty batch is committed.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int id1 = cursor.getInt(0);
                int id2 = cursor.getInt(1);
                int contactId = cursor.getInt(2);

                // Adds the contact id to the collection for deletion at the end
                contactIds.add(contactId);

                // 1st, sets the pair's type to 2 (keep separate)
                batch.add(ContentProviderOperation.newUpdate(ContactsContract.AggregationExceptions.CONTENT_URI)
                        .withValue("type", 2)
                        .withValue("raw_contact_id1", id1)
                        .withValue("raw_contact_id2", id2)
                        .build());

                // 2nd, sets the pair's type to 1 (keep together)
                batch.add(ContentProviderOperation.newUpdate(ContactsContract.AggregationExceptions.CONTENT_URI)
                        .withValue("type", 1)
                        .withValue("raw_contact_id1", id1)
                        .withValue("raw_contact_id2", id2)
                        .build());

                // 3rd, sets the pair's type to 1 again
                batch.add(ContentProviderOperation.newUpdate(ContactsContract.AggregationExceptions.CONTENT_URI)
                        .withValue("type", 1)
                        .withValue("raw_contact_id1", id1)
                        .withValue("raw_contact_id2", id2)
                        .build());
            }
            cursor.close();
        }

        // When reached from upgrade, this transaction is nested in the caller's. In SQLiteDatabase
        // a nested transaction that ends unmarked also makes the outer one roll back.
        db.beginTransaction();
        try {
            db.execSQL("DROP TABLE agg_exceptions");
            // Removes the rows of the collected contacts
            for (int index = 0; index < contactIds.size(); index++) {
                // Conditions expression
                StringBuilder where = new StringBuilder();
                where.append(AggregationExceptionsContract.AggregationExceptionColumns.CONTACT_ID.getName());
                where.append(" = ?");
                // Parameters
                String[] params = new String[]{Integer.toString(contactIds.get(index))};

                db.delete(AggregationExceptionsContract.getTableName(), where.toString(), params);
            }
            batch.commit();

            db.setTransactionSuccessful();

        } catch (Exception exc) {
            LogBuilder.error()
                    .withPriority(2)
                    .withException("Exception", exc)
                    .log();
            throw exc;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Wraps the rebuild in a transaction. Failures are logged and not rethrown, so the caller
     * cannot tell whether the upgrade happened.
     */
    public static void upgrade(Context context, SQLiteDatabase db, int oldVersion, int newVersion) {
        db.beginTransaction();
        try {
            rebuildAggregationExceptions(context, db);

            db.setTransactionSuccessful();

            LogBuilder.debug()
                    .withPriority(2)
                    .withTag("DB")
                    .withMessage("### upgrade agg_exceptions table")
                    .log();

        } catch (Exception exc) {
            LogBuilder.error()
                    .withPriority(2)
                    .withException("Exception", exc)
                    .log();
        } finally {
            db.endTransaction();
        }
    }

}
