/*
 * Exercises the call log tab through the emulated device and the stub server, whose control lines
 * inject instant messages and server-side missed calls. The static helpers read the rows as drawn,
 * find a row by contact name, long-press its contact area with real touch events, and return to
 * the main screen after a missed call. One test checks that entries are grouped per contact and
 * that deleting removes the entry's calls and its chat. The other checks that a row's icon,
 * contact area and call button lead to the detail, chat and call screens, and that the long-press
 * menu can prefill the dialer.
 */
package ru.beldavo.rtuprototype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obvovio.mayakmobile.demo.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.beldavo.rtuprototype.call.CallActivity;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.core.misc.CustomCallLog;
import ru.beldavo.rtuprototype.model.db.CallLogDbHelper;
import stubserver.ImServer;
import stubserver.StubServer;

/** The call log tab: calls merged with chats per contact, its row actions, deleting. */
@RunWith(RobolectricTestRunner.class)
public class CallLogTest {

    /** The names of the call log's rows, top to bottom. */
    static List<String> rows(PhoneActivity phone) {
        // Only the child views currently attached are read, so rows scrolled out of view are not
        // listed.
        ListView list = (ListView) phone.findViewById(R.id.lvCallLog);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tvContact)).getText().toString());
        }
        return names;
    }

    static View row(PhoneActivity phone, String name) {
        ListView list = (ListView) phone.findViewById(R.id.lvCallLog);
        // An absent name gives index -1 and so a null view.
        return list.getChildAt(rows(phone).indexOf(name));
    }

    /** A long press on the row's contact part: its actions are offered. */
    static void longPress(PhoneActivity phone, String name) {
        View info = row(phone, name).findViewById(R.id.contactInfo);
        // Both events carry the same down time, which marks the start of one gesture.
        long down = SystemClock.uptimeMillis();
        info.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 2, 2, 0));
        // Waits past the system long-press timeout so the long press fires before the up event
        // arrives.
        Device.run(ViewConfiguration.getLongPressTimeout() + 100);
        info.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 2, 2, 0));
        // Gives the resulting action dialog time to show.
        Device.run(200);
    }

    /** After missed calls, back from the ended call's screen: the main screen opens on the history. */
    static PhoneActivity history() {
        // Back from the ended call's screen.
        Device.back();
        PhoneActivity phone = Device.runUntilTop(PhoneActivity.class);
        assertEquals(1, phone.getViewPager().getCurrentItem());
        return phone;
    }

    @Test
    public void deletingAnEntryRemovesItsCallsAndItsChat() throws Exception {
        Device.boot();
        // The IM server handle is kept to inspect the stored messages at the end.
        ImServer im = StubServer.start().im();
        Device.login("carol", "carol123");
        // Messages from 1002 and 1004, plus a missed call and a message from 1001, give the three
        // entries expected below.
        StubServer.start().controlLine("im 1002 1003 Hello");
        StubServer.start().controlLine("im 1004 1003 Hi");
        MissedCallsTest.ringsOut("1001");
        StubServer.start().controlLine("im 1001 1003 Call me");
        PhoneActivity phone = history();
        // a long press deletes one entry; the select mode's delete below then takes only the ticked one
        assertTrue(Device.runUntil(() -> rows(phone).size() == 3 && rows(phone).containsAll(List.of("1001", "1002", "1004"))
                && Device.texts(row(phone, "1001")).containsAll(List.of("(2)", "Call me"))));
        longPress(phone, "1004");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(2); // delete
        // one entry a contact, newest first; 1001's missed call and unread message count together
        assertTrue(Device.runUntil(() -> rows(phone).equals(List.of("1001", "1002"))
                && Device.texts(row(phone, "1001")).containsAll(List.of("(2)", "Call me"))));

        // Enters select mode, where rows get a tick box and selectAllButton appears.
        shadowOf(phone).clickMenuItem(R.id.item_remove_log);
        phone.findViewById(R.id.selectAllButton).performClick();
        phone.findViewById(R.id.selectAllButton).performClick(); // all, then none: nothing to delete
        // A fresh menu is filled through onCreatePanelMenu to read which items select mode shows.
        // With nothing ticked, the delete item must be hidden.
        Menu menu = new RoboMenu(phone);
        phone.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        assertFalse(menu.findItem(R.id.menu_remove_log).isVisible());
        row(phone, "1001").findViewById(R.id.selectLogCheckBox).performClick();
        shadowOf(phone).clickMenuItem(R.id.menu_remove_log);
        assertTrue(Device.runUntil(() -> rows(phone).equals(List.of("1002"))));
        // 1002's remaining entry holds only a message, so no call rows are left in the local
        // table.
        assertTrue(new CallLogDbHelper(phone).readCallLogs().isEmpty());
        // Deleting the entry also removes 1001's chat on the server side, as seen from 1003.
        assertTrue(Device.runUntil(() -> im.messages().stream().noneMatch(m -> m.from.equals("1001") && m.isVisibleTo("1003"))));
    }

    @Test
    public void rowCallsBackOpensChatDetailAndOffersEditBeforeCall() throws Exception {
        Device.boot();
        Device.login("carol", "carol123");
        MissedCallsTest.ringsOut("1001");
        PhoneActivity phone = history();
        assertTrue(Device.runUntil(() -> rows(phone).equals(List.of("1001"))));

        assertFalse(phone.findViewById(R.id.callLogProgress).isShown()); // no spinner once the list is there

        // a long press offers the entry's actions, and only them
        longPress(phone, "1001");
        // The long press shows a dialog over the same activity; no new screen opens.
        assertEquals(phone, Device.top());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(1); // edit before call
        Device.run(100);
        // Edit before call switches to the dial tab with the number filled in.
        assertEquals(0, phone.getViewPager().getCurrentItem());
        assertEquals("1001", ((EditText) phone.findViewById(R.id.edNumber)).getText().toString());
        TextView hint = (TextView) phone.findViewById(R.id.tvCdrInfo); // the cost hint follows the number
        assertTrue(Device.runUntil(() -> hint.isShown() && "Internal: 0.00 per minute".equals(hint.getText().toString())));

        // do-not-disturb on: calls are missed on the server and fetched, with no call screen
        PreferenceSettingsActivity settings = Device.openSettings(phone);
        Device.clickPreference(settings, settings.getString(R.string.do_not_disturb));
        Device.back();
        Device.runUntilTop(PhoneActivity.class);
        // Returns to the history tab explicitly before using the row.
        phone.getViewPager().setCurrentItem(1);
        // The row's icon opens the call's detail screen.
        row(phone, "1001").findViewById(android.R.id.icon).performClick();
        CallDetailActivity detail = Device.runUntilTop(CallDetailActivity.class);
        assertTrue(Device.texts(detail).containsAll(List.of("1001", detail.getString(R.string.missed_call))));
        // The detail's message button opens the chat with that number passed as an extra.
        detail.findViewById(R.id.ibSendMessage).performClick();
        assertEquals("1001", Device.runUntilTop(ChatMessageActivity.class).getIntent().getStringExtra("ru.beldavo.rtuprototype.Phone"));
        // meanwhile 1002 calls: its entry is the newest, so 1001's moves down the list
        StubServer.start().controlLine("missed 1003 1002 0");
        // The connectivity broadcast is what prompts the app to fetch the new server-side missed
        // call here.
        Device.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        List<CustomCallLog> calls = SoftphoneManager.get(phone).getCallManager().getCalls();
        // The list is read live, newest first, so 1002 moves to index 0.
        assertTrue(Device.runUntil(() -> calls.size() == 2 && calls.get(0).getRemoteClearUserName().equals("1002")));
        Device.back();
        // Back from the chat returns to the detail opened earlier, which must still show 1001.
        Device.runUntilTop(CallDetailActivity.class);
        assertEquals("1001", ((TextView) detail.findViewById(R.id.tvNumber)).getText().toString()); // still its entry
        Device.back();

        Device.runUntilTop(PhoneActivity.class);
        // A click on the row's contact area opens the chat rather than the detail.
        row(phone, "1001").findViewById(R.id.contactInfo).performClick();
        ChatMessageActivity chat = Device.runUntilTop(ChatMessageActivity.class);
        assertEquals("1001", chat.getIntent().getStringExtra("ru.beldavo.rtuprototype.Phone"));
        Device.back();

        Device.runUntilTop(PhoneActivity.class);
        // The call button places a call straight away, and the wait ends once the core reports it
        // as current.
        row(phone, "1001").findViewById(R.id.ibCall).performClick();
        Device.runUntilTop(CallActivity.class);
        assertTrue(Device.runUntil(() -> SoftphoneManager.get(phone).getLC().getCurrentCall() != null));
        assertEquals("1001", SoftphoneManager.get(phone).getLC().getCurrentCall().getRemoteAddress().getUserName());
    }
}
