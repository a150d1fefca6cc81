/*
 * Checks the About screen end to end. After boot and login, the About menu item opens
 * AboutActivity, whose text must include the app name and version line. The action bar's up arrow
 * must then return to the very same PhoneActivity instance.
 */
package ru.beldavo.rtuprototype;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.beldavo.rtuprototype.core.R;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    @Test
    public void aboutShowsVersionAndGoesUp() throws Exception {
        Device.boot();
        PhoneActivity phone = Device.login("carol", "carol123");
        shadowOf(phone).clickMenuItem(R.id.menu_about);
        AboutActivity about = Device.runUntilTop(AboutActivity.class);
        // the manifest's versionName (versionCode)
        assertTrue(Device.texts(about).toString(), Device.texts(about).contains("Softphone\nVersion 1.0 (1)"));
        shadowOf(about).clickMenuItem(android.R.id.home);
        Device.run(100);
        assertTrue(Device.top() == phone);
    }
}
