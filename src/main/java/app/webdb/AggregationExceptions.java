/*
 * Writes and reads the contacts provider's aggregation exception rows, which decide whether two
 * raw contacts are joined or kept apart. The two writers send an update of type 1 or 2 for a pair
 * of raw contact ids. The reader gathers every type 1 row and turns the ids it names into an IN
 * list. It then loads those raw contacts, skipping deleted ones, through ContactQueries.
 */
package app.webdb;

import account.model.ContactsContractHelper;
import app.log.CursorColumns;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

public abstract class AggregationExceptions {

   /**
    * Type 1 is TYPE_KEEP_TOGETHER in ContactsContract.AggregationExceptions. The update carries no
    * selection; the pair is named by the two id values.
    */
   public static void keepTogether(Context context, Integer contactId1, Integer contactId2) {

      ContentValues values = new ContentValues();
      values.put("type", Integer.valueOf(1));
      values.put("raw_contact_id1", contactId1);
      values.put("raw_contact_id2", contactId2);

      context.getContentResolver().update(ContactsContract.AggregationExceptions.CONTENT_URI, values, (String)null, (String[])null);
   
   }


   /**
    * Type 2 is TYPE_KEEP_SEPARATE; the rest matches keepTogether.
    */
   public static void keepSeparate(Context context, Integer contactId1, Integer contactId2) {

      ContentValues values = new ContentValues();
      values.put("type", Integer.valueOf(2));
      values.put("raw_contact_id1", contactId1);
      values.put("raw_contact_id2", contactId2);

      context.getContentResolver().update(ContactsContract.AggregationExceptions.CONTENT_URI, values, (String)null, (String[])null);
   
   }


   public static List getKeptTogetherContacts(Context context) {

      StringBuilder selectionKept = new StringBuilder();
      String selection = "type = " + 1;
      Cursor keptTogether = context.getContentResolver().query(ContactsContract.AggregationExceptions.CONTENT_URI, (String[])null, selection, (String[])null, (String)null);

      if(keptTogether != null) {
         try {
            if(keptTogether.getCount() > 0) {
               selectionKept.append("deleted = 0");
               selectionKept.append(" AND ");
               selectionKept.append("_id IN(");

               while(keptTogether.moveToNext()) {
                  // Both ids of each row are listed, so a raw contact in several pairs is named
                  // more than once; the IN clause treats repeats as one.
                  selectionKept.append(Integer.toString(CursorColumns.getIntColumn(keptTogether, "raw_contact_id1")));
                  selectionKept.append(",");
                  selectionKept.append(Integer.toString(CursorColumns.getIntColumn(keptTogether, "raw_contact_id2")));
                  selectionKept.append(",");
               }

               // Turns the trailing comma into the closing parenthesis: rows (3,8) and (3,9) give
               // "deleted = 0 AND _id IN(3,8,3,9)".
               selectionKept.setCharAt(selectionKept.length() - 1, ')');
            }

         } catch(Throwable e) {
            keptTogether.close();
            throw e;
         }
      }

      if(keptTogether != null) {
         keptTogether.close();
      }

      // No kept-together rows, or no cursor, gives null rather than an empty list. A null cursor
      // from the raw contact query below gives an empty list instead.
      if(selectionKept.length() == 0) {
         return null;
      }
         
      Cursor contacts = ContactQueries.queryRawContacts(context, selectionKept.toString());
      ArrayList result = new ArrayList();

      if(contacts != null) {
         try {
            while(contacts.moveToNext()) {
               ContactsContractHelper contact = ContactsContractHelper.fromCursor(contacts);
               result.add(contact);
            }

         } finally {
            contacts.close();
         }
      }

      return result;

   }

}
