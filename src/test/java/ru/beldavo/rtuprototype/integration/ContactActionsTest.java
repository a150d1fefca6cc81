package ru.beldavo.rtuprototype.integration;

import static org.junit.Assert.assertEquals;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.Data;

import com.obvovio.mayakmobile.demo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.beldavo.rtuprototype.ChatMessageActivity;
import ru.beldavo.rtuprototype.Device;
import ru.beldavo.rtuprototype.DeviceContacts;
import ru.beldavo.rtuprototype.call.CallActivity;
import ru.beldavo.rtuprototype.core.SoftphoneManager;

/** The app's rows in the system contacts app call or open the chat. */
@RunWith(RobolectricTestRunner.class)
public class ContactActionsTest {
    /** Taps the app's row of the MIME type for the number in the contacts app: VIEW of that data row. */
    private static void tap(int mimeType, String number) {
        String type = Device.app().getString(mimeType);
        long id;
        try (Cursor row = Device.app().getContentResolver().query(Data.CONTENT_URI, new String[] {Data._ID},
                Data.MIMETYPE + " = ? AND " + Data.DATA1 + " = ?", new String[] {type, number}, null)) {
            row.moveToFirst();
            id = row.getLong(0);
        }
        Device.app().startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(ContentUris.withAppendedId(Data.CONTENT_URI, id), type)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** A server contact's message row opens the chat; a phone-book contact, joined at the sync, gets a call row. */
    @Test
    public void messageRowOpensChatAndCallRowCalls() throws Exception {
        Device.boot();
        Device.login("carol", "carol123");
        DeviceContacts.addPhoneBookContact("Dmitry Orlov", "5550123");
        Device.syncContacts();
        tap(R.string.mime_type_message_action, "1002");
        ChatMessageActivity chat = Device.runUntilTop(ChatMessageActivity.class);
        assertEquals("1002", chat.getIntent().getStringExtra("ru.beldavo.rtuprototype.Phone"));
        tap(R.string.mime_type_call_action, "5550123");
        Device.runUntilTop(CallActivity.class);
        assertEquals("5550123", SoftphoneManager.get(Device.app()).getLC().getRemoteAddress().getUserName());
    }
}
