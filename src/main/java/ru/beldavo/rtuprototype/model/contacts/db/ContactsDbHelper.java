/*
 * Defines and creates the SQLite schema for a local contacts store: contacts with a unique guid,
 * one vcard row per contact, any number of typed attribute rows per contact, groups keyed by guid,
 * and a link table pairing groups with contacts. The schema is held in string constants that
 * onCreate executes in sequence when SQLiteOpenHelper opens a database file that does not yet
 * exist, while the constructor fixes the file name and schema version. Each child table declares
 * ON DELETE CASCADE on its references to contacts or groups.
 */
package ru.beldavo.rtuprototype.model.contacts.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ContactsDbHelper extends SQLiteOpenHelper {
    /**
     * Schema version passed to SQLiteOpenHelper; when an existing file carries a lower version the
     * helper calls onUpgrade instead of onCreate, so edits to the CREATE statements below reach
     * existing databases only through onUpgrade.
     */
    private static final int VERSION = 1;
    /**
     * File name under the app's database directory; changing it makes the helper create a fresh,
     * empty database rather than open the existing one.
     */
    private static final String DATABASE_NAME = "rtuclientcontactsdb.db";

    /**
     * guid is UNIQUE, so inserting a second contact with the same guid fails; the integer id is
     * what the other tables reference and what content URIs carry. Text columns default to an
     * empty string and time and sync columns to 0, so an insert may omit them.
     */
    private static final String SQL_CREATE_CONTACTS = "CREATE TABLE contacts ( \n" +
                                                      "    id                 INTEGER     PRIMARY KEY AUTOINCREMENT,\n" +
                                                      "    guid               CHAR( 36 )  NOT NULL\n" +
                                                      "                                   UNIQUE,\n" +
                                                      "    name               TEXT        NOT NULL\n" +
                                                      "                                   DEFAULT ( '' ),\n" +
                                                      "    number             TEXT        NOT NULL\n" +
                                                      "                                   DEFAULT ( '' ),\n" +
                                                      "    remote_change_time NUMERIC     NOT NULL\n" +
                                                      "                                   DEFAULT ( 0 ),\n" +
                                                      "    local_sync         INTEGER     NOT NULL\n" +
                                                      "                                   DEFAULT ( 0 ) \n" +
                                                      ");";

    /**
     * Attribute rows, many per contact, each tagged with a mimetype string and holding free text
     * in attr plus an integer flags field; contact_id refers to contacts.id.
     */
    private static final String SQL_CREATE_CONTACT_ATTRS = "CREATE TABLE contact_attrs ( \n" +
                                                           "    id                 INTEGER     PRIMARY KEY AUTOINCREMENT,\n" +
                                                           "    contact_id         INTEGER      NOT NULL\n" +
                                                           "                                    REFERENCES contacts ( id ) ON DELETE CASCADE,\n" +
                                                           "    mimetype           CHAR( 255 )  NOT NULL,\n" +
                                                           "    attr               TEXT         NOT NULL,\n" +
                                                           "    flags              INTEGER      NOT NULL\n" +
                                                           "                                    DEFAULT ( 0 ),\n" +
                                                           "    remote_change_time INTEGER      NOT NULL\n" +
                                                           "                                    DEFAULT ( 0 ),\n" +
                                                           "    local_sync         INTEGER      NOT NULL\n" +
                                                           "                                    DEFAULT ( 0 ) \n" +
                                                           ");";

    /**
     * Groups are keyed directly by their 36-character guid rather than by an integer id, which is
     * why group_contacts stores that guid.
     */
    private static final String SQL_CREATE_GROUPS = "CREATE TABLE groups ( \n" +
                                                    "    guid               CHAR( 36 )  PRIMARY KEY\n" +
                                                    "                                   NOT NULL,\n" +
                                                    "    title              TEXT        NOT NULL\n" +
                                                    "                                   DEFAULT ( '' ),\n" +
                                                    "    type               TEXT        NOT NULL\n" +
                                                    "                                   DEFAULT ( '' ),\n" +
                                                    "    remote_change_time NUMERIC     NOT NULL\n" +
                                                    "                                   DEFAULT ( 0 ) \n" +
                                                    ");";

    /**
     * Many-to-many link between groups and contacts with no primary key of its own; duplicate
     * (group_guid, contact_id) pairs are blocked by the unique index in SQL_IDX_CONTACT_GROUPS,
     * not by this table definition.
     */
    private static final String SQL_CREATE_GROUP_CONTACTS = "CREATE TABLE group_contacts ( \n" +
                                                            "    group_guid         CHAR( 36 )  NOT NULL\n" +
                                                            "                                   REFERENCES groups ( guid ) ON DELETE CASCADE,\n" +
                                                            "    contact_id         INTEGER     NOT NULL\n" +
                                                            "                                   REFERENCES contacts ( id ) ON DELETE CASCADE,\n" +
                                                            "    remote_change_time NUMERIC     NOT NULL\n" +
                                                            "                                   DEFAULT ( 0 ), \n" +
                                                            "    local_sync         INTEGER     NOT NULL\n" +
                                                            "                                   DEFAULT ( 0 ) \n" +
                                                            ");";

    /**
     * contact_id is UNIQUE, so a contact has at most one vcard row and a second insert for the
     * same contact fails; company and photo are the only nullable columns.
     */
    private static final String SQL_CREATE_VCARDS = "CREATE TABLE vcards ( \n" +
                                                    "    contact_id         INTEGER NOT NULL\n" +
                                                    "                               UNIQUE\n" +
                                                    "                               REFERENCES contacts ( id ) ON DELETE CASCADE,\n" +
                                                    "    first_name         TEXT    NOT NULL\n" +
                                                    "                               DEFAULT ( '' ),\n" +
                                                    "    last_name          TEXT    NOT NULL\n" +
                                                    "                               DEFAULT ( '' ),\n" +
                                                    "    company            TEXT,\n" +
                                                    "    number             TEXT    NOT NULL\n" +
                                                    "                               DEFAULT ( '' ),\n" +
                                                    "    photo              BLOB,\n" +
                                                    "    remote_change_time NUMERIC NOT NULL\n" +
                                                    "                               DEFAULT ( 0 ),\n" +
                                                    "    local_sync         INTEGER NOT NULL\n" +
                                                    "                               DEFAULT ( 0 ) \n" +
                                                    ");";

    /**
     * Non-unique index on mimetype, serving lookups that filter attributes by type.
     */
    private static final String SQL_IDX_CONTACT_ATTRS = "CREATE INDEX contact_attrs_mime_idx ON contact_attrs ( \n" +
                                                        "    mimetype \n" +
                                                        ");";

    /**
     * Inserting the same group/contact pair twice fails with a constraint error because of this
     * index.
     */
    private static final String SQL_IDX_CONTACT_GROUPS = "CREATE UNIQUE INDEX contact_groups_idx ON group_contacts ( \n" +
                                                        "    group_guid, \n" +
                                                        "    contact_id \n" +
                                                        ");";

    /**
     * The file is opened lazily, on the first getReadableDatabase or getWritableDatabase call, and
     * that is when onCreate runs.
     */
    public ContactsDbHelper(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
    }

    /**
     * Runs once for a new file, inside the helper's own transaction, so if any statement throws
     * the whole creation is rolled back. Parent tables are created before the tables that
     * reference them, and both indexes come last because CREATE INDEX fails on a table that does
     * not exist yet.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_CONTACTS);
        db.execSQL(SQL_CREATE_GROUPS);
        db.execSQL(SQL_CREATE_GROUP_CONTACTS);
        db.execSQL(SQL_CREATE_VCARDS);
        db.execSQL(SQL_CREATE_CONTACT_ATTRS);
        db.execSQL(SQL_IDX_CONTACT_ATTRS);
        db.execSQL(SQL_IDX_CONTACT_GROUPS);
    }

    /**
     * Called when VERSION exceeds the stored version; with this body the existing tables stay as
     * they are and only the stored version number changes.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
