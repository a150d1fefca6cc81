/*
 * Tests the contacts tab and a contact's details screen after a contacts sync. The helpers row,
 * open and starred are also used by other tests: row polls a list until a row shows a text, open
 * goes through the tab to a contact's details, and starred reads which rows show the favourite
 * mark.
 */
package ru.beldavo.rtuprototype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obvovio.mayakmobile.demo.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.beldavo.rtuprototype.call.CallActivity;
import ru.beldavo.rtuprototype.core.SoftphoneManager;

/** The contacts tab and a contact's details screen. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    /** The row of the list (contacts tab, details numbers) that shows the text, once it shows. */
    public static View row(ListView list, String text) {
        // A one-element array lets the lambda hand out the row it found.
        View[] found = new View[1];
        Device.runUntil(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                // A row matches when any of its visible texts equals the text exactly.
                if (Device.texts(list.getChildAt(i)).contains(text)) {
                    found[0] = list.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        // runUntil's own result is not checked; this assert fails with the list's texts when no
        // row was found.
        assertTrue("no row " + text + " in " + Device.texts(list), found[0] != null);
        return found[0];
    }

    /** Shows the contacts tab and taps the contact with the name; returns its details screen. */
    public static ContactDetailActivity open(PhoneActivity phone, String name) {
        // Tab 2 is the contacts tab.
        phone.getSupportActionBar().getTabAt(2).select();
        ListView list = (ListView) phone.findViewById(R.id.lvContacts);
        View row = row(list, name);
        int position = list.getPositionForView(row);
        // The click gets the row's adapter position and id, as a tap on it would.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        ContactDetailActivity details = Device.runUntilTop(ContactDetailActivity.class);
        // 500 ms of app time lets the details screen fill its list before the caller reads it.
        Device.run(500);
        return details;
    }

    /** The names the contacts tab marks as favourites. */
    public static List<String> starred(PhoneActivity phone) {
        phone.getSupportActionBar().getTabAt(2).select();
        Device.run(1000);
        ListView list = (ListView) phone.findViewById(R.id.lvContacts);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only laid-out rows are read; a row counts as a favourite when its favourite mark is
            // visible.
            if (list.getChildAt(i).findViewById(R.id.ivFavorite).getVisibility() == View.VISIBLE) {
                names.add(((TextView) list.getChildAt(i).findViewById(R.id.tvName)).getText().toString());
            }
        }
        return names;
    }

    @Test
    public void listAndDetailsWithCostAndCall() throws Exception {
        Device.boot();
        PhoneActivity phone = Device.login("carol", "carol123");
        Device.syncContacts();
        // favourites first and marked: the server supports them
        assertEquals(Collections.singletonList("Alice Smith"), starred(phone));
        View tab = (View) phone.findViewById(R.id.lvContacts).getParent();
        // The own number's line comes first, then the favourite, then the other names.
        assertEquals(Arrays.asList("My number: 1003", "Alice Smith", "Bob Brown", "Pizza place"), Device.texts(tab));
        ContactDetailActivity details = open(phone, "Pizza place");
        assertEquals(View.VISIBLE, details.findViewById(R.id.rtuclient_icon).getVisibility());
        ListView numbers = (ListView) details.findViewById(R.id.contact_details_list);
        assertEquals(Arrays.asList("74951234567", "Company", "Pizza place"), Device.texts(numbers));
        details.findViewById(R.id.contact_phones_cdr_btn).performClick();
        // The cost button fills in a cost that shows in the numbers list.
        assertTrue(Device.runUntil(() -> Device.texts(numbers).contains("1.20")));
        row(numbers, "74951234567").findViewById(R.id.contact_details_call).performClick();
        Device.runUntilTop(CallActivity.class);
        // The engine's remote address carries the number the row called.
        assertEquals("74951234567", SoftphoneManager.get(phone).getLC().getRemoteAddress().getUserName());
    }

    @Test
    public void ringtoneSetAndRemovedFromMenu() throws Exception {
        Device.boot();
        PhoneActivity phone = Device.login("carol", "carol123");
        Device.syncContacts();
        ContactDetailActivity details = open(phone, "Bob Brown");
        shadowOf(details).clickMenuItem(R.id.menu_change_ringtone);
        Device.run(100);
        // Device keeps intents for other apps' activities in external; the last one is the
        // ringtone picker.
        Intent pick = Device.external.get(Device.external.size() - 1);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The picker's result is handed back by hand with a media URI.
        shadowOf(details).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/internal/audio/media/7")));
        // The details intent's data is the contact's URI, where the ringtone is stored.
        assertEquals("content://media/internal/audio/media/7", ringtone(details.getIntent().getData()));
        shadowOf(details).clickMenuItem(R.id.menu_remove_ringtone);
        assertEquals(null, ringtone(details.getIntent().getData()));
    }

    private static String ringtone(Uri contact) {
        // Reads the contact's custom ringtone column, which is null once the ringtone is removed.
        try (Cursor c = Device.app().getContentResolver().query(contact, new String[] {Contacts.CUSTOM_RINGTONE}, null, null, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }
}
