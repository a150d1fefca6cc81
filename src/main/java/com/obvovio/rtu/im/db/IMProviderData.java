/*
 * Builds, once per process, the URIs and MIME types that IMProvider and its callers share, all
 * derived from the authority IMProvider is declared under. getInstance lazily creates one
 * IMProviderHelper with double-checked locking, so the provider and the static helpers use the
 * same object.
 */
package com.obvovio.rtu.im.db;

import android.content.Context;
import android.net.Uri;

import ru.beldavo.rtuprototype.common.Utils;

public abstract class IMProviderData {

    protected final Context mContext;
    protected final String mAuthority;
    protected final Uri mMessagesContentUri;
    protected final Uri mMessagesLastUri;
    protected final String mMessagesContentType;
    protected final String mMessagesContentItemType;

    public IMProviderData(Context context) {
        mContext = context;
        mAuthority = Utils.getDeclaredComponentAuthority(context, IMProvider.class);
        mMessagesContentUri = Uri.parse("content://" + mAuthority + "/" + IMProvider.MESSAGES_PATH);
        mMessagesLastUri = Uri.parse("content://" + mAuthority + "/" + IMProvider.LAST_PATH);
        // For an authority a.b the collection type is vnd.android.cursor.dir/vnd.a.b.messages; the
        // item type differs only in cursor.item.
        mMessagesContentType = "vnd.android.cursor.dir/vnd." + mAuthority + "." + IMProvider.MESSAGES_PATH;
        mMessagesContentItemType = "vnd.android.cursor.item/vnd." + mAuthority + "." + IMProvider.MESSAGES_PATH;
    }

    public String getAuthority() {
        return mAuthority;
    }

    public Uri getMessagesContentUri() {
        return mMessagesContentUri;
    }

    public Uri getMessagesLastUri() {
        return mMessagesLastUri;
    }

    public String getMessagesContentType() {
        return mMessagesContentType;
    }

    public String getMessagesContentItemType() {
        return mMessagesContentItemType;
    }

    /**
     * Volatile so a thread reading it outside the lock sees a fully constructed instance.
     */
    private static volatile IMProviderHelper sInstance;

    public static IMProviderData getInstance(Context context) {
        IMProviderHelper localInstance = sInstance;
        if (localInstance == null) {
            synchronized (IMProviderData.class) {
                localInstance = sInstance;
                if (localInstance == null) {
                    // Only the first caller's context is used; later calls get this same instance.
                    sInstance = localInstance = new IMProviderHelper(context);
                }
            }
        }
        return localInstance;
    }

    protected static IMProviderHelper getHelperInstance(Context context) {
        // The cast cannot fail because getInstance only creates an IMProviderHelper.
        return (IMProviderHelper) getInstance(context);
    }

}
