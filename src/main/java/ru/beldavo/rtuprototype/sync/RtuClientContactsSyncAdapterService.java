/*
 * Hosts the contacts sync adapter that the Android sync framework binds to. onBind returns the
 * binder of one process-wide SyncAdapterImpl, built lazily from the application context. The
 * framework then calls onPerformSync on a worker thread, which delegates to performSync.
 * performSync starts the contacts sync through SoftphoneManager and blocks that thread on a latch
 * until the sync callback fires or thirty minutes pass. deleteGroups deletes device contact groups
 * that have one given title.
 */
package ru.beldavo.rtuprototype.sync;

import android.accounts.Account;
import android.accounts.OperationCanceledException;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.core.client.ServiceClient;

public class RtuClientContactsSyncAdapterService extends Service {
    public static final String TAG = "RtuSync";

    /**
     * A single adapter is shared by the process and built from the application context when the
     * first service instance is bound.
     */
    private static SyncAdapterImpl mSyncAdapter = null;

    public RtuClientContactsSyncAdapterService() {
        super();
    }

    private static class SyncAdapterImpl extends AbstractThreadedSyncAdapter {
        private final Context mContext;

        public SyncAdapterImpl(Context context) {
            // With autoInitialize true, sync requests flagged for initialization are handled by
            // the base class, which marks the account syncable when its state is still unknown.
            super(context, true);
            mContext = context;
        }

        @Override
        public void onPerformSync(Account account, Bundle extras, String authority,
                                  ContentProviderClient provider, SyncResult syncResult) {
            // A cancelled operation is logged at info level and onPerformSync returns normally.
            try {
                RtuClientContactsSyncAdapterService.performSync(mContext, account, extras,
                        authority, provider, syncResult);
            } catch (OperationCanceledException e) {
                RtuLog.i("RtuClientContactsSyncAdapterService: onPerformSync OperationCanceledException");
            }
        }

    }

    private static void performSync(Context context, Account account, Bundle extras,
                                    String authority, ContentProviderClient provider, SyncResult syncResult)
            throws OperationCanceledException {

        RtuLog.i("contacts", "performSync! in thread " + Thread.currentThread().toString());

        SoftphoneManager manager = SoftphoneManager.get(context);
        // Count of one: the response listener releases the waiting sync thread as soon as the sync
        // reports back, whatever the response holds.
        final CountDownLatch latch = new CountDownLatch(1);
        manager.getRtuManager().syncContacts(account, new ServiceClient.ResponseListener() {
            @Override
            public void onResponseReceived(Object response) {
                latch.countDown();
            }
        });
        try {
            // The boolean from await is not checked, so after thirty minutes without a response
            // the method returns just as it does on success; an interrupt is logged and also ends
            // the wait.
            latch.await(30, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            RtuLog.e("ERROR: synchronization interrupted ", e);
            e.printStackTrace();
        }
    }

    /**
     * Walks every row of the device's contact groups, logs its columns, and deletes each group
     * whose title equals the literal below. A batch is built and applied per row, even when it is
     * empty, and a failure is logged so the remaining groups are still visited.
     */
    private static void deleteGroups(Context context) {
        RtuLog.d("remove groups:");
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(ContactsContract.Groups.CONTENT_URI, null, null, null, null);
        while(cursor.moveToNext()) {
        int columnIndex = cursor.getColumnIndex(ContactsContract.Groups._ID);
        String id = cursor.getString(columnIndex);
        columnIndex = cursor.getColumnIndex(ContactsContract.Groups.TITLE);
        String title = cursor.getString(columnIndex);
            columnIndex = cursor.getColumnIndex(ContactsContract.Groups.ACCOUNT_NAME);
            String accName = cursor.getString(columnIndex);
            columnIndex = cursor.getColumnIndex(ContactsContract.Groups.ACCOUNT_TYPE);
            String accType = cursor.getString(columnIndex);
            columnIndex = cursor.getColumnIndex(ContactsContract.Groups.DELETED);
            String deleted = cursor.getString(columnIndex);
            columnIndex = cursor.getColumnIndex(ContactsContract.Groups.SYSTEM_ID);
            String systemId = cursor.getString(columnIndex);
            columnIndex = cursor.getColumnIndex(ContactsContract.Groups.VERSION);
            String version = cursor.getString(columnIndex);
            RtuLog.d("group: id = " + id
            + ", title = " + title
            + ", accName = " + accName
            + ", accType = " + accType
            + ", deleted = " + deleted
            + ", systemId = " + systemId
            + ", version = " + version
            );
            ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
            if (title.equals("РТУ-клиент")) {
                RtuLog.d("delete this");
                Uri uri = ContentUris.withAppendedId(
                        ContactsContract.Groups.CONTENT_URI, Long.valueOf(id));
                // CALLER_IS_SYNCADAPTER set to true makes the contacts provider remove the group
                // row outright instead of only flagging it deleted.
                ContentProviderOperation.Builder builder =
                        ContentProviderOperation.newDelete(uri.buildUpon()
                                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER,
                                        "true").build());
                builder.withYieldAllowed(true);
                operationList.add(builder.build());
            }
            try {
                context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
            } catch (Exception e) {
                RtuLog.e("Something went wrong during deleting group! ", e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Created on the first bind and reused afterwards, so every service instance hands out the
     * same adapter built from the application context.
     */
    private SyncAdapterImpl getSyncAdapter() {
        if (null == mSyncAdapter) mSyncAdapter = new SyncAdapterImpl(getApplicationContext());
        return mSyncAdapter;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        RtuLog.i("contacts", "Sync service created in thread " + Thread.currentThread().toString());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        RtuLog.i("contacts", "Sync service destroyed in thread " + Thread.currentThread().toString());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The sync framework drives the shared adapter through this binder.
        return getSyncAdapter().getSyncAdapterBinder();
    }
}
