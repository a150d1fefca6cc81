/*
 * Checks the main screen after login: the auto-sync prompt that appears once, the three action-bar
 * tabs kept in step with the pager, the menu entries and exit. It also checks the history tab
 * icon, which lights up for an unseen incoming message or missed call. Tab icons are compared
 * through Robolectric shadows by the drawable resource they were created from.
 */
package ru.beldavo.rtuprototype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.obvovio.mayakmobile.demo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.beldavo.rtuprototype.integration.InsertNewContact;
import stubserver.StubServer;

/** The main screen's tabs, its menu, the one-time auto-sync prompt and the history badge. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Test
    public void tabsMenuAndAutoSyncPrompt() throws Exception {
        Device.boot();
        PhoneActivity phone = Device.login("carol", "carol123");
        // Right after login the auto-sync prompt is the latest dialog, and declining it must close
        // it.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals(phone.getString(ru.beldavo.rtuprototype.core.R.string.enable_automatic_sync),
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Device.run(100);
        assertFalse(prompt.isShowing());

        ActionBar bar = phone.getSupportActionBar();
        assertEquals(3, bar.getTabCount());
        assertEquals(0, phone.getViewPager().getCurrentItem());
        // Selecting a tab moves the pager to the same page, here page 2.
        bar.getTabAt(2).select();
        assertEquals(2, phone.getViewPager().getCurrentItem());
        // a message from 1001 lights the history tab
        StubServer.start().controlLine("im 1001 1003 Hello");
        assertTrue(Device.runUntil(() -> shadowOf(bar.getTabAt(1).getIcon()).getCreatedFromResId()
                == R.drawable.ic_tab_recent_notification));
        Device.run(2000); // and it stays lit once the history list is rebuilt
        assertEquals(R.drawable.ic_tab_recent_notification, shadowOf(bar.getTabAt(1).getIcon()).getCreatedFromResId());
        // The link also works the other way: moving the pager selects tab 1.
        phone.getViewPager().setCurrentItem(1);
        assertEquals(1, bar.getSelectedNavigationIndex());

        shadowOf(phone).clickMenuItem(ru.beldavo.rtuprototype.core.R.id.menu_about);
        Device.runUntilTop(AboutActivity.class);
        Device.back();
        Device.runUntilTop(PhoneActivity.class);
        shadowOf(phone).clickMenuItem(ru.beldavo.rtuprototype.core.R.id.menu_add_contact);
        assertEquals(Intent.ACTION_INSERT, Device.runUntilTop(InsertNewContact.class).getIntent().getAction());
        Device.back();
        Device.runUntilTop(PhoneActivity.class);
        Device.openSettings(phone);
        Device.back();
        Device.runUntilTop(PhoneActivity.class);

        // The background service runs while logged in, and exit must stop it as well as finish the
        // activity.
        assertTrue(Device.running(CustomService.class));
        shadowOf(phone).clickMenuItem(ru.beldavo.rtuprototype.core.R.id.menu_exit);
        Device.run(500);
        assertTrue(phone.isFinishing());
        assertFalse(Device.running(CustomService.class));

        Device.launch();
        Device.runUntilTop(PhoneActivity.class);
        // After relaunch the latest dialog is still the first prompt, so the prompt was not shown
        // again.
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void missedCallLightsHistoryTabOnFreshInstall() throws Exception {
        Device.boot();
        Device.login("bob", "bob12345");
        // This account has opened no chat; a call that rings out makes the missed call.
        MissedCallsTest.ringsOut("1001");
        PhoneActivity phone = CallLogTest.history();
        // The history row for 1001 shows a count of one.
        assertTrue(Device.runUntil(() -> CallLogTest.rows(phone).contains("1001")
                && Device.texts(CallLogTest.row(phone, "1001")).contains("(1)")));
        // no chat was ever opened, and the unseen missed call lights the history tab
        assertTrue(Device.runUntil(() -> shadowOf(phone.getSupportActionBar().getTabAt(1).getIcon()).getCreatedFromResId()
                == R.drawable.ic_tab_recent_notification));
    }
}
