/*
 * Collects the accounts that hold contacts as name/type StringPairs. Rows come first from the
 * contacts Settings table, sorted by type and then name, and then from the SyncState table. Each
 * row must pass the AccountFilter and is skipped if an equal pair is already listed. The extra
 * pair sp and an empty pair are then appended, depending on the filter's flags. With a null filter
 * no provider row is added, yet both appended pairs are.
 */
package app.webdb;

import account.model.StringPair;
import app.query.AccountFilter;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

public abstract class AccountQueries {

   public static List queryAccounts(Context context, AccountFilter accountFilter, StringPair sp) {
      ArrayList result = new ArrayList();
      String[] projection = new String[]{"account_name", "account_type"};
      Cursor rawContacts = context.getContentResolver().query(ContactsContract.Settings.CONTENT_URI, projection, (String)null, (String[])null, "account_type ASC, account_name ASC");

      StringPair gp;
      if(rawContacts != null) {
         try {
            while(rawContacts.moveToNext()) {
               String accountName = rawContacts.getString(rawContacts.getColumnIndexOrThrow("account_name"));
               String accountType = rawContacts.getString(rawContacts.getColumnIndexOrThrow("account_type"));

               // Rows with a null name or type, or with the one fixed account type, are left out
               // here; the SyncState pass below has no such check.
               if(accountName != null && accountType != null && !accountType.equals("SMART\u30a2\u30c9\u30ec\u30b9\u5e33")) {
                  gp = new StringPair(accountName, accountType);

                  if(accountFilter != null && accountFilter.isAllowed(accountName, accountType) && !result.contains(gp)) {
                     result.add(gp);
                  }
               }
            }

         } catch(IllegalArgumentException iae) {
            // A missing column ends the pass early. Pairs gathered so far stay in the list, and
            // the finally block still closes the cursor.
            iae.printStackTrace();

         } finally {
            rawContacts.close();
         }
      }

      String[] projection2 = new String[]{"account_name", "account_type"};
      Cursor syncState = context.getContentResolver().query(ContactsContract.SyncState.CONTENT_URI, projection2, (String)null, (String[])null, (String)null);

      if(syncState != null) {
         try {
            while(syncState.moveToNext()) {
               String accountName = syncState.getString(syncState.getColumnIndexOrThrow("account_name"));
               String accountType = syncState.getString(syncState.getColumnIndexOrThrow("account_type"));
               gp = new StringPair(accountName, accountType);

               if(accountFilter != null && accountFilter.isAllowed(accountName, accountType) && !result.contains(gp)) {
                  result.add(gp);
               }
            }

         } catch(IllegalArgumentException iae) {
            iae.printStackTrace();

         } finally {
            syncState.close();
         }
      }

      // sp is appended without the contains check used for provider rows.
      if(sp != null && (accountFilter == null || accountFilter.getSmartAccountAllowed())) {
         result.add(sp);
      }

      // The empty pair always comes after sp when both are added.
      if(accountFilter == null || accountFilter.getExcludeUnsynced()) {
         result.add(new StringPair("", ""));
      }

      return result;
   }

}
