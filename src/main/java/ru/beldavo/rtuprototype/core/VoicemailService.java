/*
 * Fetches voicemail message info in the background and keeps one status-bar notification in step
 * with the unread count. Callers use the two static request methods, and each starts this service
 * with one of two actions; IntentService runs the intents one at a time on its worker thread. A
 * fetch pulls the message list from the profile and hands it to the call manager. When that call
 * reports a change, the fetch queues a notify intent, so a later, separate intent rebuilds the
 * notification rather than the fetch itself. Both handlers use the manager and the notification
 * service obtained in onCreate.
 */
package ru.beldavo.rtuprototype.core;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;

import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.rtuconnection.RtuCommandErrorException;
import ru.beldavo.rtuprototype.rtuconnection.RtuConnectionException;
import ru.beldavo.rtuprototype.rtuconnection.RtuNetworkErrorException;
import ru.beldavo.rtuprototype.rtuconnection.RtuParserErrorException;
import ru.beldavo.rtuprototype.rtuconnection.RtuVoicemailMessageInfo;

public class VoicemailService extends IntentService {
    private static final String TAG = "VoicemailService";

    /**
     * A fixed id means each notify replaces the one notification already shown and each cancel
     * removes it, so notifications never stack.
     */
    private static final int VOICEMAIL_NOTIFICATION = 1006;

    private SoftphoneManager mSoftphoneManager;
    private NotificationManager mNM;

    /**
     * The name passed to IntentService labels its worker thread; the platform creates services
     * through this no-argument form.
     */
    public VoicemailService() {
        super("VoicemailService");
    }

    public VoicemailService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before any onHandleIntent, so both handlers can rely on
        // these fields being set.
        mSoftphoneManager = SoftphoneManager.get(this);
        mNM = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent with any other action falls to the last branch and is only logged.
        if (ACTION_VOICEMAIL_FETCH_DATA.equals(intent.getAction())) {
            try {
                ArrayList<RtuVoicemailMessageInfo> msg = mSoftphoneManager.getProfile().getVoicemailMessages();
                // A true result starts a notify intent; it is queued behind the current one, so it
                // runs only after this handler returns.
                boolean unreadUpdated = mSoftphoneManager.getCallManager().setVoicemailMessages(msg);
                if (unreadUpdated) {
                    requestVoicemailNotification(this);
                }
            } catch (RtuNetworkErrorException e) {
                RtuLog.e(TAG, "network error", e);
            } catch (RtuParserErrorException e) {
                RtuLog.e(TAG, "parser error", e);
                RtuLog.e(TAG, "response: " + e.response);
                RtuLog.e(TAG, "reason: " + e.reason);
            } catch (RtuConnectionException e) {
                RtuLog.e(TAG, "connection exception: ", e);
                RtuLog.e(TAG, "response: " + e.response);                
            } catch (RtuCommandErrorException e) {
                RtuLog.e(TAG, "command error: ", e);
                RtuLog.e(TAG, "reason: " + e.reason);
                RtuLog.e(TAG, "response: " + e.response);                
            } catch (Exception e) {
                RtuLog.e(TAG, "generic error", e);
            }
        } else if (ACTION_VOICEMAIL_NOTIFY.equals(intent.getAction())) {
            showVoicemailNotification();
        } else {
            RtuLog.i(TAG, "Stray intent with action "+intent.getAction());
        }
    }

    private void showVoicemailNotification() {
        // With the unheard-status setting off, the stored messages are cleared and any shown
        // notification is removed, so nothing stale remains if the setting is turned back on.
        if (!mSoftphoneManager.getSettings().getUnheardVoicemailStatusEnabled()) {
            RtuLog.i(TAG, "Settings prevents to set notification. Returning.");
            mSoftphoneManager.getCallManager().setVoicemailMessages(null);
            mNM.cancel(VOICEMAIL_NOTIFICATION);
            return;
        }

        int cnt = mSoftphoneManager.getCallManager().getUnreadVoicemailMessagesCount();

        // Example: a count of 1 uses the plain unheard string, 3 fills the format string with 3,
        // and 0 or a negative count cancels the notification.
        if (cnt > 0) {
            String notify;
            if (cnt == 1) {
                notify = getString(R.string.unheard_voicemail);
            } else {
                notify = getString(R.string.unheard_voicemail_fmt, cnt);
            }
            final String title = getString(R.string.app_name);
            final int imageId = R.drawable.ic_voice_mail_notification;

            // The PendingIntent broadcast when the user selects this notification
            Intent intent = new Intent(ACTION_VOICEMAIL_NOTIFY);
            intent.setPackage(getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("EXTRA_CALL_VOICEMAIL", true);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
            // extras on each rebuild; setPackage keeps the broadcast inside this app.
            PendingIntent contentIntent =
                PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setPriority(NotificationCompat.PRIORITY_LOW);
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
            builder.setLargeIcon(bitmap);
            builder.setSmallIcon(imageId);
            builder.setContentTitle(title);
            // Auto-cancel removes the notification once the user taps it.
            builder.setAutoCancel(true);
            builder.setContentText(notify);
            builder.setContentIntent(contentIntent);
            builder.setOngoing(false);
            Notification notification = builder.getNotification();

            mNM.notify(VOICEMAIL_NOTIFICATION, notification);
        } else {
            mNM.cancel(VOICEMAIL_NOTIFICATION);
        }
    }

    private static final String ACTION_VOICEMAIL_FETCH_DATA = "ACTION_VOICEMAIL_FETCH_DATA";
    private static final String ACTION_VOICEMAIL_NOTIFY = "ACTION_VOICEMAIL_NOTIFY";

    /**
     * A null context is logged and ignored; otherwise the fetch runs later on the service thread,
     * and the caller gets no result back.
     */
    public static void requestVoicemailMessages(final Context ctx) {
        if (ctx == null) {
            RtuLog.i("Voicemail", "invalid context while requesting voicemail messages");
            return;
        }
        Intent localIntent = new Intent(ctx, VoicemailService.class);
        localIntent.setAction(ACTION_VOICEMAIL_FETCH_DATA);
        ctx.startService(localIntent);        
    }

    public static void requestVoicemailNotification(final Context ctx) {
        if (ctx == null) {
            RtuLog.i("Voicemail", "invalid context while requesting voicemail messages");
            return;
        }
        Intent localIntent = new Intent(ctx, VoicemailService.class);
        localIntent.setAction(ACTION_VOICEMAIL_NOTIFY);
        ctx.startService(localIntent);        
    }
}
