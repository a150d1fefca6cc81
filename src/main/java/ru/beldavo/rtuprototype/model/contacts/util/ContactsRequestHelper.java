package ru.beldavo.rtuprototype.model.contacts.util;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.Map;

/**
 * Класс для представления запроса к поставщику данных контактов
 * <p/>
 * Вспомогательный класс для работы с поставщиком данных контактов.
 * Внутри значения хранятся по типам СУБД (String или Long).
 */
public class ContactsRequestHelper extends RequestHelper<ContactsRequestHelper> {

    /**
     * Установить идентификатор записи
     *
     * @param id идентификатор записи
     * @return текущий объект для цепочки вызовов
     */
    public ContactsRequestHelper setId(long id) {
        // Used only to build the query, update and delete uri. makeContentValues never writes it
        // as a column.
        mValues.put("id", id);
        return this;
    }

    /**
     * Установить глобальный идентификатор контакта
     *
     * @param guid глобальный идентификатор контакта
     * @return текущий объект для цепочки вызовов
     */
    public ContactsRequestHelper setGuid(String guid) {
        mValues.put("guid", guid);
        return this;
    }

    /**
     * Установить наименование контакта
     *
     * @param name наименование контакта
     * @return текущий объект для цепочки вызовов
     */
    public ContactsRequestHelper setName(String name) {
        mValues.put("name", name);
        return this;
    }


    /**
     * Установить имя контакта
     *
     * @param first_name имя контакта
     * @return текущий объект для цепочки вызовов
     */
    public ContactsRequestHelper setFirstName(String first_name) {
        mValues.put("first_name", first_name);
        return this;
    }

    /**
     * Установить фамилию контакта
     *
     * @param last_name фамилия контакта
     * @return текущий объект для цепочки вызовов
     */
    public ContactsRequestHelper setLastName(String last_name) {
        mValues.put("last_name", last_name);
        return this;
    }


    /**
     * Установить название компании для контакта
     *
     * @param company название компании для контакта
     * @return текущий объект для цепочки вызовов
     */
    public ContactsRequestHelper setCompany(String company) {
        mValues.put("company", company);
        return this;
    }


    /**
     * Установить номер для контакта
     *
     * @param number номер для контакта
     * @return текущий объект для цепочки вызовов
     */
    public ContactsRequestHelper setNumber(String number) {
        mValues.put("number", number);
        return this;
    }


    /**
     * Установить время изменения контакта
     *
     * @param contact_change_time время изменения контакта
     * @return текущий объект для цепочки вызовов
     */
    public ContactsRequestHelper setContactChangeTime(long contact_change_time) {
        mValues.put("contact_change_time", contact_change_time);
        return this;
    }

    /**
     * Установить время изменения образа контакта
     *
     * @param vcard_change_time время изменения образа контакта
     * @return текущий объект для цепочки вызовов
     */
    public ContactsRequestHelper setVCardChangeTime(long vcard_change_time) {
        mValues.put("vcard_change_time", vcard_change_time);
        return this;
    }

    /**
     * Установить время последней синхронизации контакта
     *
     * @param contact_local_sync время последней синхронизации контакта
     * @return текущий объект для цепочки вызовов
     */
    public ContactsRequestHelper setContactLocalSync(long contact_local_sync) {
        mValues.put("contact_local_sync", contact_local_sync);
        return this;
    }

    /**
     * Установить отметку локальной синхронизации образа контакта
     *
     * @param vcard_local_sync отметка локальной синхронизации образа контакта
     * @return текущий объект для цепочки вызовов
     */
    public ContactsRequestHelper setVCardLocalSync(long vcard_local_sync) {
        mValues.put("vcard_local_sync", vcard_local_sync);
        return this;
    }


    /**
     * Выбрать информацию по контакту с заданным идентификатором
     *
     * @param ctx Контекст приложения
     * @return курсор с результатом запроса
     */
    public Cursor query(Context ctx) {

        // With id 12 the uri is <authority>/contact/12. With no id set, the null is skipped and
        // the request goes to <authority>/contact.
        Uri requestUri = buildSubUri(getAuthorityUri(),
                "contact",
                mValues.get("id"));

        return queryContentResolver(ctx, requestUri);
    }

    /**
     * Выбрать общую информацию по всем контактам
     *
     * @param ctx Контекст приложения
     * @return курсор с результатом запроса
     */
    public Cursor queryAll(Context ctx) {
        // "all" is appended straight to the authority uri, not under "contact". Projection,
        // selection and sort order still apply.
        Uri requestUri = buildSubUri(getAuthorityUri(), "all");

        return queryContentResolver(ctx, requestUri);
    }


    /**
     * Выполнить вставку записи непосредственно
     *
     * @param ctx Контекст приложения
     * @return uri вставленной записи
     */
    public Uri insert(Context ctx) {
        Uri requestUri = buildSubUri(getAuthorityUri(),
                "contact");

        return ctx.getContentResolver().insert(requestUri, makeContentValues());
    }

    /**
     * Создать операцию добавления новой записи, используя сформированные значения
     *
     * @return операция для включения в пакет
     */
    public ContentProviderOperation createInsert() {
        Uri requestUri = buildSubUri(getAuthorityUri(),
                "contact");

        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(requestUri);
        // This helper adds no back references, so every value must be set directly.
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
        // The record is addressed both by id in the uri and by mSelection, and the provider
        // receives both.
        Uri requestUri = buildSubUri(getAuthorityUri(),
                "contact",
                mValues.get("id"));

        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(requestUri);
        builder.withValues(makeContentValues());

        return withSelection(builder).build();
    }

    /**
     * Создать отложенную операцию удаления записи
     *
     * @return операция для включения в пакет
     */
    public ContentProviderOperation createDelete() {
        // Without an id the uri is <authority>/contact, and the rows are chosen by mSelection
        // alone.
        Uri requestUri = buildSubUri(getAuthorityUri(),
                "contact",
                mValues.get("id"));

        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(requestUri);
        return withSelection(builder).build();
    }

    @Override
    protected ContentValues makeContentValues() {
        ContentValues rv = new ContentValues();
        for (Map.Entry<String, Object> entry : mValues.entrySet()) {
            String field = entry.getKey();

            // игнорировать идентификатор записи при обновлении
            if ("id".equals(field))
                continue;

            // Only these four time stamps are written as Long, and every other key, such as guid
            // or name, is cast to String. A value of another type throws ClassCastException here
            // without the field name.
            if ("contact_change_time".equals(field) ||
                    "vcard_change_time".equals(field) ||
                    "contact_local_sync".equals(field) ||
                    "vcard_local_sync".equals(field))
                rv.put(field, (Long) entry.getValue());

            else
                rv.put(field, (String) entry.getValue());
        }
        return rv;
    }
}
