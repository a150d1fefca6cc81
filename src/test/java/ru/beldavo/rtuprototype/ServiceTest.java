package ru.beldavo.rtuprototype;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCoreFactory;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import ru.beldavo.rtuprototype.common.Constants;
import ru.beldavo.rtuprototype.core.R;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.core.service.SoftphoneService;
import ru.beldavo.rtuprototype.wakeup.WakeUpService;

/**
 * The background service: the status notification as the SIP registration goes, through the Wi-Fi
 * only setting and network changes, Exit, and the launcher starting the service again; a client
 * bound to the service gets its events.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    /** The status notification's text, with ", ongoing" when it can't be swiped away; null when none. */
    private static String status() {
        Notification n = Device.notification(1002);
        return n == null ? null : shadowOf(n).getContentText() + ((n.flags & Notification.FLAG_ONGOING_EVENT) != 0 ? ", ongoing" : "");
    }

    /** Logs in and turns "Status in the notification bar" on; returns the settings screen. */
    private static PreferenceSettingsActivity loginWithOngoingStatus() throws Exception {
        Device.boot();
        PreferenceSettingsActivity settings = Device.openSettings(Device.login("carol", "carol123"));
        Device.clickPreference(settings, "Status in the notification bar");
        assertTrue(Device.runUntil(() -> "Online, ongoing".equals(status())));
        return settings;
    }

    @Test
    public void statusNotificationAfterLoginUntilExit() throws Exception {
        loginWithOngoingStatus();
        assertTrue(Device.running(CustomService.class));
        assertTrue(Device.running(WakeUpService.class));

        Device.back();
        shadowOf(Device.runUntilTop(PhoneActivity.class)).clickMenuItem(R.id.menu_exit);
        Device.run(500);
        assertNull(status());
        assertFalse(Device.running(CustomService.class));
        assertFalse(Device.running(WakeUpService.class));

        // the launcher starts it again, and the status is back at once
        Device.launch();
        Device.runUntilTop(PhoneActivity.class);
        assertTrue(Device.running(CustomService.class));
        assertTrue(Device.runUntil(() -> "Online, ongoing".equals(status())));
    }

    @Test
    public void registrationFollowsWifiOnlyAndTheNetwork() throws Exception {
        PreferenceSettingsActivity settings = loginWithOngoingStatus();
        Device.clickPreference(settings, "Wi-Fi only"); // the device is on mobile data
        assertTrue(Device.runUntil(() -> "Offline, ongoing".equals(status())));
        LinphoneCoreFactory.simulateIncomingCall("sip:1002@localhost", false); // no call rings while offline
        Device.run(1000);
        assertTrue(Device.top() instanceof PreferenceSettingsActivity);
        Device.clickPreference(settings, "Wi-Fi only");
        assertTrue(Device.runUntil(() -> "Online, ongoing".equals(status())));

        network(NetworkInfo.State.DISCONNECTED);
        assertTrue(Device.runUntil(() -> "Offline, ongoing".equals(status())));
        network(NetworkInfo.State.CONNECTED);
        assertTrue(Device.runUntil(() -> "Online, ongoing".equals(status())));
    }

    /** A client that binds the service and subscribes with no filter gets every event. */
    @Test
    public void clientSubscribedWithoutFilterGetsEvents() throws Exception {
        Device.boot();
        AtomicReference<IBinder> binder = new AtomicReference<>();
        Device.app().bindService(new Intent(Device.app(), SoftphoneService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binder.set(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        assertTrue(Device.runUntil(() -> binder.get() != null));

        AtomicInteger events = new AtomicInteger();
        Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    events.incrementAndGet();
                }
            }
        });
        Message subscribe = Message.obtain(null, 1); // no filter in its data
        subscribe.replyTo = client;
        new Messenger(binder.get()).send(subscribe);
        Device.run(100);

        SoftphoneManager.get(Device.app()).getEventManager().raiseNewEvent(Constants.EVENT_VOICE_MAIL_CHANGED);
        assertTrue(Device.runUntil(() -> events.get() > 0));
    }

    private static void network(NetworkInfo.State state) {
        ConnectivityManager cm = (ConnectivityManager) Device.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_MOBILE, 0, true, state));
        Device.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
