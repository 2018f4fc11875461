/*
 * Keeps settings in a one-table SQLite file behind a single content URI path. Each write is an
 * upsert: update changes the row with the key and, when none matches, falls through to insert.
 * Each read opens the database inside query into a shared field, and the getter closes the cursor
 * and that connection afterwards. Every operation builds a new DatabaseHelper and opens the file
 * again.
 */
package jp.ralnetro.android.smartphonebooklib.common;

import app.log.LogBuilder;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

/**
 * Key-value store of string, integer and boolean settings in one table keyed by "key". The get and
 * put methods call this instance's own query and update. The Context constructor, or onCreate when
 * the system creates the provider, sets the context that every data method uses.
 */
public class CommonProvider extends ContentProvider {

	/**
	 * Connection opened by the latest query; the getters close it after reading, so a cursor from
	 * query is usable only until then.
	 */
	private SQLiteDatabase database;
	/**
	 * Set by the Context constructor or by onCreate; null until one of them runs.
	 */
	private Context context;
	/**
	 * Maps the loginsync path to code 1; insert and query reject any URI that does not match it,
	 * but update does not check.
	 */
	private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	
	public CommonProvider(){}
	public CommonProvider(Context context) {
		this.context = context;
	}
	
	/**
	 * Holds the content URI that the getters and putters pass to query and update.
	 */
	abstract static class LoginSyncColumns implements BaseColumns {
		public static final Uri contentUri = Uri.parse(
	        "content://jp.ralnetro.android.smartphonebook.provider.common/loginsync");
	};
	
    static {
    	uriMatcher.addURI("jp.ralnetro.android.smartphonebook.provider.common", "loginsync", 1);
    }
	
	/**
	 * Returns def when the key has no row; a stored value reads as true only when it converts to
	 * 1, so putBoolean(key, true) followed by getBoolean(key, false) gives true.
	 */
	public synchronized Boolean getBoolean(String key, boolean def){
		LogBuilder.debug().withPriority(Log.VERBOSE).withTag("CommonProvider").withMessage("putBoolean").withKeyValue("key", key).withKeyValue("def", def ? "True" : "False").log();
		Boolean result = def;
		
        String[] columns = {"bool"};
        String[] where = {key};
   
        Cursor c = query(LoginSyncColumns.contentUri, columns, "key=?", where, null);
        
        // key is the primary key, so at most one row comes back.
        while (c.moveToNext()) {
            if(0 < c.getColumnCount()){
                result = (c.getInt(0) == 1 ? true : false);
            }
        }
        
        c.close();
        
        // Closes the connection that query left in database.
        database.close();
        
		return result;
	}
	
	/**
	 * Returns the int column of the key's row, or def when there is no row.
	 */
	public synchronized Integer getInt(String key, int def){
		LogBuilder.debug().withPriority(Log.VERBOSE).withTag("CommonProvider").withMessage("getInt").withKeyValue("key", key).withValue("def", def).log();
		int result = def;
		
        String[] columns = {"int"};
        String[] where = {key};
   
        Cursor c = query(LoginSyncColumns.contentUri, columns, "key=?", where, null);
        
        while (c.moveToNext()) {
            if(0 < c.getColumnCount()){
                result = c.getInt(0);
            }
        }
        
        c.close();
        
        database.close();

		return result;
	}
	
	/**
	 * Same lookup on the str column. A failure while reading is logged, and def or the value
	 * already read is returned. The finally block closes both the cursor and the connection.
	 */
	public synchronized String getString(String key, String def){
		LogBuilder.debug().withPriority(Log.VERBOSE).withTag("CommonProvider").withMessage("getString").withKeyValue("key", key).withKeyValue("def", def).log();
		String result = def;
		
        String[] columns = {"str"};
        String[] where = {key};
   
        Cursor c = query(LoginSyncColumns.contentUri, columns, "key=?", where, null);

        try {

            while (c.moveToNext()) {
                if (0 < c.getColumnCount()) {
                    result = c.getString(0);
                }
            }
        } catch (Exception lEx) {
            LogBuilder.debug().withPriority(Log.VERBOSE).withTag("CommonProvider").withMessage("getString").withKeyValue(" Exception = ", lEx.toString()).log();
        } finally {
            c.close();
            database.close();
        }
        
		return result;
	}
	
