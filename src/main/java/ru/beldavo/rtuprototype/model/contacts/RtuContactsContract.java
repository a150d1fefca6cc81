/*
 * Holds the public constants that clients and the provider share: literal URI paths, UriMatcher
 * patterns, helpers that build MIME types and URIs from an authority, and the column names seen in
 * the provider's cursors. These cursor names differ from the storage names in ContactsDb, for
 * example attr_flags against flags. ContactAttrsDelegate's projection map translates between them.
 * The class has only static members and a protected constructor.
 */
package ru.beldavo.rtuprototype.model.contacts;

import android.net.Uri;

import ru.beldavo.rtuprototype.model.contacts.util.RequestHelper;

public class RtuContactsContract {
    /**
     * Literal paths that match the provider's fixed patterns. PATH_ALL_GROUPS and PATH_PART_GROUPS
     * share the value "groups".
     */
    public static final String PATH_ALL_CONTACTS = "all";
    public static final String PATH_CONTACT = "contact";
    public static final String PATH_CONTACT_ATTR = "contact/attrs";
    public static final String PATH_CONTACT_GROUP = "contact/groups";
    public static final String PATH_PART_ATTRS = "attrs";
    public static final String PATH_PART_GROUPS = "groups";
    public static final String PATH_PART_PHOTO = "photo";
    public static final String PATH_ALL_GROUPS = "groups";
    public static final String PATH_GROUP = "group";
    public static final String MATCHER_PATH_CONTACT = "contact/#";
    public static final String MATCHER_PATH_CONTACT_ATTRS = RtuContactsContract.MATCHER_PATH_CONTACT + "/" + "attrs";
    public static final String MATCHER_PATH_CONTACT_ATTRS_BY_ID = RtuContactsContract.MATCHER_PATH_CONTACT_ATTRS + "/#";
    public static final String MATCHER_PATH_CONTACT_GROUPS = RtuContactsContract.MATCHER_PATH_CONTACT + "/" + "groups";
    public static final String MATCHER_PATH_CONTACT_GROUPS_BY_ID = RtuContactsContract.MATCHER_PATH_CONTACT_GROUPS + "/*";
    public static final String MATCHER_PATH_CONTACT_PHOTO = RtuContactsContract.MATCHER_PATH_CONTACT + "/" + "photo";
    /**
     * Values for the attribute flags column: 1 marks a primary phone and 0 a secondary one.
     */
    public static final long ATTR_FLAG_PHONE_PRIMARY = 1;
    public static final long ATTR_FLAG_PHONE_SECONDARY = 0;

    public static final Uri buildAuthorityUri(String authority) {
        return Uri.parse("content://" + authority);
    }

    /**
     * The list form uses the dir prefix and the single-contact form below uses the item prefix.
     * The provider's getType returns these for codes 1 and 6.
     */
    public static String getMimeContacts(String authority) {
        return "vnd.android.cursor.dir/".concat(authority).concat("contact");
    }

    public static String getMimeContact(String authority) {
        return "vnd.android.cursor.item/".concat(authority).concat("contact");
    }

    /**
     * Each attribute type is the authority plus a fixed suffix, for example "x.y/phone" or
     * "x.y/email".
     */
    public static String getAttrMimePhone(String authority) {
        return authority.concat("/phone");
    }

    public static String getAttrMimeEmail(String authority) {
        return authority.concat("/email");
    }

    public static String getAttrMimeJabberId(String authority) {
        return authority.concat("/jabber-id");
    }

    public static String getAttrMimePreinstalled(String authority) {
        return authority.concat("/preinstalled-contact");
    }

    /**
     * Protected, so only this package and subclasses can create instances.
     */
    protected RtuContactsContract() {
    }

    public static Uri createPhotoUri(String authority, long contactId) {
        // The segments contact, id and photo follow the MATCHER_PATH_CONTACT_PHOTO pattern, code
        // 11 in the provider.
        return RequestHelper.buildSubUri(RtuContactsContract.buildAuthorityUri(authority), "contact", contactId, "photo");
    }

    /**
     * Column names as they appear in attribute cursors; they are the keys of
     * ContactAttrsDelegate's projection map.
     */
    public static interface ContactAttrs {
        public static final String ID = "attr_id";
        public static final String CONTACT_ID = "contact_id";
        public static final String MIMETYPE = "mimetype";
        public static final String ATTR = "attr";
        public static final String FLAGS = "attr_flags";
        public static final String ATTR_CHANGE_TIME = "attr_change_time";
        public static final String ATTR_LOCAL_SYNC = "attr_local_sync";
    }

    /**
     * Inherits the group columns from Groups and adds the per-link contact and record-level
     * columns.
     */
    public static interface GroupContacts
        extends Groups {
        public static final String CONTACT_ID = "contact_id";
        public static final String RECORD_CHANGE_TIME = "record_change_time";
        public static final String RECORD_LOCAL_SYNC = "record_local_sync";
    }

    public static interface Groups {
        public static final String GUID = "group_guid";
        public static final String TITLE = "title";
        public static final String TYPE = "type";
        public static final String GROUP_CHANGE_TIME = "group_change_time";
    }

    /**
     * Column names exposed for contact rows in cursors.
     */
    public static interface Contacts {
        public static final String ID = "id";
        public static final String GUID = "guid";
        public static final String NAME = "name";
        public static final String FIRST_NAME = "first_name";
        public static final String LAST_NAME = "last_name";
        public static final String COMPANY = "company";
        public static final String NUMBER = "number";
        public static final String CONTACT_CHANGE_TIME = "contact_change_time";
        public static final String VCARD_CHANGE_TIME = "vcard_change_time";
        public static final String CONTACT_LOCAL_SYNC = "contact_local_sync";
        public static final String VCARD_LOCAL_SYNC = "vcard_local_sync";
    }

}
