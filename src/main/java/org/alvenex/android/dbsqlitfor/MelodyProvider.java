/*
 * Stores the app's data in one SQLite file and serves it through content URIs whose first path
 * segment picks the table. Each call turns its URI into a table name through table() and runs the
 * matching SQLiteDatabase operation on the shared helper. Writes then notify observers of that
 * URI, and query cursors watch the same URI, so a write made through it prompts them to reload.
 * onCreate creates the helper that every other call uses, and shutdown closes it.
 */
package org.alvenex.android.dbsqlitfor;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

/**
 * The app's SQLite store: messages (table msg), accounts, and the chats, roster and cache tables.
 * A URI's first path segment names its table.
 */
public class MelodyProvider extends ContentProvider {

	public static final String AUTHORITY = "org.alvenex.android.dbsqlitfor.MelodyProvider";
	public static final Uri MESSAGES_URI = Uri.parse("content://" + AUTHORITY + "/msg");
	public static final Uri ACCOUNTS_URI = Uri.parse("content://" + AUTHORITY + "/accounts");
	public static final Uri CHATS_URI = Uri.parse("content://" + AUTHORITY + "/chats");
	public static final Uri ROSTER_URI = Uri.parse("content://" + AUTHORITY + "/roster");
	public static final Uri CACHE_URI = Uri.parse("content://" + AUTHORITY + "/cache");

	/**
	 * The set that table() checks against, so only these five names ever reach the SQL calls.
	 */
	private static final List<String> TABLES = Arrays.asList("msg", "accounts", "chats", "roster", "cache");

	private SQLiteOpenHelper helper;

	private static class DbHelper extends SQLiteOpenHelper {
		DbHelper(Context context) {
			// The database file is melody.db at schema version 1; onCreate below runs only when
			// the file does not exist yet.
			super(context, "melody.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE msg (_id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT, jid TEXT, type TEXT,"
					+ " body TEXT, stamp TEXT, me TEXT, ismuc TEXT, received TEXT, uri TEXT, progres INTEGER,"
					+ " cot INTEGER, nick TEXT)");
			db.execSQL("CREATE TABLE accounts (_id INTEGER PRIMARY KEY AUTOINCREMENT, jid TEXT, password TEXT,"
					+ " resource TEXT, server TEXT, port INTEGER, enabled TEXT, tls TEXT, sasl TEXT,"
					+ " compression TEXT, nick TEXT)");
			db.execSQL("CREATE TABLE chats (_id INTEGER PRIMARY KEY AUTOINCREMENT, jid TEXT)");
			db.execSQL("CREATE TABLE roster (_id INTEGER PRIMARY KEY AUTOINCREMENT, jid TEXT)");
			db.execSQL("CREATE TABLE cache (_id INTEGER PRIMARY KEY AUTOINCREMENT, jid TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	private static String table(Uri uri) {
		// Only the first segment counts, so a path of msg/5 maps to msg and the trailing id plays
		// no part. A URI with no path gives null, which the contains check rejects.
		String t = uri.getPathSegments().isEmpty() ? null : uri.getPathSegments().get(0);
		if (!TABLES.contains(t))
			throw new IllegalArgumentException("Unknown URI " + uri);
		return t;
	}

	@Override
	public boolean onCreate() {
		helper = new DbHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor c = helper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null,
				sortOrder);
		// Ties the cursor to the requested URI, so the notifyChange calls in insert, delete and
		// update on that URI make its observers query again.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		// Every table reports a directory type, e.g. vnd.android.cursor.dir/vnd.alvenex.roster for
		// the roster URI.
		return "vnd.android.cursor.dir/vnd.alvenex." + table(uri);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The new row id is appended to the given URI, e.g. the msg URI with id 12 comes back
		// ending in msg/12. SQLiteDatabase.insert returns -1 when no row is written, and that
		// value is appended as it is.
		long id = helper.getWritableDatabase().insert(table(uri), null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Rows are chosen only by the selection and its arguments; the result is the number of
		// rows removed, or changed in update.
		int n = helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int n = helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	@Override
	public void shutdown() {
		helper.close();
	}
}
