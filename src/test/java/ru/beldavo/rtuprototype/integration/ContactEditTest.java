package ru.beldavo.rtuprototype.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.obvovio.mayakmobile.demo.R;
import com.soundcloud.android.crop.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.beldavo.rtuprototype.ContactDetailActivity;
import ru.beldavo.rtuprototype.ContactsTest;
import ru.beldavo.rtuprototype.Device;
import ru.beldavo.rtuprototype.PhoneActivity;
import ru.beldavo.rtuprototype.model.contacts.ContactsContentProvider;

/** A contact added, edited and deleted through InsertNewContact. */
@RunWith(RobolectricTestRunner.class)
public class ContactEditTest {
    /** Fills the form: names, company, then the main number and the extra ones. */
    public static void fill(InsertNewContact form, String first, String last, String company, String... numbers) {
        ((EditText) form.findViewById(R.id.edFirstName)).setText(first);
        ((EditText) form.findViewById(R.id.edLastName)).setText(last);
        ((EditText) form.findViewById(R.id.edCompany)).setText(company);
        for (int i = 0; i < numbers.length; i++) {
            ((EditText) form.findViewById(i)).setText(numbers[i]);
        }
    }

    /** Adds a contact from the main screen's menu; returns the details screen it opens. */
    public static ContactDetailActivity add(PhoneActivity phone, String first, String last, String company, String... numbers) {
        shadowOf(phone).clickMenuItem(R.id.menu_add_contact);
        InsertNewContact form = Device.runUntilTop(InsertNewContact.class);
        fill(form, first, last, company, numbers);
        shadowOf(form).clickMenuItem(R.id.menu_save);
        return Device.runUntilTop(ContactDetailActivity.class);
    }

