/*
 * Provides static helpers that write and read contacts in the app's own content provider, whose
 * authority comes from ContactsContentProvider. createContact and updateContact each build one
 * batch of operations: a contact row, a primary phone attribute, one attribute per extra number,
 * optional email and jid attributes, and one group-membership row per group. Each batch is applied
 * with applyBatch. In create batches, child rows refer to the new contact through back-reference
 * 0, so the contact insert must stay first. deleteContact removes by local id through a "contact"
 * sub-URI, and findDisplayNameByNumber queries the "all" sub-URI by number.
 */
package ru.beldavo.rtuprototype.model;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.UUID;

import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.model.contacts.ContactsContentProvider;
import ru.beldavo.rtuprototype.model.contacts.RtuContactsContract;
import ru.beldavo.rtuprototype.model.contacts.util.ContactAttrsRequestHelper;
import ru.beldavo.rtuprototype.model.contacts.util.ContactsRequestHelper;
import ru.beldavo.rtuprototype.model.contacts.util.GroupContactsRequestHelper;
import ru.beldavo.rtuprototype.model.contacts.util.RequestHelper;

public class LocalContactOperations {

    /**
     * Returns the URI of the inserted contact row, taken from the first batch result, or null when
     * applying the batch throws; failures are only logged.
     */
    public static final Uri createContact(Context ctx, RtuClientContact contact, boolean isPredefined) {
        Uri contactUri = null;

        // 6 is only the starting capacity; the list grows with extra numbers and groups.
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>(6);
        String authority = ContactsContentProvider.getDeclaredAuthority(ctx);
        Uri authorityUri = RtuContactsContract.buildAuthorityUri(authority);

        ContentProviderOperation op;

        ContactsRequestHelper contactsRequestHelper = new ContactsRequestHelper();
        op = contactsRequestHelper
                .setAuthorityUri(authorityUri)
                // guid is unique in the store; a contact not on the server yet has none
                .setGuid(contact.guid.isEmpty() ? UUID.randomUUID().toString() : contact.guid)
                .setFirstName(contact.firstName)
                .setLastName(contact.lastName)
                .setNumber(contact.number)
                .setCompany(contact.company)
                .createInsert();
        // Must be operation 0: every later setContactIdReference(0) points at this insert's
        // result, the new contact's id.
        ops.add(op);

        // primary number is flagged with 1
        ContactAttrsRequestHelper attrsRequestHelper = new ContactAttrsRequestHelper();
        op = attrsRequestHelper
                .setAuthorityUri(authorityUri)
                .setContactIdReference(0)
                .setMimetype(RtuContactsContract.getAttrMimePhone(authority))
                .setAttr(contact.number)
                .setFlags(1L)
                .setAttrChangeTime(contact.changeTime)
                .createInsert();
        ops.add(op);

        // Each extra number becomes its own phone attribute with flag 0, sharing the contact's
        // change time.
        for (String additionalNumber : contact.additionalNumbers) {
            attrsRequestHelper = new ContactAttrsRequestHelper();
            op = attrsRequestHelper
                    .setAuthorityUri(authorityUri)
                    .setContactIdReference(0)
                    .setMimetype(RtuContactsContract.getAttrMimePhone(authority))
                    .setAttr(additionalNumber)
                    .setFlags(0L)
                    .setAttrChangeTime(contact.changeTime)
                    .createInsert();
            ops.add(op);
        }

        // Email and jid rows are added only when non-null and carry no flags.
        if (contact.email != null) {
            attrsRequestHelper = new ContactAttrsRequestHelper();
            op = attrsRequestHelper
                    .setAuthorityUri(authorityUri)
                    .setContactIdReference(0)
                    .setMimetype(RtuContactsContract.getAttrMimeEmail(authority))
                    .setAttr(contact.email)
                    .setAttrChangeTime(contact.changeTime)
                    .createInsert();
            ops.add(op);
        }

        if (contact.jid != null) {
            attrsRequestHelper = new ContactAttrsRequestHelper();
            op = attrsRequestHelper
                    .setAuthorityUri(authorityUri)
                    .setContactIdReference(0)
                    .setMimetype(RtuContactsContract.getAttrMimeJabberId(authority))
                    .setAttr(contact.jid)
                    .setAttrChangeTime(contact.changeTime)
                    .createInsert();
            ops.add(op);
        }

        // One membership row per group, keyed by group guid, with contact.mark stored as the
        // local-sync value.
        for (RtuClientGroup group : contact.groups) {
            GroupContactsRequestHelper groupContactsRequestHelper = new GroupContactsRequestHelper();
            op = groupContactsRequestHelper
                    .setAuthorityUri(authorityUri)
                    .setContactIdReference(0)
                    .setGroupGuid(group.guid)
                    .setRecordChangeTime(contact.changeTime)
                    .setRecordLocalSync(contact.mark)
                    .createInsert();
            ops.add(op);
        }

        try {
            ContentResolver cr = ctx.getContentResolver();
            // Operations run in list order; any exception is caught below and contactUri stays
            // null.
            ContentProviderResult[] result = cr.applyBatch(authority, ops);
            contactUri = result[0].uri;
        } catch (Exception e) {
            RtuLog.e("Can't insert new contact to local db", e);
        }

        return contactUri;
    }

