/*
 * Keeps an in-memory SQLite model of the contacts provider and answers content-resolver calls from
 * it. Each call first turns its URI into a Target through target(): a view to read, a table to
 * write, and a condition with bound values. and() and args() then merge that Target with the
 * caller's selection. Every insert, update and delete ends in changed(), which recomputes all raw
 * contact names and all contacts, drops empty contacts and notifies the authority root. The
 * cursors from query() watch that same root, so they hear every write.
 */
package ru.beldavo.rtuprototype;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The device's contacts provider (com.android.contacts), which Robolectric does not have: a plain
 * stand-in over SQLite, registered by Device.boot(). It keeps raw contacts, their data rows, groups
 * and the aggregate contacts with lookup keys, and serves the URIs the app uses (contacts, lookup,
 * raw contacts, data, phones, phone lookup, groups, settings, aggregation exceptions, photos) with
 * the rules the app relies on: each raw contact is a contact of its own unless an aggregation
 * exception keeps two together; a contact's name comes from its name row (else its company, else
 * its number), its star and ringtone reach its raw contacts; a delete by the app only marks a raw
 * contact deleted (and drops it from its contact), a delete by a sync adapter removes it.
 */
public class DeviceContacts extends ContentProvider {
    private static final String NAME = StructuredName.CONTENT_ITEM_TYPE, PHONE = Phone.CONTENT_ITEM_TYPE,
            PHOTO = Photo.CONTENT_ITEM_TYPE, ORGANIZATION = Organization.CONTENT_ITEM_TYPE;
    private static final String PHOTO_URI = "'content://com.android.contacts/contacts/' || _id || '/";
    /**
     * SQL that strips spaces, dashes and parentheses from data1, so "+7 (912) 345-67-89" becomes
     * "+79123456789"; other characters such as dots stay in place.
     */
    private static final String DIGITS = "replace(replace(replace(replace(data1, ' ', ''), '-', ''), '(', ''), ')', '')";
    /**
     * view_data joins data to raw_contacts and view_contacts with inner joins, so data of a raw
     * contact whose contact_id is NULL (a raw contact the app deleted) drops out of every read.
     * view_phone_lookup gives one row per phone number, with the contact id as _id.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, account_name TEXT,"
                    + " account_type TEXT, sync1 TEXT, sync2 TEXT, sync3 TEXT,"
                    + " deleted INTEGER NOT NULL DEFAULT 0, dirty INTEGER NOT NULL DEFAULT 0, starred INTEGER NOT NULL DEFAULT 0,"
                    + " custom_ringtone TEXT, display_name TEXT, display_name_alt TEXT)",
            "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL,"
                    + " is_primary INTEGER NOT NULL DEFAULT 0, is_super_primary INTEGER NOT NULL DEFAULT 0, data1 TEXT, data2 TEXT,"
                    + " data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT,"
                    + " data11 TEXT, data12 TEXT, data13 TEXT, data14 TEXT, data15 BLOB, data_sync1 TEXT)",
            "CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT, display_name TEXT, display_name_alt TEXT,"
                    + " starred INTEGER NOT NULL DEFAULT 0, custom_ringtone TEXT, has_phone_number INTEGER NOT NULL DEFAULT 0,"
                    + " photo_id INTEGER)",
            "CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT, title TEXT,"
                    + " group_visible INTEGER NOT NULL DEFAULT 0, sync1 TEXT)",
            "CREATE TABLE settings (account_name TEXT, account_type TEXT, ungrouped_visible INTEGER, should_sync INTEGER)",
            "CREATE VIEW view_contacts AS SELECT *, display_name AS sort_key, display_name_alt AS sort_key_alt,"
                    + " CASE WHEN photo_id IS NULL THEN NULL ELSE " + PHOTO_URI + "photo' END AS photo_thumb_uri,"
                    + " CASE WHEN photo_id IS NULL THEN NULL ELSE " + PHOTO_URI + "display_photo' END AS photo_uri FROM contacts",
            "CREATE VIEW view_data AS SELECT d.*, r.contact_id, r.account_name, r.account_type, r.deleted, c.lookup,"
                    + " c.display_name, c.display_name_alt, c.sort_key, c.sort_key_alt, c.starred, c.custom_ringtone,"
                    + " c.has_phone_number, c.photo_id, c.photo_thumb_uri, c.photo_uri, " + DIGITS + " AS digits"
                    + " FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id JOIN view_contacts c ON c._id = r.contact_id",
            "CREATE VIEW view_phone_lookup AS SELECT contact_id AS _id, lookup, display_name, starred, custom_ringtone,"
                    + " has_phone_number, photo_id, photo_thumb_uri, photo_uri, data1 AS number, data2 AS type, data3 AS label,"
                    + " digits FROM view_data WHERE mimetype = '" + PHONE + "'"};

    /**
     * In-memory database from onCreate(); its contents last only as long as this provider
     * instance.
     */
    private SQLiteDatabase mDb;

