package ru.beldavo.rtuprototype.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.beldavo.rtuprototype.CustomService;
import ru.beldavo.rtuprototype.Device;
import ru.beldavo.rtuprototype.PhoneActivity;
import ru.beldavo.rtuprototype.core.R;

/**
 * Start at boot: with the account logged in, BOOT_COMPLETED starts the service without a screen,
 * unless "Start at boot" is off. The app is left with Exit first, as before a reboot.
 */
@RunWith(RobolectricTestRunner.class)
public class AutostartTest {

    private static void exitAndBoot(PhoneActivity phone) {
        shadowOf(phone).clickMenuItem(R.id.menu_exit);
        Device.run(500);
        assertFalse(Device.running(CustomService.class));
        Device.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Device.run(1000);
    }

    @Test
    public void bootStartsTheServiceSilentlyUnlessAutostartIsOff() throws Exception {
        Device.boot();
        exitAndBoot(Device.login("carol", "carol123"));
        assertTrue(Device.running(CustomService.class));
        assertNull(Device.top());

        Device.launch();
        Device.clickPreference(Device.openSettings(Device.runUntilTop(PhoneActivity.class)), "Start at boot");
        Device.back();
        exitAndBoot(Device.runUntilTop(PhoneActivity.class));
        assertFalse(Device.running(CustomService.class));
    }
}