    /** The photo dialog's item tapped: the intent the app sends to the gallery or the camera. */
    private static Intent photoIntent(InsertNewContact form, int item) {
        form.findViewById(R.id.ivPhoto).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, item, item);
        Device.run(100);
        return Device.external.get(Device.external.size() - 1);
    }

    /** The result handed back to the form, the picture is cropped in the crop screen. */
    private static void cropPhoto(InsertNewContact form, Intent request, Intent result) {
        shadowOf(form).receiveResult(request, Activity.RESULT_OK, result);
        CropImageActivity crop = Device.runUntilTop(CropImageActivity.class);
        // Done works once the crop frame shows over the picture
        assertTrue(Device.runUntil(() -> crop.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick() && crop.isFinishing()));
        Device.runUntilTop(InsertNewContact.class);
    }

    /** Picks a plain blue picture in the gallery and crops it in the crop screen. */
    private static void pickPhoto(InsertNewContact form) throws Exception {
        Intent pick = photoIntent(form, 0);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File png = new File(form.getCacheDir(), "picked.png");
        Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        cropPhoto(form, pick, new Intent().setData(Uri.fromFile(png)));
    }

    /** Takes a plain green picture with the camera, where the app asked for it, and crops it. */
    private static void takePhoto(InsertNewContact form) throws Exception {
        Intent capture = photoIntent(form, 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GREEN);
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        cropPhoto(form, capture, null);
    }

    /** The picture a photo view ends on: a loaded photo fades in over the placeholder, as its top layer. */
    private static Bitmap shown(ImageView view) {
        Drawable drawable = view.getDrawable();
        if (drawable instanceof TransitionDrawable) {
            drawable = ((TransitionDrawable) drawable).getDrawable(1);
        }
        return ((BitmapDrawable) drawable).getBitmap();
    }

    @Test
    public void addEditDelete() throws Exception {
        Device.boot();
        PhoneActivity phone = Device.login("carol", "carol123");
        shadowOf(phone).clickMenuItem(R.id.menu_add_contact);
        InsertNewContact form = Device.runUntilTop(InsertNewContact.class);
        fill(form, "Ivan", "Petrov", "Acme");
        shadowOf(form).clickMenuItem(R.id.menu_save); // no number: refused
        Device.run(500);
        assertEquals(form, Device.top());
        View refusal = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        assertTrue(Device.texts(refusal).contains(form.getString(R.string.empty_phone_number_error_string)));
        fill(form, "Ivan", "Petrov", "Acme", "5550100", "5550101");
        pickPhoto(form);
        shadowOf(form).clickMenuItem(R.id.menu_save);
        ContactDetailActivity details = Device.runUntilTop(ContactDetailActivity.class);
        // the picked picture in place of the placeholder (Robolectric's MediaStore hands the app a blank bitmap for it)
        ImageView photo = (ImageView) details.findViewById(R.id.contact_image);
        Bitmap placeholder = ((BitmapDrawable) details.getResources().getDrawable(R.drawable.ic_contact_picture_180_holo_light)).getBitmap();
        assertTrue(Device.runUntil(() -> !shown(photo).sameAs(placeholder)));
        ContactsTest.row((ListView) details.findViewById(R.id.contact_details_list), "5550101");
        assertTrue(Device.texts(details).containsAll(Arrays.asList("Ivan Petrov", "5550100", "Acme")));

        shadowOf(details).clickMenuItem(R.id.menu_edit_contact);
        form = Device.runUntilTop(InsertNewContact.class);
        assertEquals("5550101", ((EditText) form.findViewById(1)).getText().toString());
        fill(form, "Ivan", "Sidorov", "Globex");
        form.findViewById(R.id.ivPhoto).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2); // Remove photo
        shadowOf(form).clickMenuItem(R.id.menu_save);
        Device.runUntilTop(ContactDetailActivity.class);
        assertTrue(Device.runUntil(() -> Device.texts(details).containsAll(Arrays.asList("Ivan Sidorov", "Globex"))));
        // the placeholder again, on the same screen
        assertTrue(Device.runUntil(() -> shown(photo).sameAs(placeholder)));

        shadowOf(details).clickMenuItem(R.id.menu_edit_contact);
        Device.runUntilTop(InsertNewContact.class).findViewById(R.id.btDelete).performClick();
        Device.runUntilTop(PhoneActivity.class);
        phone.getSupportActionBar().getTabAt(2).select();
        Device.run(1000);
        assertFalse(Device.texts(phone).contains("Ivan Sidorov"));

        // a contact with only a company is listed by it, as the device names it; its photo from the camera
        shadowOf(phone).clickMenuItem(R.id.menu_add_contact);
        form = Device.runUntilTop(InsertNewContact.class);
        fill(form, "", "", "Globex", "5550400");
        takePhoto(form);
        shadowOf(form).clickMenuItem(R.id.menu_save);
        ContactDetailActivity company = Device.runUntilTop(ContactDetailActivity.class);
        ImageView taken = (ImageView) company.findViewById(R.id.contact_image);
        assertTrue(Device.runUntil(() -> !shown(taken).sameAs(placeholder)));
        // saved again with its photo: the photo is replaced, not added a second time
        shadowOf(company).clickMenuItem(R.id.menu_edit_contact);
        shadowOf(Device.runUntilTop(InsertNewContact.class)).clickMenuItem(R.id.menu_save);
        Device.runUntilTop(ContactDetailActivity.class);
        try (Cursor c = company.getContentResolver().query(Data.CONTENT_URI, null, Data.MIMETYPE + " = ?", new String[] {Photo.CONTENT_ITEM_TYPE}, null)) {
            assertEquals(1, c.getCount());
        }
        Device.back();
        Device.runUntilTop(PhoneActivity.class);
        ContactsTest.row((ListView) phone.findViewById(R.id.lvContacts), "Globex");
    }

    /** The app's own store keeps each contact added, with its numbers, as the contacts provider does. */
    @Test
    public void eachAddedContactReachesAppStore() throws Exception {
        Device.boot();
        PhoneActivity phone = Device.login("carol", "carol123");
        add(phone, "Ivan", "Petrov", "", "5550100");
        add(phone, "Olga", "Petrova", "", "5550200", "5550201");
        Uri all = Uri.parse("content://" + ContactsContentProvider.getDeclaredAuthority(phone) + "/all");
        List<String> names = new ArrayList<String>();
        try (Cursor c = phone.getContentResolver().query(all, new String[] {"name"}, null, null, "name")) {
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
        }
        assertEquals(Arrays.asList("Ivan Petrov", "Olga Petrova"), names);
        List<String> numbers = new ArrayList<String>();
        try (Cursor c = phone.getContentResolver().query(all, new String[] {"name", "attr"}, null, null, null)) {
            while (c.moveToNext()) {
                numbers.add(c.getString(0) + " " + c.getString(1));
            }
        }
        assertTrue(numbers.toString(), numbers.containsAll(Arrays.asList("Ivan Petrov 5550100", "Olga Petrova 5550200", "Olga Petrova 5550201")));
    }

    /** Saving a contact leaves the stars of the others as they are (the favourite Alice Smith keeps hers). */
    @Test
    public void savingContactKeepsOtherStars() throws Exception {
        Device.boot();
        PhoneActivity phone = Device.login("carol", "carol123");
        Device.syncContacts();
        shadowOf(ContactsTest.open(phone, "Pizza place")).clickMenuItem(R.id.menu_edit_contact);
        shadowOf(Device.runUntilTop(InsertNewContact.class)).clickMenuItem(R.id.menu_save);
        Device.runUntilTop(ContactDetailActivity.class);
        Device.back();
        assertEquals(Arrays.asList("Alice Smith"), ContactsTest.starred(phone));
    }
}
