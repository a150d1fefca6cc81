/*
 * Serves an instant-message history table in a local SQLite database through the content-provider
 * interface, so callers reach it only by URI. onCreate takes the authority from the shared
 * IMProviderData singleton, maps three paths (the message collection, one message by numeric id,
 * and a last-message summary) to codes, and creates the DBHelper that opens or builds the database
 * on demand. query, insert, update and delete each turn the matched code into a table operation.
 * Each write notifies the affected URI and the last-message URI, so cursors over either view
 * reload.
 */
package com.obvovio.rtu.im.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

public class IMProvider extends ContentProvider {
	private static final String DB_NAME = "imdb";
	private static final int DB_VERSION = 2;

	private static final String MESSAGES_HISTORY = "messages_history";

	public static final String ID = "_id";
	public static final String EVENT_ID = "event_id";
	public static final String REMOTE_ID = "remote_id";
	public static final String CONFERENCE_ID = "conference_id";
	public static final String EVENT_TIME = "event_time";
	public static final String IS_NEW = "is_new";
	public static final String MESSAGE_TEXT = "message_text";
	public static final String TRANSACTION_ID = "transaction_id";
	public static final String EVENT_TYPE = "event_type";
	public static final String INCOMING = "incoming";
	public static final String DELETED = "deleted";

	public static final String MESSAGES_PATH = "messages";
	public static final String LAST_PATH = "last";

	/**
	 * Every column but the id has a default, so an insert may leave any of them out: numbers
	 * default to 0 and text to an empty string.
	 */
	private static final String TABLE_CREATE = "create table " + MESSAGES_HISTORY
			+ "(" + ID + " integer primary key autoincrement, " + EVENT_ID + " integer default 0, "
			+ REMOTE_ID + " text default '', "
			+ CONFERENCE_ID + " text default '', "
			+ EVENT_TIME + " integer default 0, "
			+ IS_NEW + " integer default 0, "
			+ MESSAGE_TEXT + " text default '', "
			+ TRANSACTION_ID + " integer default 0, "
			+ EVENT_TYPE + " integer default 0, "
			+ INCOMING + " integer default 0, "
			+ DELETED + " integer default 0 "
			+ ");";

	/**
	 * Codes returned by mUriMatcher.match; a URI not added in onCreate yields UriMatcher.NO_MATCH
	 * and falls to the default branches.
	 */
	private static final int URI_MESSAGES = 1;
	private static final int URI_MESSAGES_ID = 2;
	private static final int URI_MESSAGES_LAST = 3;

	private IMProviderData mProviderData;
	private UriMatcher mUriMatcher;

	private DBHelper dbHelper;
	/**
	 * Overwritten at the start of each query, insert, update and delete, so no method depends on
	 * an earlier call having set it.
	 */
	private SQLiteDatabase db;

	public IMProvider() {
	}

