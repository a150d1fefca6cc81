/*
 * Serves contact data under the authority declared for this provider in the manifest, turning each
 * request URI into a numeric code with a UriMatcher and passing it to a per-table Delegate or
 * handling it here. onCreate must run first: it reads the authority, registers the URI patterns
 * under it, and creates the shared database helper and the contacts and attributes delegates that
 * every later call uses. Each of query, insert, delete and update accepts only a fixed set of
 * codes per operation and throws IllegalArgumentException for any other URI. Contact-to-group
 * links are written straight into the group_contacts table, inside a transaction.
 */
package ru.beldavo.rtuprototype.model.contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.model.contacts.db.ContactAttrsDelegate;
import ru.beldavo.rtuprototype.model.contacts.db.ContactsDbHelper;
import ru.beldavo.rtuprototype.model.contacts.db.ContactsDelegate;
import ru.beldavo.rtuprototype.model.contacts.util.GroupContactsValueExtractor;

public class ContactsContentProvider
extends ContentProvider {
    /**
     * Match codes returned by mUriMatcher. ContactAttrsDelegate registers the literals 3, 7 and 8
     * in its own matcher, so those must stay equal to CODE_CONTACT_ATTRS, CODE_CONTACT_BY_ID_ATTRS
     * and CODE_CONTACT_BY_ID_ATTR_BY_ID.
     */
    public static final int CODE_CONTACT = 2;
    public static final int CODE_CONTACT_ATTRS = 3;
    public static final int CODE_CONTACT_BY_ID = 6;
    public static final int CODE_CONTACT_BY_ID_ATTRS = 7;
    public static final int CODE_CONTACT_BY_ID_ATTR_BY_ID = 8;
    public static final int CODE_CONTACT_BY_ID_GROUPS = 9;
    public static final int CODE_CONTACT_BY_ID_GROUP_BY_ID = 10;
    public static final int CODE_CONTACT_BY_ID_PHOTO = 11;
    public static final int CODE_CONTACT_GROUPS = 4;
    public static final int CODE_GROUP = 13;
    public static final int CODE_SELECT_ALL_CONTACTS = 1;
    public static final int CODE_SELECT_ALL_GROUPS = 12;
    /**
     * Built with NO_MATCH, so a URI with no registered pattern yields -1 and falls through to the
     * throwing branch of each switch.
     */
    protected final UriMatcher mUriMatcher;
    private String mAuthority;
    /**
     * One helper shared by both delegates and insertContactGroup, so all of them write to the same
     * database.
     */
    private ContactsDbHelper mHelper;
    private Delegate mContactsDelegate;
    private Delegate mContactAttrsDelegate;
    private Delegate mContactGroupsDelegate;
    private Delegate mGroupsDelegate;

    public ContactsContentProvider() {
        // Patterns are added later in initMatcher, because the authority is only known once
        // onCreate has a Context.
        this.mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    }

    public String getAuthority() {
        return this.mAuthority;
    }

    public boolean onCreate() {
        // The authority must be set before initMatcher and before the delegates are built, since
        // both register patterns under it.
        this.mAuthority = ContactsContentProvider.getDeclaredAuthority(this.getContext());
        this.initMatcher(this.mAuthority);
        this.mHelper = new ContactsDbHelper(this.getContext());
        this.mContactsDelegate = new ContactsDelegate(this.getContext(), this.mAuthority, this.mHelper);
        this.mContactAttrsDelegate = new ContactAttrsDelegate(this.getContext(), this.mAuthority, this.mHelper);
        return true;
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Codes 1, 2 and 6 go to the contacts delegate; 7 and 8 go to the attributes delegate.
        switch (this.mUriMatcher.match(uri)) {
            case CODE_SELECT_ALL_CONTACTS: 
            case CODE_CONTACT: 
            case CODE_CONTACT_BY_ID: {
                return this.mContactsDelegate.query(uri, projection, selection, selectionArgs, sortOrder);
            }
            case CODE_CONTACT_BY_ID_ATTRS: 
            case CODE_CONTACT_BY_ID_ATTR_BY_ID: {
                return this.mContactAttrsDelegate.query(uri, projection, selection, selectionArgs, sortOrder);
            }
        }
        // Reached for every code not listed above, including contact/attrs (code 3), which can be
        // inserted into but not queried.
        throw new IllegalArgumentException("Unsupported URI: " + uri.toString());
    }

    /**
     * Only a single contact and the all-contacts list have MIME types; every other URI, matched or
     * not, gets null.
     */
    public String getType(Uri uri) {
        String mimeType;
        switch (this.mUriMatcher.match(uri)) {
            case CODE_CONTACT_BY_ID: {
                mimeType = RtuContactsContract.getMimeContact(this.mAuthority);
                break;
            }
            case CODE_SELECT_ALL_CONTACTS: {
                mimeType = RtuContactsContract.getMimeContacts(this.mAuthority);
                break;
            }
            default: {
                mimeType = null;
            }
        }
        return mimeType;
    }

    /**
     * contact/groups is handled in this class, while contact and contact/attrs go to the
     * delegates. contact/#/attrs is not routed here, even though the attributes delegate accepts
     * it for insert.
     */
    public Uri insert(Uri uri, ContentValues values) {
        Uri result;
        switch (this.mUriMatcher.match(uri)) {
            case CODE_CONTACT_GROUPS: {
                result = this.insertContactGroup(values);
                break;
            }
            case CODE_CONTACT: {
                result = this.mContactsDelegate.insert(uri, values);
                break;
            }
            case CODE_CONTACT_ATTRS: {
                result = this.mContactAttrsDelegate.insert(uri, values);
                break;
            }
            default: {
                throw new IllegalArgumentException("Unsupported URI: " + uri.toString());
            }
        }
        return result;
    }

    /**
     * A single contact goes to the contacts delegate; a contact's attribute list or one attribute
     * goes to the attributes delegate.
     */
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count;
        switch (this.mUriMatcher.match(uri)) {
            case CODE_CONTACT_BY_ID: {
                count = this.mContactsDelegate.delete(uri, selection, selectionArgs);
                break;
            }
            case CODE_CONTACT_BY_ID_ATTRS: 
            case CODE_CONTACT_BY_ID_ATTR_BY_ID: {
                count = this.mContactAttrsDelegate.delete(uri, selection, selectionArgs);
                break;
            }
            default: {
                throw new IllegalArgumentException("Unsupported URI: " + uri.toString());
            }
        }
        return count;
    }

    /**
     * Only a single contact by id can be updated; any other URI throws.
     */
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        switch (this.mUriMatcher.match(uri)) {
            case CODE_CONTACT_BY_ID: {
                return this.mContactsDelegate.update(uri, values, selection, selectionArgs);
            }
        }
        throw new IllegalArgumentException("Unsupported URI: " + uri.toString());
    }

    private Uri insertContactGroup(ContentValues values) {
        Uri uri;
        // The extractor reads the caller's values, and the three fields are copied into the
        // storage column names of group_contacts.
        GroupContactsValueExtractor extractor = new GroupContactsValueExtractor(values);
        SQLiteDatabase db = this.mHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues recValues = new ContentValues();
            recValues.put("group_guid", extractor.getGroupGuid());
            recValues.put("contact_id", extractor.getContactId());
            recValues.put("remote_change_time", extractor.getRecordChangeTime());
            long rowId = db.insert("group_contacts", null, recValues);
            // insert returns -1 on failure. Throwing here skips setTransactionSuccessful, so
            // endTransaction rolls the transaction back.
            if (rowId == -1) {
                throw new IllegalArgumentException();
            }
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
        uri = null;
        return uri;
    }

    private final void initMatcher(String authority) {
        this.mUriMatcher.addURI(authority, "all", CODE_SELECT_ALL_CONTACTS);
        this.mUriMatcher.addURI(authority, "contact", CODE_CONTACT);
        this.mUriMatcher.addURI(authority, "contact/attrs", CODE_CONTACT_ATTRS);
        this.mUriMatcher.addURI(authority, "contact/groups", CODE_CONTACT_GROUPS);
        this.mUriMatcher.addURI(authority, RtuContactsContract.MATCHER_PATH_CONTACT, CODE_CONTACT_BY_ID);
        this.mUriMatcher.addURI(authority, RtuContactsContract.MATCHER_PATH_CONTACT_ATTRS, CODE_CONTACT_BY_ID_ATTRS);
        this.mUriMatcher.addURI(authority, RtuContactsContract.MATCHER_PATH_CONTACT_ATTRS_BY_ID, CODE_CONTACT_BY_ID_ATTR_BY_ID);
        this.mUriMatcher.addURI(authority, RtuContactsContract.MATCHER_PATH_CONTACT_GROUPS, CODE_CONTACT_BY_ID_GROUPS);
        this.mUriMatcher.addURI(authority, RtuContactsContract.MATCHER_PATH_CONTACT_GROUPS_BY_ID, CODE_CONTACT_BY_ID_GROUP_BY_ID);
        this.mUriMatcher.addURI(authority, RtuContactsContract.MATCHER_PATH_CONTACT_PHOTO, CODE_CONTACT_BY_ID_PHOTO);
        this.mUriMatcher.addURI(authority, "groups", CODE_SELECT_ALL_GROUPS);
        this.mUriMatcher.addURI(authority, "group", CODE_GROUP);
    }

    public static final String getDeclaredAuthority(Context context) {
        // Looks up, through Utils, the authority declared for this provider class, so the code
        // does not hard-code it.
        return Utils.getDeclaredComponentAuthority(context, ContactsContentProvider.class);
    }

    /**
     * Base for per-table handlers. The constructor calls the abstract initMatcher, so a subclass
     * override runs before the subclass's own constructor body and field initializers. It must
     * rely only on the base fields set before the call.
     */
    public static abstract class Delegate {
        protected final Context mContext;
        protected final UriMatcher mUriMatcher;
        protected final String mAuthority;
        protected final ContactsDbHelper mHelper;

        public Delegate(Context context, String authority, ContactsDbHelper helper) {
            // Keeps the application context rather than the Context that was passed in.
            this.mContext = context.getApplicationContext();
            this.mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
            this.mAuthority = authority;
            this.mHelper = helper;
            this.initMatcher();
        }

        protected abstract void initMatcher();

        public abstract Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder);

        public abstract Uri insert(Uri uri, ContentValues values);

        public abstract int delete(Uri uri, String selection, String[] selectionArgs);

        public abstract int update(Uri uri, ContentValues values, String selection, String[] selectionArgs);

        public abstract ParcelFileDescriptor openFile(Uri uri, String mode);

        // Builds "table.field AS alias" for projection maps; table and alias are optional.
        protected static String makeFullSelectionArg(String tableName, String tableField, String alias) {
            // For example, ("contact_attrs", "id", "attr_id") gives "contact_attrs.id AS attr_id",
            // and (null, "id", null) gives "id".
            return "".concat(tableName == null ? "" : tableName.concat(".")).concat(tableField).concat(alias == null ? "" : " AS ".concat(alias));
        }
    }

}
