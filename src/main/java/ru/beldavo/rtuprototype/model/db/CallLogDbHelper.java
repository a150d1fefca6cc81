/*
 * Persists a SIP call history in a single SQLite table, calllog, and turns rows back into
 * LinphoneCallLog objects. Calls arrive either from the Linphone core or as missed calls reported
 * by the RTU server. Both paths end in insert(LinphoneCallLog), which normalises the call id and
 * sets the is_new_entry flag. Reads rebuild each row as the private MyLinphoneCallLog, and deletes
 * match rows by call_timestamp. Most public methods open the writable database themselves and
 * close it before returning; readNewCallLogs and getCursorWithData leave that to the caller.
 */
package ru.beldavo.rtuprototype.model.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCallLog;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;

import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.core.misc.CustomCallLog;
import ru.beldavo.rtuprototype.rtuconnection.RtuServerMissedCallInfo;

public class CallLogDbHelper extends SQLiteOpenHelper {

    /**
     * Kept so insert(RtuServerMissedCallInfo) can reach SoftphoneManager for the SIP server, port
     * and user name of the active profile.
     */
    private Context mContext;


    private static final String DATABASE_NAME = "rtuclientdb.db";
    /**
     * Raising this value makes existing installs run onUpgrade or onDowngrade. onUpgrade only
     * migrates in place from version 2 or 3 to 4, so any other jump drops the table and its
     * history.
     */
    private static final int DATABASE_VERSION = 4;
    /**
     * Schema for version 4. The last three columns must match what onUpgrade adds with ALTER
     * TABLE, so fresh and migrated databases end up with the same columns. is_new_entry holds 1
     * for unseen missed calls and 0 otherwise.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE calllog ("
                    + "_id INTEGER PRIMARY KEY,"
                    + "call_from TEXT,"
                    + "call_to TEXT,"
                    + "call_direction TEXT,"
                    + "call_status INTEGER,"
                    + "call_timestamp INTEGER,"
                    + "call_duration INTEGER,"
                    + "call_reason INTEGER,"
                    + "call_id TEXT,"
                    + "is_new_entry INTEGER DEFAULT 0,"
                    + "call_guid TEXT"
                    + " )";


    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS calllog";

    public CallLogDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(SQL_CREATE_ENTRIES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        final String UpgradeCallIdQuery = "ALTER TABLE calllog ADD COLUMN call_id  TEXT";

        final String UpgradeNewEntryQuery = "ALTER TABLE calllog ADD COLUMN is_new_entry  INTEGER DEFAULT 0";

        final String UpgradeCallGuidQuery = "ALTER TABLE calllog ADD COLUMN call_guid  TEXT";

        // Only the 2→4 and 3→4 paths keep data; every other old/new pair falls to the else branch
        // and loses all rows.
        if (((oldVersion == 2) || (oldVersion == 3)) && (newVersion == 4)) {
            db.execSQL(UpgradeCallIdQuery);
            db.execSQL(UpgradeNewEntryQuery);
            db.execSQL(UpgradeCallGuidQuery);
            // Existing rows get placeholder call ids and guids
            String projection [] = {"_id"};
            // Walks every existing row by _id so each one gets a distinct call id. For example,
            // _id 42 is given call_id "1000042", while all rows share the same guid.
            Cursor cursor = db.query("calllog", projection, null, null, null, null, null);
            // moveToFirst returns false on an empty table, so nothing is updated and the cursor is
            // still closed below.
            if (cursor.moveToFirst()) {
                do {
                    ContentValues cv = new ContentValues();
                    int addition = cursor.getInt(0);
                    cv.put("call_id", Integer.toString(1000000+addition));
                    cv.put("call_guid", "11111111");
                    String where = "_id=?";
                    String[] value = new String[1];
                    value[0] = Integer.toString(addition);
                    db.update("calllog", cv, where, value);
                 } while (cursor.moveToNext());
            }
            cursor.close();
        } else {
            recreateTable(db);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any downgrade discards the stored history and rebuilds the table at the current schema.
        recreateTable(db);
    }

    /**
     * Public wipe of the call history. It opens its own writable database and closes it
     * afterwards, unlike the private overload, which works inside the database SQLiteOpenHelper
     * hands to onUpgrade or onDowngrade.
     */
    public void recreateTable() {
        SQLiteDatabase db = getWritableDatabase();
        recreateTable(db);
        db.close();
    }

    /**
     * Drops before creating, so onCreate's CREATE TABLE never meets an existing calllog table.
     */
    private void recreateTable(SQLiteDatabase db) {
        db.execSQL(SQL_DELETE_ENTRIES);
        onCreate(db);
    }

