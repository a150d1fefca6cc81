/*
 * Drives the call forwarding settings screen against the stub server and checks both sides: the
 * server's rules through the profile, and the local table through the manager. open logs in and
 * navigates to the screen, and idle waits for its progress bar to hide. row, find and byGuid
 * locate a rule in the list view, or in a list by target number or guid. The tests cover adding
 * and deleting a rule, enabling one from the list, and the day picker surviving recreation.
 */
package ru.beldavo.rtuprototype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.beldavo.rtuprototype.core.CallForwardingManager;
import ru.beldavo.rtuprototype.core.R;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.rtuconnection.RtuCallForwardingInfo;

@RunWith(RobolectricTestRunner.class)
public class CallForwardingTest {

    /** A no-answer rule for weekdays added in Settings reaches the server; deleted, it is gone there and locally. */
    @Test
    public void ruleAddedThenDeleted() throws Exception {
        // Each test boots the emulated device afresh, so no state carries over between tests.
        Device.boot();
        CallForwardingConditionsActivity screen = open();
        shadowOf(screen).clickMenuItem(1); // Add
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // When not answered
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) edit.findViewById(R.id.edToNumber)).setText("5551234");
        ((EditText) edit.findViewById(R.id.edTimer)).setText("15");
        edit.findViewById(R.id.tvDays).performClick();
        // Lets the picker dialog appear; without this, getLatestAlertDialog would still return the
        // edit dialog.
        Device.run(100);
        AlertDialog days = ShadowAlertDialog.getLatestAlertDialog(); // DatePickerFragment
        // Toggles Saturday and Sunday, leaving the five weekdays that the mask and the summary
        // asserted below expect.
        days.findViewById(R.id.datePickerCheckBoxSat).performClick();
        days.findViewById(R.id.datePickerCheckBoxSun).performClick();
        // The day dialog is on top, so it is confirmed before the rule dialog whose Save sends the
        // rule.
        days.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(screen);
        RtuCallForwardingInfo rule = find(server(), "5551234");
        assertEquals(RtuCallForwardingInfo.CallForwardingCondition.UNANSWERED, rule.getCondition());
        assertEquals(15, rule.getUnansweredTimer());
        assertTrue(rule.isDaysEnabled());
        assertEquals(31, rule.getCallForwardingkDaysBitMask()); // Monday to Friday
        assertTrue(Device.texts(screen).contains("5551234"));
        assertTrue(Device.texts(screen).toString(), Device.texts(screen).contains("Any number; Mon, Tue, Wed, Thu, Fri"));

        ListView list = (ListView) screen.findViewById(R.id.lvCallForwardings);
        // The long-click listener is called directly with the rule's row position. The view
        // argument is null and the id is 0.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row(list, rule.getGuid()), 0);
        // Confirms the deletion prompt, which starts the server exchange that idle then waits for.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(screen);
        assertNull(find(server(), "5551234"));
        assertFalse(Device.texts(screen).contains("5551234"));
        CallForwardingManager manager = SoftphoneManager.get(screen).getCallForwardingManager();
        manager.recreateGeneralListFromDB(); // the local table
        assertNull(find(manager.getRtuCallForwardingsList(), "5551234"));
        // Only carol's two starting rules, the Busy and NoAnswer ones, remain in the table.
        assertEquals(2, manager.getRtuCallForwardingsList().size());
    }

    /** A rule switched on in the list reaches the server; rules read back from the table keep their timer. */
    @Test
    public void switchedRuleReachesServerAndStoredTimerStays() throws Exception {
        Device.boot();
        CallForwardingConditionsActivity screen = open();
        ListView list = (ListView) screen.findViewById(R.id.lvCallForwardings);
        // getView builds a fresh row view for that position. Clicking its checkbox must still
        // reach the server, as the next assertion checks.
        View busy = list.getAdapter().getView(row(list, "f-carol-busy"), null, list);
        busy.findViewById(R.id.cbEnabled).performClick();
        idle(screen);
        assertTrue(byGuid(server(), "f-carol-busy").isEnabled());

        CallForwardingManager manager = SoftphoneManager.get(screen).getCallForwardingManager();
        manager.recreateGeneralListFromDB();
        // The NoAnswer rule read back from the local table must still have the timer of 20 it
        // holds.
        assertEquals(20, byGuid(manager.getRtuCallForwardingsList(), "f-carol-noanswer").getUnansweredTimer());
    }

    /** The day picker is open when the screen rotates: it shows again with its days, and Set closes it. */
    @Test
    public void dayPickerKeptOnRotation() throws Exception {
        Device.boot();
        CallForwardingConditionsActivity screen = open();
        shadowOf(screen).clickMenuItem(1); // Add
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // When not answered
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tvDays).performClick();
        Device.run(100);
        // Recreating the top activity stands in for a rotation. The following run lets the picker
        // fragment be shown again.
        Device.stack.get(Device.stack.size() - 1).recreate();
        Device.run(100);
        AlertDialog days = ShadowAlertDialog.getLatestAlertDialog(); // DatePickerFragment, made again
        assertTrue(((CheckBox) days.findViewById(R.id.datePickerCheckBoxMon)).isChecked());
        days.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.run(100);
        // Set on the re-made dialog must close it.
        assertFalse(days.isShowing());
    }

    /** Logs carol in and opens Settings' call forwarding entry; carol has a Busy and a NoAnswer rule. */
    private static CallForwardingConditionsActivity open() {
        PhoneActivity phone = Device.login("carol", "carol123");
        PreferenceSettingsActivity settings = Device.openSettings(phone);
        Device.clickPreference(settings, settings.getString(R.string.call_forwarding));
        CallForwardingConditionsActivity screen = Device.runUntilTop(CallForwardingConditionsActivity.class);
        idle(screen);
        return screen;
    }

    /** Runs until the screen's exchange with the server is over. */
    private static void idle(CallForwardingConditionsActivity screen) {
        Device.run(100);
        // runUntil reports whether the condition came true in time, so the test fails if the
        // spinner never hides.
        assertTrue(Device.runUntil(() -> screen.findViewById(R.id.pbCallForwardings).getVisibility() != View.VISIBLE));
    }

    private static List<RtuCallForwardingInfo> server() throws Exception {
        // The server side of each comparison, fetched through the logged-in profile.
        return SoftphoneManager.get(Device.app()).getProfile().getCallForwardingSettings();
    }

    private static int row(ListView list, String guid) {
        // A linear search over the adapter. Rows that are not rules are skipped, and a missing
        // guid fails the test with that guid.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof RtuCallForwardingInfo && guid.equals(((RtuCallForwardingInfo) item).getGuid())) {
                return i;
            }
        }
        throw new AssertionError("no row " + guid);
    }

    private static RtuCallForwardingInfo find(List<RtuCallForwardingInfo> rules, String number) {
        for (RtuCallForwardingInfo rule : rules) {
            // The first rule with that target number wins. null is returned when there is none, so
            // deletions can be asserted with assertNull.
            if (number.equals(rule.getToNumber())) {
                return rule;
            }
        }
        return null;
    }

    /**
     * Unlike find, a missing guid throws, since callers expect the rule to exist.
     */
    private static RtuCallForwardingInfo byGuid(List<RtuCallForwardingInfo> rules, String guid) {
        for (RtuCallForwardingInfo rule : rules) {
            if (guid.equals(rule.getGuid())) {
                return rule;
            }
        }
        throw new AssertionError("no rule " + guid);
    }
}
