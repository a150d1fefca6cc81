/*
 * Names of the SQLite tables and their storage columns. Code here writes the same literal strings,
 * for example contact_attrs and id in ContactAttrsDelegate, and group_contacts in the provider.
 * These names differ from the cursor-facing ones in RtuContactsContract; for attributes a
 * projection map translates between them.
 */
package ru.beldavo.rtuprototype.model.contacts.db;

public interface ContactsDb {

    /**
     * Link rows between a group GUID and a contact id. The provider's insertContactGroup fills
     * group_guid, contact_id and remote_change_time.
     */
    public static interface GroupContacts {
        public static final String TABLE = "group_contacts";
        public static final String GROUP_GUID = "group_guid";
        public static final String CONTACT_ID = "contact_id";
        public static final String CHANGE_TIME = "remote_change_time";
        public static final String LOCAL_SYNC = "local_sync";
    }

    public static interface Groups {
        public static final String TABLE = "groups";
        public static final String GUID = "guid";
        public static final String TITLE = "title";
        public static final String TYPE = "type";
        public static final String CHANGE_TIME = "remote_change_time";
    }

    /**
     * Per-contact card data keyed by contact_id, including a photo column.
     */
    public static interface VCards {
        public static final String TABLE = "vcards";
        public static final String CONTACT_ID = "contact_id";
        public static final String GUID = "guid";
        public static final String FIRST_NAME = "first_name";
        public static final String LAST_NAME = "last_name";
        public static final String COMPANY = "company";
        public static final String NUMBER = "number";
        public static final String PHOTO = "photo";
        public static final String CHANGE_TIME = "remote_change_time";
        public static final String LOCAL_SYNC = "local_sync";
    }

    /**
     * The id column is exposed to clients as attr_id, flags as attr_flags, and remote_change_time
     * as attr_change_time.
     */
    public static interface ContactAttrs {
        public static final String TABLE = "contact_attrs";
        public static final String ID = "id";
        public static final String CONTACT_ID = "contact_id";
        public static final String MIMETYPE = "mimetype";
        public static final String ATTR = "attr";
        public static final String FLAGS = "flags";
        public static final String CHANGE_TIME = "remote_change_time";
        public static final String LOCAL_SYNC = "local_sync";
    }

    /**
     * The contact table's storage columns. Most tables here use remote_change_time and local_sync
     * as their change-time and sync columns.
     */
    public static interface Contacts {
        public static final String TABLE = "contacts";
        public static final String ID = "id";
        public static final String GUID = "guid";
        public static final String NAME = "name";
        public static final String NUMBER = "number";
        public static final String CHANGE_TIME = "remote_change_time";
        public static final String LOCAL_SYNC = "local_sync";
    }

}
