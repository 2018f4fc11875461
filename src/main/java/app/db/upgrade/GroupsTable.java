/*
 * Drops the local groups table in a transaction and logs the outcome. If the drop throws, for
 * example because the table is already gone, the error is logged, not rethrown, and the
 * transaction rolls back.
 */
package app.db.upgrade;

import android.database.sqlite.SQLiteDatabase;

import app.log.LogBuilder;

public abstract class GroupsTable {

    public static void dropTable(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            db.execSQL("DROP TABLE groups");

            db.setTransactionSuccessful();

            LogBuilder.debug()
                    .withPriority(2)
                    .withTag("DB")
                    .withMessage("### delete groups table")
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
