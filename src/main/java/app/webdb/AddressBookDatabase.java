/*
 * Opens the app's own SQLite file at schema version 5 and creates the contacts and data tables on
 * a fresh install. Upgrades do work only from version 4 or lower to 5. They rebuild tables through
 * the upgrade helpers and set a flag that the next onOpen reads to delete the leftover rollback
 * journal file. Any other version pair only logs start and end.
 */
package app.webdb;

import app.db.schema.ContactsContract2;
import app.db.schema.DataContract;
import app.db.upgrade.AggregationExceptionTable;
import app.db.upgrade.ContactsTableUpgrade;
import app.db.upgrade.DataTable;
import app.db.upgrade.GroupsTable;
import app.db.upgrade.OriginalDataUpgrader;
import app.db.upgrade.ProfileUpgrader;
import app.log.LogBuilder;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

public class AddressBookDatabase extends SQLiteOpenHelper {

   private Context context;

   /**
    * Set by onUpgrade and cleared by onOpen, which SQLiteOpenHelper calls after the upgrade
    * transaction, so the journal is deleted at most once per upgrade.
    */
   private boolean journalDeletePending;


   public AddressBookDatabase(Context context) {
      super(context, "smartphonebook_address.db", null, 5);
      this.context = context;
   }


   /**
    * Deletes the file named after the database path plus "-journal". An absent file is left alone,
    * and a failed delete is only logged.
    */
   private static void deleteJournalFile(Context context) {
      String fileName = context.getDatabasePath("smartphonebook_address.db").getPath();
      final File journal = new File(fileName + "-journal");

      if(journal.exists()) {
         if(journal.delete()) {
            return;
         }

         LogBuilder.error().withPriority(2).withMessage("dbJournal.delete() failed:").log();
      }

   }


   @Override
   public void onCreate(SQLiteDatabase db) {
      db.execSQL(ContactsContract2.getCreateTableSql());
      db.execSQL(DataContract.getCreateTableSql());
   }


   @Override
   public void onOpen(SQLiteDatabase db) {
      super.onOpen(db);
      if(this.journalDeletePending) {
         this.journalDeletePending = false;
         deleteJournalFile(this.context);
      }
   }


   @Override
   public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

      LogBuilder.debug()
         .withPriority(2)
         .withTag("DB")
         .withMessage("### upgrade Start (ver." + Integer.toString(oldVersion) + " -> ver." + Integer.toString(newVersion) + ")")
         .log();

      // A version 1 database has its aggregation exception table migrated with the context, while
      // any other older version has it dropped. The groups table is dropped in both cases before
      // the remaining helpers run in this order.
      if(oldVersion <= 4 && newVersion == 5) {

         if(oldVersion == 1) {
            AggregationExceptionTable.upgrade(this.context, db, oldVersion, newVersion);

         } else {
            AggregationExceptionTable.dropTable(db);
         }

         GroupsTable.dropTable(db);
         ContactsTableUpgrade.upgrade(db, oldVersion, newVersion);
         DataTable.upgrade(db, oldVersion, newVersion);
         OriginalDataUpgrader.upgrade(this.context, db, oldVersion, newVersion);
         ProfileUpgrader.upgrade(this.context, db, oldVersion, newVersion);
         // The journal file is removed in onOpen, once this upgrade has been committed.
         this.journalDeletePending = true;
      }

      LogBuilder.debug().withPriority(2).withTag("DB").withMessage("### upgrade End").log();
   
   }
}
