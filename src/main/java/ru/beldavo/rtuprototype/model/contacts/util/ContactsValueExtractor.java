/*
 * Reads contact columns from a ContentValues by the keys ContactsRequestHelper writes. Guid and
 * first and last names default to the empty string, company and number stay null, and the four
 * time columns default to 0. getName builds a name from first and last name when none is stored.
 */
package ru.beldavo.rtuprototype.model.contacts.util;

import android.content.ContentValues;

/**
 * Вспомогательный адаптер для извлечения значений контакта из ContentValues
 * <p/>
 * Для отсутствующих числовых значений возвращается 0.
 */
public class ContactsValueExtractor {
    private ContentValues mValues;

    public ContactsValueExtractor(ContentValues values) {
        mValues = values;
    }

    public String getGuid() {
        String value = mValues.getAsString("guid");
        return value == null ? "" : value;
    }

    /**
     * Наименование контакта; если не задано, составляется из имени и фамилии
     *
     * @return наименование контакта
     */
    public String getName() {
        String name = mValues.getAsString("name");
        // Only a null name triggers the fallback; a stored empty name is returned as is.
        if (name == null) {
            String s_first = mValues.getAsString("first_name");
            String s_last = mValues.getAsString("last_name");
            // Each missing part becomes empty and trim drops the joining space, so first name
            // "Ann" with no last name gives "Ann", and neither set gives "".
            name = "".concat(s_first == null ? "" : s_first).concat(" ").concat(s_last == null ? "" : s_last).trim();
        }
        return name;
    }

    public String getFirstName() {
        String value = mValues.getAsString("first_name");
        return value == null ? "" : value;
    }

    public String getLastName() {
        String value = mValues.getAsString("last_name");
        return value == null ? "" : value;
    }


    public String getCompany() {
        String value = mValues.getAsString("company");
        return value;
    }

    public String getNumber() {
        String value = mValues.getAsString("number");
        return value;
    }

    public long getContactChangeTime() {
        // Here 0 means the column is absent or null, as for the other three time getters.
        Long value = mValues.getAsLong("contact_change_time");
        return value == null ? 0 : value;
    }

    public long getVCardChangeTime() {
        Long value = mValues.getAsLong("vcard_change_time");
        return value == null ? 0 : value;
    }

    public long getContactLocalSync() {
        Long value = mValues.getAsLong("contact_local_sync");
        return value == null ? 0 : value;
    }

    public long getVCardLocalSync() {
        Long value = mValues.getAsLong("vcard_local_sync");
        return value == null ? 0 : value;
    }

}