    /** Adds a contact to the user's phone book, in no account, as the contacts app does. */
    public static void addPhoneBookContact(String name, String number) throws Exception {
        // Three inserts in one batch; the back reference 0 fills each data row's raw_contact_id
        // with the id returned by the first insert.
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValue(RawContacts.ACCOUNT_TYPE, null).build());
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, NAME).withValue(StructuredName.DISPLAY_NAME, name).build());
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, PHONE).withValue(Phone.NUMBER, number).withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
        Device.app().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
    }

    @Override
    public boolean onCreate() {
        // A null path makes SQLite keep the database in memory only.
        mDb = SQLiteDatabase.create(null);
        for (String sql : SCHEMA) {
            mDb.execSQL(sql);
        }
        return true;
    }

    /** The rows a URI names: the view to read, the table to write, and a condition with its values. */
    private static final class Target {
        String view, table, where;
        final List<String> args = new ArrayList<String>();

        Target(String view, String table, String where, String... args) {
            this.view = view;
            this.table = table;
            this.where = where;
            this.args.addAll(Arrays.asList(args));
        }
    }

    /**
     * Maps path segments to a Target. Any segments after the first are ignored for groups and
     * settings, so a row id there does not narrow the rows.
     */
    private Target target(Uri uri) {
        List<String> p = uri.getPathSegments();
        String first = p.isEmpty() ? "" : p.get(0);
        int n = p.size();
        switch (first) {
            case "contacts": {
                if (n == 1) {
                    return new Target("view_contacts", "contacts", null);
                }
                String id = p.get(1);
                int next = 2;
                // Example: for contacts/lookup/r7/3 the id is that of the contact whose lookup is
                // r7 if one exists, else 3; a fifth segment "data" then selects its data rows.
                if (id.equals("lookup")) { // lookup/KEY/ID: the contact with the key, else the one with the id
                    String found = firstValue("SELECT _id FROM contacts WHERE lookup = ?", p.get(2));
                    id = found != null ? found : p.get(3);
                    next = 4;
                }
                // Paths such as contacts/5/photo or contacts/5/display_photo land here too and
                // select contact 5, which openFile() relies on.
                return n > next && p.get(next).equals("data") ? new Target("view_data", "data", "contact_id = ?", id)
                        : new Target("view_contacts", "contacts", "_id = ?", id);
            }
            case "raw_contacts": {
                if (n == 1) {
                    return new Target("raw_contacts", "raw_contacts", null);
                }
                return n > 2 && p.get(2).equals("data") ? new Target("view_data", "data", "raw_contact_id = ?", p.get(1))
                        : new Target("raw_contacts", "raw_contacts", "_id = ?", p.get(1));
            }
            case "data":
                if (n == 1) {
                    return new Target("view_data", "data", null);
                } else if (!p.get(1).equals("phones")) {
                    return new Target("view_data", "data", "_id = ?", p.get(1));
                } else if (n > 3 && p.get(2).equals("filter")) {
                    String q = p.get(3);
                    return new Target("view_data", "data", "mimetype = ? AND (display_name LIKE ? OR digits LIKE ?)",
                            PHONE, q + "%", "%" + q.replaceAll("[^0-9+]", "") + "%");
                }
                // Reached for data/phones and for any deeper path under it that is not a filter.
                return new Target("view_data", "data", "mimetype = ?", PHONE);
            case "phone_lookup":
                // The number is reduced to digits and + so it can match the digits column of the
                // view.
                return new Target("view_phone_lookup", null, "digits = ?", p.get(1).replaceAll("[^0-9+]", ""));
            case "groups":
                return new Target("groups", "groups", null);
            case "settings":
                return new Target("settings", "settings", null);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * The caller's selection is wrapped in parentheses so that an OR inside it cannot escape the
     * URI's own condition; either part may be null.
     */
    private static String and(String where, String selection) {
        if (where == null) {
            return selection;
        }
        return selection == null ? where : where + " AND (" + selection + ")";
    }

    /**
     * The URI's values come first because its condition comes first in the string built by and(),
     * keeping each ? bound to the right value.
     */
    private static String[] args(Target t, String[] selectionArgs) {
        List<String> all = new ArrayList<String>(t.args);
        if (selectionArgs != null) {
            all.addAll(Arrays.asList(selectionArgs));
        }
        return all.toArray(new String[0]);
    }

    /**
     * Returns the first column of the first row as a string, or null when there is no row or the
     * value is NULL.
     */
    private String firstValue(String sql, String... args) {
        try (Cursor c = mDb.rawQuery(sql, args)) {
            return c.moveToFirst() && !c.isNull(0) ? c.getString(0) : null;
        }
    }

    /**
     * Only the exact text "true" in caller_is_syncadapter counts as a sync adapter.
     */
    private static boolean bySyncAdapter(Uri uri) {
        return "true".equals(uri.getQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Target t = target(uri);
        Cursor c = mDb.query(t.view, projection, and(t.where, selection), args(t, selectionArgs), null, null, sortOrder);
        // Watching the authority root lets the cursor see the notifyChange() that changed() sends
        // after every write, whatever URI was written.
        c.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        Target t = target(uri);
        // insertOrThrow raises an exception on a constraint failure instead of returning -1.
        long id = mDb.insertOrThrow(t.table, null, values);
        if (t.table.equals("raw_contacts")) {
            ContentValues contact = new ContentValues();
            // Every new raw contact gets a contact of its own whose lookup key is "r" followed by
            // the raw id, for example r7 for raw contact 7.
            contact.put("lookup", "r" + id);
            contact.put("contact_id", mDb.insertOrThrow("contacts", null, contact));
            // The lookup is removed so the same values, now holding only the new contact's id, can
            // set contact_id on the raw contact.
            contact.remove("lookup");
            mDb.update("raw_contacts", contact, "_id = ?", new String[]{String.valueOf(id)});
        }
        changed();
        // The id is appended to the URI as given, so inserting into raw_contacts returns
        // raw_contacts/7.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Only the two raw contact ids are read from the values; changed() then drops the contact
        // the first raw contact left if nothing else points to it. The result is 1 whatever rows
        // were hit.
        if (uri.getPathSegments().get(0).equals("aggregation_exceptions")) {
            // the app keeps two raw contacts together: the first joins the second's contact
            mDb.execSQL("UPDATE raw_contacts SET contact_id = (SELECT contact_id FROM raw_contacts WHERE _id = ?) WHERE _id = ?",
                    new Object[]{values.getAsLong(AggregationExceptions.RAW_CONTACT_ID2),
                            values.getAsLong(AggregationExceptions.RAW_CONTACT_ID1)});
            changed();
            return 1;
        }
        Target t = target(uri);
        String where = and(t.where, selection);
        String[] args = args(t, selectionArgs);
        int count;
        if (t.table.equals("contacts")) {
            // the star and the ringtone of a contact are those of its raw contacts
            ContentValues raw = new ContentValues(values);
            raw.put("dirty", 1);
            count = mDb.update("contacts", values, where, args);
            // The subquery reuses the contact condition, so the same values bind to its
            // placeholders in the same order.
            mDb.update("raw_contacts", raw, "contact_id IN (SELECT _id FROM contacts WHERE " + where + ")", args);
        } else {
            if (t.table.equals("raw_contacts") && !bySyncAdapter(uri)) {
                // A sync adapter's update leaves dirty as it sets it, so it can clear the mark;
                // the caller's values object is changed here.
                values.put("dirty", 1);
            }
            count = mDb.update(t.table, values, where, args);
        }
        changed();
        return count;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = target(uri);
        String where = and(t.where, selection);
        String[] args = args(t, selectionArgs);
        int count;
        if (t.table.equals("raw_contacts") && !bySyncAdapter(uri)) {
            ContentValues deleted = new ContentValues();
            deleted.put("deleted", 1);
            deleted.put("dirty", 1);
            deleted.putNull("contact_id");
            // The row stays, marked deleted and dirty; with contact_id NULL it leaves its contact
            // and its data disappears from view_data.
            count = mDb.update("raw_contacts", deleted, where, args);
        } else if (t.table.equals("raw_contacts")) {
            // The data rows go first because their subquery finds the raw contacts only while
            // those rows still exist.
            mDb.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE " + where + ")", args);
            count = mDb.delete("raw_contacts", where, args);
        } else {
            count = mDb.delete(t.table, where, args);
        }
        changed();
        return count;
    }

    /** Recomputes every contact from its raw contacts, then tells the observers. */
    private void changed() {
        // Each ? picks a mimetype; the newest row of that type wins. The bound values follow the
        // order of the placeholders below.
        String nameRow = "FROM data WHERE raw_contact_id = raw_contacts._id AND mimetype = ? ORDER BY _id DESC LIMIT 1";
        // Name order: given and family name from data2 and data3, else the name row's data1, else
        // the company, else the phone number. Example: data2 "Anna" and data3 "Ivanova" give "Anna
        // Ivanova", and the alternate name "Ivanova Anna".
        mDb.execSQL("UPDATE raw_contacts SET display_name = COALESCE("
                + "(SELECT NULLIF(TRIM(COALESCE(data2, '') || ' ' || COALESCE(data3, '')), '') " + nameRow + "),"
                + "(SELECT NULLIF(data1, '') " + nameRow + "), (SELECT NULLIF(data1, '') " + nameRow + "),"
                + " (SELECT data1 " + nameRow + ")),"
                + " display_name_alt = COALESCE((SELECT NULLIF(TRIM(COALESCE(data3, '') || ' ' || COALESCE(data2, '')), '') "
                + nameRow + "), (SELECT NULLIF(data1, '') " + nameRow + "), (SELECT NULLIF(data1, '') " + nameRow + "),"
                + " (SELECT data1 " + nameRow + "))",
                new Object[]{NAME, NAME, ORGANIZATION, PHONE, NAME, NAME, ORGANIZATION, PHONE});
        // NULL contact ids are left out because NOT IN over a list holding a NULL is never true,
        // which would make this delete remove nothing.
        mDb.execSQL("DELETE FROM contacts WHERE _id NOT IN (SELECT contact_id FROM raw_contacts WHERE contact_id IS NOT NULL)");
        String raws = "FROM raw_contacts r WHERE r.contact_id = contacts._id";
        String rows = "FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id WHERE r.contact_id = contacts._id"
                + " AND d.mimetype = ?";
        // The name comes from the contact's oldest raw contact, and the star is set if any raw
        // contact is starred. The photo is the super-primary photo row with a blob, else the
        // newest one; lookup and ringtone stay as they are.
        mDb.execSQL("UPDATE contacts SET display_name = (SELECT display_name " + raws + " ORDER BY r._id LIMIT 1),"
                + " display_name_alt = (SELECT display_name_alt " + raws + " ORDER BY r._id LIMIT 1),"
                + " starred = (SELECT MAX(starred) " + raws + "),"
                + " has_phone_number = EXISTS (SELECT 1 " + rows + "),"
                + " photo_id = (SELECT d._id " + rows + " AND d.data15 IS NOT NULL ORDER BY d.is_super_primary DESC, d._id DESC LIMIT 1)",
                new Object[]{PHONE, PHOTO});
        // The null observer means no observer is skipped, and false asks for no network sync.
        getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null, false);
    }

    /** Photos: contacts/N/photo and display_photo (also through a lookup URI), raw_contacts/N/display_photo. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // For contact URIs the photo is the data row named by photo_id. For other URIs the first
        // segment's id is read as a raw contact, and its first photo row decides, so a NULL blob
        // there counts as no photo.
        Target t = target(uri);
        byte[] photo;
        String sql = t.table.equals("contacts")
                ? "SELECT data15 FROM data WHERE _id = (SELECT photo_id FROM contacts WHERE _id = ?)"
                : "SELECT data15 FROM data WHERE raw_contact_id = ? AND mimetype = ? ORDER BY is_super_primary DESC, _id DESC";
        String[] args = t.table.equals("contacts") ? new String[]{t.args.get(0)} : new String[]{t.args.get(0), PHOTO};
        try (Cursor c = mDb.rawQuery(sql, args)) {
            photo = c.moveToFirst() ? c.getBlob(0) : null;
        }
        if (photo == null) {
            throw new FileNotFoundException("No photo at " + uri);
        }
        try {
            // The mode is not read: the bytes are copied to a file in the cache directory and
            // always opened read-only.
            File file = File.createTempFile("photo", ".img", getContext().getCacheDir());
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(photo);
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            // An IOException is rethrown as FileNotFoundException because that is the only checked
            // exception openFile declares.
            throw new FileNotFoundException(e.toString());
        }
    }
}
