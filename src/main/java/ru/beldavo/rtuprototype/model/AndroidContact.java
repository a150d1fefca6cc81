/*
 * Models one device contact made of several raw contacts, each of which adds an account-tagged
 * display name with its raw contact id, plus numbers, companies and ids. Methods query Android's
 * Contacts provider through a Context. getLookUpKey starts from the first display name's raw
 * contact id. startEditActivity turns a contact and raw id into a data-row URI via getDataId and
 * opens it with a vendor-supplied intent. displayNames must be filled before getLookUpKey, because
 * getFirstRawId throws on an empty list.
 */
package ru.beldavo.rtuprototype.model;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

import ru.beldavo.rtuprototype.auth.vendor.VendorConfig;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.Utils;

public class AndroidContact {

    /**
     * One name per raw contact, tagged with that raw contact's account type; getFirstRawId reads
     * rawContactId from the first entry.
     */
    public static class DisplayName {
        public final String displayName;
        public final String accountType;
        public final Long rawContactId;

        public DisplayName(String accountType, String displayName, Long rawContactId) {
            this.displayName = displayName;
            this.accountType = accountType;
            this.rawContactId = rawContactId;
        }
    }

    public static class Number {
        public final String number;
        public final String accountType;

        public Number(String accountType, String number) {
            this.number = number;
            this.accountType = accountType;
        }
    }

    public String firstName;
    public String lastName;
    public List<String> companies = new ArrayList<String>();
    public List<Number> numbers2 = new ArrayList<Number>();
    public List<DisplayName> displayNames = new ArrayList<DisplayName>();
    public String lookUpKey;
    public long contactId;
    public Uri photoUri;

    public void addNumber(String accountType, String number) {
        numbers2.add(new Number(accountType, number));
    }

    public void addCompany(String company) {
        companies.add(company);
    }

    /**
     * Exact, case-sensitive match via equals on each stored name; false when displayNames is
     * empty.
     */
    public boolean hasAccountType(String accountType) {
        for (DisplayName displayName : displayNames) {
            if (displayName.accountType.equals(accountType)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds the raw contact URI from the first raw id, asks the provider for the matching contact
     * lookup URI, queries it and reads the "lookup" column of the first row; returns null when the
     * cursor is null or empty.
     */
    public String getLookUpKey(Context context) {
        Uri rowUri = ContactsContract.RawContacts.getContactLookupUri(
                context.getContentResolver(),
                ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI,
                        getFirstRawId()));
        Cursor cursor = context.getContentResolver().query(rowUri,null,null,null,null);
        String lookupKey = null;
        try {
            if (cursor != null && cursor.moveToFirst()) {
                lookupKey = cursor.getString(cursor.getColumnIndex("lookup"));
            }
        } finally {
            // Closed in finally, so the cursor is released even if reading the column throws.
            Utils.closeCursor(cursor);
        }

        return lookupKey;
    }

    /**
     * List order decides which raw contact is used: whichever display name was added first.
     */
    private long getFirstRawId() {
        if (displayNames.isEmpty()) {
            throw new RuntimeException("Can't find rawContactId for this contact");
        }

        // rawContactId is a Long and is unboxed here, so the first entry must carry a non-null id.
        return displayNames.get(0).rawContactId;
    }

    /**
     * Scans every Data row of contactId and returns the _ID of the first row whose raw contact id
     * matches, or of the very first row when -1 is passed; throws when nothing matches, e.g. a raw
     * id from another contact.
     */
    public String getDataId(Context context, long rawContactId) {
        String dataId = null;
        Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{
                        ContactsContract.Data.RAW_CONTACT_ID,
                        ContactsContract.Data._ID
                },
                ContactsContract.Data.CONTACT_ID + " = ?", new String[]{String.valueOf(contactId)}, null);
        try {
            while (cursor != null && cursor.moveToNext()) {
                long currentRawId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
                // -1 selects the first data row of the contact
                if (currentRawId == rawContactId || rawContactId == -1) {
                    dataId = cursor.getString(cursor.getColumnIndex(ContactsContract.Data._ID));
                    break;
                }
            }
        } finally {
            Utils.closeCursor(cursor);
        }

        // Checked after the cursor is closed, so this throw leaves no cursor open.
        if (dataId == null) {
            throw new RuntimeException("Incorrect contact raw id: " + rawContactId);
        }

        return dataId;
    }

    /**
     * The vendor intent's action is replaced by ACTION_VIEW and its data by the data-row URI;
     * getDataId may throw before startActivity is reached.
     */
    public void startEditActivity(Context context, long rawContactId) {
        Intent insertIntent = VendorConfig.getInstance(context).getApplicationConfig()
                .getInsertNewContactActivityIntent(0);

        insertIntent.setData(Uri.parse("content://com.android.contacts/data/" + getDataId(context, rawContactId)));
        insertIntent.setAction(Intent.ACTION_VIEW);
        RtuLog.d("startActivity(): AndroidContact: startEditActivity() "+insertIntent);
        context.startActivity(insertIntent);
    }

    public void startEditActivity(Context context)
    {
        startEditActivity(context, -1);
    }

    /**
     * First non-empty name in list order, "" when there is none; names ["", "Ann"] give "Ann".
     */
    public String getPrimaryDisplayName() {
        String displayName = "";

        for (DisplayName d : displayNames) {
            if (!d.displayName.isEmpty()) {
                displayName = d.displayName;
                break;
            }
        }
        return displayName;
    }

    /**
     * Returns a new list each call, holding every name of the given account type in list order.
     */
    public List<DisplayName> getRtuClientNames(String rtuAccountType) {
        List<DisplayName> rtuClientNames = new ArrayList<DisplayName>();
        for (DisplayName displayName : displayNames) {
            if (displayName.accountType.equals(rtuAccountType)) {
                rtuClientNames.add(displayName);
            }
        }

        return rtuClientNames;
    }

}