	@Override
	public boolean onCreate() {
		mProviderData = IMProviderData.getInstance(getContext());
		mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		mUriMatcher.addURI(mProviderData.getAuthority(), MESSAGES_PATH, URI_MESSAGES);
		// The # wildcard matches digits only, so messages/42 maps to URI_MESSAGES_ID while
		// messages/abc matches nothing and is rejected.
		mUriMatcher.addURI(mProviderData.getAuthority(), MESSAGES_PATH + "/#", URI_MESSAGES_ID);
		mUriMatcher.addURI(mProviderData.getAuthority(), LAST_PATH, URI_MESSAGES_LAST);

		dbHelper = new DBHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		// Unmatched URIs return null; the last-message view reports the same directory type as the
		// full list.
		String result = null;
		switch (mUriMatcher.match(uri)) {
			case URI_MESSAGES:
			case URI_MESSAGES_LAST:
				result = mProviderData.getMessagesContentType();
				break;
			case URI_MESSAGES_ID:
				result = mProviderData.getMessagesContentItemType();
				break;
			default:
		}
		return result;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
						String[] selectionArgs, String sortOrder) {
		db = dbHelper.getReadableDatabase();
		switch (mUriMatcher.match(uri)) {
			case URI_MESSAGES:
				// Only the collection gets a default order, oldest event first; messages/<n> keeps
				// the caller's sortOrder as given.
				if (TextUtils.isEmpty(sortOrder)) {
					sortOrder = EVENT_TIME + " ASC";
				}
				break;
			case URI_MESSAGES_ID:
				String id = uri.getLastPathSegment();
				if (TextUtils.isEmpty(selection)) {
					// For messages/<n>, the id from the path is ANDed onto any caller selection,
					// so the caller's filter can only narrow that one row. For example,
					// messages/42 with "is_new = 1" becomes "(is_new = 1) AND _id = 42".
					selection = IMProvider.ID + " = " + id;
				} else {
					selection = "(" + selection + ") AND " + IMProvider.ID + " = "
							+ id;
				}
				break;
			case URI_MESSAGES_LAST:
				// one row per remote party from the non-deleted messages
				String query = "SELECT * FROM (SELECT * FROM " + MESSAGES_HISTORY + " WHERE " + IMProvider.DELETED +"=0" +" ORDER BY " + IMProvider.EVENT_TIME
						+ " ASC"
						+ ") AS c" + " GROUP BY " + IMProvider.REMOTE_ID;
				// This raw query ignores the caller's projection, selection, selectionArgs and
				// sortOrder, and its cursor watches the last-message URI, which is why every write
				// notifies that URI too.
				Cursor lastCursor = db.rawQuery(query, null);
				lastCursor.setNotificationUri(getContext()
						.getContentResolver(), mProviderData.getMessagesLastUri());
				return lastCursor;
			default:
				throw new IllegalArgumentException("Wrong URI: " + uri);
		}
		Cursor cursor = db.query(MESSAGES_HISTORY, projection, selection,
				selectionArgs, null, null, sortOrder);
		// Collection and single-row cursors both watch the messages URI; cursors register for
		// descendant URIs, so a notification on messages/42 reloads them as well.
		cursor.setNotificationUri(getContext().getContentResolver(), mProviderData.getMessagesContentUri());
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (mUriMatcher.match(uri) != URI_MESSAGES) {
			throw new IllegalArgumentException("Wrong URI: " + uri);
		}
		db = dbHelper.getWritableDatabase();
		// db.insert returns -1 when the row cannot be inserted, and that value is appended as is,
		// giving messages/-1.
		long rowID = db.insert(MESSAGES_HISTORY, null, values);

		Uri resultUri = ContentUris.withAppendedId(mProviderData.getMessagesContentUri(), rowID);
		// Notifies the new row's URI, so observers of that exact row and observers of the
		// collection with descendants both hear of it.
		getContext().getContentResolver().notifyChange(resultUri, null);
		getContext().getContentResolver().notifyChange(mProviderData.getMessagesLastUri(), null);
		return resultUri;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
					  String[] selectionArgs) {
		switch (mUriMatcher.match(uri)) {
			case URI_MESSAGES:
				break;
			case URI_MESSAGES_ID:
				String id = uri.getLastPathSegment();
				if (TextUtils.isEmpty(selection)) {
					// Same id merge as in query: messages/7 with no selection updates only the row
					// whose _id is 7.
					selection = IMProvider.ID + " = " + id;
				} else {
					selection = "(" + selection + ") AND " + IMProvider.ID + " = "
							+ id;
				}
				break;
			default:
				throw new IllegalArgumentException("Wrong URI: " + uri);
		}
		db = dbHelper.getWritableDatabase();
		int cnt = db.update(MESSAGES_HISTORY, values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		getContext().getContentResolver().notifyChange(mProviderData.getMessagesLastUri(), null);
		return cnt;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Only delete holds the provider's monitor, so two deletes never interleave, though one
		// may still overlap a query, insert or update.
		synchronized(this) {
			switch (mUriMatcher.match(uri)) {
				case URI_MESSAGES:
					break;
				case URI_MESSAGES_ID:
					String id = uri.getLastPathSegment();
					if (TextUtils.isEmpty(selection)) {
						selection = IMProvider.ID + " = " + id;
					} else {
						selection = "(" + selection + ") AND " + IMProvider.ID + " = "
								+ id;
					}
					break;
				default:
					throw new IllegalArgumentException("Wrong URI: " + uri);
			}
			db = dbHelper.getWritableDatabase();
			// For the collection URI with a null selection, every row of the table is removed.
			int cnt = db.delete(MESSAGES_HISTORY, selection, selectionArgs);
			getContext().getContentResolver().notifyChange(uri, null);
			getContext().getContentResolver().notifyChange(mProviderData.getMessagesLastUri(), null);
			return cnt;
		}
	}

	private class DBHelper extends SQLiteOpenHelper {
		public DBHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(TABLE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			// From version 1 the table is dropped and recreated, discarding all stored messages;
			// any other old version leaves the schema as it is.
			switch (oldVersion) {
				case 1: db.execSQL("drop table " + MESSAGES_HISTORY);
					db.execSQL(TABLE_CREATE);
				default:
			}
		}

	}
}