    /**
     * Generic query passthrough. The returned cursor and the database both stay open, so the
     * caller must close the cursor when done.
     */
    public Cursor getCursorWithData(String tableName, String[] projection, String whereClause, String[] whereArgs, String groupBy,
                                    String having, String orderBy) {
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.query(tableName, projection, whereClause, whereArgs, groupBy, having, orderBy);
        return cursor;
    }

    /**
     * Turns a missed call reported by the RTU server into a stored entry. Both addresses are built
     * as sip:<normalised number>@<server>:<port> from the current profile, with the caller's
     * number as from and the profile's own user name as to. The entry is fixed as an incoming,
     * missed, not-answered call flagged as new. The object returned is the same one passed to
     * insert(LinphoneCallLog), which replaces its call id in place.
     */
    public LinphoneCallLog insert(RtuServerMissedCallInfo newCall) {
        LinphoneAddress tempAddress;
        LinphoneAddress tempAddress2;
        try {
            String tempAddressString = "sip:"+Utils.normalizeNumberForCall(newCall.getNumber())+"@"+SoftphoneManager.get(mContext).getProfileData().getSipServer()+":"+SoftphoneManager.get(mContext).getProfileData().getSipServerPort(mContext);
            String tempAddressString2 = "sip:"+Utils.normalizeNumberForCall(SoftphoneManager.get(mContext).getProfileData().getUserName())+"@"+SoftphoneManager.get(mContext).getProfileData().getSipServer()+":"+SoftphoneManager.get(mContext).getProfileData().getSipServerPort(mContext);
            tempAddress = LinphoneCoreFactory.instance().createLinphoneAddress(tempAddressString);
            tempAddress2 = LinphoneCoreFactory.instance().createLinphoneAddress(tempAddressString2);
        } catch (LinphoneCoreException e) {
            RtuLog.e("Server Missed Call insert failed", e);
            return null;
        }
        MyLinphoneCallLog callLog = new MyLinphoneCallLog(tempAddress.asString(),
                tempAddress2.asString(),
                CallDirection.Incoming.toString(),
                LinphoneCallLog.CallStatus.Missed.toInt(),
                newCall.getTimestamp(),
                newCall.getCallDuration(),
                LinphoneCallLog.CallReason.NotAnswered.toInt(),
                newCall.getCallId(),
                1,
                newCall.getGuid());
        // The return value is ignored because insert hands back this same MyLinphoneCallLog
        // instance.
        insert(callLog);
        return callLog;
    }


    /**
     * Stores any LinphoneCallLog and returns a MyLinphoneCallLog for it, either a new copy or the
     * argument itself. is_new_entry is derived from the status, so a missed call always starts as
     * new whatever flag the argument carried, and any other status starts as 0.
     */
    public LinphoneCallLog insert(LinphoneCallLog callLog) {
        LinphoneCallLog newCallLog = callLog;
        int newEntry = (callLog.getStatus() == LinphoneCallLog.CallStatus.Missed) ? 1: 0;
        String guid = "11111111";
        String callId = callLog.getCallId();
        // Incoming call ids pass through Utils.removeTerminalIdFromCallId before storage; outgoing
        // ids are stored as given.
        if (callLog.getDirection() == CallDirection.Incoming){
            callId = Utils.removeTerminalIdFromCallId(callId);
        }

        // Other implementations are copied into a MyLinphoneCallLog that carries the adjusted call
        // id, the computed new flag and a guid. The guid stays at the default unless the object is
        // an RtuServerMissedCallInfo.
        if (!(callLog instanceof MyLinphoneCallLog)) {
            if (callLog instanceof RtuServerMissedCallInfo) {
                guid = ((RtuServerMissedCallInfo)callLog).getGuid();

            }
            newCallLog = new MyLinphoneCallLog(callLog.getFrom().asString(),
                    callLog.getTo().asString(),
                    callLog.getDirection().toString(),
                    callLog.getStatus().toInt(),
                    callLog.getTimestamp(),
                    callLog.getCallDuration(),
                    callLog.getReason().toInt(),
                    callId,
                    newEntry,
                    guid);
        } else {
            // A MyLinphoneCallLog keeps its own guid and has its call id overwritten in place, so
            // the caller's object changes.
            guid = ((MyLinphoneCallLog)callLog).getGuid();
            ((MyLinphoneCallLog)callLog).mCallId = callId;
        }
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        // Columns are filled from the argument, but call_id and is_new_entry take the values
        // computed above rather than the argument's own.
        values.put("call_from", callLog.getFrom().asString());
        values.put("call_to", callLog.getTo().asString());
        values.put("call_direction", callLog.getDirection().toString());
        values.put("call_status", callLog.getStatus().toInt());
        values.put("call_timestamp", callLog.getTimestamp());
        values.put("call_duration", callLog.getCallDuration());
        values.put("call_reason", callLog.getReason().toInt());
        values.put("call_id", callId);
        values.put("is_new_entry", newEntry);
        values.put("call_guid", guid);
        db.insert("calllog", "null", values);
        db.close();
        return newCallLog;
    }

