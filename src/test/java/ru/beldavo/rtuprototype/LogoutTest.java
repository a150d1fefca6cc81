/*
 * Checks that logging out from the account settings takes the IM user offline at once and leaves
 * the login screen as the only activity. It also checks that the push switch-off, which the server
 * misses while it is down, is sent again and lands later.
 */
package ru.beldavo.rtuprototype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.beldavo.rtuprototype.auth.OneAccountCreateActivity;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.ui.AccountPreferences;
import stubserver.StubServer;

/** Log out from the account entry of the settings. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {
    /**
     * Clears the property after each test so the push-availability setting does not carry into
     * later tests in the same JVM.
     */
    @After
    public void pushOff() {
        System.clearProperty("stub.gcm.available");
    }

    /**
     * The IM core logs out and the login screen comes; the server, down at that moment, gets the
     * push switch-off a minute later, when RtuGcmLogoutService tries again.
     */
    @Test
    public void logoutSwitchesPushOffAndShowsLoginScreen() throws Exception {
        System.setProperty("stub.gcm.available", "true");
        Device.boot();
        StubServer server = StubServer.start();
        PhoneActivity phone = Device.login("carol", "carol123");
        // Waits until the server lists the terminal with push switched on before logging out.
        Device.runUntil(() -> server.terminals("1003").contains(" RTUClient true [1"));
        assertTrue(server.im().isOnline("1003"));

        Device.clickPreference(Device.openSettings(phone), "Account");
        Device.clickPreference(Device.runUntilTop(AccountPreferences.class), "Log out");
        // The server is marked down before confirming, so the first switch-off fails while the IM
        // logout still goes through.
        server.mRtuDown = true;
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.runUntilTop(OneAccountCreateActivity.class);
        assertEquals(1, Device.stack.size());
        assertFalse(SoftphoneManager.get(phone).isLoggedIn());
        assertTrue(Device.runUntil(() -> !server.im().isOnline("1003")));
        // The terminal still shows push on, so the first attempt did not reach the server.
        assertTrue(server.terminals("1003").contains(" RTUClient true [1"));

        server.mRtuDown = false;
        // Once the server is back, the next attempt sets the terminal's push flag to false with an
        // empty list.
        assertTrue(Device.runUntil(() -> server.terminals("1003").contains(" RTUClient false [] ")));
        // Launching again after logout opens the login screen, not the main one.
        Device.launch();
        Device.runUntilTop(OneAccountCreateActivity.class);
    }
}
