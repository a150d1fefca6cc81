/*
 * Application subclass that sets up the vendor configuration and ties instant-message polling to
 * whether any activity is started. It installs a VendorConfig builder before super.onCreate, then
 * registers itself for activity lifecycle callbacks. It also creates a transaction handler that
 * writes send and delete results into the message store, and subscribes to softphone events. A
 * static counter of started activities decides foreground state. The first start attaches the
 * handler and starts the poller, and the last stop stops or shuts it down. After a destroy with no
 * started activities, the handler is detached and pending retries are dropped.
 */
package ru.beldavo.rtuprototype;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.obvovio.rtu.im.db.IMProviderHelper;
import com.obvovio.rtu.im.poll.CorePoller;
import com.obvovio.rtu.im.poll.TransactionHandler;

import java.util.concurrent.atomic.AtomicInteger;

import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.linphone.core.LinphoneCall;

import ru.beldavo.rtuprototype.auth.OneAccountCreateActivity;
import ru.beldavo.rtuprototype.auth.fragment.DefaultAuthFragment;
import ru.beldavo.rtuprototype.auth.vendor.ApplicationConfig;
import ru.beldavo.rtuprototype.auth.vendor.ChainedApiTaskFactory;
import ru.beldavo.rtuprototype.auth.vendor.VendorAccount;
import ru.beldavo.rtuprototype.auth.vendor.VendorConfig;
import ru.beldavo.rtuprototype.call.CallActivity;
import ru.beldavo.rtuprototype.common.Constants;
import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.connection.generic.GenericApiResponseFactory;
import ru.beldavo.rtuprototype.connection.rtu.RtuApiResponseFactory;
import ru.beldavo.rtuprototype.core.R;
import ru.beldavo.rtuprototype.core.SoftphoneEventListener;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.core.api.ChainedApiResponseFactory;
import ru.beldavo.rtuprototype.core.vendor.GenericTaskFactory;
import ru.beldavo.rtuprototype.core.vendor.RtuTaskFactory;
import ru.beldavo.rtuprototype.integration.InsertNewContact;

/**
 * ACRA crash reporting in notification mode, with the ticker, title, text and dialog prompts taken
 * from these string resources.
 */
@ReportsCrashes(
        formKey = "",
        mode = ReportingInteractionMode.NOTIFICATION,
        resNotifTickerText = R.string.crash_notification_title,
        resNotifTitle = R.string.crash_notification_title,
        resNotifText = R.string.crash_notification_text,
        resDialogText = R.string.crash_notification_dialog_text,
        resDialogEmailPrompt = R.string.crash_notification_dialog_request_user_email
        )
public class GenericSoftphoneApplication extends SoftphoneApplication implements Application.ActivityLifecycleCallbacks {

    /**
     * Incremented on each activity start and decremented on each stop. A value of 1 or more means
     * the app is in the foreground. It is static so that isForeground works without an instance.
     */
    private static AtomicInteger activityCounter = new AtomicInteger(0);

    /**
     * Attached to the poller when the first activity starts and detached in onActivityDestroyed
     * once the counter is 0.
     */
    private TransactionHandler mTransactionHandler;

    /**
     * Bound to the looper of the thread that constructs the application. It carries the delayed
     * delete retries, which onActivityDestroyed clears.
     */
    private Handler mHandler = new Handler();

    public CorePoller getCorePoller(){

        return (CorePoller.getInstance(getApplicationContext()));

    }

