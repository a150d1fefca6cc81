/*
 * Adds a message-action data row to device contacts that have a phone number but lack such a row.
 * update queries every phone and message-action data row and groups them by the number in DATA1
 * into Contact objects held in the static contacts map. For each group without a message-action
 * row, it inserts one on a chosen raw contact. Because the inserted row carries the same number in
 * DATA1, a later run groups it with that number's phone rows and skips the contact.
 */
package ru.beldavo.rtuprototype.sync;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.core.R;
import ru.beldavo.rtuprototype.model.RtuClientContact;

public class MessagingContactUpdater {

    /**
     * Keyed by phone number; replaced with a new map at the start of each update call and filled
     * by addToContacts, so it only holds the latest query's rows.
     */
    private static HashMap<String, Contact> contacts;

    public static void update(Context context) {
        contacts = new HashMap<String, Contact>();
        RtuLog.d("contacts", "MessagingContactUpdater::update");
        Uri uri = ContactsContract.Data.CONTENT_URI;
        String[] projection = {
                ContactsContract.Data.RAW_CONTACT_ID,
                ContactsContract.Data.SYNC1,
                ContactsContract.Data.MIMETYPE,
                ContactsContract.Data.DATA1,
                ContactsContract.Data.DISPLAY_NAME,
                "account_type"
        };
        String selection = ContactsContract.Data.MIMETYPE + " == ? OR " + ContactsContract.Data.MIMETYPE + " == ?";
        String[] selectionArgs = {
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                context.getString(R.string.mime_type_message_action)
        };
        // Column indexes read below follow the projection order: 0 raw contact id, 1 SYNC1, 2 mime
        // type, 3 DATA1, 4 display name, 5 account type.
        Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Each cursor row becomes a one-entry Contact; addToContacts merges it into an
                // existing group when its number was already seen.
                Contact contact = new Contact();
                Contact.MimeType mimeType = new Contact.MimeType();
                contact.phoneNumber = cursor.getString(3);
                mimeType.sync1 = cursor.getString(1);
                mimeType.mimeType = cursor.getString(2);
                mimeType.rawContactId = cursor.getString(0);
                mimeType.displayName = cursor.getString(4);
                mimeType.accountType = cursor.getString(5);
                contact.mimeTypes.add(mimeType);
                addToContacts(contact);
            }
            for (Contact contact : contacts.values()) {
                RtuLog.d("contacts", "contact: " + contact);
                update(context, contact);
            }
            // Only reached when the query returned a cursor; with a null cursor nothing is
            // updated.
            Utils.closeCursor(cursor);
        }

    }

    /**
     * The raw contact that gets the new row is picked in priority order: first one whose SYNC1
     * marks it as a non-RTU contact, else one of the app's account type; with neither, the contact
     * is left unchanged. Example: rows for one number from raw ids 10 (SYNC1 match) and 11 (app
     * account) pick 10.
     */
    private static void update(Context context, Contact contact) {
        if(!contact.hasMimeType(context.getString(R.string.mime_type_message_action))) {
            String externalRawId = contact.getExternalRawId();
            String internalRawId = contact.getInternalRawId(context.getString(R.string.account_type));
            if (!TextUtils.isEmpty(externalRawId) || !TextUtils.isEmpty(internalRawId)) {
                if (!TextUtils.isEmpty(externalRawId)) {
                    updateContact(context, contact, externalRawId);
                } else if (!TextUtils.isEmpty(internalRawId)) {
                    updateContact(context, contact, internalRawId);
                }
            }
        }
    }

    /**
     * Inserts one Data row on rawId with the message-action mime type, the contact's number in
     * DATA1 and the view_profile string in both DATA2 and DATA3.
     */
    private static void updateContact(Context context, Contact contact, String rawId) {
        ContentResolver contentResolver = context.getContentResolver();
        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
        builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        builder.withValue(ContactsContract.Data.MIMETYPE, context.getString(R.string.mime_type_message_action));
        builder.withValue(ContactsContract.Data.DATA1, contact.phoneNumber);
        builder.withValue(ContactsContract.Data.DATA2, context.getString(R.string.view_profile));
        builder.withValue(ContactsContract.Data.DATA3, context.getString(R.string.view_profile));
        operationList.add(builder.build());
        try {
            // A failed insert is logged and not rethrown, so update's loop still processes the
            // remaining contacts.
            contentResolver.applyBatch(ContactsContract.AUTHORITY, operationList);
        } catch (Exception e) {
            RtuLog.e("can't update contact: " + contact, e);
        }
    }

    /**
     * Rows sharing a number are merged by appending their MimeType entries to the first Contact
     * stored under that number; a null number is a valid HashMap key, so such rows group together
     * too.
     */
    private static void addToContacts(Contact contact) {
        Contact existsContact = contacts.get(contact.phoneNumber);
        if (existsContact == null) {
            contacts.put(contact.phoneNumber, contact);
        } else {
            existsContact.mimeTypes.addAll(contact.mimeTypes);
        }
    }

    /**
     * One phone number and every data row seen for it, in the order the query returned them.
     */
    private static class Contact {
        String phoneNumber;
        List<MimeType> mimeTypes = new LinkedList<MimeType>();

        public boolean hasMimeType(String mimeType) {
            for (MimeType type : mimeTypes) {
                if (type.mimeType != null && type.mimeType.equals(mimeType)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns the raw id of the first row whose SYNC1 equals CUSTOM_GUID_FOR_NON_RTU_CONTACT,
         * or null when none matches.
         */
        public String getExternalRawId() {
            for (MimeType type : mimeTypes) {
                if (type.sync1 != null && type.sync1.equals(RtuClientContact.CUSTOM_GUID_FOR_NON_RTU_CONTACT)) {
                    return type.rawContactId;
                }
            }
            return null;
        }

        /**
         * Same first-match search as getExternalRawId, but comparing each row's account type.
         */
        public String getInternalRawId(String accountType) {
            for (MimeType type : mimeTypes) {
                if (type.accountType != null && type.accountType.equals(accountType)) {
                    return type.rawContactId;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            String str = "Contact{" +
                    "phoneNumber='" + phoneNumber + '\'' + "\n";
            for (MimeType type : mimeTypes) {
                str += type.toString() + "\n";
            }
            str += '}';
            return str;
        }

        /**
         * Holds the columns read from one cursor row.
         */
        private static class MimeType {
            String sync1;
            String mimeType;
            String rawContactId;
            String displayName;
            String accountType;

            @Override
            public String toString() {
                return "MimeType{" +
                        "sync1='" + sync1 + '\'' +
                        ", mimeType='" + mimeType + '\'' +
                        ", rawContactId='" + rawContactId + '\'' +
                        ", displayName='" + displayName + '\'' +
                        ", accountType='" + accountType + '\'' +
                        '}';
            }
        }
    }

}
