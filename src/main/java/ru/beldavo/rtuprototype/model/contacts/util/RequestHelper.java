package ru.beldavo.rtuprototype.model.contacts.util;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Базовый класс для представления запроса к поставщику данных
 * <p/>
 * Хранит параметры запроса (uri поставщика, набор полей, условия отбора, сортировку)
 * и значения полей, из которых наследники формируют запросы и операции.
 */
public abstract class RequestHelper<T> {
    /**
     * Набор полей, включаемых в запрос
     */
    private String mProjection[] = null;

    /**
     * Условие отбора записей
     */
    private String mSelection;
    /**
     * Аргументы для условия отбора
     */
    private String[] mSelectionArgs;

    /**
     * Сортировка результатов
     */
    private String mSortOrder;

    /**
     * Ссылки на результаты предыдущих операций пакета: имя поля -> номер операции
     */
    protected final Map<String, Long> mValueRefs = new HashMap<String, Long>();

    /**
     * Uri поставщика данных
     */
    private Uri mAuthorityUri;

    /**
     * Значения полей запроса
     */
    protected final Map<String, Object> mValues = new HashMap<String, Object>();


    /**
     * Установить uri поставщика данных
     *
     * @param authorityUri uri поставщика данных
     * @return текущий объект для цепочки вызовов
     */
    public T setAuthorityUri(Uri authorityUri) {
        mAuthorityUri = authorityUri;
        // Unchecked cast. T must be the subclass itself, as in ContactsRequestHelper extends
        // RequestHelper<ContactsRequestHelper>, or the chained result fails with
        // ClassCastException at the caller.
        return (T) this;
    }

    /**
     * Установить набор полей, включаемых в запрос
     *
     * @param projection набор полей
     * @return текущий объект для цепочки вызовов
     */
    public T setProjection(String[] projection) {
        mProjection = projection;
        return (T) this;
    }

    /**
     * Установить условие отбора (используется и при выборке, и при обновлении/удалении)
     *
     * @param selection условие отбора
     * @return текущий объект для цепочки вызовов
     */
    public T setSelection(String selection) {
        mSelection = selection;
        return (T) this;
    }

    /**
     * Установить аргументы для условия отбора
     *
     * @param selectionArgs аргументы для условия отбора
     * @return текущий объект для цепочки вызовов
     */
    public T setSelectionArgs(String[] selectionArgs) {
        mSelectionArgs = selectionArgs;
        return (T) this;
    }

    /**
     * Установить сортировку
     *
     * @param sortOrder сортировка
     * @return текущий объект для цепочки вызовов
     */
    public T setSortOrder(String sortOrder) {
        mSortOrder = sortOrder;
        return (T) this;
    }

    /**
     * Добавить ссылку на результат операции пакета, подставляемый в значение поля
     *
     * @param column_name имя поля
     * @param opSeqNum    номер операции в пакете
     * @return текущий объект для цепочки вызовов
     */
    public T putValueReference(String column_name, long opSeqNum) {
        // A later call for the same column replaces the earlier index. The int passed by the
        // subclasses is widened to long.
        mValueRefs.put(column_name, opSeqNum);
        return (T) this;
    }


    /**
     * Получить uri поставщика данных
     *
     * @return uri поставщика данных
     */
    protected Uri getAuthorityUri() {
        return mAuthorityUri;
    }

    /**
     * Сформировать набор обратных ссылок на результаты операций пакета
     *
     * @return набор обратных ссылок или null, если ссылок нет
     */
    protected ContentValues makeBackReferences() {
        ContentValues rv;
        // Returns null rather than an empty set when there are no references.
        if (mValueRefs.size() == 0) {
            rv = null;
        } else {
            rv = new ContentValues();

            // поля, заданные ссылками, исключаются из обычного набора значений
            for (Map.Entry<String, Long> entry : mValueRefs.entrySet()) {
                // as an Integer: the framework's builder takes each reference as an int
                rv.put(entry.getKey(), entry.getValue().intValue());
                // The removal is permanent. After one operation is built, the referenced field is
                // gone from mValues, so a later direct insert on the same helper does not send it.
                mValues.remove(entry.getKey());
            }

        }

        return rv;
    }

    /**
     * Выполнить запрос через ContentResolver
     *
     * @param ctx        Контекст приложения
     * @param requestUri uri запроса
     * @return курсор с результатом запроса
     */
    protected Cursor queryContentResolver(Context ctx, Uri requestUri) {
        return ctx.getContentResolver().query(requestUri, mProjection, mSelection, mSelectionArgs, mSortOrder);
    }

    /**
     * Задать для операции условие отбора mSelection и mSelectionArgs
     *
     * @param builder строитель операции
     * @return тот же строитель
     */
    protected ContentProviderOperation.Builder withSelection(ContentProviderOperation.Builder builder) {
        // Called only for update and delete builders. Insert operations here never set a
        // selection.
        return builder.withSelection(mSelection, mSelectionArgs);
    }

    /**
     * Сформировать значения полей для вставки или обновления
     *
     * @return ContentValues
     */
    protected abstract ContentValues makeContentValues();


    /**
     * Создать строитель uri, заполненный по образцу
     *
     * @param uri образец uri
     * @return строитель uri
     */
    public static final Uri.Builder builderFromUri(final Uri uri) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(uri.getScheme());
        // Opaque uris keep only their scheme-specific part, while hierarchical ones copy
        // authority, path and query.
        if (uri.isOpaque()) {
            builder.opaquePart(uri.getSchemeSpecificPart());
        } else {
            builder.authority(uri.getAuthority()).path(uri.getPath()).query(uri.getQuery());
        }
        builder.fragment(uri.getFragment());

        return builder;
    }


    /**
     * Построить uri, дописав к базовому части пути
     *
     * @param baseUri   базовый uri
     * @param subObject части пути: строки или числовые идентификаторы; null пропускаются
     * @return построенный uri
     */
    public static final Uri buildSubUri(Uri baseUri, Object... subObject) {
        Uri.Builder builder = builderFromUri(baseUri);

        for (Object subObj : subObject) {
            // Null parts are skipped, so an unset id drops out of the path instead of failing.
            if (subObj == null) continue;

            // Strings go through appendPath, and Long and Integer go through ContentUris.appendId.
            // Any other type is silently left out of the path.
            if (subObj instanceof String) {
                builder.appendPath((String) subObj);
            } else if (subObj instanceof Long) {
                ContentUris.appendId(builder, (Long) subObj);
            } else if (subObj instanceof Integer) {
                ContentUris.appendId(builder, (Integer) subObj);
            }
        }

        return builder.build();
    }

}