    @Override
    public void onCreate() {

        // Registered before super.onCreate, so the builder is already in place during the
        // superclass's own start-up.
        VendorConfig.setVendorConfigBuilder(new VendorConfig.VendorConfigBuilder() {
            @Override
            public VendorConfig build(Context ctx) {

                // The instance initializer wires the generic and RTU task factories, and the
                // response factories, into chains. Each chain lists the generic one before the RTU
                // one.
                final VendorConfig config = new VendorConfig(
                        GenericSoftphoneApplication.this, VendorAccount.STUB_ACCOUNT) {
                    {
                        setApplicationConfig(new GenericApplicationConfig(getContext()));
                        setDefaultAuthFragmentClass(DefaultAuthFragment.class);
                        setApiTaskFactory(new ChainedApiTaskFactory(
                                this, new GenericTaskFactory(getContext()), new RtuTaskFactory((getContext()))));
                        setApiResponseFactory(new ChainedApiResponseFactory(new GenericApiResponseFactory(),
                                new RtuApiResponseFactory()));
                    }
                    // True only for a non-null number while CDR is enabled and the normalized
                    // length lies within [min, max], where -1 means that bound is absent. For
                    // example, with min 3 and max 12, a normalized length of 5 passes and a length
                    // of 2 fails.
                    @Override
                    public boolean isCdrEnabledForNumber(String number) {

                        if (number == null || !isCdrEnabled())
                            return false;

                        String testNumber = Utils.normalizeNumber(number);

                        if (getCdrMinNumberLen() == -1 ||
                                getCdrMinNumberLen() <= testNumber.length())
                        {
                            if (getCdrMaxNumberLen() == -1 ||
                                    getCdrMaxNumberLen() >= testNumber.length())
                            {
                                return true;
                            }

                        }

                        return false;
                    }
                };
                return config;
            }
        });

        super.onCreate();

        registerActivityLifecycleCallbacks(this);

        mTransactionHandler = new TransactionHandler() {
            @Override
            public void onSend(final Transaction transaction, boolean isSuccess) {
                ContentValues cv = new ContentValues();
                if (isSuccess) {
                    // On success the row is marked with transaction_id 0 and event data. The
                    // remote id and text are added only when the server returned a remote id,
                    // which also permits the insert fallback below.
                    cv.put("transaction_id", 0);
                    cv.put("event_id", transaction.eventId);
                    cv.put("event_time", transaction.time);
                    cv.put("is_new", transaction.isNew?1:0);
                    if (transaction.remoteId != null) {
                        cv.put("remote_id", transaction.remoteId);
                        cv.put("message_text", transaction.message);
                    }
                } else {
                    // On failure only transaction_id -1 is written, so a failed send never inserts
                    // a new row.
                    cv.put("transaction_id", -1);
                }
                // Updates the rows matching the transaction params. If none matched and the server
                // returned a remote id, a new row is inserted instead.
                if (IMProviderHelper.updateMessages(GenericSoftphoneApplication.this, cv,
                        transaction.params, null) == 0 && cv.containsKey("remote_id"))
                    IMProviderHelper.insertMessage(GenericSoftphoneApplication.this, cv);
            }

            @Override
            public void onDelete(final Transaction transaction, boolean isSuccess) {
                // On success the rows matching the params are deleted. On failure the delete is
                // rescheduled after 1000 ms through mHandler, by contact when one is set and
                // otherwise by event id.
                if (isSuccess)
                    IMProviderHelper.deleteMessages(GenericSoftphoneApplication.this,
                            transaction.params, null);
                else
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (transaction.contact != null)
                                CorePoller.getInstance(getApplicationContext())
                                        .scheduleDeleteHistory(transaction.contact);
                            else
                                CorePoller.getInstance(getApplicationContext())
                                        .scheduleDeleteHistory(transaction.eventId);
                        }
                    }, 1000);
            }
        };

        SoftphoneManager.get(getApplicationContext()).getEventManager().subscribe(new SoftphoneEventListener() {

            @Override
            public void onNewEvent(int eventType, Intent data) {
                // Polling starts on these two events only while an activity is started and instant
                // messaging is available.
                if (eventType == Constants.EVENT_REGISTRATION_OK ||
                        eventType == Constants.EVENT_RTU_PROFILE_DATA_UPDATED)
                    if (isForeground() && SoftphoneManager.get(getApplicationContext()).
                            isInstantMessagingAvailable())
                        CorePoller.getInstance(getApplicationContext()).startPolling();

            }
        });

    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

        // A result of exactly 1 marks the move from no started activities to one. Later starts
        // skip this setup.
        if (getActivityCounter().incrementAndGet() == 1) {
            ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).
                    cancel(191115);
            // Attaches the handler before polling starts, so results of this session reach the
            // message store.
            CorePoller.getInstance(getApplicationContext()).addTransactionHandler(mTransactionHandler);
            CorePoller.getInstance(getApplicationContext()).startPolling();
            CorePoller.getInstance(getApplicationContext()).scheduleDeleteHistory();
            CorePoller.getInstance(getApplicationContext()).markUnsent();
        }

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

        // Runs when the last started activity stops. A poller that is polling is flagged as
        // disconnecting and stopped; otherwise it is shut down.
        if (getActivityCounter().decrementAndGet() < 1) {
            if (CorePoller.isAlreadyPolling) {
                CorePoller.isDisconnecting = true;
                CorePoller.getInstance(getApplicationContext()).stopPolling();
            } else
                CorePoller.getInstance(getApplicationContext()).shutdown();
        }

    }

    /**
     * Always returns the same instance. Thread safety comes from the atomic operations, not from
     * this lock.
     */
    public static synchronized AtomicInteger getActivityCounter(){

        return activityCounter;

    }

    /**
     * Reads the shared counter without changing it. The event listener uses it to decide whether
     * to start polling.
     */
    public static boolean isForeground() {
        return getActivityCounter().get() >= 1;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

        // Acts only when no activity is started. removeCallbacksAndMessages(null) drops every
        // pending delete retry on mHandler.
        if (getActivityCounter().get() == 0) {
            CorePoller.getInstance(getApplicationContext()).removeTransactionHandler(mTransactionHandler);
            mHandler.removeCallbacksAndMessages(null);
        }

    }

    /**
     * Maps each screen the core asks for to an activity class in this app, applying the caller's
     * intent flags unchanged.
     */
    private static class GenericApplicationConfig extends ApplicationConfig{

        public GenericApplicationConfig(Context context) {
            super(context);
        }

        @Override
        public Intent getLauncherActivityIntent(int flags) {
            return new Intent(mContext, LauncherActivity.class).setFlags(flags);
        }

        @Override
        public Intent getAccountActivityIntent(int flags) {
            return new Intent(mContext, OneAccountCreateActivity.class).setFlags(flags);
        }

        public Intent getChangePasswordActivityIntent(int flags) {
            return new Intent(mContext, ChangePasswordActivity.class).setFlags(flags);
        }

        public Intent getTerminalSelectorActivityIntent(int flags) {
            return new Intent(mContext, TerminalSelectorActivity.class).setFlags(flags);
        }

        public Intent getAdvancedTerminalsActivityIntent(int flags) {
            return new Intent(mContext, AdvancedTerminalsActivity.class).setFlags(flags);
        }

        public Intent getReuseSingleTerminalActivityIntent(int flags) {
            return new Intent(mContext, ReuseSingleTerminalActivity.class).setFlags(flags);
        }

        @Override
        public Intent getPhoneActivityIntent(int flags) {
            return new Intent(mContext, PhoneActivity.class).setFlags(flags);
        }

        @Override
        public Intent getInsertNewContactActivityIntent(int flags) {
            return new Intent(mContext, InsertNewContact.class).setFlags(flags);
        }

        @Override
        public Intent getPreferenceActivityIntent(int flags) {
            return new Intent(mContext, PreferenceSettingsActivity.class).setFlags(flags);
        }

        /**
         * Idle, ended, released and error states open PhoneActivity. For a notification it starts
         * a fresh task and carries the missed-call extra; otherwise it clears the activities above
         * an existing PhoneActivity. Any other state opens CallActivity with no flags.
         */
        @Override
        public Intent getCallActivityIntentForState(Context context, LinphoneCall.State callState, boolean forNotification) {
            Intent intent = new Intent();
            if (callState == LinphoneCall.State.Idle || callState == LinphoneCall.State.CallEnd
                || callState == LinphoneCall.State.CallReleased
                || callState == LinphoneCall.State.Error)
            {
                intent.setClass(context, PhoneActivity.class);
                if (forNotification) {
                    intent.putExtra("IS_FOR_MISSED_CALL_NOTIFICATION_EXTRA", forNotification);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                } else {
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }
            } else {
                intent.setClass(context, CallActivity.class);
            }

            return intent;
        }

        @Override
        public void startIncomingCall(Context ctx)
        {
            // Delegates to CallActivity, which owns how an incoming call is shown.
            CallActivity.incomingCall(ctx);
        }

        public void startOutgoingCall(Context ctx, String number, String displayName, boolean isTracked, boolean withVideo)
        {
            CallActivity.startOutgoingCall(ctx, number, displayName, isTracked, withVideo);

        }
    };
}