    /**
     * Deletes by timestamp alone, so every row sharing a call's timestamp is removed, not just
     * that call. It opens and closes the database once for each call in the group.
     */
    public void remove(CustomCallLog callLog) {
        for (LinphoneCallLog linphoneCallLog : callLog.getCalls()) {
            SQLiteDatabase db = getWritableDatabase();
            String timeStamp = String.valueOf(linphoneCallLog.getTimestamp());
            db.delete("calllog", "call_timestamp=?", new String[]{timeStamp});
            db.close();
        }
    }

    /**
     * Batch form: one database handle serves all groups, and the listener is notified once after
     * closing. The listener must be non-null because it is called without a check.
     */
    public void remove(List<CustomCallLog> logsToRemove, OnDBActionListener onDBActionListener) {
        SQLiteDatabase db = getWritableDatabase();
        for (CustomCallLog callLog : logsToRemove) {
            for (LinphoneCallLog linphoneCallLog : callLog.getCalls()) {
                String timeStamp = String.valueOf(linphoneCallLog.getTimestamp());
                db.delete("calllog", "call_timestamp=?", new String[]{timeStamp});
            }
        }
        db.close();
        onDBActionListener.onDBCallLogRemoved();
    }

    /**
     * Same as the batch remove but for a flat list of LinphoneCallLog. Rows are matched on
     * call_timestamp, and the listener is called once at the end.
     */
    public void removeLinphone(List<LinphoneCallLog> logsToRemove, OnDBActionListener onDBActionListener) {
        SQLiteDatabase db = getWritableDatabase();
        for (LinphoneCallLog linphoneCallLog : logsToRemove) {
            String timeStamp = String.valueOf(linphoneCallLog.getTimestamp());
            db.delete("calllog", "call_timestamp=?", new String[]{timeStamp});
        }
        db.close();
        onDBActionListener.onDBCallLogRemoved();
    }

    /**
     * Sets one text column on every row whose idColumn equals id. Column names are concatenated
     * into the SQL, so they must be real calllog column names, while id is bound as an argument.
     */
    public void updateStringValue(CustomCallLog callLog, String columnToUpdate, String idColumn, String id, String valueToPutIn) {
        ContentValues cv = new ContentValues();
        cv.put(columnToUpdate, valueToPutIn);
        String where = idColumn + "=?";
        String[] value = {id};
        SQLiteDatabase db = getWritableDatabase();
        db.update("calllog", cv, where, value);
        db.close();
    }

    /**
     * Synchronized so concurrent flag updates do not interleave with the re-read below. After the
     * update it scans the still-open database for rows with is_new_entry = 1 and tells the
     * listener whether any remain. For example, marking the last unseen missed call with 0 reports
     * false.
     */
    public synchronized void updateIntValue(LinphoneCallLog callLog, String columnToUpdate, String idColumn, String id, int valueToPutIn, OnDBActionListener onDBActionListener) {
        ContentValues cv = new ContentValues();
        cv.put(columnToUpdate, valueToPutIn);
        String where = idColumn + "=?";
        String[] value = {id};
        SQLiteDatabase db = getWritableDatabase();
        db.update("calllog", cv, where, value);

        if (onDBActionListener != null) {
            // Passes the open handle in; readNewCallLogs does not close it, which is why
            // db.close() comes after this block.
            List<LinphoneCallLog> newCallLogs = readNewCallLogs(db);
            if (newCallLogs != null) {
                onDBActionListener.onDBValueUpdated((newCallLogs.size() > 0));
            }
        }
        db.close();
    }

    /**
     * Loads the whole table in storage order with no sorting. Each row becomes a
     * MyLinphoneCallLog, whose constructor decodes the direction string and the status and reason
     * ints.
     */
    public List<LinphoneCallLog> readCallLogs() {
        List<LinphoneCallLog> result = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();

        String projection[] = {"call_from",
                "call_to",
                "call_direction",
                "call_status",
                "call_timestamp",
                "call_duration",
                "call_reason",
                "call_id",
                "is_new_entry",
                "call_guid"
        };
        Cursor cursor = db.query("calllog", projection, null, null, null, null, null);
        // An empty table yields an empty list, not null.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String from = cursor.getString(0);
                String to = cursor.getString(1);
                String direction = cursor.getString(2);
                int status = cursor.getInt(3);
                long timeStamp = cursor.getLong(4);
                int duration = cursor.getInt(5);
                int reason = cursor.getInt(6);
                String callId = cursor.getString(7);
                int isNewEntry = cursor.getInt(8);
                String guid = cursor.getString(9);
                LinphoneCallLog callLog = new MyLinphoneCallLog(from, to, direction, status, timeStamp, duration, reason, callId, isNewEntry, guid);
                result.add(callLog);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return result;
    }

