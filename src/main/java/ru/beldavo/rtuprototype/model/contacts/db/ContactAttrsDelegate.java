/*
 * Handles the contact_attrs table for the provider's attribute URIs, using its own UriMatcher with
 * the same codes as the provider. Queries go through SQLiteQueryBuilder with a projection map that
 * renames storage columns to the public names in RtuContactsContract.ContactAttrs. Reads and
 * deletes are restricted to the contact id and the optional attribute id taken from the URI path.
 * Inserts copy extracted values into one row and return a URI that ends in the new row id. Deletes
 * run the same query first to collect matching ids, then remove each id in one transaction.
 */
package ru.beldavo.rtuprototype.model.contacts.db;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.beldavo.rtuprototype.model.contacts.ContactsContentProvider;
import ru.beldavo.rtuprototype.model.contacts.RtuContactsContract;
import ru.beldavo.rtuprototype.model.contacts.util.ContactAttrsValueExtractor;
import ru.beldavo.rtuprototype.model.contacts.util.RequestHelper;

public class ContactAttrsDelegate
extends ContactsContentProvider.Delegate {
    /**
     * Maps each public name to a "contact_attrs.<column> AS <name>" expression, for example
     * attr_flags to "contact_attrs.flags AS attr_flags".
     */
    private static final Map<String, String> EXTENDED_PROJECTION_MAP;
    /**
     * Asks only for attr_id, which the projection map turns into contact_attrs.id, so
     * deleteContactAttr reads it at column 0.
     */
    private static final String[] DELETE_PROJECTION;

    static {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("attr_id", ContactAttrsDelegate.makeFullSelectionArg("contact_attrs", "id", "attr_id"));
        map.put("mimetype", ContactAttrsDelegate.makeFullSelectionArg("contact_attrs", "mimetype", "mimetype"));
        map.put("attr", ContactAttrsDelegate.makeFullSelectionArg("contact_attrs", "attr", "attr"));
        map.put("attr_flags", ContactAttrsDelegate.makeFullSelectionArg("contact_attrs", "flags", "attr_flags"));
        map.put("attr_change_time", ContactAttrsDelegate.makeFullSelectionArg("contact_attrs", "remote_change_time", "attr_change_time"));
        map.put("attr_local_sync", ContactAttrsDelegate.makeFullSelectionArg("contact_attrs", "local_sync", "attr_local_sync"));
        EXTENDED_PROJECTION_MAP = Collections.unmodifiableMap(map);
        DELETE_PROJECTION = new String[]{"attr_id"};
    }

    public ContactAttrsDelegate(Context context, String authority, ContactsDbHelper helper) {
        super(context, authority, helper);
    }

    /**
     * Called from the base constructor after mAuthority is set. 3, 7 and 8 are the provider's
     * CODE_CONTACT_ATTRS, CODE_CONTACT_BY_ID_ATTRS and CODE_CONTACT_BY_ID_ATTR_BY_ID.
     */
    @Override
    protected void initMatcher() {
        this.mUriMatcher.addURI(this.mAuthority, "contact/attrs", 3);
        this.mUriMatcher.addURI(this.mAuthority, RtuContactsContract.MATCHER_PATH_CONTACT_ATTRS, 7);
        this.mUriMatcher.addURI(this.mAuthority, RtuContactsContract.MATCHER_PATH_CONTACT_ATTRS_BY_ID, 8);
    }

    /**
     * The catch wraps every failure, including the unsupported-URI exception thrown just above and
     * number-parse errors from applyUriToSelection. Callers therefore get "Invalid URI", with the
     * original exception as the cause.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            switch (this.mUriMatcher.match(uri)) {
                case 8:
                case 7: {
                    return this.queryContactAttr(projection, this.applyUriToSelection(uri, selection), selectionArgs, sortOrder);
                }
            }
            throw new IllegalArgumentException("Unsupported URI: " + uri.toString());
        }
        catch (Exception exception) {
            throw new IllegalArgumentException("Invalid URI: " + uri.toString(), exception);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        switch (this.mUriMatcher.match(uri)) {
            case 3: {
                return this.insertContactAttr(values);
            }
            case 7: {
                try {
                    values.put("contact_id", Long.parseLong(uri.getPathSegments().get(1)));
                }
                catch (Exception exception) {
                    throw new IllegalArgumentException("Invalid URI: " + uri.toString());
                }
                return this.insertContactAttr(values);
            }
        }
        throw new IllegalArgumentException("Unsupported URI: " + uri.toString());
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A non-numeric id in the path throws NumberFormatException, which is reported as
        // IllegalArgumentException.
        switch (this.mUriMatcher.match(uri)) {
            case 7: 
            case 8: {
                try {
                    selection = this.applyUriToSelection(uri, selection);
                }
                catch (Exception exception) {
                    throw new IllegalArgumentException("Invalid URI: " + uri.toString());
                }
                return this.deleteContactAttr(selection, selectionArgs);
            }
        }
        throw new IllegalArgumentException("Unsupported URI: " + uri.toString());
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        return null;
    }

    private Cursor queryContactAttr(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        // The map both renames columns and sets what a null projection returns: every mapped
        // column.
        queryBuilder.setProjectionMap(EXTENDED_PROJECTION_MAP);
        queryBuilder.setTables("contact_attrs");
        SQLiteDatabase db = this.mHelper.getReadableDatabase();
        return queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder, null);
    }

    private Uri insertContactAttr(ContentValues values) {
        long id;
        ContactAttrsValueExtractor extractor = new ContactAttrsValueExtractor(values);
        Uri.Builder builder = RequestHelper.builderFromUri(RtuContactsContract.buildAuthorityUri(this.mAuthority)).appendPath("contact");
        builder = ContentUris.appendId(builder, extractor.getContactId());
        builder.appendPath("attrs");
        SQLiteDatabase db = this.mHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues attrValues = new ContentValues();
            attrValues.put("contact_id", extractor.getContactId());
            attrValues.put("mimetype", extractor.getMimetype());
            attrValues.put("attr", extractor.getAttr());
            attrValues.put("flags", extractor.getFlags());
            attrValues.put("remote_change_time", extractor.getAttrChangeTime());
            attrValues.put("local_sync", extractor.getAttrLocalSync());
            id = db.insert("contact_attrs", null, attrValues);
            // -1 means the insert failed. Throwing skips setTransactionSuccessful, so
            // endTransaction rolls back.
            if (id == -1) {
                throw new IllegalArgumentException("Can't insert attribute, query failed");
            }
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
        ContentUris.appendId(builder, id);
        return builder.build();
    }

    /**
     * Runs the selection through queryContactAttr, so the caller's selection and URI restriction
     * use the same names as reads. If no row matches, it returns 0 and opens no write transaction.
     * Otherwise it sums the rows removed by each per-id delete.
     */
    private int deleteContactAttr(String selection, String[] selectionArgs) {
        int result = 0;
        Cursor cursor = this.queryContactAttr(DELETE_PROJECTION, selection, selectionArgs, null);
        try {
            if (cursor.moveToFirst()) {
                long[] ids = new long[cursor.getCount()];
                int idx = 0;
                do {
                    ids[idx] = cursor.getLong(0);
                    ++idx;
                } while (cursor.moveToNext());
                SQLiteDatabase db = this.mHelper.getWritableDatabase();
                db.beginTransaction();
                try {
                    // The format gives "DELETE FROM contact_attrs WHERE id = ?". The statement is
                    // compiled once and then rebound for each id.
                    SQLiteStatement stmt = db.compileStatement(String.format("DELETE FROM %s WHERE %s = ?", "contact_attrs", "id"));
                    try {
                        for (idx = 0; idx < ids.length; idx++) {
                            stmt.bindLong(1, ids[idx]);
                            result += stmt.executeUpdateDelete();
                        }
                    }
                    finally {
                        stmt.close();
                    }
                    db.setTransactionSuccessful();
                }
                finally {
                    db.endTransaction();
                }
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    // Restricts the selection to the contact id (and attribute id, if present) taken from the URI path.
    private String applyUriToSelection(Uri uri, String selection) {
        List<String> segments = uri.getPathSegments();
        // For contact/42/attrs/7 the segments are [contact, 42, attrs, 7], so index 1 is the
        // contact id.
        long contactId = Long.parseLong(segments.get(1));
        // The caller's selection is wrapped in parentheses so that an OR inside it cannot widen
        // past the contact: "mimetype = ?" becomes "contact_id = 42 AND (mimetype = ?)".
        // Locale.ROOT keeps the digits ASCII.
        selection = selection == null ? String.format(Locale.ROOT, "%s = %d", "contact_id", contactId) : String.format(Locale.ROOT, "%s = %d AND (%s)", "contact_id", contactId, selection);
        // Only the attribute-by-id pattern has four segments. For that pattern the result is
        // "attr_id = 7 AND (contact_id = 42 AND (...))".
        if (segments.size() > 3) {
            long attrId = Long.parseLong(segments.get(3));
            selection = String.format(Locale.ROOT, "%s = %d AND (%s)", "attr_id", attrId, selection);
        }
        return selection;
    }
}
