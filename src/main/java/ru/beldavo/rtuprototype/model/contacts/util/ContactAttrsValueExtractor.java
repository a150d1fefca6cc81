/*
 * Reads one contact attribute's columns from a ContentValues by the keys ContactAttrsRequestHelper
 * writes. The constructor keeps the given object, so later changes to it show through the getters.
 */
package ru.beldavo.rtuprototype.model.contacts.util;

import android.content.ContentValues;

/**
 * Вспомогательный адаптер для извлечения значений реквизита контакта из ContentValues
 * <p/>
 * Для отсутствующих числовых значений возвращается 0.
 */
public class ContactAttrsValueExtractor {
    private ContentValues mValues;

    public ContactAttrsValueExtractor(ContentValues values) {
        mValues = values;
    }

    public long getContactId() {
        Long value = mValues.getAsLong("contact_id");
        // An absent contact_id gives 0, so callers cannot tell a missing key from a stored zero.
        return value == null ? 0 : value;
    }

    public String getMimetype() {
        // No default here: a missing mimetype comes back as null, unlike the empty strings of the
        // contact extractor.
        String value = mValues.getAsString("mimetype");
        return value;
    }


    public String getAttr() {
        String value = mValues.getAsString("attr");
        return value;
    }

    public long getFlags() {
        Long value = mValues.getAsLong("attr_flags");
        return value == null ? 0 : value;
    }

    public long getAttrChangeTime() {
        Long value = mValues.getAsLong("attr_change_time");
        return value == null ? 0 : value;
    }

    public long getAttrLocalSync() {
        Long value = mValues.getAsLong("attr_local_sync");
        return value == null ? 0 : value;
    }

}
