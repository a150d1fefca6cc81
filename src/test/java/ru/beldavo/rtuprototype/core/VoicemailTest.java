package ru.beldavo.rtuprototype.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.beldavo.rtuprototype.Device;
import ru.beldavo.rtuprototype.PhoneActivity;
import ru.beldavo.rtuprototype.PreferenceSettingsActivity;
import ru.beldavo.rtuprototype.call.CallActivity;
import stubserver.StubServer;

/**
 * Voicemail: the unheard-voicemail notification with the count the server gives, its tap dialling
 * the voicemail box, and the setting that hides it.
 */
@RunWith(RobolectricTestRunner.class)
public class VoicemailTest {

    /** The text of the notification with the id; null when none. */
    private static String notification(int id) {
        Notification n = Device.notification(id);
        return n == null ? null : String.valueOf(shadowOf(n).getContentText());
    }

    @Test
    public void voicemailNotificationTapDialsTheBox() throws Exception {
        Device.boot();
        StubServer.start().controlLine("voicemail 1003 1001"); // carol has one unheard already
        Device.login("carol", "carol123");
        assertTrue(Device.runUntil(() -> notification(1006) != null));
        assertEquals("You have 2 unheard voicemail messages", notification(1006));

        Device.notification(1006).contentIntent.send();
        Device.runUntilTop(CallActivity.class);
        assertEquals("1999", SoftphoneManager.get(Device.app()).getLC().getCurrentCall().getRemoteAddress().getUserName());
        // the service's call notification while the call goes on
        assertTrue(Device.runUntil(() -> String.valueOf(notification(1003)).startsWith("1999")));
    }

    @Test
    public void unheardVoicemailSettingHidesAndShowsTheNotification() throws Exception {
        Device.boot();
        Device.login("carol", "carol123");
        assertTrue(Device.runUntil(() -> "You have an unheard voicemail message".equals(notification(1006))));
        PreferenceSettingsActivity settings = Device.openSettings((PhoneActivity) Device.top());
        Device.clickPreference(settings, "Unheard voicemail");
        assertTrue(Device.runUntil(() -> notification(1006) == null));
        Device.clickPreference(settings, "Unheard voicemail");
        assertTrue(Device.runUntil(() -> "You have an unheard voicemail message".equals(notification(1006))));
    }
}