    /**
     * A null contact does nothing. Builds the same shape of batch as createContact but binds each
     * row to the existing localContactId with setContactId instead of a back-reference.
     */
    public static void updateContact(Context ctx, RtuClientContact contact) {
        if (contact != null) {
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>(6);
            String authority = ContactsContentProvider.getDeclaredAuthority(ctx);
            Uri authorityUri = RtuContactsContract.buildAuthorityUri(authority);

            ContentProviderOperation op;

            ContactsRequestHelper contactsRequestHelper = new ContactsRequestHelper();
            op = contactsRequestHelper
                    .setAuthorityUri(authorityUri)
                    .setId(contact.localContactId)
                    .setFirstName(contact.firstName)
                    .setLastName(contact.lastName)
                    .setNumber(contact.number)
                    .setCompany(contact.company)
                    .createUpdate();
            ops.add(op);

            // primary number is flagged with 1
            ContactAttrsRequestHelper attrsRequestHelper = new ContactAttrsRequestHelper();
            // Same attribute values as in createContact, built with createUpdate rather than
            // createInsert.
            op = attrsRequestHelper
                    .setAuthorityUri(authorityUri)
                    .setContactId(contact.localContactId)
                    .setMimetype(RtuContactsContract.getAttrMimePhone(authority))
                    .setAttr(contact.number)
                    .setFlags(1L)
                    .setAttrChangeTime(contact.changeTime)
                    .createUpdate();
            ops.add(op);

            for (String additionalNumber : contact.additionalNumbers) {
                attrsRequestHelper = new ContactAttrsRequestHelper();
                op = attrsRequestHelper
                        .setAuthorityUri(authorityUri)
                        .setContactId(contact.localContactId)
                        .setMimetype(RtuContactsContract.getAttrMimePhone(authority))
                        .setAttr(additionalNumber)
                        .setFlags(0L)
                        .setAttrChangeTime(contact.changeTime)
                        .createUpdate();
                ops.add(op);
            }

            if (contact.email != null) {
                attrsRequestHelper = new ContactAttrsRequestHelper();
                op = attrsRequestHelper
                        .setAuthorityUri(authorityUri)
                        .setContactId(contact.localContactId)
                        .setMimetype(RtuContactsContract.getAttrMimeEmail(authority))
                        .setAttr(contact.email)
                        .setAttrChangeTime(contact.changeTime)
                        .createUpdate();
                ops.add(op);
            }

            if (contact.jid != null) {
                attrsRequestHelper = new ContactAttrsRequestHelper();
                op = attrsRequestHelper
                        .setAuthorityUri(authorityUri)
                        .setContactId(contact.localContactId)
                        .setMimetype(RtuContactsContract.getAttrMimeJabberId(authority))
                        .setAttr(contact.jid)
                        .setAttrChangeTime(contact.changeTime)
                        .createUpdate();
                ops.add(op);
            }

            // One update per group in contact.groups, keyed by group guid and carrying the same
            // change time and mark.
            for (RtuClientGroup group : contact.groups) {
                GroupContactsRequestHelper groupContactsRequestHelper = new GroupContactsRequestHelper();
                op = groupContactsRequestHelper
                        .setAuthorityUri(authorityUri)
                        .setContactId(contact.localContactId)
                        .setGroupGuid(group.guid)
                        .setRecordChangeTime(contact.changeTime)
                        .setRecordLocalSync(contact.mark)
                        .createUpdate();
                ops.add(op);
            }

            // Exceptions are logged and not rethrown, so callers get no sign that the update
            // failed.
            try {
                ContentResolver cr = ctx.getContentResolver();
                ContentProviderResult[] result = cr.applyBatch(authority, ops);
                Uri contactUri = result[0].uri;
            } catch (Exception e) {
                RtuLog.e("Can't upadte contact in local db", e);
            }
        }
    }

    /**
     * A null contact does nothing. Deletes through the "contact"/localContactId sub-URI with no
     * selection; the row count is only logged and is 0 when no row matched. Exceptions from delete
     * are not caught here.
     */
    public static void deleteContact(Context ctx, RtuClientContact contact) {
        if (contact != null) {
            String authority = ContactsContentProvider.getDeclaredAuthority(ctx);
            Uri authorityUri = RtuContactsContract.buildAuthorityUri(authority);
            Uri uri = RequestHelper.buildSubUri(authorityUri, "contact", contact.localContactId);
            ContentResolver cr = ctx.getContentResolver();
            final int numRows = cr.delete(uri, null, null);
            RtuLog.d("LocalContactOperations: " + "deleted localContactId=" + contact.localContactId + ", affected rows: " + numRows);
        }
    }

    /**
     * Exact string match on contacts.number, so stored and queried numbers must share one format;
     * returns the "name" column of the first row, or null when nothing matches.
     */
    public static String findDisplayNameByNumber(Context ctx, String number) {
        String name = null;

        String authority = ContactsContentProvider.getDeclaredAuthority(ctx);
        Uri authorityUri = RtuContactsContract.buildAuthorityUri(authority);
        Uri uri = RequestHelper.buildSubUri(authorityUri, "all");
        ContentResolver cr = ctx.getContentResolver();
        Cursor c = cr.query(uri, null, "contacts.number" + " = ?", new String[] {number}, null);
        try {
            // getCount() > 0 is checked first, so moveToNext lands on an existing first row.
            if (c != null && c.getCount() > 0) {
                c.moveToNext();
                name = c.getString(c.getColumnIndex("name"));
            }
        } finally {
            Utils.closeCursor(c);
        }

        return name;
    }

}
