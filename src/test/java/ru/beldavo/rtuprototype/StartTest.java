package ru.beldavo.rtuprototype;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
