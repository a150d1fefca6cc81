package ru.beldavo.rtuprototype.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;

import com.obvovio.mayakmobile.demo.R;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.beldavo.rtuprototype.ChangePasswordActivity;
import ru.beldavo.rtuprototype.Device;
import ru.beldavo.rtuprototype.PhoneActivity;
import ru.beldavo.rtuprototype.core.CallForwardingManager;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.ui.AccountPreferences;
import stubserver.StubServer;

/** Jobs 2 and 3: log in, the login's errors, the saved account (restart, edit), an expired password. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /** Fills the login screen (a typed server if given) and sends it; returns the alert it then shows, or null. */
    static String signIn(Activity screen, String login, String password, String server) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) screen.findViewById(R.id.edUserName)).setText(login);
        ((EditText) screen.findViewById(R.id.edNewPassword)).setText(password);
        if (server != null) {
            ((EditText) screen.findViewById(R.id.authNodeSpinner)).setText(server);
        }
        screen.findViewById(R.id.btOk).performClick();
        Device.runUntil(() -> !(Device.top() instanceof OneAccountCreateActivity) || alert() != before && alert() != null);
        if (!(Device.top() instanceof OneAccountCreateActivity)) {
            return null;
        }
        alert().dismiss();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static AlertDialog alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog instanceof ProgressDialog || dialog != null && !dialog.isShowing() ? null : dialog;
    }

    private static Account account() {
        return AccountManager.get(Device.app()).getAccountsByType(Device.app().getString(R.string.account_type))[0];
    }

    @Test
    public void loginCreatesAccountAndReachesMainScreen() throws Exception {
        Device.boot();
        SoftphoneManager manager = SoftphoneManager.get(Device.login("carol", "carol123"));
        assertTrue(Device.registered());
        assertEquals("carol", account().name);
        assertEquals("carol123", AccountManager.get(Device.app()).getPassword(account()));
        // the terminal made for this device on the server is the one in use
        String terminal = manager.getProfileData().getSelectedTerminal();
        assertTrue(StubServer.start().terminals("1003").startsWith(terminal + " RTUClient"));
    }

    /** A failed login answers its own code (the failure reaches the screen), and the next login is not refused. */
    @Test
    public void noServerAndWrongPasswordShowTheirAlertsThenLoginGoesOn() throws Exception {
        Device.boot();
        Device.launch();
        Activity screen = Device.runUntilTop(OneAccountCreateActivity.class);
        assertEquals("No response from the server", signIn(screen, "carol", "carol123", "localhost:1"));
        assertEquals("Wrong login or password", signIn(screen, "carol", "wrong", "localhost"));
        assertNull(signIn(screen, "carol", "carol123", null));
        Device.runUntilTop(PhoneActivity.class);
    }

    @Test
    public void expiredPasswordIsChangedAndLoginGoesOn() throws Exception {
        Device.boot();
        Device.launch();
        assertNull(signIn(Device.runUntilTop(OneAccountCreateActivity.class), "dave", "dave1234", null));
        Activity change = Device.runUntilTop(ChangePasswordActivity.class);
        ((EditText) change.findViewById(R.id.edNewPassword)).setText("dave5678");
        change.findViewById(R.id.btOk).performClick();
        SoftphoneManager manager = SoftphoneManager.get(change);
        assertTrue(Device.registered());
        Device.runUntilTop(PhoneActivity.class);
        assertEquals("dave5678", AccountManager.get(change).getPassword(account()));
        // logged in with the new password, the registration made dave's first terminal
        assertTrue(StubServer.start().terminals("1004").startsWith(manager.getProfileData().getSelectedTerminal() + " "));
    }

    /** After a restart the launcher goes straight to the main screen; the account entry edits the saved account (its server stays). */
    @Test
    public void savedAccountSkipsLoginAndOpensForEdit() throws Exception {
        Device.boot();
        Device.login("carol", "carol123");
        Device.registered();
        String terminals = StubServer.start().terminals("1003");
        Device.restart();
        PhoneActivity phone = Device.runUntilTop(PhoneActivity.class);
        assertFalse(Device.stack.stream().anyMatch(c -> c.get() instanceof OneAccountCreateActivity));
        assertTrue(Device.registered());
        assertEquals(terminals, StubServer.start().terminals("1003")); // the saved terminal, no new one

        Device.clickPreference(Device.openSettings(phone), "Account");
        Device.clickPreference(Device.runUntilTop(AccountPreferences.class), "carol");
        Activity edit = Device.runUntilTop(OneAccountCreateActivity.class);
        assertEquals(Intent.ACTION_EDIT, edit.getIntent().getAction());
        assertEquals("carol", ((EditText) edit.findViewById(R.id.edUserName)).getText().toString());
        assertEquals("localhost", ((EditText) edit.findViewById(R.id.authNodeSpinner)).getText().toString());

        // signed in again, the account entry names the server in use and do-not-disturb can be read
        assertNull(signIn(edit, "carol", "carol123", null));
        Device.runUntilTop(PhoneActivity.class);
        Device.back(); // the main screen the service opens after the edit
        AccountPreferences entry = Device.runUntilTop(AccountPreferences.class);
        assertEquals("localhost", entry.getPreferenceScreen().getPreference(0).getSummary());
        AtomicReference<Object> dnd = new AtomicReference<>();
        SoftphoneManager.get(entry).getRtuManager().getDnD(dnd::set);
        assertTrue(Device.runUntil(() -> dnd.get() != null));
        assertTrue(((CallForwardingManager.DnDSettings) dnd.get()).isAvailable);
    }
}
