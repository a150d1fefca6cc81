package ru.beldavo.rtuprototype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.FrameLayout;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCoreFactory;
import org.robolectric.RobolectricTestRunner;

import ru.beldavo.rtuprototype.core.R;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.model.RtuProfile;
import stubserver.StubServer;

/** Missed calls: the local ones' notification, and those the server keeps. */
@RunWith(RobolectricTestRunner.class)
public class MissedCallsTest {

    /** The number calls this device, and nobody answers until it rings out (30 s). */
    static void ringsOut(String number) {
        LinphoneCoreFactory.simulateIncomingCall("sip:" + number + "@localhost", false);
        Device.run(30000);
        assertTrue(Device.runUntil(() -> SoftphoneManager.get(Device.app()).getCallManager().getCurrentCallState()
                == LinphoneCall.State.Idle));
        Device.run(200);
    }

    static Notification notification() {
        return Device.notification(1001);
    }

    static String notificationText() {
        Notification shown = notification();
        return shown == null ? null : shadowOf(shown).getContentText().toString();
    }

    /** A call that rang out is in the notification: seen in the history tab or swiped away, the count starts again; tapped, the history opens. */
    @Test
    public void callThatRangOutIsInNotificationSwipedOrTapped() throws Exception {
        Device.boot();
        PhoneActivity phone = Device.login("carol", "carol123");
        ringsOut("1002");
        // the main screen opened on the dialer: its history tab shows the call, seen, the count starts again
        Device.launch();
        Device.runUntilTop(PhoneActivity.class);
        Device.run(1000);
        phone.getSupportActionBar().getTabAt(1).select();
        assertTrue(Device.runUntil(() -> notification() == null));
        phone.getSupportActionBar().getTabAt(0).select();

        ringsOut("1002");
        Device.swipeAway(1001);
        Device.run(100);
        assertEquals(0, SoftphoneManager.get(Device.app()).getCallManager().getMissedEventsCount());

        ringsOut("1001");
        assertEquals("Missed events (1)", notificationText());
        FrameLayout expanded = new FrameLayout(Device.app());
        expanded.addView(notification().bigContentView.apply(Device.app(), expanded));
        assertTrue(Device.texts(expanded).contains("1001"));

        notification().contentIntent.send(); // tapped: the history
        PhoneActivity history = Device.runUntilTop(PhoneActivity.class);
        assertEquals(1, history.getViewPager().getCurrentItem());
        assertTrue(Device.runUntil(() -> Device.texts(CallLogTest.row(history, "1001")).contains("(1)")));
        // shown for a moment, the new entry is seen: the missed count starts again
        assertTrue(Device.runUntil(() -> notification() == null));
        assertEquals(0, SoftphoneManager.get(history).getCallManager().getMissedEventsCount());
    }

    /** Do-not-disturb on: calls are missed on the server, which keeps them until the app fetches them. */
    @Test
    public void serverMissedCallsAreFetchedStoredAndDeletedOnServer() throws Exception {
        Device.boot();
        StubServer.start().controlLine("missed 1003 1002 5"); // data.xml keeps one from 1001 too
        PhoneActivity phone = Device.login("carol", "carol123");
        RtuProfile profile = SoftphoneManager.get(phone).getProfile();
        PreferenceSettingsActivity settings = Device.openSettings(phone);
        Device.clickPreference(settings, settings.getString(R.string.do_not_disturb));
        assertTrue(Device.runUntil(() -> "Missed events (2)".equals(notificationText())));
        assertTrue(profile.getServerMissedCalls().isEmpty());

        // after each registration too (here the network comes back); two calls stamped in the same millisecond
        StubServer.start().controlLine("missed 1003 1004 0 1700002000000");
        StubServer.start().controlLine("missed 1003 78120000001 0 1700002000000");
        Device.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(Device.runUntil(() -> "Missed events (4)".equals(notificationText())));
        assertTrue(profile.getServerMissedCalls().isEmpty());

        Device.back();
        PhoneActivity shown = Device.runUntilTop(PhoneActivity.class);
        shown.getViewPager().setCurrentItem(1);
        assertTrue(Device.runUntil(() -> Device.texts(shown).containsAll(List.of("1001", "1002", "1004", "78120000001"))));
        assertTrue(Device.runUntil(() -> notification() == null)); // all seen
    }
}
