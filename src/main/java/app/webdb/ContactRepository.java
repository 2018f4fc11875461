/*
 * Creates, renames and reads rows at GroupColumns.CONTENT_URI, each with a title and an account
 * name and type. Writes go through a ContactBatch of ContentProviderOperations and report whether
 * its commit succeeded. Reads come back as GroupColumns objects. They form either a plain list of
 * favorites or a ContactSink holding three SparseArrays split by account type and keyed by group
 * id.
 */
package app.webdb;

import app.account.ContactSink;
import androidx.loader.content.Loader;
import androidx.loader.content.CursorLoader;
import account.model.GroupColumns;
import account.model.StringPair;
import app.log.ContactBatch;
import app.log.StringUtils;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public abstract class ContactRepository {

   /**
    * Returns false without writing when the name is null or empty or the account is null. The
    * account's first and second values become account_name and account_type.
    */
   public static boolean createContact(Context context, String name, StringPair account) {

      if(!StringUtils.isNotEmpty(name)) {
         return false;

      } else if(account == null) {
         return false;

      } else {
         ContactBatch batch = new ContactBatch(context);
         batch.add(ContentProviderOperation.newInsert(GroupColumns.CONTENT_URI)
               .withValue("title", name)
               .withValue("account_name", account.getFirst())
               .withValue("account_type", account.getSecond())
               .build());
         return batch.commit();
      }
   
   }


   /**
    * Selects rows not deleted and flagged favorites = 1, in provider order; a null cursor gives an
    * empty list.
    */
   public static List getFavoriteContacts(Context context) {
      StringBuilder selection = (new StringBuilder()).append("deleted").append(" = 0")
            .append(" AND ").append("favorites").append(" = 1");
      Cursor c = queryContacts(context, (String[])null, selection.toString());
      ArrayList result = new ArrayList();

      if(c != null) {
         while(c.moveToNext()) {
            GroupColumns contact = GroupColumns.fromCursor(c);
            result.add(contact);
         }

         c.close();
      }

      return result;
   }


   public static Cursor queryContacts(Context context, String[] projection, String selection) {
      return context.getContentResolver().query(GroupColumns.CONTENT_URI, projection, selection, (String[])null, (String)null);
   }


   /**
    * The loader reads the summary URI rather than CONTENT_URI and sorts by account type, then
    * account name, then title.
    */
   public static Loader loadContacts(Context context, String[] projection, String selection) {
      return new CursorLoader(context, GroupColumns.SUMMARY_CONTENT_URI, projection, selection, (String[])null, "account_type ASC, account_name ASC, title ASC");
   }


   public static ContactSink getContactsByType(Context context) {

      SparseArray contactMapPrivate = new SparseArray();
      SparseArray contactMapShare = new SparseArray();
      SparseArray contactMapCustomer = new SparseArray();
      Cursor c = context.getContentResolver().query(GroupColumns.CONTENT_URI, (String[])null, GroupColumns.getActiveSelection(), (String[])null, (String)null);

      if(c != null) {
         while(c.moveToNext()) {
            GroupColumns contact = new GroupColumns(c);
            // Rows whose account type is none of Private, Share or Customer fall through the
            // switch and are dropped. Within one map, a later row with an equal group id replaces
            // the earlier one.
            switch(contact.getAccountType()) {
            case Private:
               contactMapPrivate.append(contact.getGroupId(), contact);
               break;
            case Share:
               contactMapShare.append(contact.getGroupId(), contact);
               break;
            case Customer:
               contactMapCustomer.append(contact.getGroupId(), contact);
            }
         }

         c.close();
      }

      ContactSink groupSink = new ContactSink(contactMapPrivate, contactMapShare, contactMapCustomer);

      return groupSink;
   
   }


   /**
    * Needs a positive group id and a non-empty name, else returns false. The id is written into
    * the selection as "_id = 12", and only the title changes.
    */
   public static boolean renameContact(Context context, Integer groupId, String newName) {

      if(groupId != null && groupId.intValue() > 0) {
         if(!StringUtils.isNotEmpty(newName)) {
            return false;

         } else {
            String selection = "_id = " + groupId;
            ContactBatch batch = new ContactBatch(context);
            batch.add(ContentProviderOperation.newUpdate(GroupColumns.CONTENT_URI)
                  .withSelection(selection, (String[])null)
                  .withValue("title", newName)
                  .build()
            );

            return batch.commit();
         }

      } else {
         return false;
      }
   }
   
}
