/*
 * Robolectric test of the custom ringtone setting from end to end: after boot and login it opens
 * the ringtone screen from settings, sets a file, removes it through a confirmation dialog, sets
 * another, and checks that an incoming call plays that file. The open and pick helpers drive the
 * screens through Device, and pick answers the picker intent the app sent.
 */
package ru.beldavo.rtuprototype.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCoreFactory;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import ru.beldavo.rtuprototype.Device;
import ru.beldavo.rtuprototype.PhoneActivity;
import ru.beldavo.rtuprototype.PreferenceSettingsActivity;
import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.core.R;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /** Opens the ringtone screen from the settings. */
    private static RingtonePreferencesActivity open(PreferenceSettingsActivity settings) {
        Device.clickPreference(settings, "Ringtone");
        // Waits until the ringtone screen is on top and returns that new activity rather than the
        // settings one.
        return Device.runUntilTop(RingtonePreferencesActivity.class);
    }

    /** Taps "Set ringtone" and picks a sound file with the name in the picker. */
    private static Uri pick(RingtonePreferencesActivity screen, String name) throws Exception {
        Device.clickPreference(screen, "Set ringtone");
        // The picker intent is taken as the last one recorded in Device.external, so it must be
        // read right after the click that sent it.
        Intent pick = Device.external.get(Device.external.size() - 1);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File tone = new File(screen.getFilesDir(), name);
        // Writes the four-byte Ogg capture pattern so the picked file exists and is not empty.
        Files.write(tone.toPath(), new byte[] {'O', 'g', 'g', 'S'});
        // Answers the picker as if the user chose the file, so the screen gets its URI as an
        // activity result.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(tone)));
        return Uri.fromFile(tone);
    }

    @Test
    public void ringtoneIsSetRemovedAndRings() throws Exception {
        Device.boot();
        PhoneActivity phone = Device.login("carol", "carol123");
        RingtonePreferencesActivity screen = open(Device.openSettings(phone));
        Preference set = screen.findPreference(screen.getString(R.string.key_custom_ringtone_set));
        pick(screen, "bells.ogg");
        // The Preference found before the pick is updated in place: its summary shows the file
        // name and its title switches to "Change ringtone".
        assertEquals("bells.ogg", set.getSummary());
        assertEquals("Change ringtone", set.getTitle());
        assertEquals("Ringtone set", ShadowToast.getTextOfLatestToast());

        Device.clickPreference(screen, "Remove ringtone");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work queued by the dialog's positive button run before the stored ringtone is
        // read.
        Device.run(100);
        assertNull(Utils.getGeneralRingtone(screen));
        assertEquals("", set.getSummary());

        shadowOf(screen).clickMenuItem(android.R.id.home); // up to a new settings screen
        // Reopening builds the ringtone screen afresh, so its list reflects that no ringtone is
        // stored.
        screen = open(Device.runUntilTop(PreferenceSettingsActivity.class));
        assertEquals("[Set ringtone, Ringtone]", Device.texts(screen).toString()); // and no "Remove ringtone"
        Uri chimes = pick(screen, "chimes.ogg");
        // an incoming call rings with it
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(screen, chimes), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of each MediaPlayer created from here on, in creation order.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        LinphoneCoreFactory.simulateIncomingCall("sip:1001@localhost", false);
        assertTrue(Device.runUntil(() -> !players.isEmpty() && players.get(0).getState() == ShadowMediaPlayer.State.STARTED));
        // The first player created for the call must play the second pick, chimes.ogg, not the
        // removed bells.ogg.
        assertEquals(DataSource.toDataSource(screen, chimes), players.get(0).getDataSource());
    }
}
