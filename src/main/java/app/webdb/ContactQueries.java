/*
 * Wraps the contacts provider queries the app needs. Thin pass-throughs return a Cursor or
 * CursorLoader over raw contacts, data rows or a given URI with a fixed sort order. Filters pick
 * dirty or deleted raw contacts by sync2 and sync4 values taken from AccountType. Results come
 * back as lists of raw contact ids or as SparseArrays keyed by contact id. findContactIdByPhone
 * matches a number loosely in SQL, confirms it exactly in Java, and returns data rows of the first
 * raw contact that matches. Returned cursors are closed by the caller.
 */
package app.webdb;

import androidx.loader.content.Loader;
import androidx.loader.content.CursorLoader;
import account.model.ContactsContractHelper;
import account.model.DataReader;
import account.model.DataRow;
import account.AccountType;
import app.log.StringUtils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public abstract class ContactQueries {

   /**
    * Deletes by primary key with a bound argument and returns the provider's count of deleted
    * rows.
    */
   public static int deleteRawContact(Context context, int rawContactId) {
      return context.getContentResolver().delete(ContactsContractHelper.CONTENT_URI, "_id=?", new String[]{Integer.toString(rawContactId)});
   }


   /**
    * Takes dirty, undeleted raw contacts within the helper's base selection. It keeps only those
    * whose contact id is zero or below and returns their raw contact ids.
    */
   public static List getDirtyRawContactIds(Context context) {

      ArrayList result = new ArrayList();
      String selection = ContactsContractHelper.getBaseSelection() + " AND " + "dirty" + " = 1 AND " + "deleted" + " = 0";
      Cursor c = context.getContentResolver().query(ContactsContractHelper.CONTENT_URI, (String[])null, selection, (String[])null, (String)null);

      if(c != null) {
         while(c.moveToNext()) {
            ContactsContractHelper contact = new ContactsContractHelper(c);

            if(contact.getContactId().intValue() <= 0) {
               result.add(contact.getRawContactId());
            }
         }

         c.close();
      }

      return result;
   
   } 


   /**
    * The pass-throughs below sort ascending by sort_key or mimetype and pass no selection
    * arguments, so values must be written into the selection text; queryWithArgs is the one that
    * binds them.
    */
   public static Cursor queryContactsByUri(Context context, Uri uri, String[] columns, String selection) {
      return context.getContentResolver().query(uri, columns, selection, (String[])null, "sort_key ASC");
   }


   public static Loader loaderByUri(Context context, Uri uri, String selection) {
      return new CursorLoader(context, uri, (String[])null, selection, (String[])null, "sort_key ASC");
   }


   public static Loader loaderByUriProjection(Context context, Uri uri, String[] columns, String selection) {
      return new CursorLoader(context, uri, columns, selection, (String[])null, "sort_key ASC");
   }


   public static Cursor queryData(Context context, String selection) {
      return context.getContentResolver().query(DataRow.CONTENT_URI, (String[])null, selection, null, "mimetype ASC");
   }


   public static Cursor queryWithArgs(Context context, String selection, String[] selectionArgs) {
      return context.getContentResolver().query(DataRow.CONTENT_URI, (String[])null, selection, selectionArgs, "mimetype ASC");
   }


   public static Cursor queryDataProjected(Context context, String[] columns, String selection) {
      return context.getContentResolver().query(DataRow.CONTENT_URI, columns, selection, (String[])null, "mimetype ASC");
   }


   public static Loader loaderData(Context context, String selection) {
      return new CursorLoader(context, DataRow.CONTENT_URI, (String[])null, selection, (String[])null, "mimetype ASC");
   }


   public static Cursor queryContactsProjected(Context context, String[] columns, String selection) {
      return context.getContentResolver().query(DataRow.CONTENT_URI, columns, selection, (String[])null, "sort_key ASC");
   }


   public static Loader loaderContacts(Context context, String selection) {
      return new CursorLoader(context, DataRow.CONTENT_URI, (String[])null, selection, (String[])null, "sort_key ASC");
   }


   public static Loader loaderContactsProjected(Context context, String[] columns, String selection) {
      return new CursorLoader(context, DataRow.CONTENT_URI, columns, selection, (String[])null, "sort_key ASC");
   }


   /**
    * Selects dirty rows already marked deleted whose sync2 is Private or PrivateShare, or Customer
    * with sync4 = 1, keyed by contact id. SparseArray.append replaces an earlier entry with an
    * equal key, so for rows sharing a contact id only the last one read is kept.
    */
   public static SparseArray getDeletedPendingContacts(Context context) {

      SparseArray result = new SparseArray();
      String selection = ContactsContractHelper.getBaseSelection() + " AND " + "dirty" + " = 1 AND " + "deleted" + " = 1";
      String q0 = "sync2" + " = " + AccountType.Private.getValue();
      String q1 = selection + " AND (" + q0 + " OR " + "(" + "sync4" + " = 1 AND " + "sync2" + " = " + AccountType.Customer.getValue() + ")" + " OR " + "sync2" + " = " + AccountType.PrivateShare.getValue() + ")";
      Cursor c = context.getContentResolver().query(ContactsContractHelper.CONTENT_URI, (String[])null, q1, (String[])null, (String)null);

      if(c != null) {
         while(c.moveToNext()) {
            ContactsContractHelper contact = new ContactsContractHelper(c);
            result.append(contact.getContactId().intValue(), contact);
         }

         c.close();
      }

      return result;
   
   }
   

   /**
    * Returns ids in two runs. The first run holds every id from getDirtyRawContactIds. The second
    * holds each dirty, undeleted raw contact whose sync2 is Private or PrivateShare, or Customer
    * with sync4 = 1. The second run ignores the contact id, and the two runs are not merged.
    */
   public static List getDirtyPendingIds(Context context) {

      ArrayList result = new ArrayList();
      ArrayList privateUpdateOrPrivateDeleteContactIds = new ArrayList();
      List dirtyRawContactIds = getDirtyRawContactIds(context);

      for(int i = 0; i < dirtyRawContactIds.size(); ++i) {
         result.add(dirtyRawContactIds.get(i));
      }

      String selection = ContactsContractHelper.getBaseSelection() + " AND " + "dirty" + " = 1 AND " + "deleted" + " = 0";
      String qp = "sync2" + " = " + AccountType.Private.getValue();
      String qc = "sync2" + " = " + AccountType.Customer.getValue();
      String qs = "sync2" + " = " + AccountType.PrivateShare.getValue();
      String ep = selection + " AND (" + qp + " OR (" + qc + " AND " + "sync4" + " = 1) OR " + qs + ")";
      Cursor c = context.getContentResolver().query(ContactsContractHelper.CONTENT_URI, (String[])null, ep, (String[])null, (String)null);

      if(c != null) {
         while(c.moveToNext()) {
            ContactsContractHelper contact = new ContactsContractHelper(c);
            result.add(contact.getRawContactId());
         }

         c.close();
      }

      return result;
   }


   /**
    * Projects only contact_id from data rows, with no sort order.
    */
   public static Loader loaderContactIds(Context context, String selection) {

      String[] columns = new String[]{"contact_id"};
      Loader result = new CursorLoader(context, DataRow.CONTENT_URI, columns, selection, (String[])null, (String)null);

      return result;

   }


   /**
    * Returns a cursor of the matching raw contact's photo, structured name, organization and
    * app-specific organization data rows. It returns null when no row matches or the search query
    * gives no cursor.
    */
   public static Cursor findContactIdByPhone(Context context, String number, String[] ignoreNumberPrefix) {

      // The number and each candidate lose their punctuation through the same helper, so the
      // equals check below compares like with like.
      String target = StringUtils.stripPunctuation(number);
      StringBuffer b = new StringBuffer();
      int i = 0;

      // A wildcard around every digit lets formatted numbers match too
      while(i < target.length()) {
         b.append("%").append(target.substring(i, i + 1));
         ++i;
      }

      // For target "0312" the pattern is "%0%3%1%2%". It matches "03-12", but also longer numbers
      // that hold those digits in order, hence the exact check below. An empty target gives "%",
      // which matches every non-null data1.
      String regex = (new String(b)) + "%";
      String[] columns = new String[]{"raw_contact_id", "data1"};
      String selection = "data1" + " LIKE ?";
      Cursor searchForCursor = context.getContentResolver().query(DataReader.CONTENT_URI, columns, selection, new String[]{regex}, (String)null);

      if(searchForCursor != null) {

         while(searchForCursor.moveToNext()) {
            String candidate = DataReader.getNumber(searchForCursor);

            if(StringUtils.isNotEmpty(candidate)) {
               candidate = StringUtils.stripPunctuation(candidate);

               // One of two fixed prefixes is removed first; only if neither is present is the
               // first matching entry of ignoreNumberPrefix removed. Pattern.quote keeps that
               // entry literal, since replaceFirst takes a regular expression. The array must be
               // non-null once this branch is reached.
               if(candidate.startsWith("186")) {
                  candidate = candidate.replaceFirst("186", "");

               } else if(candidate.startsWith("184")) {
                  candidate = candidate.replaceFirst("184", "");

               } else {
                  for(String ignore : ignoreNumberPrefix) {

                     if(candidate.startsWith(ignore)) {
                        candidate = candidate.replaceFirst(Pattern.quote(ignore), "");
                        break;
                     }
                  }
               }

               // The first exact match ends the search. The search cursor is closed here because
               // the method leaves the loop by return.
               if(candidate.equals(target)) {
                  String criteriaString = String.valueOf(DataRow.getRawContactId(searchForCursor));
                  searchForCursor.close();
                  // Limits the returned rows to four mimetypes: photo, structured name,
                  // organization and the app's own organization type.
                  String spcrit = "raw_contact_id = " + criteriaString + " AND (" + "mimetype" + " = '" + Photo.CONTENT_ITEM_TYPE + "'" + " OR " + "mimetype" + " = '" + StructuredName.CONTENT_ITEM_TYPE + "'" + " OR " + "mimetype" + " = '" + Organization.CONTENT_ITEM_TYPE + "'" + " OR " + "mimetype" + " = '" + "vnd.android.cursor.item/vnd.smartphonebook.org" + "'" + ")";
                  Cursor match = queryData(context, spcrit);

                  return match;
               }
            }
         }

         searchForCursor.close();
      }

      return null;
   }


   public static Loader loaderPhoneContacts(Context context, String selection) {
      return new CursorLoader(context, DataReader.CONTENT_URI, (String[])null, selection, (String[])null, "sort_key ASC");
   }


   public static Cursor queryRawContacts(Context context, String selection) {
      return context.getContentResolver().query(ContactsContractHelper.CONTENT_URI, (String[])null, selection, (String[])null, (String)null);
   }


   /**
    * Every raw contact within the base selection, keyed by contact id; a row with an equal contact
    * id replaces the earlier one through SparseArray.append.
    */
   public static SparseArray getRawContactsById(Context context) {

      SparseArray result = new SparseArray();
      String selection = ContactsContractHelper.getBaseSelection();
      Cursor c = context.getContentResolver().query(ContactsContractHelper.CONTENT_URI, (String[])null, selection, (String[])null, (String)null);

      if(c != null) {
         while(c.moveToNext()) {
            ContactsContractHelper contact = new ContactsContractHelper(c);
            result.append(contact.getContactId().intValue(), contact);
         }

         c.close();
      }

      return result;

   }


   /**
    * Dirty rows whose sync2 is Share, or Customer with sync4 = 0, keyed by contact id. Unlike the
    * other dirty filters, this one does not check the deleted flag.
    */
   public static SparseArray getDirtyShareContacts(Context context) {

      SparseArray rawContacts = new SparseArray();
      String selection = ContactsContractHelper.getBaseSelection();
      String sp = "sync2" + " = " + AccountType.Share.getValue();
      String sc = "sync2" + " = " + AccountType.Customer.getValue();
      String q0 = selection + " AND " + "dirty" + " = 1 AND (" + sp + " OR (" + sc + " AND " + "sync4" + " = 0))";
      Cursor c = context.getContentResolver().query(ContactsContractHelper.CONTENT_URI, (String[])null, q0, (String[])null, (String)null);

      if(c != null) {
         while(c.moveToNext()) {
            ContactsContractHelper contact = new ContactsContractHelper(c);
            rawContacts.append(contact.getContactId().intValue(), contact);
         }

         c.close();
      }

      return rawContacts;
   
   }

}
