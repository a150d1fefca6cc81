/*
 * Serves contact URIs for the contacts content provider on top of the ContactsDbHelper database.
 * initMatcher maps each URI to a code, and each operation switches on that code. query reads
 * joined contacts and vcards rows, adding contact_attrs when an attribute column is requested.
 * insert writes a contacts row and its vcard in one transaction, update and delete act on one
 * contact addressed by id, and openFile returns a descriptor for a per-contact photo file. Callers
 * name columns through a fixed projection map rather than naming tables, and most failures are
 * rethrown as IllegalArgumentException carrying the URI.
 */
package ru.beldavo.rtuprototype.model.contacts.db;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.beldavo.rtuprototype.model.contacts.ContactsContentProvider;
import ru.beldavo.rtuprototype.model.contacts.RtuContactsContract;
import ru.beldavo.rtuprototype.model.contacts.util.ContactsValueExtractor;
import ru.beldavo.rtuprototype.model.contacts.util.RequestHelper;

public class ContactsDelegate extends ContactsContentProvider.Delegate {
    /**
     * Maps each public column name a caller may request to a table-qualified source built by
     * makeFullSelectionArg(table, column, alias). Several names resolve to same-named columns in
     * different tables: contact_change_time comes from contacts.remote_change_time, and
     * vcard_change_time comes from vcards.remote_change_time.
     */
    private static final Map<String, String> EXTENDED_PROJECTION_MAP;
    /**
     * Used when the caller passes a null projection; it holds no attribute columns, so a default
     * query never joins contact_attrs.
     */
    private static final String[] DEFAULT_PROJECTION;
    private static final List<String> EXTENDED_FIELDS;

    static {
        final Map<String, String> map = new HashMap<>();
        map.put("id", makeFullSelectionArg("contacts", "id", "id"));
        map.put("guid", makeFullSelectionArg("contacts", "guid", "guid"));
        map.put("name", makeFullSelectionArg("contacts", "name", "name"));
        map.put("first_name", makeFullSelectionArg("vcards", "first_name", "first_name"));
        map.put("last_name", makeFullSelectionArg("vcards", "last_name", "last_name"));
        map.put("company", makeFullSelectionArg("vcards", "company", "company"));
        map.put("number", makeFullSelectionArg("contacts", "number", "number"));
        map.put("contact_change_time", makeFullSelectionArg("contacts", "remote_change_time", "contact_change_time"));
        map.put("vcard_change_time", makeFullSelectionArg("vcards", "remote_change_time", "vcard_change_time"));
        map.put("contact_local_sync", makeFullSelectionArg("contacts", "local_sync", "contact_local_sync"));
        map.put("vcard_local_sync", makeFullSelectionArg("vcards", "local_sync", "vcard_local_sync"));
        map.put("attr_id", makeFullSelectionArg("contact_attrs", "id", "attr_id"));
        map.put("mimetype", makeFullSelectionArg("contact_attrs", "mimetype", "mimetype"));
        map.put("attr", makeFullSelectionArg("contact_attrs", "attr", "attr"));
        map.put("attr_flags", makeFullSelectionArg("contact_attrs", "flags", "attr_flags"));
        map.put("attr_change_time", makeFullSelectionArg("contact_attrs", "remote_change_time", "attr_change_time"));
        map.put("attr_local_sync", makeFullSelectionArg("contact_attrs", "local_sync", "attr_local_sync"));
        EXTENDED_PROJECTION_MAP = Collections.unmodifiableMap(map);
    }

    static {
        DEFAULT_PROJECTION = new String[] { "id", "guid", "name", "first_name", "last_name",
                "company", "number", "contact_change_time", "vcard_change_time", "contact_local_sync", "vcard_local_sync" };
    }

    static {
        // Requesting any of these columns makes the query join contact_attrs as well
        EXTENDED_FIELDS = Arrays.asList(new String[] { "attr_id", "mimetype", "attr", "attr_flags", "attr_change_time", "attr_local_sync" });
    }

    public ContactsDelegate(Context context, String authority, ContactsDbHelper dbHelper) {
        super(context, authority, dbHelper);
    }

