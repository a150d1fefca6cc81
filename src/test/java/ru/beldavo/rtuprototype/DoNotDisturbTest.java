/*
 * Checks do-not-disturb end to end: the settings switch changes the state on the server, and
 * notification 1005 follows it. It also checks that the hourly alarm re-reads the state and keeps
 * away a notification the user swiped off while DND stays on. An event-manager subscriber counts
 * every DND status event in mStates. The tests wait for that count to reach a target, which is how
 * they know a read or a switch has finished.
 */
package ru.beldavo.rtuprototype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.preference.CheckBoxPreference;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

import ru.beldavo.rtuprototype.common.Constants;
import ru.beldavo.rtuprototype.core.R;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.model.RtuProfile;

/**
 * JUnit makes a new instance for each test method, so mStates starts at zero in every test.
 */
@RunWith(RobolectricTestRunner.class)
public class DoNotDisturbTest {
    /** DND states handed on to the app (event 1070): each read of the server's and each switch. */
    private final AtomicInteger mStates = new AtomicInteger();

    /** Settings' switch turns do-not-disturb on and off on the server, and its notification follows. */
    @Test
    public void switchReachesServerAndNotificationFollows() throws Exception {
        PhoneActivity phone = login();
        RtuProfile profile = SoftphoneManager.get(phone).getProfile();
        PreferenceSettingsActivity settings = Device.openSettings(phone);
        awaitStates(2); // read again when Settings opens
        CheckBoxPreference dnd = (CheckBoxPreference) settings.findPreference(settings.getString(R.string.key_do_not_disturb_switcher));
        assertFalse(dnd.isChecked());

        // Clicking the row flips the switch, and the third event follows the server's answer.
        Device.clickPreference(settings, settings.getString(R.string.do_not_disturb));
        awaitStates(3);
        // Waiting for the checkbox to be enabled as well as checked means the switch has settled,
        // not just been toggled.
        assertTrue(Device.runUntil(() -> dnd.isEnabled() && dnd.isChecked()));
        assertTrue(profile.getDoNotDisturbSettings().isEnabled());
        assertNotNull(notification());

        Device.clickPreference(settings, settings.getString(R.string.do_not_disturb));
        awaitStates(4);
        assertTrue(Device.runUntil(() -> dnd.isEnabled() && !dnd.isChecked()));
        assertFalse(profile.getDoNotDisturbSettings().isEnabled());
        assertNull(notification());
    }

    /** The hourly re-read shows the notification; swiped away, it stays away until DND goes off. */
    @Test
    public void swipedNotificationStaysAwayUntilDndGoesOff() throws Exception {
        PhoneActivity phone = login();
        SoftphoneManager manager = SoftphoneManager.get(phone);
        String guid = manager.getProfile().getDoNotDisturbSettings().getGuid();
        manager.getProfile().editDoNotDisturbSettings(true, guid); // from another terminal of hers
        // Only the alarm-driven re-read brings the server's state into the app, so the
        // notification appears after it and not after the edit.
        hourPasses();
        assertNotNull(notification());

        // Swiping the notification away marks it as closed by hand, so the next hourly read,
        // though DND is still on, must not show it again.
        Device.swipeAway(1005);
        hourPasses();
        assertNull(notification());
        shadowOf(phone).clickMenuItem(R.id.menu_about);
        Device.runUntilTop(AboutActivity.class);
        Device.back();
        Device.runUntilTop(PhoneActivity.class);
        // Coming back to the main screen gives a toast with the enabled status instead of the
        // notification.
        assertEquals(phone.getString(R.string.do_not_disturb_status_enabled), ShadowToast.getTextOfLatestToast());

        manager.getProfile().editDoNotDisturbSettings(false, guid);
        hourPasses();
        // Once DND goes off, the closed-by-hand flag is cleared, so the notification can show the
        // next time DND turns on.
        assertFalse(manager.getSettings().getIsDNDNotificationClosedManually());
    }

    /** Carol logs in; the DND state is read at start. */
    private PhoneActivity login() throws Exception {
        Device.boot();
        // The subscriber is added before login so that the first read at start is counted.
        SoftphoneManager.get(Device.app()).getEventManager().subscribe((type, data) -> {
            if (type == Constants.EVENT_UPDATE_DND_STATUS) {
                mStates.incrementAndGet();
            }
        });
        PhoneActivity phone = Device.login("carol", "carol123");
        awaitStates(1);
        return phone;
    }

    /**
     * Waits for at least count events, then runs 100 ms more so UI work posted after the event,
     * such as checkbox and notification updates, can finish.
     */
    private void awaitStates(int count) {
        assertTrue(Device.runUntil(() -> mStates.get() >= count));
        Device.run(100);
    }

    /** Fires CustomService's hourly alarm and runs until the DND state read back is handed on. */
    private void hourPasses() throws Exception {
        // The next scheduled alarm must be the hourly one; if another alarm came first, the
        // interval check would fail.
        ScheduledAlarm alarm = shadowOf((AlarmManager) Device.app().getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm.interval);
        // The count is taken before firing, so the wait is for one event more, e.g. 3 before means
        // waiting for 4.
        int count = mStates.get();
        alarm.operation.send();
        awaitStates(count + 1);
    }

    private static Notification notification() {
        return Device.notification(1005);
    }
}
