/*
 * Drives the settings screen through the Device helper. Each test boots, logs in as carol and
 * opens settings from the main screen. It then clicks preferences by their titles and checks the
 * result elsewhere: the video button and contact order on the main screen, and the dial intents
 * recorded in Device.external for the USSD menu.
 */
package ru.beldavo.rtuprototype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.beldavo.rtuprototype.core.R;

/** The settings screen, opened from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Looks the preference up by the string of the key resource and casts it, so the key must
     * belong to a checkbox preference.
     */
    static boolean checked(PreferenceActivity screen, int key) {
        return ((CheckBoxPreference) screen.findPreference(screen.getString(key))).isChecked();
    }

    @Test
    public void switchPersistsAndTakesEffect() throws Exception {
        Device.boot();
        PhoneActivity phone = Device.login("carol", "carol123");
        // The video call button is shown before the switch, so its disappearance below comes from
        // the click.
        assertEquals(View.VISIBLE, phone.findViewById(R.id.btCallVideo).getVisibility());
        PreferenceSettingsActivity settings = Device.openSettings(phone);
        Device.clickPreference(settings, "Video calls");
        Device.back(); // up to the main screen
        assertEquals(View.GONE, Device.runUntilTop(PhoneActivity.class).findViewById(R.id.btCallVideo).getVisibility());
        // A freshly opened settings screen reads the switch as off, so the change was stored and
        // is not just the old screen's view state.
        assertFalse(checked(Device.openSettings(phone), R.string.key_enable_video));
        Device.back();

        // contact names: back on the contacts tab, the list follows the new mode
        Device.syncContacts();
        // Selecting this tab first means the back from settings returns to the contacts list.
        phone.getSupportActionBar().getTabAt(2).select();
        Device.clickPreference(Device.openSettings(phone), "Contact names");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Last name first
        Device.run(100); // the dialog closes
        Device.back();
        // A synced contact shows as "Smith Alice" only in last-name-first order.
        assertTrue(Device.runUntil(() -> Device.texts(phone.findViewById(R.id.lvContacts)).contains("Smith Alice")));
    }

    @Test
    public void ussdMenuDialsAndBackGoesOneLevelUp() throws Exception {
        Device.boot();
        PreferenceSettingsActivity settings = Device.openSettings(Device.login("carol", "carol123"));
        // the selected terminal's menu: Services > (Account > Balance, Tariff), My number
        Device.clickPreference(settings, "Services");
        Device.clickPreference(settings, "Account");
        Device.clickPreference(settings, "Balance");
        // Device.external keeps the intents the app sent outside itself; its last entry is the one
        // the Balance item just sent.
        Intent dial = Device.external.get(Device.external.size() - 1);
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        // The scheme-specific part holds the code being called without the URI's scheme.
        assertEquals("*100#", dial.getData().getSchemeSpecificPart());

        Device.back();
        Device.clickPreference(settings, "My number"); // one level up, in Services
        assertEquals("*111#", Device.external.get(Device.external.size() - 1).getData().getSchemeSpecificPart());
        Device.back();
        Device.run(100);
        // A second back leaves the nested screens, and the top-level entries are listed again.
        assertTrue(Device.texts(settings).containsAll(Arrays.asList("Call forwarding", "Services", "Video calls")));
        Device.back();
        // The third back leaves settings altogether.
        Device.runUntilTop(PhoneActivity.class);
    }
}
