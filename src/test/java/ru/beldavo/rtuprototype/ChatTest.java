/*
 * Drives the chat screen end to end. Each test boots the device, signs in as carol and opens a
 * chat by one route: the dialer, a contact's details or the call log. It then works the app's
 * widgets on one side and the stub server's control lines on the other, playing alice, her link or
 * her reads. It checks both what the window shows and what the server's IM store recorded. The
 * static helpers are shared with other tests: chatFromDialer and opened lead to a ready chat, send
 * sends, shows and bubble read the list, and select and confirm walk the selection bar and its
 * dialog.
 */
package ru.beldavo.rtuprototype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.obvovio.mayakmobile.demo.R;
import com.obvovio.rtu.im.db.IMProviderHelper;
import com.obvovio.rtu.im.poll.CorePoller;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import ru.beldavo.rtuprototype.call.CallActivity;
import stubserver.ImServer;
import stubserver.StubServer;

/** Chat through the IM core: carol (1003) with alice (1001) on the server program's IM part. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /** Types the number on the dialer and taps its chat button. */
    static ChatMessageActivity chatFromDialer(PhoneActivity phone, String number) {
        // DialerTest.type enters the digits; the chat button then starts the chat activity for
        // that number.
        DialerTest.type(phone, number);
        phone.findViewById(R.id.btSendIM).performClick();
        // Callers may read the header and numbers right away, because opened waits for the
        // activity and for its progress to hide.
        return opened();
    }

    /** The chat on top, once it knows its numbers (its progress hides). */
    static ChatMessageActivity opened() {
        // Throws an AssertionError when no ChatMessageActivity reaches the top within runUntil's
        // 20 s.
        ChatMessageActivity chat = Device.runUntilTop(ChatMessageActivity.class);
        // The progress view hides once the chat has its numbers; asserts such as "1001 (mobile)"
        // straight after opening depend on this wait.
        assertTrue(Device.runUntil(() -> !chat.findViewById(R.id.message_progress).isShown()));
        return chat;
    }

    /** Taps the message field, types the text and taps send. */
    static void send(ChatMessageActivity chat, String text) {
        EditText field = (EditText) chat.findViewById(R.id.etMessage);
        // The field becomes the activity's current focus before it is filled, as a tap on it would
        // make it.
        shadowOf(chat).setCurrentFocus(field);
        field.setText(text);
        // The click only starts the send; the state line ("Sent", "Not sent. Tap to resend") shows
        // later, so callers poll with runUntil.
        chat.findViewById(R.id.btnSend).performClick();
    }

    /**
     * True when every given text is among the window's visible texts, in any order; containsAll
     * means a text given twice needs to show only once.
     */
    static boolean shows(ChatMessageActivity chat, String... texts) {
        return Device.texts(chat).containsAll(List.of(texts));
    }

    /** The bubble of the message with the text. */
    static View bubble(ChatMessageActivity chat, String text) {
        ListView list = (ListView) chat.findViewById(R.id.lvMessages);
        // Only the rows the list has laid out are searched, so a message scrolled out of view is
        // not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView message = (TextView) list.getChildAt(i).findViewById(R.id.tvMessage);
            // Rows without a message view, such as non-message rows, give null and are skipped;
            // the match is on the whole text.
            if (message != null && text.equals(message.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        // The failure lists the window's texts to show what was there instead.
        throw new AssertionError("no bubble " + text + " in " + Device.texts(chat));
    }

    /** Long-presses the bubble (selection starts), then taps the item of the selection's bar. */
    static void select(ChatMessageActivity chat, String text, int action) {
        ListView list = (ListView) chat.findViewById(R.id.lvMessages);
        View bubble = bubble(chat, text);
        int position = list.getPositionForView(bubble);
        // The listener is called directly with the row's adapter position as both position and id;
        // this starts the selection whose mode the activity keeps in mActionMode.
        list.getOnItemLongClickListener().onItemLongClick(list, bubble, position, position);
        ActionMode mode = ReflectionHelpers.getField(chat, "mActionMode");
        mode.getMenu().performIdentifierAction(action, 0);
        // 100 ms of app time lets the action's posted work (the dialog, the clipboard) run before
        // the caller checks it.
        Device.run(100);
    }

    static void confirm() {
        // Taps the positive button of the latest dialog, then lets 100 ms of app time pass so the
        // confirmed work runs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.run(100);
    }

    @Test
    public void sentMessageShowsSentThenReadAndCallFromChat() throws Exception {
        Device.boot();
        ChatMessageActivity chat = chatFromDialer(Device.login("carol", "carol123"), "1001");
        assertTrue(shows(chat, "1001 (mobile)"));
        send(chat, "Hello Alice");
        // "Sent" replaces the pending state once the server has taken the message.
        assertTrue(Device.runUntil(() -> shows(chat, "Hello Alice", "Sent")));
        // The server's store holds nothing before this send, so index 0 is the message just sent.
        ImServer.Message sent = StubServer.start().im().messages().get(0);
        assertEquals("1003 1001 Hello Alice", sent.from + " " + sent.to + " " + sent.text);

        // The control line plays alice reading the message by its server id, which should turn the
        // state into "Read".
        StubServer.start().controlLine("imread 1001 " + sent.id);
        assertTrue(Device.runUntil(() -> shows(chat, "Hello Alice", "Read")));
        // alice is not logged in to IM
        ImageView status = (ImageView) chat.findViewById(R.id.chatuser_status);
        // The status icon is set later than the chat opens, so its drawable is awaited before its
        // resource id is compared.
        assertTrue(Device.runUntil(() -> status.getDrawable() != null));
        assertEquals(R.drawable.status_offline, shadowOf(status.getDrawable()).getCreatedFromResId());

        shadowOf(chat).clickMenuItem(R.id.call_from_chat);
        // The call screen started from the chat's menu shows the dialled number.
        assertTrue(Device.texts(Device.runUntilTop(CallActivity.class)).contains("1001"));
    }

    @Test
    public void historyLoadsAtLoginAndOnPull() throws Exception {
        Device.boot();
        ImServer im = StubServer.start().im();
        // Queued on the server before carol signs in, so it can only reach the chat through the
        // history loaded at login.
        StubServer.start().controlLine("im 1001 1003 Sent while you were away");
        PhoneActivity phone = Device.login("carol", "carol123");
        // The sync puts "Alice Smith" into the contacts provider that open() reads.
        Device.syncContacts();
        ListView numbers = (ListView) ContactsTest.open(phone, "Alice Smith").findViewById(R.id.contact_details_list);
        ContactsTest.row(numbers, "1001").findViewById(R.id.contact_details_chat).performClick();
        ChatMessageActivity chat = opened();
        // Opening the chat also marks the message read on the server, which the second half of the
        // condition waits for.
        assertTrue(Device.runUntil(() -> shows(chat, "Alice Smith", "1001 (mobile)", "Sent while you were away")
                && im.messages().get(0).isRead()));

        // a pull's end: the widget calls its listener once its animation is drawn, which Robolectric doesn't draw
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) chat.findViewById(R.id.swipe_refresh);
        // The listener is taken by reflection and called as the widget would call it at a pull's
        // end.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        assertTrue(swipe.isRefreshing());
        // the history's answer stops it; the clock stands still, so its 30 s fallback does not
        for (long end = System.currentTimeMillis() + 20000; swipe.isRefreshing() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep gives the background request's thread time to answer between idles.
            Thread.sleep(10);
        }
        assertFalse(swipe.isRefreshing());
        assertTrue(shows(chat, "Sent while you were away"));

        // a second number added to her contact while the chat is open joins its numbers
        ContentValues number = new ContentValues();
        // The raw contact that owns 1001 is looked up so that the new number is added to the same
        // contact.
        try (Cursor c = Device.app().getContentResolver().query(Phone.CONTENT_URI, new String[] {Phone.RAW_CONTACT_ID},
                Phone.NUMBER + "=?", new String[] {"1001"}, null)) {
            assertTrue(c.moveToFirst());
            number.put(Phone.RAW_CONTACT_ID, c.getLong(0));
        }
        number.put(Phone.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        number.put(Phone.NUMBER, "5550100");
        // A phone row in the Data table with the raw contact id, mime type and number is a second
        // number of that contact.
        Device.app().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, number);
        Spinner spinner = (Spinner) chat.findViewById(R.id.spNumbers);
        // The spinner lists the contact's numbers and grows from 1 to 2 once the open chat notices
        // the change.
        assertTrue(Device.runUntil(() -> spinner.getCount() == 2));
    }

    @Test
    public void aliceMessageAppearsAndIsMarkedRead() throws Exception {
        Device.boot();
        ImServer im = StubServer.start().im();
        PhoneActivity phone = Device.login("carol", "carol123");
        // Sent after login, so it arrives while the app runs and must show up in the call log.
        StubServer.start().controlLine("im 1001 1003 Hi Carol");
        // Switches the pager to the page CallLogTest.rows reads.
        phone.getViewPager().setCurrentItem(1);
        assertTrue(Device.runUntil(() -> CallLogTest.rows(phone).contains("1001")));
        CallLogTest.row(phone, "1001").findViewById(R.id.contactInfo).performClick();
        ChatMessageActivity chat = opened();
        assertTrue(Device.runUntil(() -> shows(chat, "Hi Carol") && im.messages().get(0).isRead()));
        StubServer.start().controlLine("im 1001 1003 Are you there?");
        // The second message arrives while the chat is open; index 1 on the server is that
        // message, and it too must be marked read.
        assertTrue(Device.runUntil(() -> shows(chat, "Hi Carol", "Are you there?") && im.messages().get(1).isRead()));

        Device.back(); // back on the main screen, IM stays on: her next message is fetched
        Device.runUntilTop(PhoneActivity.class);
        StubServer.start().controlLine("im 1001 1003 Carol?");
        assertTrue(Device.runUntil(() -> {
            // With no chat shown, the message is looked for in the app's local IM store rather
            // than on the screen.
            try (Cursor c = IMProviderHelper.queryMessages(Device.app(), null, "message_text=?", new String[] {"Carol?"}, null)) {
                return c.moveToFirst();
            }
        }));

        // the poller restarts while it polls: the next chat polls again and gets her message
        assertTrue(CorePoller.isAlreadyPolling);
        CorePoller.getInstance(Device.app()).restart();
        ChatMessageActivity again = chatFromDialer(phone, "1001");
        StubServer.start().controlLine("im 1001 1003 Back again");
        // A fresh chat must get alice's next message, so polling went on after the restart.
        assertTrue(Device.runUntil(() -> shows(again, "Back again")));
    }

    @Test
    public void unsentMessageIsResentByTap() throws Exception {
        Device.boot();
        ImServer im = StubServer.start().im();
        ChatMessageActivity chat = chatFromDialer(Device.login("carol", "carol123"), "1001");
        // Waiting for online first makes the link going off a real change the app can see.
        assertTrue(Device.runUntil(() -> CorePoller.isOnline));
        // The control line cuts carol's IM link on the server.
        StubServer.start().controlLine("imlink 1003 off");
        assertTrue(Device.runUntil(() -> !CorePoller.isOnline));
        send(chat, "Are you there?");
        // With the link down the message stays local and its bubble offers a resend.
        assertTrue(Device.runUntil(() -> shows(chat, "Are you there?", "Not sent. Tap to resend")));
        StubServer.start().controlLine("imlink 1003 on");
        assertTrue(Device.runUntil(() -> CorePoller.isOnline));
        // A tap on the unsent bubble sends it again.
        bubble(chat, "Are you there?").performClick();
        assertTrue(Device.runUntil(() -> shows(chat, "Are you there?", "Sent")));
        // The server stored the resent message with its text.
        assertEquals("Are you there?", im.messages().get(0).text);
    }

    @Test
    public void copyDeleteByEitherSideAndDeleteWholeChat() throws Exception {
        Device.boot();
        ImServer im = StubServer.start().im();
        ChatMessageActivity chat = chatFromDialer(Device.login("carol", "carol123"), "1001");
        StubServer.start().controlLine("im 1001 1003 First");
        // The server answers the control line with "OK event " and the new message's id; the bare
        // id is kept for the delete below.
        String oops = StubServer.start().controlLine("im 1001 1003 Oops").replace("OK event ", "");
        StubServer.start().controlLine("im 1001 1003 Second");
        assertTrue(Device.runUntil(() -> shows(chat, "First", "Oops", "Second")));
        StubServer.start().controlLine("imdelete 1001 " + oops); // alice deletes hers
        assertTrue(Device.runUntil(() -> !shows(chat, "Oops")));

        // copied with its time on the 24-hour clock, as the bubble shows it: here an afternoon hour
        long first = im.messages().get(0).time * 1000;
        TimeZone zone = TimeZone.getDefault();
        // The zone offset moves the message's UTC hour to 15 local: a message at 09:xx UTC gets +6
        // h, one at 20:xx gets -5 h, so HH must print 15 rather than 03.
        TimeZone.setDefault(new SimpleTimeZone((15 - (int) (first / 3600000 % 24)) * 3600000, "afternoon"));
        try {
            select(chat, "First", R.id.menu_copy_im);
            ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
            // The expected line is formatted with the same pattern in the zone just set, followed
            // by the platform's line separator.
            assertEquals("[" + new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date(first)) + "] 1001: First"
                    + System.lineSeparator(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        } finally {
            // The former default zone comes back even when the assert fails, so later steps and
            // tests keep their own clock.
            TimeZone.setDefault(zone);
        }

        select(chat, "First", R.id.menu_delete_im);
        // the question fits a selection as well as the whole chat
        assertEquals("Are you sure you want to delete?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        confirm();
        // The deleted message leaves the server's store and the screen.
        assertTrue(Device.runUntil(() -> im.messages().size() == 1 && !shows(chat, "First")));

        // The menu item's id is in the core module's R, not in the demo app's.
        shadowOf(chat).clickMenuItem(ru.beldavo.rtuprototype.core.R.id.item_remove_log);
        confirm();
        // Deleting the whole chat closes the chat screen.
        assertTrue(chat.isFinishing());
        // The server may keep the messages; none of them may still be shown to 1003.
        assertTrue(Device.runUntil(() -> im.messages().stream().noneMatch(m -> m.isVisibleTo("1003"))));
    }

    @Test
    public void numberWithoutImAccountChatsBySms() throws Exception {
        Device.boot();
        ImServer im = StubServer.start().im();
        // 5550100 is a number that the chat treats as SMS only.
        ChatMessageActivity chat = chatFromDialer(Device.login("carol", "carol123"), "5550100");
        // The header and the send mode show SMS instead of IM.
        assertTrue(shows(chat, "5550100 (SMS)", "SMS"));
        send(chat, "Call me");
        assertTrue(Device.runUntil(() -> shows(chat, "Call me", "Sent")));
        // The stored message's recipient and type are compared in one string.
        assertEquals("5550100 2", im.messages().get(0).to + " " + im.messages().get(0).type);
    }
}
