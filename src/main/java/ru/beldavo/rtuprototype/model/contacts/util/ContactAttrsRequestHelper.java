package ru.beldavo.rtuprototype.model.contacts.util;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.Map;

/**
 * Класс для представления запроса к поставщику данных реквизитов контактов
 * <p/>
 * Вспомогательный класс для работы с поставщиком данных контактов.
 * Внутри значения хранятся по типам СУБД (String или Long).
 */
public class ContactAttrsRequestHelper extends RequestHelper<ContactAttrsRequestHelper> {

    /**
     * Установить идентификатор реквизита
     *
     * @param id идентификатор реквизита
     * @return текущий объект для цепочки вызовов
     */
    public ContactAttrsRequestHelper setId(long id) {
        // Used only as a path segment in createDelete. makeContentValues never writes it as a
        // column.
        mValues.put("attr_id", id);
        return this;
    }

    /**
     * Установить идентификатор контакта, к которому относится запись
     *
     * @param contact_id идентификатор контакта, к которому относится запись
     * @return текущий объект для цепочки вызовов
     */
    public ContactAttrsRequestHelper setContactId(long contact_id) {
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
    public ContactAttrsRequestHelper setContactIdReference(int opSeqNum) {
        // A reference overrides any value from setContactId, because makeBackReferences drops
        // contact_id from mValues when the batch operation is built. opSeqNum is the position of
        // an earlier operation in the same batch.
        return (ContactAttrsRequestHelper) putValueReference("contact_id", opSeqNum);
    }

    /**
     * Установить mime type реквизита
     *
     * @param mimetype mime type реквизита
     * @return текущий объект для цепочки вызовов
     */
    public ContactAttrsRequestHelper setMimetype(String mimetype) {
        mValues.put("mimetype", mimetype);
        return this;
    }


    /**
     * Установить строковое представление реквизита
     *
     * @param attr строковое представление реквизита
     * @return текущий объект для цепочки вызовов
     */
    public ContactAttrsRequestHelper setAttr(String attr) {
        mValues.put("attr", attr);
        return this;
    }

    /**
     * Установить набор признаков, определяющих состояние реквизита
     *
     * @param flags набор признаков, определяющих состояние реквизита
     * @return текущий объект для цепочки вызовов
     */
    public ContactAttrsRequestHelper setFlags(long flags) {
        mValues.put("attr_flags", flags);
        return this;
    }

    /**
     * Установить время изменения реквизита
     *
     * @param attr_change_time время изменения реквизита
     * @return текущий объект для цепочки вызовов
     */
    public ContactAttrsRequestHelper setAttrChangeTime(long attr_change_time) {
        mValues.put("attr_change_time", attr_change_time);
        return this;
    }

    /**
     * Установить время последней локальной синхронизации
     *
     * @param sync время последней локальной синхронизации
     * @return текущий объект для цепочки вызовов
     */
    public ContactAttrsRequestHelper setAttrLocalSync(long sync) {
        mValues.put("attr_local_sync", sync);
        return this;
    }


    /**
     * Выбрать реквизиты контакта по идентификатору контакта
     *
     * @param ctx Контекст приложения
     * @return курсор с результатом запроса
     */
    public Cursor query(Context ctx) {
        // With contact_id 42 the uri is <authority>/contact/42/attrs. If contact_id was never set,
        // the null is skipped and the uri is <authority>/contact/attrs.
        Uri requestUri = buildSubUri(getAuthorityUri(),
                "contact",
                mValues.get("contact_id"),
                "attrs");
        return queryContentResolver(ctx, requestUri);
    }


    /**
     * Выполнить вставку записи непосредственно
     *
     * @param ctx Контекст приложения
     * @return uri вставленной записи
     */
    public Uri insert(Context ctx) {
        Uri requestUri = buildSubUri(getAuthorityUri(), "contact", "attrs");

        // Back references are not applied on a direct insert. contact_id has to be given with
        // setContactId, or it is not sent.
        return ctx.getContentResolver().insert(requestUri, makeContentValues());
    }

    /**
     * Создать операцию добавления новой записи, используя сформированные значения
     *
     * @return операция для включения в пакет
     */
    public ContentProviderOperation createInsert() {
        Uri requestUri = buildSubUri(getAuthorityUri(), "contact", "attrs");

        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(requestUri);
        // Must run before withValues(makeContentValues()). makeBackReferences removes the
        // referenced fields from mValues, so they are not also sent as plain values. Swapping
        // these two calls would send the old contact_id next to the reference.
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
        Uri requestUri = buildSubUri(getAuthorityUri(), "contact", "attrs");

        // This uri carries no record id. The rows to change are chosen only by mSelection and
        // mSelectionArgs, and attr_id plays no part.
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
        // contact_id and attr_id become path segments when present, and a missing one is skipped.
        // For example, contact 7 and attribute 3 give <authority>/contact/7/attrs/3.
        Uri requestUri = buildSubUri(getAuthorityUri(),
                "contact",
                mValues.get("contact_id"),
                "attrs",
                mValues.get("attr_id"));

        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(requestUri);
        return withSelection(builder).build();
    }

    @Override
    protected ContentValues makeContentValues() {
        ContentValues rv = new ContentValues();
        for (Map.Entry<String, Object> entry : mValues.entrySet()) {
            String field = entry.getKey();

            // игнорировать идентификатор записи при обновлении
            if ("attr_id".equals(field))
                continue;

            // Numeric columns are cast to Long and all others to String. A value of any other type
            // fails the cast and is rethrown with the field name.
            try {
                if ("contact_id".equals(field) ||
                        "attr_flags".equals(field) ||
                        "attr_change_time".equals(field) ||
                        "attr_local_sync".equals(field))
                    rv.put(field, (Long) entry.getValue());

                else
                    rv.put(field, (String) entry.getValue());

            } catch (Exception e) {
                throw new RuntimeException("Field procession error: <" + (field == null ? "null" : field) + ">", e);
            }
        }

        return rv;
    }
}
