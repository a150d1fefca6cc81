/*
 * Wraps ContentResolver calls against the messages and last-message URIs held by the shared
 * IMProviderData instance, so callers never build URIs themselves. Instance methods use the stored
 * context; each static twin fetches the singleton through getHelperInstance and forwards to it, so
 * it behaves alike whatever context is passed after the first call.
 */
package com.obvovio.rtu.im.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

public class IMProviderHelper extends IMProviderData {

    public IMProviderHelper(Context context) {
        super(context);
    }

    /**
     * Targets the messages URI, so with no sortOrder the provider's default oldest-first order
     * applies.
     */
    public Loader<Cursor> createMessagesLoader(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return new CursorLoader(mContext, mMessagesContentUri, projection, selection, selectionArgs, sortOrder);
    }

    public Cursor queryMessages(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mContext.getContentResolver().query(mMessagesContentUri, projection, selection, selectionArgs, sortOrder);
    }

    public int deleteAllMessages() {
        // Null where and args reach the provider's collection branch, which deletes every row of
        // the table.
        return deleteMessages(null, null);
    }

    public int deleteMessages(String where, String[] selectionArgs) {
        return mContext.getContentResolver().delete(mMessagesContentUri, where, selectionArgs);
    }

    public int updateMessage(String messageId, ContentValues values, String where, String[] selectionArgs) {
        // messageId must be digits: withAppendedPath gives messages/<messageId>, and a value such
        // as "abc" matches no provider path, so update throws IllegalArgumentException. Any where
        // clause is ANDed with the id.
        Uri uri = Uri.withAppendedPath(mMessagesContentUri, messageId);
        return mContext.getContentResolver().update(uri, values, where, selectionArgs);
    }

    public int updateMessages(ContentValues values, String where, String[] selectionArgs) {
        // Targets the collection URI, so a null where updates every message.
        return mContext.getContentResolver().update(mMessagesContentUri, values, where, selectionArgs);
    }

    public Uri insertMessage(ContentValues values) {
        // Returns messages/<rowID>; values may omit any column, which then takes its table
        // default.
        return mContext.getContentResolver().insert(mMessagesContentUri, values);
    }

    /**
     * With notifyForDescendents false the observer hears only notifications on the collection URI
     * itself, missing the messages/<n> ones sent by insert and by update or delete by id.
     */
    public void registerMessagesObserver(boolean notifyForDescendents, ContentObserver observer) {
        mContext.getContentResolver().registerContentObserver(mMessagesContentUri, notifyForDescendents, observer);
    }

    public void unregisterObserver(ContentObserver observer) {
        mContext.getContentResolver().unregisterContentObserver(observer);
    }

    /**
     * Lets a cursor obtained elsewhere reload on changes under the messages URI, as provider
     * cursors do.
     */
    public void setMessagesNotificationUri(Cursor cursor) {
        cursor.setNotificationUri(mContext.getContentResolver(), mMessagesContentUri);
    }

    public Cursor queryLastMessages(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The provider's last-message branch uses none of these arguments, so every caller gets
        // the same grouped rows.
        return mContext.getContentResolver().query(mMessagesLastUri, projection, selection, selectionArgs, sortOrder);
    }

    public static String getAuthority(Context context) {
        // Static forms resolve the singleton first; the context matters only on the first call in
        // the process.
        return getHelperInstance(context).getAuthority();
    }

    public static Uri getMessagesContentUri(Context context) {
        return getHelperInstance(context).getMessagesContentUri();
    }

    public static Uri getMessagesLastUri(Context context) {
        return getHelperInstance(context).getMessagesLastUri();
    }

    public static Loader<Cursor> createMessagesLoader(Context context, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return getHelperInstance(context).createMessagesLoader(projection, selection, selectionArgs, sortOrder);
    }

    public static Cursor queryMessages(Context context, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return getHelperInstance(context).queryMessages(projection, selection, selectionArgs, sortOrder);
    }

    public static int deleteAllMessages(Context context) {
        return getHelperInstance(context).deleteAllMessages();
    }

    public static int deleteMessages(Context context, String where, String[] selectionArgs) {
        return getHelperInstance(context).deleteMessages(where, selectionArgs);
    }

    public static int updateMessage(Context context, String messageId, ContentValues values, String where, String[] selectionArgs) {
        return getHelperInstance(context).updateMessage(messageId, values, where, selectionArgs);
    }

    public static int updateMessages(Context context, ContentValues values, String where, String[] selectionArgs) {
        return getHelperInstance(context).updateMessages(values, where, selectionArgs);
    }

    public static Uri insertMessage(Context context, ContentValues values) {
        return getHelperInstance(context).insertMessage(values);
    }

    public static void registerMessagesObserver(Context context, boolean notifyForDescendents, ContentObserver observer) {
        getHelperInstance(context).registerMessagesObserver(notifyForDescendents, observer);
    }

    public static void unregisterObserver(Context context, ContentObserver observer) {
        getHelperInstance(context).unregisterObserver(observer);
    }

    public static void setMessagesNotificationUri(Context context, Cursor cursor) {
        getHelperInstance(context).setMessagesNotificationUri(cursor);
    }

    public static Cursor queryLastMessages(Context context, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return getHelperInstance(context).queryLastMessages(projection, selection, selectionArgs, sortOrder);
    }

}
