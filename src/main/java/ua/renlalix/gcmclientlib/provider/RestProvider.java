package ua.renlalix.gcmclientlib.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

public class RestProvider extends ContentProvider implements BaseColumns{

	private DatabaseHelper dbHelper;
	private static UriMatcher uriMatcher;
	/**
	 * Set in onCreate to the application's package name plus ".gcmclientlib", and null until then.
	 */
	public static String AUTHORITY;
	public static final String JSON = "json";
	public static final String NOTIFICATION_ID = "notification_id";
	public static final String TABLE = "notification";
	public static final String CONTENT_PATH = "notification";
	public static final int PATH = 1;

	/**
	 * Lists all three columns of the table.
	 */
	public static final String[] PROJECTION = new String[] { _ID, JSON, NOTIFICATION_ID};
	
	private static String buildAuthority(Context context)
	{
		// Without a context, a fixed fallback authority is used.
		return context != null ? context.getApplicationContext().getPackageName() + ".gcmclientlib" : "com.example.gcmclientlib";
	}
	
	public static Uri getAuthorityUri()
	{
		return Uri.parse("content://" + AUTHORITY);
	}
	
	public static String getContentType(String path)
	{
		return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + path;
	}
	
	public static Uri getContentUri(String path)
	{
		return Uri.withAppendedPath(getAuthorityUri(), path);
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int result = 0;
		switch(uriMatcher.match(uri))
		{
            case PATH:
            	SQLiteDatabase db = dbHelper.getWritableDatabase();
                result = db.delete(TABLE, selection, selectionArgs);
            	break;
        }
		return result;
	}

	@Override
	public String getType(Uri uri) {
		String result = null;
		switch (uriMatcher.match(uri))
		{
			case PATH:
				result = getContentType(CONTENT_PATH);
				break;
		}
		return result;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri result = null;
		switch(uriMatcher.match(uri))
		{
            case PATH:
            	SQLiteDatabase db = dbHelper.getWritableDatabase();
            	// db.insert returns -1 when the row cannot be written; that value is still
            	// appended to the returned URI and notified.
            	long rowID = db.insert(TABLE, null, values);
                result = ContentUris.withAppendedId(getContentUri(CONTENT_PATH), rowID);
                // Only insert sends a change notification; delete and update do not.
                getContext().getContentResolver().notifyChange(result, null);
            	break;
        }
		return result;
	}

	@Override
	public boolean onCreate() {
		AUTHORITY = buildAuthority(getContext());
		// Only the notification path maps to PATH, and every other URI gets a match code that no
		// case handles.
		uriMatcher = new UriMatcher(0);
        uriMatcher.addURI(AUTHORITY, CONTENT_PATH, PATH);
        
        dbHelper = new DatabaseHelper(getContext(), "com_example_gcmclientlib.db", null, 1);
		return true;
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor result = null;
		switch (uriMatcher.match(uri))
		{
			case PATH:
				SQLiteDatabase db = dbHelper.getReadableDatabase();
				// The caller's sortOrder is ignored, so rows always come newest first by _ID.
				result = db.query(TABLE, projection, selection, selectionArgs, null, null, _ID + " DESC");
				// Makes the cursor watch the collection URI for change notifications, such as the
				// one sent by insert.
				result.setNotificationUri(getContext().getContentResolver(), getContentUri(CONTENT_PATH));
		}
		return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int result = 0;
		switch(uriMatcher.match(uri))
		{
            case PATH:
            	SQLiteDatabase db = dbHelper.getWritableDatabase();
                result = db.update(TABLE, values, selection, selectionArgs);
            	break;
        }
		return result;
	}
    
	/**
	 * Creates the notification table at schema version 1 in the database file named in onCreate.
	 */
	class DatabaseHelper extends SQLiteOpenHelper{

		public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("create table " + TABLE + " (" +
						_ID + " integer primary key autoincrement, " +
						JSON + " text, " +
						NOTIFICATION_ID + " integer )");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
		
	}
}
