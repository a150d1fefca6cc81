package ru.beldavo.rtuprototype.model.contacts.util;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.Map;

/**
 * Класс для представления запроса к поставщику данных о группах контактов
 * <p/>
 * Вспомогательный класс для работы с поставщиком данных контактов.
 * Внутри значения хранятся по типам СУБД (String или Long).
 */
public class GroupContactsRequestHelper extends RequestHelper<GroupContactsRequestHelper> {

    /**
     * Установить идентификатор контакта, к которому относится запись
     *
     * @param contact_id идентификатор контакта, к которому относится запись
     * @return текущий объект для цепочки вызовов
     */
    public GroupContactsRequestHelper setContactId(long contact_id) {
        mValues.put("contact_id", contact_id);
        return this;
    }

    /**
     * Установить ссылку на операцию в пакете, результат которой будет подставлен
     * как идентификатор контакта
     *
     * @param opSeqNum номер операции в пакете
     * @return текущий объект для цепочки вызовов
     */
    public GroupContactsRequestHelper setContactIdReference(int opSeqNum) {
        // A reference overrides setContactId, because contact_id is dropped from mValues when the
        // batch operation is built.
        return (GroupContactsRequestHelper) putValueReference("contact_id", opSeqNum);
    }

    /**
     * Установить идентификатор категории (группы)
     *
     * @param group_guid идентификатор категории (группы)
     * @return текущий объект для цепочки вызовов
     */
    public GroupContactsRequestHelper setGroupGuid(String group_guid) {
        mValues.put("group_guid", group_guid);
        return this;
    }


    /**
     * Установить время обновления записи
     *
     * @param record_change_time время обновления записи
     * @return текущий объект для цепочки вызовов
     */
    public GroupContactsRequestHelper setRecordChangeTime(long record_change_time) {
        mValues.put("record_change_time", record_change_time);
        return this;
    }

    /**
     * Установить время последней локальной синхронизации записи
     *
     * @param record_local_sync время последней локальной синхронизации записи
     * @return текущий объект для цепочки вызовов
     */
    public GroupContactsRequestHelper setRecordLocalSync(long record_local_sync) {
        mValues.put("record_local_sync", record_local_sync);
        return this;
    }


    /**
     * Выбрать группы по идентификатору контакта
     *
     * @param ctx Контекст приложения
     * @return курсор с результатом запроса
     */
    public Cursor query(Context ctx) {
        // With contact 5 the uri is <authority>/contact/5/groups. An unset contact_id is skipped.
        Uri requestUri = buildSubUri(getAuthorityUri(),
                "contact",
                mValues.get("contact_id"),
                "groups");
        return queryContentResolver(ctx, requestUri);
    }


    /**
     * Выполнить вставку записи непосредственно
     *
     * @param ctx Контекст приложения
     * @return uri вставленной записи
     */
    public Uri insert(Context ctx) {
        Uri requestUri = buildSubUri(getAuthorityUri(), "contact", "groups");

        // Back references are not applied on a direct insert.
        return ctx.getContentResolver().insert(requestUri, makeContentValues());
    }

    /**
     * Создать операцию добавления новой записи, используя сформированные значения
     *
     * @return операция для включения в пакет
     */
    public ContentProviderOperation createInsert() {
        Uri requestUri = buildSubUri(getAuthorityUri(), "contact", "groups");

        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(requestUri);
        // Must run before withValues(makeContentValues()), so that a referenced contact_id is
        // removed from mValues before the plain values are collected.
        ContentValues backReferences = makeBackReferences();
        if (backReferences != null)
            builder.withValueBackReferences(backReferences);
        builder.withValues(makeContentValues());

        return builder.build();
    }

    /**
     * Создать отложенную операцию обновления записи, используя сформированные
     * условия отбора и значения
     *
     * @return операция для включения в пакет
     */
    public ContentProviderOperation createUpdate() {
        // The uri has no record id, so mSelection alone decides which rows change.
        Uri requestUri = buildSubUri(getAuthorityUri(), "contact", "groups");

        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(requestUri);
        builder.withValueBackReferences(makeBackReferences());
        builder.withValues(makeContentValues());

        return withSelection(builder).build();
    }

    /**
     * Создать отложенную операцию удаления записи
     *
     * @return операция для включения в пакет
     */
    public ContentProviderOperation createDelete() {
        // Only contact_id has a setter here. When attr_id is absent it is skipped, leaving
        // <authority>/contact/<id>/groups, and the rows are then narrowed only by mSelection.
        Uri requestUri = buildSubUri(getAuthorityUri(),
                "contact",
                mValues.get("contact_id"),
                "groups",
                mValues.get("attr_id"));

        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(requestUri);
        return withSelection(builder).build();
    }

    @Override
    protected ContentValues makeContentValues() {
        ContentValues rv = new ContentValues();
        for (Map.Entry<String, Object> entry : mValues.entrySet()) {
            String field = entry.getKey();

            // No key is skipped here. contact_id and the two time stamps are Long, and group_guid
            // and any other key must be String, or ClassCastException is thrown.
            if ("contact_id".equals(field) ||
                    "record_change_time".equals(field) ||
                    "record_local_sync".equals(field))
                rv.put(field, (Long) entry.getValue());

            else
                rv.put(field, (String) entry.getValue());
        }

        return rv;
    }
}