	/**
	 * Writes only key and bool, so str and int of an existing row are left unchanged; a new key
	 * gets a row with those columns null.
	 */
	public void putBoolean(String key, boolean val){
		LogBuilder.debug().withPriority(Log.VERBOSE).withTag("CommonProvider").withMessage("putBoolean").withKeyValue("key", key).withKeyValue("val", val ? "True" : "False").log();

		ContentValues values = new ContentValues();
		values.put("key", key);
		values.put("bool", val);
        
        String[] where = {key};

		update(LoginSyncColumns.contentUri, values, "key=?", where);
	}

	/**
	 * Upserts the int column: putInt("k", 3) on a new key updates 0 rows and inserts one, and a
	 * later putInt("k", 5) updates that row.
	 */
	public void putInt(String key, int val){
		LogBuilder.debug().withPriority(Log.VERBOSE).withTag("CommonProvider").withMessage("putInt").withKeyValue("key", key).withValue("val", val).log();

		ContentValues values = new ContentValues();
		values.put("key", key);
		values.put("int", val);
        
        String[] where = {key};

		update(LoginSyncColumns.contentUri, values, "key=?", where);
	}

	/**
	 * Upserts the str column the same way, leaving int and bool of an existing row as they are.
	 */
	public void putString(String key, String val){
		LogBuilder.debug().withPriority(Log.VERBOSE).withTag("CommonProvider").withMessage("putString").withKeyValue("key", key).withKeyValue("val", val).log();

		ContentValues values = new ContentValues();
		values.put("key", key);
		values.put("str", val);
        
        String[] where = {key};

		update(LoginSyncColumns.contentUri, values, "key=?", where);
	}
	
	/**
	 * Nothing is deleted; callers always get 0.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	/**
	 * No MIME type is declared for the URI.
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * Returns the new row's URI, built by appending the rowid, and notifies observers of it;
	 * SQLiteDatabase.insert returns -1 on failure, which reaches the exception below.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
        if (uriMatcher.match(uri) != 1) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        Uri contentUri = LoginSyncColumns.contentUri;
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long rowId = db.insert("smad_loginsync", null, values);
        db.close();

        if (rowId > 0) {
            Uri noteUri = ContentUris.withAppendedId(contentUri, rowId);
            context.getContentResolver().notifyChange(noteUri, null);
            return noteUri;
        }
 
        throw new IllegalArgumentException("Failed to insert row into " + uri);
	}

	/**
	 * The system creates the provider through the no-argument constructor, so the context is taken
	 * here.
	 */
	@Override
	public boolean onCreate() {
		context = getContext();
		return true;
	}

	/**
	 * The URI only selects the table; projection, selection and sort order go straight to SQLite.
	 */
	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        if (uriMatcher.match(uri) != 1) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        
        qb.setTables("smad_loginsync");
        
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        // Kept in the shared field rather than a local, so the getters can close it once they are
        // done with the cursor.
        database = dbHelper.getReadableDatabase();
        Cursor c = qb.query(database, projection, selection, selectionArgs, null, null, sortOrder);
		
		return c;
	}

	/**
	 * Writes to the table whatever the URI is, notifies observers of the given URI, and returns
	 * the number of rows updated. When that number is 0 the values are inserted, yet 0 is still
	 * returned.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count = db.update("smad_loginsync", values, selection, selectionArgs);
        db.close();

        context.getContentResolver().notifyChange(uri, null);
        
        // No existing row for this key: insert it instead
        if(0 == count){
        	insert(LoginSyncColumns.contentUri, values);
        }

        return count;
	}

	/**
	 * Version 1 of the settings file; onCreate builds the table the first time the file is opened.
	 */
	static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, "smartphonebook_loginsync.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // key is declared the primary key, which makes update-then-insert a per-key upsert.
            StringBuilder sb = new StringBuilder();
            sb.append("create table ");
            sb.append("smad_loginsync");
            sb.append(" (");
            sb.append("key");
            sb.append(" TEXT not null primary key, ");
            sb.append("str");
            sb.append(" TEXT, ");
            sb.append("int");
            sb.append(" NUMBER, ");
            sb.append("bool");
            sb.append(" TEXT)");
            String sql = sb.toString();

            db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {

        }
    }
}
