package ru.beldavo.rtuprototype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import ru.beldavo.rtuprototype.auth.OneAccountCreateActivity;

/**
 * The start: the launcher intent on a fresh install, run until the screen settles. Prints the
 * activity on screen and its texts, and saves target/start.png (README's start command).
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void freshInstallReachesLoginScreen() throws Exception {
        Device.boot();
        Activity launcher = Device.launch();
        assertTrue(launcher instanceof LauncherActivity);
        Activity screen = Device.runUntilTop(OneAccountCreateActivity.class);
        Device.run(1000);
        System.out.println("On screen: " + screen.getClass().getName());
        for (String text : Device.texts(screen)) {
            System.out.println("  " + text);
        }
        Device.screenshot(screen, "target/start.png");
    }

    /** On a processor the app has no native code for, the launcher shows the CPU check screen. */
    @Test
    public void unsupportedProcessorShowsCheckScreen() throws Exception {
        ShadowBuild.setSupportedAbis(new String[] {"mips"});
        Device.boot();
        Device.launch();
        Activity screen = Device.runUntilTop(IncompatibleProcessorActivity.class);
        assertEquals(screen.getString(ru.beldavo.rtuprototype.core.R.string.incompatible_processor),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