    @Override
    protected void initMatcher() {
        // query, insert, update, delete and openFile switch on these codes: 1 for the all path, 2
        // for the contact path, 6 for a single contact by id and 11 for a photo. Any other URI
        // reaches their default branches.
        mUriMatcher.addURI(mAuthority, "all", 1);
        mUriMatcher.addURI(mAuthority, "contact", 2);
        mUriMatcher.addURI(mAuthority, RtuContactsContract.MATCHER_PATH_CONTACT, 6);
        mUriMatcher.addURI(mAuthority, RtuContactsContract.MATCHER_PATH_CONTACT_PHOTO, 11);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            String limit = null;

            if (projection == null) {
                projection = DEFAULT_PROJECTION;
            }

            switch (mUriMatcher.match(uri)) {
                case 1:
                    break;

                // The contact path returns at most the first matching row, whatever the selection.
                case 2:
                    limit = "1";
                    break;

                // The id from the URI's last segment is ANDed in front of any caller selection,
                // which is wrapped in parentheses so an OR inside it cannot bypass the id filter.
                // For example, a URI ending in 42 with selection name = ? becomes id = 42 AND
                // (name = ?).
                case 6:
                    if (selection == null) {
                        selection = String.format(Locale.ROOT, "%s = %d", "id", ContentUris.parseId(uri));
                    } else {
                        selection = String.format(Locale.ROOT, "%s = %d AND (%s)", "id", ContentUris.parseId(uri), selection);
                    }
                    limit = "1";
                    break;

                // Photo URIs match but only openFile serves them, so query rejects them like
                // unknown URIs; the catch below rewraps this throw as Invalid URI.
                case 11:
                default:
                    throw new IllegalArgumentException("Unsupported URI: " + uri.toString());
            }

            final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            queryBuilder.setProjectionMap(EXTENDED_PROJECTION_MAP);

            // Extended mode adds an inner join to contact_attrs, giving one row per attribute and
            // dropping contacts that have no attribute row. Basic mode gives one row per contact
            // that has a vcard, because the vcards join is also inner.
            if (isInExtendedMode(projection)) {
                // Expands to contacts INNER JOIN vcards ON contacts.id = vcards.contact_id INNER
                // JOIN contact_attrs ON contacts.id = contact_attrs.contact_id.
                queryBuilder.setTables(String.format("%1$s INNER JOIN %2$s ON %1$s.%4$s = %2$s.%5$s INNER JOIN %3$s ON %1$s.%4$s = %3$s.%6$s",
                        "contacts", "vcards", "contact_attrs", "id",
                        "contact_id", "contact_id"));
            } else {
                queryBuilder.setTables(String.format("%1$s INNER JOIN %2$s ON %1$s.%3$s = %2$s.%4$s",
                        "contacts", "vcards", "id", "contact_id"));
            }

            // No grouping or having is applied; limit stays null for the all path, so every
            // matching row comes back.
            return queryBuilder.query(mHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder, limit);
        } catch (final Exception ex) {
            // Every failure in the try, including the Unsupported URI thrown above and SQL errors,
            // reaches the caller as IllegalArgumentException with the original exception as its
            // cause.
            throw new IllegalArgumentException("Invalid URI: " + uri.toString(), ex);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        try {
            switch (mUriMatcher.match(uri)) {
                // Only the contact path accepts inserts; the returned URI addresses the new row by
                // its generated id.
                case 2:
                    return insertNewContact(values);

                default:
                    throw new IllegalArgumentException("Unsupported URI: " + uri.toString());
            }
        } catch (final Exception ex) {
            throw new IllegalArgumentException("Invalid URI: " + uri.toString(), ex);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // getWritableDatabase and beginTransaction run before the try, so their failures propagate
        // unwrapped; endTransaction in finally rolls back unless setTransactionSuccessful was
        // reached.
        final SQLiteDatabase db = mHelper.getWritableDatabase();
        int affectedRows = -1;

        db.beginTransaction();

        try {
            switch (mUriMatcher.match(uri)) {
                case 6:
                    if (selection == null) {
                        selection = String.format(Locale.ROOT, "%s = %d", "id", ContentUris.parseId(uri));
                    } else {
                        selection = String.format(Locale.ROOT, "%s = %d AND (%s)", "id", ContentUris.parseId(uri), selection);
                    }

                    // Only the contacts row is deleted directly; the vcards, attribute and
                    // group-link tables declare ON DELETE CASCADE against it, and the returned
                    // count covers contacts rows only.
                    affectedRows = db.delete("contacts", selection, selectionArgs);
                    db.setTransactionSuccessful();
                    break;

                default:
                    throw new IllegalArgumentException("Unsupported URI: " + uri.toString());
            }
        } catch (final Exception ex) {
            throw new IllegalArgumentException("Invalid URI: " + uri.toString(), ex);
        } finally {
            db.endTransaction();
        }

        // The initial -1 is not returned, because every path that leaves affectedRows unset throws
        // first.
        return affectedRows;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = mHelper.getWritableDatabase();
        int affectedRows = -1;

        db.beginTransaction();

        try {
            switch (mUriMatcher.match(uri)) {
                case 6:
                    if (selection == null) {
                        selection = String.format(Locale.ROOT, "%s = %d", "id", ContentUris.parseId(uri));
                    } else {
                        selection = String.format(Locale.ROOT, "%s = %d AND (%s)", "id", ContentUris.parseId(uri), selection);
                    }
                    // Only name, guid, number and remote_change_time go to the contacts row.
                    // getAsLong returns null when remote_change_time is absent, and unboxing that
                    // null into a long throws, so an update without it is rejected.
                    final ContentValues contactValues = new ContentValues();
                    final String fName = values.getAsString("name");
                    final String guid = values.getAsString("guid");
                    final String number = values.getAsString("number");
                    final long contactChangeTime = values.getAsLong("remote_change_time");

                    contactValues.put("name", fName);
                    contactValues.put("guid", guid);
                    contactValues.put("number", number);
                    contactValues.put("remote_change_time", contactChangeTime);

                    // name is removed before the remaining values are applied to vcards, since
                    // vcards has no name column.
                    values.remove("name");

                    affectedRows = db.update("contacts", contactValues, selection, selectionArgs);
                    // The vcard is touched only when the contacts update matched a row. It is
                    // keyed by the URI id alone, ignoring the caller's selection, and its row
                    // count is not returned.
                    if (affectedRows > 0) {
                        db.update("vcards", values, String.format(Locale.ROOT, "%s = %d", "contact_id", ContentUris.parseId(uri)), null);
                    }
                    db.setTransactionSuccessful();
                    break;

                default:
                    throw new IllegalArgumentException("Unsupported URI: " + uri.toString());
            }
        } catch (final Exception ex) {
            throw new IllegalArgumentException("Invalid URI: " + uri.toString(), ex);
        } finally {
            db.endTransaction();
        }

        return affectedRows;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        switch (mUriMatcher.match(uri)) {
            case 11:
                // The second path segment is parsed as the contact id; a missing or non-numeric
                // segment throws inside the try and surfaces as Invalid URI.
                final List<String> path = uri.getPathSegments();
                int accessMode = 0;

                try {
                    long id = Long.parseLong(path.get(1));
                    File externalFilesDir = mContext.getExternalFilesDir(null);

                    if (externalFilesDir == null) {
                        throw new FileNotFoundException("Can't find external files directory");
                    }

                    // Photos are stored as files named after the id in the app's external files
                    // directory, for example id 42 gives 42.photo.
                    File photo = new File(externalFilesDir, String.format("%d.photo", id));

                    // Only the modes r, rw and rwt are accepted. The writable modes add
                    // MODE_CREATE only when the file is missing, and rwt also truncates. Opening a
                    // missing file with r therefore makes open throw FileNotFoundException, which
                    // the catch wraps.
                    if ("r".equals(mode)) {
                        accessMode = ParcelFileDescriptor.MODE_READ_ONLY;
                    } else if ("rw".equals(mode)) {
                        accessMode = ParcelFileDescriptor.MODE_READ_WRITE;

                        if (!photo.exists()) {
                            accessMode |= ParcelFileDescriptor.MODE_CREATE;
                        }
                    } else if ("rwt".equals(mode)) {
                        accessMode = ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_TRUNCATE;

                        if (!photo.exists()) {
                            accessMode |= ParcelFileDescriptor.MODE_CREATE;
                        }
                    } else {
                        throw new IllegalArgumentException("Invalid file access mode: " + mode);
                    }

                    return ParcelFileDescriptor.open(photo, accessMode);
                } catch (Exception e) {
                    throw new IllegalArgumentException("Invalid URI: " + uri, e);
                }

            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    /**
     * Builds the result URI as the authority plus contact plus the new id, so id 7 gives a URI
     * ending in contact/7. The contacts row and then its vcard are written in one transaction. If
     * either insert returns -1, the throw skips setTransactionSuccessful and endTransaction rolls
     * back the contact as well. Exceptions are not caught here; insert wraps them.
     */
    private Uri insertNewContact(ContentValues values) {
        Uri.Builder builder = RequestHelper.builderFromUri(RtuContactsContract.buildAuthorityUri(mAuthority));
        builder.appendPath("contact");

        final SQLiteDatabase db = mHelper.getWritableDatabase();

        db.beginTransaction();

        try {
            final ContactsValueExtractor extractor = new ContactsValueExtractor(values);
            final ContentValues contactValues = new ContentValues();
            contactValues.put("name", extractor.getName());
            contactValues.put("guid", extractor.getGuid());
            contactValues.put("number", extractor.getNumber());
            contactValues.put("remote_change_time", extractor.getContactChangeTime());
            final long contactId = db.insert("contacts", null, contactValues);

            if (contactId == -1) {
                throw new IllegalArgumentException("Can't insert contact data, query failed");
            }

            builder = ContentUris.appendId(builder, contactId);

            final ContentValues vcardValues = new ContentValues();
            vcardValues.put("contact_id", contactId);
            vcardValues.put("first_name", extractor.getFirstName());
            vcardValues.put("last_name", extractor.getLastName());
            vcardValues.put("company", extractor.getCompany());
            // The same number is stored in both the contacts row and the vcard row.
            vcardValues.put("number", extractor.getNumber());
            vcardValues.put("remote_change_time", extractor.getVCardChangeTime());

            if (db.insert("vcards", null, vcardValues) == -1) {
                throw new IllegalArgumentException("Can't insert vcard data, query failed");
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return builder.build();
    }

    /**
     * Returns true as soon as any requested column is in EXTENDED_FIELDS; a null array counts as
     * basic mode.
     */
    private boolean isInExtendedMode(String[] columns) {
        if (columns == null) {
            return false;
        }

        for (String column : columns) {
            if (EXTENDED_FIELDS.contains(column)) {
                return true;
            }
        }

        return false;
    }
}
