package ru.beldavo.rtuprototype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obvovio.mayakmobile.demo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.beldavo.rtuprototype.auth.OneAccountCreateActivity;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.ui.AccountPreferences;
import stubserver.StubServer;

/**
 * The terminals of alice (several, no free slot), bob (a single one) and carol (her own),
 * on this server and on one before 1.8. Push is on, as on a device with Play services.
 */
@RunWith(RobolectricTestRunner.class)
public class TerminalsTest {

    private final StubServer mServer = StubServer.start();

    public TerminalsTest() throws Exception {
    }

    @Before
    public void boot() throws Exception {
        System.setProperty("stub.gcm.available", "true");
        Device.boot();
    }

    @After
    public void pushOff() {
        System.clearProperty("stub.gcm.available");
    }

    private static String selected() {
        return SoftphoneManager.get(Device.app()).getProfileData().getSelectedTerminal();
    }

    /** Taps the row of the terminal list that shows the name. */
    private static void tap(Activity terminals, String name) {
        ListView list = terminals.findViewById(R.id.lvTerminals);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView row = list.getAdapter().getView(i, null, list).findViewById(R.id.tvTerminalName);
            if (row != null && row.getText().toString().startsWith(name)) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no terminal " + name + " in " + Device.texts(terminals));
    }

    @Test
    public void renameOwnTerminal() throws Exception {
        PreferenceSettingsActivity settings = Device.openSettings(Device.login("carol", "carol123"));
        Device.registered();
        Device.clickPreference(settings, "Account");
        Device.clickPreference(Device.runUntilTop(AccountPreferences.class), "Terminals");
        Activity terminals = Device.runUntilTop(AdvancedTerminalsActivity.class);
        tap(terminals, "Android");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Rename
        RenameTerminalDialog rename = (RenameTerminalDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.edDescription)).setText("Work phone");
        rename.findViewById(R.id.btOk).performClick();
        assertTrue(Device.runUntil(() -> Device.texts(terminals).contains("Work phone")));
        assertTrue(mServer.terminals("1003").startsWith(selected() + " RTUClient true ["));
        assertTrue(mServer.terminals("1003").contains("] Work phone@"));
    }

    @Test
    public void takeAnotherTerminalIntoUse() throws Exception {
        Device.signIn("alice", "alice123");
        Activity terminals = Device.runUntilTop(AdvancedTerminalsActivity.class);
        Device.runUntil(() -> Device.texts(terminals).contains("Old phone"));
        assertTrue(Device.texts(terminals).containsAll(java.util.Arrays.asList("Office PC", "Tablet", "Old phone")));
        tap(terminals, "Tablet");
        AlertDialog use = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Use terminal \"Tablet\"?", shadowOf(use).getMessage().toString());
        use.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.runUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Dialog wait = ShadowDialog.getLatestDialog();
        Device.runUntilTop(PhoneActivity.class);
        assertTrue(Device.registered());
        assertFalse(wait.isShowing()); // the "please wait" spinner went with the list
        // the tablet's terminal is gone (deleted twice: latent, then removed) and this device's is in use
        String left = mServer.terminals("1001");
        assertFalse(left.contains("Tablet@"));
        assertTrue(left.contains("; " + selected() + " RTUClient true"));
    }

    @Test
    public void cancelOfTerminalListLogsOut() throws Exception {
        Device.signIn("alice", "alice123");
        Activity terminals = Device.runUntilTop(AdvancedTerminalsActivity.class);
        shadowOf(terminals).clickMenuItem(ru.beldavo.rtuprototype.core.R.id.menu_cancel);
        Device.runUntilTop(OneAccountCreateActivity.class);
        assertFalse(SoftphoneManager.get(terminals).isLoggedIn());
    }

    /** Bob's only terminal is taken over at his login, with a notice; when another device takes it, the next start offers it back. */
    @Test
    public void reuseSingleTerminal() throws Exception {
        Device.login("bob", "bob12345");
        // the single terminal was taken over at the login, and has the push token
        assertTrue(Device.runUntil(() -> mServer.terminals("1002").matches("\\d+ RTUClient true \\[1.*Android .*")));
        // and the user is told which terminal was taken (the old one is logged out, not this app)
        String notice = "Terminal \"Bob's phone\" was logged out: Softphone now uses it on this device";
        assertTrue(Device.runUntil(() -> ShadowToast.showedToast(notice)));
        mServer.takeOver("1002", "Bob's tablet@tab-bob");
        Device.restart();
        Device.runUntilTop(ReuseSingleTerminalActivity.class);
        Device.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(question).getMessage().toString().contains("\"Bob's tablet\""));
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Device.registered());
        assertTrue(mServer.terminals("1002").matches(selected() + " RTUClient true \\[[^]]+\\] Android .*"));
    }

    /** A server before 1.8 has no terminal commands: the terminal is picked from the account's list. */
    @Test
    public void oldServerPicksTerminalLocally() throws Exception {
        mServer.mVersion = "1.7";
        Device.signIn("alice", "alice123");
        Device.runUntilTop(TerminalSelectorActivity.class);
        Device.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(shadowOf(picker).getTitle().toString().contains("%"));
        assertEquals("102", picker.getListView().getAdapter().getItem(1));
        shadowOf(picker).clickOnItem(1);
        assertTrue(Device.registered());
        assertEquals("102", selected());
        // the account's terminal entry offers the same list, under a plain title too
        Device.clickPreference(Device.openSettings(Device.runUntilTop(PhoneActivity.class)), "Account");
        AccountPreferences account = Device.runUntilTop(AccountPreferences.class);
        Device.clickPreference(account, "Terminals");
        assertFalse(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().contains("%"));
        // another pick there: the entry names the terminal now in use
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("101", selected());
        assertTrue(Device.runUntil(() -> Device.texts(account).contains("101")));
    }
}
