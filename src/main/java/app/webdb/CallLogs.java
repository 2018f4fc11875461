/*
 * Reads and changes the system call log through CallLog.Calls. Two methods turn a list of Integer
 * call ids into an "_id IN(...)" selection, one to delete those rows and one to set is_read to 1.
 * The others return cursors or a CursorLoader with the newest call first, which the caller must
 * close or manage.
 */
package app.webdb;

import androidx.loader.content.Loader;
import androidx.loader.content.CursorLoader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;

import java.util.Iterator;
import java.util.List;

public abstract class CallLogs {

   public static void deleteCallLogs(Context context, List selectedCallLogIds) {

      // A null or empty list does nothing. This also keeps the selection from becoming "_id IN)",
      // since the step below would overwrite the opening parenthesis.
      if(selectedCallLogIds != null && selectedCallLogIds.size() != 0) {

         StringBuilder selection = new StringBuilder();
         selection.append("_id IN(");
         Iterator i = selectedCallLogIds.iterator();

         while(i.hasNext()) {
            Integer id = (Integer)i.next();
            selection.append(id.toString());
            selection.append(",");
         }

         // Replaces the trailing comma: ids [4, 7] build "_id IN(4,7," and become "_id IN(4,7)".
         selection.setCharAt(selection.length() - 1, ')');

         context.getContentResolver().delete(CallLog.Calls.CONTENT_URI, selection.toString(), (String[])null);
      }
   
   }


   public static Cursor getUnreadCalls(Context context) {
      
      if(context == null) {
         return null;
      }

      // is_read = 0 selects calls not yet marked read. A null context gives null instead of a
      // cursor.
      StringBuilder selection = (new StringBuilder()).append("is_read").append(" = 0");

      return context.getContentResolver().query(CallLog.Calls.CONTENT_URI, (String[])null, selection.toString(), (String[])null, "date DESC");
   
   }


   /**
    * Every call, newest first. Returns null for a null context; the caller closes the cursor.
    */
   public static Cursor queryCallLogs(Context context) {
      if(context == null) {
         return null;
      }
      return context.getContentResolver().query(CallLog.Calls.CONTENT_URI, (String[])null, (String)null, (String[])null, "date DESC");
   }


   public static Loader getCallLogLoader(Context context, String selection) {

      // The projection is fixed, so cursors from this loader hold only these columns; a null
      // selection loads every call.
      String[] projection = new String[]{"_id", "number", "date", "duration", "type", "name", "presentation", "is_read", "subscription_id"};
      Loader qcl = new CursorLoader(context, CallLog.Calls.CONTENT_URI, projection, selection, (String[])null, "date DESC");

      return qcl;
   
   }


   /**
    * Builds the same IN selection as deleteCallLogs and sets is_read to 1 on those rows; a null or
    * empty list does nothing.
    */
   public static void markCallsRead(Context context, List selectedCallLogIds) {

      if(selectedCallLogIds != null && selectedCallLogIds.size() != 0) {

         StringBuilder selection = new StringBuilder();
         selection.append("_id IN(");
         Iterator i = selectedCallLogIds.iterator();

         while(i.hasNext()) {
            Integer id = (Integer)i.next();
            selection.append(id.toString());
            selection.append(",");
         }

         selection.setCharAt(selection.length() - 1, ')');

         ContentValues values = new ContentValues();
         values.put("is_read", Integer.valueOf(1));

         context.getContentResolver().update(CallLog.Calls.CONTENT_URI, values, selection.toString(), (String[])null);
      }
   
   }

}
