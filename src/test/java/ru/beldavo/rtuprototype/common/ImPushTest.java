/*
 * Tests the IM push path while the app is in the background. push() has the stub server store a
 * message, then sends the broadcast a GCM delivery would, carrying the server's event id.
 * background() presses Home and waits for the IM poller to stop, so the message can arrive only by
 * push. The first test checks a one-sender notification whose tap opens the chat above the main
 * screen. The second checks that two senders share one notification whose tap opens the history
 * tab, and that a push without imLogin is filed under its sender.
 */
package ru.beldavo.rtuprototype.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.database.Cursor;

import com.obvovio.rtu.im.db.IMProviderHelper;
import com.obvovio.rtu.im.poll.CorePoller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.beldavo.rtuprototype.ChatMessageActivity;
import ru.beldavo.rtuprototype.Device;
import ru.beldavo.rtuprototype.PhoneActivity;
import stubserver.StubServer;

/** The IM push: GCM brings a new message while the app is in the background. */
@RunWith(RobolectricTestRunner.class)
public class ImPushTest {

    /** The server stores the message, and GCM brings its push: the RECEIVE broadcast to the app's package. */
    static void push(String from, String imLogin, String text) throws Exception {
        // The control reply reads "OK event <id>"; stripping the prefix leaves the event id that
        // goes into the push.
        String eventId = StubServer.start().controlLine("im " + from + " 1003 " + text).replace("OK event ", "");
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(Device.app().getPackageName())
                .putExtra("aps", "{\"alert\":{\"loc-args\":[\"" + from + "\",\"" + text + "\"]}}")
                .putExtra("eventId", eventId);
        // imLogin is optional: null leaves the extra out, the case the second test uses.
        if (imLogin != null) {
            gcm.putExtra("imLogin", imLogin);
        }
        Device.app().sendBroadcast(gcm);
        // A short run lets the receiver handle the broadcast before callers look for the
        // notification.
        Device.run(100);
    }

    /** Home pressed, and the app's IM core logged out, as it does in the background. */
    static void background() {
        Device.home();
        // Waiting until CorePoller.isAlreadyPolling is false ensures polling has stopped before
        // any push is sent.
        assertTrue(Device.runUntil(() -> !CorePoller.isAlreadyPolling));
    }

    @Test
    public void pushShowsNotificationAndItsTapOpensTheChat() throws Exception {
        Device.boot();
        Device.login("carol", "carol123");
        background();
        push("1001", "1001", "Lunch at one?");

        Notification notification = Device.notification(ImNotificationReceiver.ID);
        assertEquals("1001", shadowOf(notification).getContentTitle().toString());
        assertEquals("Lunch at one?", shadowOf(notification).getContentText().toString());

        // Sending the content intent acts as a tap on the notification.
        notification.contentIntent.send();
        ChatMessageActivity chat = Device.runUntilTop(ChatMessageActivity.class);
        assertTrue(Device.runUntil(() -> Device.texts(chat).contains("Lunch at one?")));
        // Stack index 0 is the bottom activity: the tap must place the main screen, on navigation
        // index 1, beneath the chat.
        PhoneActivity history = (PhoneActivity) Device.stack.get(0).get();
        assertEquals(1, history.getSupportActionBar().getSelectedNavigationIndex());
        assertTrue(Device.external.isEmpty()); // nothing the tap stacked went unresolved
        // The notification is gone once its chat is open.
        assertNull(Device.notification(ImNotificationReceiver.ID));
    }

    @Test
    public void twoSendersShareOneNotificationWhoseTapOpensHistory() throws Exception {
        Device.boot();
        Device.login("carol", "carol123");
        background();
        push("1001", "1001", "Lunch at one?");
        push("1002", null, "Meeting moved");
        // a push without imLogin is kept in its sender's dialog
        try (Cursor c = IMProviderHelper.queryMessages(Device.app(), new String[] {"remote_id"}, "message_text=?",
                new String[] {"Meeting moved"}, null)) {
            // remote_id of the row found by its text names the dialog it was filed in.
            assertTrue(c.moveToFirst());
            assertEquals("1002", c.getString(0));
        }
        Notification notification = Device.notification(ImNotificationReceiver.ID);
        // With two senders the title gives a count instead of a sender.
        assertEquals("New messages from 2 contacts", shadowOf(notification).getContentTitle().toString());

        notification.contentIntent.send();
        PhoneActivity history = Device.runUntilTop(PhoneActivity.class);
        // The extra half second checks that nothing opens on top afterwards: the main screen stays
        // on top and on tab 1.
        Device.run(500);
        assertSame(history, Device.top());
        assertEquals(1, history.getSupportActionBar().getSelectedNavigationIndex());
    }
}