    /**
     * Returns only rows with is_new_entry = 1, filtering in Java after reading every row. The
     * caller owns db and must close it.
     */
    public List<LinphoneCallLog> readNewCallLogs(SQLiteDatabase db) {
        List<LinphoneCallLog> result = new ArrayList<>();

        String projection [] = {"call_from",
                "call_to",
                "call_direction",
                "call_status",
                "call_timestamp",
                "call_duration",
                "call_reason",
                "call_id",
                "is_new_entry",
                "call_guid"
        };
        Cursor cursor = db.query("calllog", projection, null, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                // Column 8 is read first so rows that are not new are skipped without decoding the
                // rest.
                int isNewEntry = cursor.getInt(8);
                if (isNewEntry == 1) {
                    String from = cursor.getString(0);
                    String to = cursor.getString(1);
                    String direction = cursor.getString(2);
                    int status = cursor.getInt(3);
                    long timeStamp = cursor.getLong(4);
                    int duration = cursor.getInt(5);
                    int reason = cursor.getInt(6);
                    String callId = cursor.getString(7);
                    String guid = cursor.getString(9);
                    LinphoneCallLog callLog = new MyLinphoneCallLog(from, to, direction, status, timeStamp, duration, reason, callId, isNewEntry, guid);
                    result.add(callLog);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return result;
    }

    /**
     * In-memory LinphoneCallLog rebuilt from stored column values. The start date is not kept, and
     * tracking is always reported as true.
     */
    private class MyLinphoneCallLog implements LinphoneCallLog{
        private LinphoneAddress mFrom;
        private LinphoneAddress mTo;
        private CallDirection mDirection;
        private final CallStatus mStatus;
        private final long mTimestamp;


        @Override
        public boolean isSeen() {
            return mSeen;
        }

        @Override
        public void setSeen(boolean seen) {
            mSeen = seen;
        }

        /**
         * Not set by the constructor, so it starts false. Only setSeen changes it, and it is not
         * written to the database.
         */
        private boolean mSeen;
        private final int mDuration;
        private CallReason mReason;
        private String mCallId;
        private boolean mIsNewEntry;
        private String mGuid;

        /**
         * Arguments arrive in table column order. If either address string fails to parse, the
         * error is logged and that address field stays null.
         */
        public MyLinphoneCallLog(String from, String to, String direction, int status, long timeStamp, int duration,
                                 int reason, String callId, int isNewEntry, String guid) {
            try {
                mFrom = LinphoneCoreFactory.instance().createLinphoneAddress(from);
                mTo = LinphoneCoreFactory.instance().createLinphoneAddress(to);
            } catch (LinphoneCoreException e) {
                RtuLog.e("Recoverable error while creating from or to address.", e);
            }
            // Only the exact string "CallOutgoing" maps to Outgoing; any other value, including an
            // unknown one, is treated as Incoming. direction must be non-null.
            if (direction.equals("CallOutgoing")){
                mDirection = CallDirection.Outgoing;
            } else{
                mDirection = CallDirection.Incoming;
            }
            mStatus = CallStatus.fromInt(status);
            mTimestamp = timeStamp;
            mDuration = duration;
            mReason = CallReason.fromInt(reason);
            mCallId = callId;
            // Any non-zero stored value counts as new.
            if (isNewEntry == 0) {
                mIsNewEntry = false;
            } else {
                mIsNewEntry = true;
            }
            mGuid = guid;
        }

        public String getGuid() {
            return mGuid;
        }

        @Override
        public LinphoneAddress getFrom() {
            return mFrom;
        }

        @Override
        public LinphoneAddress getTo() {
            return mTo;
        }

        @Override
        public CallDirection getDirection() {
            return mDirection;
        }

        @Override
        public CallStatus getStatus() {
            return mStatus;
        }

        @Override
        public boolean getTracked() {
            return true;
        }

        /**
         * Always null; the start time is available only through getTimestamp.
         */
        @Override
        public String getStartDate() {
            return null;
        }

        @Override
        public long getTimestamp() {
            return mTimestamp;
        }

        @Override
        public int getCallDuration() {
            return mDuration;
        }

        @Override
        public String getCallId() {
            return mCallId;
        }

        @Override
        public CallReason getReason() {
            return mReason;
        }

        @Override
        public boolean isNewEntry() {
            return mIsNewEntry;
        }

        /**
         * Changes the in-memory flag only; persisting it takes updateIntValue on is_new_entry.
         */
        @Override
        public void setIsNewEntry(boolean isNewEntry) {
            mIsNewEntry = isNewEntry;
        }


    }
}
