/*
 * Stores call forwarding rules through SQLiteOpenHelper, which calls onCreate the first time the
 * database file is opened and onUpgrade when DATABASE_VERSION grows. Most methods take a database
 * handle from the caller, so several inserts, removals and updates can share one open handle.
 * clearTable alone opens and closes its own handle. Rules are found for removal by their guid, and
 * updateIntField rewrites one integer column in every row whose key column matches.
 */
package ru.beldavo.rtuprototype.model.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ru.beldavo.rtuprototype.rtuconnection.RtuCallForwardingInfo;

/**
 * Keeps the local copy of the call forwarding rules in the callforwarding table of
 * rtuclientforwarding.db. Booleans are stored as 0/1, condition and type as their integer values,
 * the week days as their bit mask and the no-answer timer in its own column.
 */
public class CallForwardingDbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "rtuclientforwarding.db";
    /**
     * Raising this number makes onUpgrade drop and recreate the table, so every stored rule is
     * gone until the rules are fetched again.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * _id is an INTEGER PRIMARY KEY, so SQLite fills it in. guid has no unique constraint, so
     * inserting the same rule twice gives two rows, and remove then deletes both.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE callforwarding ("
                    + "_id INTEGER PRIMARY KEY,"
                    + "guid TEXT,"
                    + "number_from TEXT,"
                    + "number_to TEXT,"
                    + "time_from TEXT,"
                    + "time_to TEXT,"
                    + "days INTEGER,"
                    + "is_enabled INTEGER,"
                    + "is_days_enabled INTEGER,"
                    + "is_time_enabled INTEGER,"
                    + "is_default INTEGER,"
                    + "is_sync INTEGER,"
                    + "priority INTEGER,"
                    + "type INTEGER,"
                    + "condition INTEGER,"
                    + "timer INTEGER"
                    + " )";

    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS callforwarding";

    public CallForwardingDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // the rules are a copy of the server's, so they are simply fetched again
        db.execSQL(SQL_DELETE_ENTRIES);
        // Recreating right after the drop leaves an empty table in the current shape.
        onCreate(db);
    }

    /**
     * The caller closes the cursor; the database handle is the caller's.
     */
    public Cursor getCursorWithData(String tableName, String[] projection, String whereClause, String[] whereArgs,
                                    String groupBy, String having, String orderBy, SQLiteDatabase db) {
        return db.query(tableName, projection, whereClause, whereArgs, groupBy, having, orderBy);
    }

    /**
     * Opens and closes its own handle.
     */
    public void clearTable(String tableName) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(tableName, null, null);
        db.close();
    }

    public long insert(SQLiteDatabase db, RtuCallForwardingInfo info) {
        // Returns the new row id, or -1 when SQLiteDatabase.insert fails.
        ContentValues values = new ContentValues();
        values.put("guid", info.getGuid());
        values.put("number_from", info.getFromNumber());
        values.put("number_to", info.getToNumber());
        values.put("time_from", info.getFromTime());
        values.put("time_to", info.getToTime());
        values.put("days", info.getCallForwardingkDaysBitMask());
        values.put("is_enabled", info.isEnabled() ? 1 : 0);
        values.put("is_days_enabled", info.isDaysEnabled() ? 1 : 0);
        values.put("is_time_enabled", info.isTimeEnabled() ? 1 : 0);
        values.put("is_default", info.isDefault() ? 1 : 0);
        values.put("is_sync", info.isSync() ? 1 : 0);
        values.put("priority", info.getPriority());
        // A rule without a type is stored as type 1 and one without a condition as condition 0, so
        // neither column is left null.
        values.put("type", info.getType() == null ? 1 : info.getType().getCallForwardingType());
        values.put("condition", info.getCondition() == null ? 0 : info.getCondition().getCallForwardingCondition());
        values.put("timer", info.getUnansweredTimer());
        return db.insert("callforwarding", null, values);
    }

    public void remove(String guid, SQLiteDatabase db) {
        db.delete("callforwarding", "guid=?", new String[]{guid});
    }

    /**
     * keyColumn and column are joined into the SQL text, while only key and value are bound as
     * arguments. For example, updateIntField(db, "guid", g, "is_enabled", 0, "callforwarding")
     * clears the enabled flag of every row with guid g.
     */
    public void updateIntField(SQLiteDatabase db, String keyColumn, String key, String column, int value, String tableName) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        db.update(tableName, values, keyColumn + "=?", new String[]{key});
    }
}
