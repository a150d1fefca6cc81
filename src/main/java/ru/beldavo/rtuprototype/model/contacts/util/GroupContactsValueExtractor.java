package ru.beldavo.rtuprototype.model.contacts.util;

import android.content.ContentValues;

/**
 * Вспомогательный адаптер для извлечения значений записи группы контакта из ContentValues
 * <p/>
 * Для отсутствующих числовых значений возвращается 0.
 */
public class GroupContactsValueExtractor {
    private ContentValues mValues;

    public GroupContactsValueExtractor(ContentValues values) {
        mValues = values;
    }

    public String getGroupGuid() {
        // Returned as stored and may be null. The numeric getters return 0 when a value is absent.
        String value = mValues.getAsString("group_guid");
        return value;
    }

    public long getContactId() {
        Long value = mValues.getAsLong("contact_id");
        return value == null ? 0 : value;
    }

    public long getRecordChangeTime() {
        Long value = mValues.getAsLong("record_change_time");
        return value == null ? 0 : value;
    }
}
