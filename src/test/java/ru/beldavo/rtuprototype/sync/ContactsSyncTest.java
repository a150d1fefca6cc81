package ru.beldavo.rtuprototype.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.obvovio.mayakmobile.demo.R;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.beldavo.rtuprototype.ContactDetailActivity;
import ru.beldavo.rtuprototype.ContactsTest;
import ru.beldavo.rtuprototype.Device;
import ru.beldavo.rtuprototype.PhoneActivity;
import ru.beldavo.rtuprototype.integration.ContactEditTest;
import ru.beldavo.rtuprototype.integration.InsertNewContact;
import ru.beldavo.rtuprototype.model.ContactsCache;
import stubserver.StubServer;

/** The contacts sync with the server, both ways, and the server's favourites. */
@RunWith(RobolectricTestRunner.class)
public class ContactsSyncTest {
    /** Carol's contacts as the server keeps them. */
    private static String server() throws Exception {
        return StubServer.start().contacts("1003");
    }

    /** Picks the item in the menu of the contact's details screen; back to the main screen. */
    private static void menu(PhoneActivity phone, String name, int item) {
        ContactDetailActivity details = ContactsTest.open(phone, name);
        shadowOf(details).clickMenuItem(item);
        Device.run(500);
        if (Device.top() == details) {
            Device.back();
        }
        Device.runUntilTop(PhoneActivity.class);
    }

    @Test
    public void serverContactComesDownAndLocalOneGoesUp() throws Exception {
        Device.boot();
        PhoneActivity phone = Device.login("carol", "carol123");
        Device.syncContacts();
        // the company is in the vCard only
        assertTrue(Device.texts(ContactsTest.open(phone, "Pizza place")).containsAll(Arrays.asList("74951234567", "Company")));

        ContactEditTest.add(phone, "Ivan", "Petrov", "Acme", "5550100");
        // the app's own store gives the new contact's name for its number
        assertEquals("Ivan Petrov", ContactsCache.getDisplayNameByNumber(phone, "5550100"));
        Device.syncContacts();
        assertTrue(server(), server().contains("Ivan Petrov 5550100 {Contacts} BEGIN:VCARD|VERSION:3.0|N:Petrov;Ivan;;;"));
        assertTrue(server().contains("ORG:Acme"));
    }

    @Test
    public void editedAndDeletedContactsReachServer() throws Exception {
        Device.boot();
        PhoneActivity phone = Device.login("carol", "carol123");
        Device.syncContacts();
        shadowOf(ContactsTest.open(phone, "Bob Brown")).clickMenuItem(R.id.menu_edit_contact);
        InsertNewContact form = Device.runUntilTop(InsertNewContact.class);
        ContactEditTest.fill(form, "Bob", "Brown", "Brown Plumbing", "1002", "5550102");
        shadowOf(form).clickMenuItem(R.id.menu_save);
        Device.runUntilTop(ContactDetailActivity.class);
        Device.back();
        menu(phone, "Pizza place", R.id.menu_delete_contact);
        Device.syncContacts();
        assertTrue(server(), server().contains("Bob Brown 1002 {Company} BEGIN:VCARD|VERSION:3.0|N:Brown;Bob;;;|FN:Bob Brown|"
                + "ORG:Brown Plumbing|TEL;TYPE=CELL:1002|TEL;TYPE=OTHER:5550102|"));
        assertFalse(server().contains("Pizza place"));
        phone.getSupportActionBar().getTabAt(2).select();
        Device.run(1000);
        assertFalse(Device.texts(phone).contains("Pizza place"));
    }

    /** The server's "Favorite" group is found by its name, and contacts join and leave it by its guid. */
    @Test
    public void favouritesFollowServerGroup() throws Exception {
        Device.boot();
        PhoneActivity phone = Device.login("carol", "carol123");
        Device.syncContacts();
        assertEquals(Collections.singletonList("Alice Smith"), ContactsTest.starred(phone));
        menu(phone, "Bob Brown", R.id.menu_favorite);
        menu(phone, "Alice Smith", R.id.menu_unfavorite);
        Device.syncContacts();
        assertTrue(server(), server().contains("Alice Smith 1001 {Company}") && server().contains("Bob Brown 1002 {Favorite Company}"));
        Device.syncContacts();
        assertEquals(Collections.singletonList("Bob Brown"), ContactsTest.starred(phone));
    }

    /** Every seeded user has the groups the app relies on: a contact bob stars stays starred and joins his "Favorite". */
    @Test
    public void favouriteKeptForOtherUser() throws Exception {
        Device.boot();
        PhoneActivity phone = Device.login("bob", "bob12345");
        ContactEditTest.add(phone, "Ivan", "Petrov", "", "5550100");
        Device.back();
        Device.syncContacts();
        menu(phone, "Ivan Petrov", R.id.menu_favorite);
        Device.syncContacts();
        Device.syncContacts();
        assertEquals(Collections.singletonList("Ivan Petrov"), ContactsTest.starred(phone));
        String bob = StubServer.start().contacts("1002");
        assertTrue(bob, bob.contains("Ivan Petrov 5550100 {Contacts Favorite}"));
    }
}
