/*
 * Keeps the user's call forwarding rules both in memory and in the local "callforwarding" SQLite
 * table, and moves them to and from the server. It also reads and changes the do-not-disturb (DND)
 * state. A general list holds every rule, and four child lists split the rules by condition.
 * recreateListsByCondition fills the child lists from a source list and renumbers their
 * priorities. recreateGeneralListFromChildren joins them back in the fixed order always,
 * unanswered, unreachable, busy. The fetch task replaces the table and lists with server data. The
 * sync task first writes the local state to the table, then deletes, creates and edits rules on
 * the server, and records the outcome in each row's is_sync flag. The DND methods go through
 * SoftphoneManager and announce changes with the EVENT_UPDATE_DND_STATUS event; the list fields
 * are plain references that both the background tasks and outside callers read and replace.
 */
package ru.beldavo.rtuprototype.core;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.http.conn.HttpHostConnectException;

import ru.beldavo.rtuprototype.R;
import ru.beldavo.rtuprototype.auth.vendor.VendorConfig;
import ru.beldavo.rtuprototype.common.Constants;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.connection.rtu.RtuApiRequests;
import ru.beldavo.rtuprototype.core.api.ApiRequestBuilder;
import ru.beldavo.rtuprototype.core.api.ApiResponse;
import ru.beldavo.rtuprototype.core.client.ServiceClient;
import ru.beldavo.rtuprototype.model.RtuVersionInfo;
import ru.beldavo.rtuprototype.model.db.CallForwardingDbHelper;
import ru.beldavo.rtuprototype.rtuconnection.RtuCallForwardingInfo;
import ru.beldavo.rtuprototype.rtuconnection.RtuCommandErrorException;
import ru.beldavo.rtuprototype.rtuconnection.RtuConnectionException;
import ru.beldavo.rtuprototype.rtuconnection.RtuNetworkErrorException;
import ru.beldavo.rtuprototype.rtuconnection.RtuParserErrorException;

public class CallForwardingManager {

    /**
     * Handle of the latest fetch task, kept so cancelGetCallForwardingsTask can reach it;
     * onPostExecute sets it back to null.
     */
    private GetCallForwardingsSettingTask mGetCallForwardingsTask;
    /**
     * Handle of the latest sync task, used by cancelSyncCallForwardingsSettingTask and reset to
     * null in that task's onPostExecute.
     */
    private SyncCallForwardingsSettingTask mSyncCallForwardingsSettingTask;

    /**
     * Cookie of a pending set-DND request; cancelEditDNDSettingTask passes it to the API manager's
     * cancel, and every callback of editDNDStatus clears it.
     */
    private String mEditDndTaskCookie;
    /**
     * Cookie of a pending DND status request; it is cleared both by cancelGetDNDStatusTask and by
     * the getDnD response.
     */
    private String mDndStatusTaskCookie;

    private Context mContext;
    private SoftphoneManager mSoftphoneManager;
    /**
     * Every table read and write below takes a database from this helper for the length of one
     * call.
     */
    private final CallForwardingDbHelper mDbHelper;

    /**
     * General list of all rules. Several methods replace this reference instead of changing the
     * list in place, so a list a caller got earlier from the getter can go stale or be emptied.
     */
    private ArrayList<RtuCallForwardingInfo> mRtuCallForwardingsList = new ArrayList<>();
    /**
     * Each child list holds only rules with one condition, sorted by descending priority and
     * renumbered in steps of 100 by recreateListsByCondition.
     */
    private ArrayList<RtuCallForwardingInfo> mRtuCallForwardingsAlwaysConditionList = new ArrayList<>();
    private ArrayList<RtuCallForwardingInfo> mRtuCallForwardingsUnansweredConditionList = new ArrayList<>();
    private ArrayList<RtuCallForwardingInfo> mRtuCallForwardingsUnreachableConditionList = new ArrayList<>();
    private ArrayList<RtuCallForwardingInfo> mRtuCallForwardingsBusyConditionList = new ArrayList<>();

    /**
     * The context is kept for the network checks and toasts, while the database helper gets the
     * application context.
     */
    public CallForwardingManager(Context context) {
        mContext = context;
        mSoftphoneManager = SoftphoneManager.get(context);
        mDbHelper = new CallForwardingDbHelper(context.getApplicationContext());
    }

    // --- cancel requests
    public void cancelGetDNDStatusTask() {
        // The cookie is cleared after cancelling, so a second call does nothing.
        if (mDndStatusTaskCookie != null) {
            mSoftphoneManager.getApiManager().cancel(mDndStatusTaskCookie);
            mDndStatusTaskCookie = null;
        }
    }

    public void cancelGetCallForwardingsTask() {
        if (mGetCallForwardingsTask != null) {
            // cancel(true) may interrupt the worker thread. A cancelled AsyncTask runs onCancelled
            // instead of onPostExecute, so this field keeps the cancelled task until the next
            // update call replaces it.
            mGetCallForwardingsTask.cancel(true);
        }
    }

    public void cancelSyncCallForwardingsSettingTask() {
        if (mSyncCallForwardingsSettingTask != null) {
            // Same cancel rules as the fetch task; the sync may already have written to the table
            // or the server before the cancel lands.
            mSyncCallForwardingsSettingTask.cancel(true);
        }
    }

    // --- list creating methods
    private ArrayList<RtuCallForwardingInfo> recreateGeneralListFromChildren() {
        // Builds a new list in the fixed order always, unanswered, unreachable, busy, and each
        // child keeps its own order. Example: children of sizes 2, 0, 1, 1 give a list of 4. The
        // items are the same objects as in the children, not copies.
        ArrayList<RtuCallForwardingInfo> infoList = new ArrayList<>();
        if (!mRtuCallForwardingsAlwaysConditionList.isEmpty()) {
            infoList.addAll(mRtuCallForwardingsAlwaysConditionList);
        }
        if (!mRtuCallForwardingsUnansweredConditionList.isEmpty()) {
            infoList.addAll(mRtuCallForwardingsUnansweredConditionList);
        }
        if (!mRtuCallForwardingsUnreachableConditionList.isEmpty()) {
            infoList.addAll(mRtuCallForwardingsUnreachableConditionList);
        }
        if (!mRtuCallForwardingsBusyConditionList.isEmpty()) {
            infoList.addAll(mRtuCallForwardingsBusyConditionList);
        }
        return infoList;
    }

    // re read data from db to Array List
    // Utils.getBoolFromInt() converts the integer flag columns to boolean.
    public void recreateGeneralListFromDB() {

        // The result is collected apart and swapped in only at the end.
        ArrayList<RtuCallForwardingInfo> infoList = new ArrayList<>();

        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        // Only the table name is given; every other query part is passed as null.
        Cursor cursor = mDbHelper.getCursorWithData(
                "callforwarding",
                null, null, null, null, null, null, db);

        if (cursor != null) {
            // Column indexes are looked up once, before the loop. getColumnIndexOrThrow throws
            // IllegalArgumentException if any of these fifteen columns is missing, so renaming a
            // column in the table breaks this method.
            final int getFromColumnIndx = cursor.getColumnIndexOrThrow("number_from");
            final int getToColumnIndx = cursor.getColumnIndexOrThrow("number_to");
            final int getFromTimeColumnIndx = cursor.getColumnIndexOrThrow("time_from");
            final int getToTimeColumnIndx = cursor.getColumnIndexOrThrow("time_to");
            final int getGuidColumnIndx = cursor.getColumnIndexOrThrow("guid");
            final int getIsDefaultColumnIndx = cursor.getColumnIndexOrThrow("is_default");
            final int getIsDaysEnabledColumnIndx = cursor.getColumnIndexOrThrow("is_days_enabled");
            final int getIsTimeEnabledColumnIndx = cursor.getColumnIndexOrThrow("is_time_enabled");
            final int getIsSyncColumnIndx = cursor.getColumnIndexOrThrow("is_sync");
            final int getPriorityColumnIndx = cursor.getColumnIndexOrThrow("priority");
            final int getTimerColumnIndx = cursor.getColumnIndexOrThrow("timer");
            final int getTypeColumnIndx = cursor.getColumnIndexOrThrow("type");
            final int getIsEnabledColumnIndx = cursor.getColumnIndexOrThrow("is_enabled");
            final int getConditionColumnIndx = cursor.getColumnIndexOrThrow("condition");
            final int getDayBitMaskColumnIndx = cursor.getColumnIndexOrThrow("days");
            // On an empty table moveToFirst is false, infoList stays empty, and the general list
            // becomes empty.
            if (cursor.moveToFirst()) {

                RtuCallForwardingInfo info;

                do {

                    final String getFromNumber = cursor.getString(getFromColumnIndx);
                    final String getToNumber = cursor.getString(getToColumnIndx);
                    final String getFromTime = cursor.getString(getFromTimeColumnIndx);
                    final String getToTime = cursor.getString(getToTimeColumnIndx);
                    final int getDayBitMask = cursor.getInt(getDayBitMaskColumnIndx);
                    final boolean getIsEnabled = Utils.getBoolFromInt(cursor.getInt(getIsEnabledColumnIndx));
                    final boolean getIsDaysEnabledColumnBit = Utils.getBoolFromInt(cursor.getInt(getIsDaysEnabledColumnIndx));
                    final boolean getIsTimeEnabledColumnBit = Utils.getBoolFromInt(cursor.getInt(getIsTimeEnabledColumnIndx));
                    final int getConditionColumnIntValue = cursor.getInt(getConditionColumnIndx);
                    // The stored condition and type integers are turned back into enums, so they
                    // must match the integers mDbHelper.insert writes for the same fields.
                    final RtuCallForwardingInfo.CallForwardingCondition getCondition =
                            RtuCallForwardingInfo.CallForwardingCondition.
                                    getCallForwardingConditionByInteger(getConditionColumnIntValue);
                    final int getPriority = cursor.getInt(getPriorityColumnIndx);
                    final int getTimer = cursor.getInt(getTimerColumnIndx);
                    final int getType = cursor.getInt(getTypeColumnIndx);
                    final RtuCallForwardingInfo.CallForwardingType getTypeForInfo = RtuCallForwardingInfo.CallForwardingType.
                            getCallForwardingTypeByInteger(getType);

                    final String getGuid = cursor.getString(getGuidColumnIndx);
                    final boolean getSyncValue = Utils.getBoolFromInt(cursor.getInt(getIsSyncColumnIndx));
                    final boolean getIsDefaultColumnBit = Utils.getBoolFromInt(cursor.getInt(getIsDefaultColumnIndx));

                    // The arguments follow the constructor's parameter order, so a new column
                    // needs both a read above and a slot here.
                    info = new RtuCallForwardingInfo(getFromNumber, getToNumber, getFromTime, getToTime, getDayBitMask,
                            getIsEnabled, getIsDaysEnabledColumnBit, getIsTimeEnabledColumnBit, getCondition,
                            getPriority, getTimer, getTypeForInfo, getGuid, getSyncValue, getIsDefaultColumnBit);

                    infoList.add(info);
                }
                while (cursor.moveToNext());
            }
        }

        cursor.close();
        db.close();

        // The old list is cleared before it is dropped, so any caller still holding the old
        // reference sees it empty.
        mRtuCallForwardingsList.clear();
        // The child lists are not rebuilt here; call recreateListsByCondition(null) afterwards to
        // see the table data by condition.
        mRtuCallForwardingsList = infoList;
    }

    public void updateDNDStatus() {
        // Without a listener only the status event is raised.
        updateDNDStatus(null);
    }

    /**
     * Maps an index to a child list: 0 is always, 1 unanswered, 2 unreachable, 3 busy. Any other
     * value, such as -1 or 4, falls back to the always list.
     */
    public ArrayList<RtuCallForwardingInfo> getListByType(int type) {
        ArrayList<RtuCallForwardingInfo> list;
        switch (type) {
            case 0:
                list = getRtuCallForwardingsAlwaysConditionList();
                break;
            case 1:
                list = getRtuCallForwardingsUnansweredConditionList();
                break;
            case 2:
                list = getRtuCallForwardingsUnreachableConditionList();
                break;
            case 3:
                list = getRtuCallForwardingsBusyConditionList();
                break;
            default:
                list = getRtuCallForwardingsAlwaysConditionList();
                break;
        }
        return list;
    }

    public void updateDNDStatus(final OnCallForwardingUpdatedListener listener) {
        mSoftphoneManager.getRtuManager().getDnD(new ServiceClient.ResponseListener() {
            @Override
            public void onResponseReceived(Object response) {
                // The RTU manager hands back the response as Object, and it is cast to
                // DnDSettings; any other type would throw ClassCastException here.
                final DnDSettings settings = (DnDSettings) response;
                // The listener receives isAvailable, while the event below carries isEnabled.
                if (listener != null) {
                    listener.onDNDStatusUpdated(settings.isAvailable);
                }

                // This extra key is also used by editDNDStatus, so receivers of
                // EVENT_UPDATE_DND_STATUS read one key for both paths.
                Intent intent = new Intent();
                intent.putExtra("IS_DO_NOT_DISTURB_ENABLED_EXTRA", settings.isEnabled);
                mSoftphoneManager.getEventManager().raiseNewEvent(Constants.EVENT_UPDATE_DND_STATUS, intent);
                mDndStatusTaskCookie = null;
            }
        });
    }

    public void updateCallForwardingsList(View progressBarView, OnCallForwardingUpdatedListener listener) {
        // When offline this returns without a task, a listener call or a toast, unlike
        // syncCallForwardings.
        if (Utils.isNetworkConnected(mContext)) {
            // Each call creates a new task and overwrites the field, so only the most recent task
            // can be cancelled; earlier ones keep running.
            mGetCallForwardingsTask = new GetCallForwardingsSettingTask(progressBarView, listener);
            mGetCallForwardingsTask.execute();
        }
    }

    public void cancelEditDNDSettingTask() {
        if (mEditDndTaskCookie != null) {
            mSoftphoneManager.getApiManager().cancel(mEditDndTaskCookie);
            mEditDndTaskCookie = null;
        }
    }

    /**
     * Static, so it can be called from screens that hold no manager.
     */
    public static void showDNDErrorToast(Context context) {
        Toast.makeText(context, context.getString(R.string.do_not_disturb_error), Toast.LENGTH_LONG).show();
    }

    public void syncCallForwardings(View progressBarView, OnCallForwardingUpdatedListener listener) {
        if (Utils.isNetworkConnected(mContext)) {
            mSyncCallForwardingsSettingTask = new SyncCallForwardingsSettingTask(progressBarView, listener);
            mSyncCallForwardingsSettingTask.execute();
        } else {
            // When offline the listener is not called and the progress view is left untouched.
            Toast.makeText(mContext, R.string.call_forwarding_sync_network_error, Toast.LENGTH_LONG).show();
        }
    }

    public void editDNDStatus(boolean enabled, final OnCallForwardingUpdatedListener listener) {

        // Builds a set-DND request with the wanted state and a timeout read from the vendor config
        // under PARAM_SET_DND_TIMEOUT.
        ApiRequestBuilder builder = new ApiRequestBuilder(RtuApiRequests.REQUEST_SET_DND);
        builder.put(RtuApiRequests.PARAM_SET_DND_IS_ENABLED, enabled).
                setRequestTimeout(VendorConfig.getInstance(mContext), VendorConfig.PARAM_SET_DND_TIMEOUT);
        mSoftphoneManager.getApiManager().request(builder.build(), new ApiResponse.ApiResponseListener() {
            @Override
            public void onApiRequestSucceed(ApiResponse response) {
                // The server says whether it changed the setting, and if so what the resulting
                // state is; both default to false when absent.
                final boolean isUpdated = response.getBooleanResponse(RtuApiRequests.RESULT_SET_DND_IS_EDITED, false);
                if (isUpdated) {
                    final boolean isEnabled = response.getBooleanResponse(RtuApiRequests.RESULT_SET_DND_IS_ENABLED, false);
                    Intent intent = new Intent();
                    intent.putExtra("IS_DO_NOT_DISTURB_ENABLED_EXTRA", isEnabled);
                    // The stored setting is updated before the event is raised, so any receiver
                    // that reads the settings sees the new state.
                    mSoftphoneManager.getSettings().setDoNotDisturbOption(isEnabled);
                    mSoftphoneManager.getEventManager().raiseNewEvent(Constants.EVENT_UPDATE_DND_STATUS, intent);
                }

                if (listener != null) {
                    // The listener is told whether the edit went through, not the new on/off
                    // state.
                    listener.onDNDStatusUpdated(isUpdated);
                }
                mEditDndTaskCookie = null;
            }

            @Override
            public void onApiRequestFailed(ApiResponse response) {
                if (listener != null) {
                    // The failure path reports the edited flag, which defaults to false; it
                    // neither saves the setting nor raises the event.
                    listener.onDNDStatusUpdated(response.getBooleanResponse(RtuApiRequests.RESULT_SET_DND_IS_EDITED, false));
                }
                mEditDndTaskCookie = null;
            }

            @Override
            public void onApiRequestUnsupported(ApiResponse response) {
                if (listener != null) {
                    // The unsupported path behaves like the failure path and only clears the
                    // cookie.
                    listener.onDNDStatusUpdated(response.getBooleanResponse(RtuApiRequests.RESULT_SET_DND_IS_EDITED, false));
                }
                mEditDndTaskCookie = null;
            }
        });

    }

    public ArrayList<RtuCallForwardingInfo> getListByCondition(RtuCallForwardingInfo.CallForwardingCondition condition) {
        // Conditions are compared by identity. Any other value, including null, returns the
        // general list instead of a child list.
        if (condition == RtuCallForwardingInfo.CallForwardingCondition.AlWAYS) {
            return getRtuCallForwardingsAlwaysConditionList();
        } else if (condition == RtuCallForwardingInfo.CallForwardingCondition.BUSY) {
            return getRtuCallForwardingsBusyConditionList();
        } else if (condition == RtuCallForwardingInfo.CallForwardingCondition.UNANSWERED) {
            return getRtuCallForwardingsUnansweredConditionList();
        } else if (condition == RtuCallForwardingInfo.CallForwardingCondition.UNREACHABLE) {
            return getRtuCallForwardingsUnreachableConditionList();
        }
        return getRtuCallForwardingsList();
    }

    /**
     * Set child lists
     *
     * @param condition Call forwarding condition (always, busy, unavailable, etc)
     * @param newList   new child list
     */
    public void setListByCondition(RtuCallForwardingInfo.CallForwardingCondition condition, ArrayList<RtuCallForwardingInfo> newList) {
        // Stores the caller's list itself, not a copy. A null or unmatched condition changes
        // nothing, and the general list is not rebuilt until recreateGeneralListFromChildren runs.
        if (condition == RtuCallForwardingInfo.CallForwardingCondition.AlWAYS) {
            mRtuCallForwardingsAlwaysConditionList = newList;
        } else if (condition == RtuCallForwardingInfo.CallForwardingCondition.BUSY) {
            mRtuCallForwardingsBusyConditionList = newList;
        } else if (condition == RtuCallForwardingInfo.CallForwardingCondition.UNANSWERED) {
            mRtuCallForwardingsUnansweredConditionList = newList;
        } else if (condition == RtuCallForwardingInfo.CallForwardingCondition.UNREACHABLE) {
            mRtuCallForwardingsUnreachableConditionList = newList;
        }
    }

    public RtuCallForwardingInfo getCallForwardingItemByGuid(String guid) {
        // Linear search of the general list only, and the first guid match wins; it returns null
        // when nothing matches. An item that is only in a child list is not found until the
        // general list is rebuilt.
        for (RtuCallForwardingInfo info : mRtuCallForwardingsList) {
            if (info.getGuid().equals(guid)) {
                return info;
            }
        }
        return null;
    }

    /**
     * @return <b>true</b>, if the database has call forwardings that are <b>NOT</b> synced,
     *         <b>false</b>, if ALL call forwardings have been synced
     */
    public boolean hasSyncErrorsInDb() {
        // Only is_sync is read, so the flag is at cursor index 0.
        String[] projection = {"is_sync"};
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        final Cursor cursor = mDbHelper.getCursorWithData("callforwarding",
                projection, null, null, null, null, null, db);
        try {
            if (cursor.moveToFirst()) {
                do {
                    // Returns at the first row whose flag is 0; an empty table gives false.
                    if (!Utils.getBoolFromInt(cursor.getInt(0))) {
                        return true;
                    }
                }
                while (cursor.moveToNext());
            }
            return false;
        } finally {
            // Runs on both the early true return and the false return.
            Utils.closeCursor(cursor);
        }
    }

    /**
     * Recreate all callforwardings lists by condition
     *
     * @param rtuCallForwardingsList source list, or <b>null</b> to use the general list
     */
    public void recreateListsByCondition(ArrayList<RtuCallForwardingInfo> rtuCallForwardingsList) {

        if (rtuCallForwardingsList == null) {
            // Null selects the current general list as the source.
            rtuCallForwardingsList = getRtuCallForwardingsList();
        }

        // The children are cleared in place, so references got from getListByType stay valid. The
        // source must not be one of the child lists, because those are emptied here before the
        // loop reads the source.
        mRtuCallForwardingsAlwaysConditionList.clear();
        mRtuCallForwardingsUnansweredConditionList.clear();
        mRtuCallForwardingsUnreachableConditionList.clear();
        mRtuCallForwardingsBusyConditionList.clear();

        for (int i = 0; i < rtuCallForwardingsList.size(); i++) {

            final RtuCallForwardingInfo info = rtuCallForwardingsList.get(i);

            // An item whose condition is none of the four joins no child list. It is therefore
            // dropped whenever the general list is later rebuilt from the children.
            if (info.getCondition() == RtuCallForwardingInfo.CallForwardingCondition.AlWAYS) {
                mRtuCallForwardingsAlwaysConditionList.add(info);
            } else if (info.getCondition() == RtuCallForwardingInfo.CallForwardingCondition.UNANSWERED) {
                mRtuCallForwardingsUnansweredConditionList.add(info);
            } else if (info.getCondition() == RtuCallForwardingInfo.CallForwardingCondition.UNREACHABLE) {
                mRtuCallForwardingsUnreachableConditionList.add(info);
            } else if (info.getCondition() == RtuCallForwardingInfo.CallForwardingCondition.BUSY) {
                mRtuCallForwardingsBusyConditionList.add(info);
            }
        }

        // Each child is sorted by descending priority and then renumbered, so the old priority
        // values only decide the order.
        setNewPriorityForList(mRtuCallForwardingsAlwaysConditionList, true);
        setNewPriorityForList(mRtuCallForwardingsUnansweredConditionList, true);
        setNewPriorityForList(mRtuCallForwardingsUnreachableConditionList, true);
        setNewPriorityForList(mRtuCallForwardingsBusyConditionList, true);
    }

    // Sorts by priority, highest first
    private static List<RtuCallForwardingInfo> sortCallForwardingsListByPriority(List<RtuCallForwardingInfo> rtuCallForwardingsList) {

        // An ascending sort followed by a reverse gives highest first. Example: 100, 300, 200
        // sorts to 100, 200, 300 and reverses to 300, 200, 100. Collections.sort is stable, so
        // equal priorities end up in the reverse of their input order.
        Collections.sort(rtuCallForwardingsList,
                new Comparator<RtuCallForwardingInfo>() {
                    @Override
                    public int compare(RtuCallForwardingInfo lhs, RtuCallForwardingInfo rhs) {
                        final Long result1 = Long.valueOf(lhs.getPriority());
                        final Long result2 = Long.valueOf(rhs.getPriority());
                        return result1.compareTo(result2);
                    }
                }
        );
        Collections.reverse(rtuCallForwardingsList);
        // The sort happens in place; the return value is the same list, and setNewPriorityForList
        // ignores it.
        return rtuCallForwardingsList;
    }

    // Renumbers priorities in list order: the first item gets size * 100, the last gets 100
    public void setNewPriorityForList(ArrayList<RtuCallForwardingInfo> list, boolean isNeedToSort) {
        if (isNeedToSort) {
            sortCallForwardingsListByPriority(list);
        }
        // Example: old priorities 7, 42, 15 sort to 42, 15, 7 and then become 300, 200, 100.
        // Without sorting, the current list order decides the numbers.
        int base = list.size();
        for (RtuCallForwardingInfo info : list) {
            info.setPriority(base * 100);
            base--;
        }
    }

    /**
     * Updates SYNC value (true/false) in database
     *
     * @param callForwardingsList list of rtuCallForwardings
     * @param syncValue           <b>0</b> (int value which SQL read as false) or <b>1</b> (int value which SQL read as true)
     */
    private void updateIntegerDBSyncValue(ArrayList<RtuCallForwardingInfo> callForwardingsList, int syncValue) {
        // One writable database serves every update and is closed after the loop; each item's row
        // is addressed by its guid.
        final SQLiteDatabase db = mDbHelper.getWritableDatabase();
        for (final RtuCallForwardingInfo info : callForwardingsList) {
            mDbHelper.updateIntField(db, "guid", info.getGuid(), "is_sync",
                    syncValue, "callforwarding");
        }
        db.close();
    }

    /**
     * Store call forwardings to db
     */
    public void storeCallForwardingSettingsList(ArrayList<RtuCallForwardingInfo> callForwardingsList, boolean recreateArrays) {
        // if recreateArrays = true - the items are regrouped by condition and new entries are stored as synced
        // if recreateArrays = false - the items are stored as they are
        if (recreateArrays) {
            // Regroups and renumbers, then rebuilds the input in child order. What gets stored
            // then carries the new priorities and only items with one of the four conditions.
            recreateListsByCondition(callForwardingsList);
            callForwardingsList = recreateGeneralListFromChildren();
        }
        String[] projection = {"guid"};
        final SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // The general list is refilled with each item as it is processed, so afterwards it matches
        // the input order. Because of this the input must not be mRtuCallForwardingsList itself.
        mRtuCallForwardingsList.clear();
        for (RtuCallForwardingInfo info : callForwardingsList) {
            // Finds existing rows with this item's guid.
            Cursor cursor =
                    mDbHelper.getCursorWithData(
                            "callforwarding",
                            projection, "guid=?",
                            new String[]{info.getGuid()}, null, null,
                            null, db);

            // if we don't have this guid - insert it
            if (!cursor.moveToFirst()) {
                // Only on the recreate path are new rows marked synced; otherwise each item keeps
                // its own flag.
                if (recreateArrays) {
                    info.setIsSync(true);
                }
                mDbHelper.insert(db, info);
            } else if (!info.isSync()) {
                // if we have this guid but it's not sync - delete this and replace by current
                do {
                    // Runs once per row the cursor found with this guid, removing the row and
                    // inserting the item again each time. An item that is already synced and has a
                    // row is left as it is.
                    mDbHelper.remove(info.getGuid(), db);
                    mDbHelper.insert(db, info);
                } while (cursor.moveToNext());
            }
            // Every item is added, whether it was inserted, replaced or left as it was.
            mRtuCallForwardingsList.add(info);

            cursor.close();
        }
        db.close();

    }

    // --- getters

    public ArrayList<RtuCallForwardingInfo> getRtuCallForwardingsList() {
        // Getters return the live lists, not copies, so a caller's changes affect the manager
        // directly.
        return mRtuCallForwardingsList;
    }

    public ArrayList<RtuCallForwardingInfo> getRtuCallForwardingsAlwaysConditionList() {
        return mRtuCallForwardingsAlwaysConditionList;
    }

    public ArrayList<RtuCallForwardingInfo> getRtuCallForwardingsUnansweredConditionList() {
        return mRtuCallForwardingsUnansweredConditionList;
    }

    public ArrayList<RtuCallForwardingInfo> getRtuCallForwardingsUnreachableConditionList() {
        return mRtuCallForwardingsUnreachableConditionList;
    }

    public ArrayList<RtuCallForwardingInfo> getRtuCallForwardingsBusyConditionList() {
        return mRtuCallForwardingsBusyConditionList;
    }

    // -- setters

    public void setRtuCallForwardingsList(ArrayList<RtuCallForwardingInfo> rtuCallForwardingsList) {
        // The setters replace the references; setting a child list does not rebuild the general
        // list.
        mRtuCallForwardingsList = rtuCallForwardingsList;
    }

    public void setRtuCallForwardingsAlwaysConditionList(ArrayList<RtuCallForwardingInfo> rtuCallForwardingsAlwaysConditionList) {
        mRtuCallForwardingsAlwaysConditionList = rtuCallForwardingsAlwaysConditionList;
    }

    public void setRtuCallForwardingsUnansweredConditionList(ArrayList<RtuCallForwardingInfo> rtuCallForwardingsUnansweredConditionList) {
        mRtuCallForwardingsUnansweredConditionList = rtuCallForwardingsUnansweredConditionList;
    }

    public void setRtuCallForwardingsUnreachableConditionList(ArrayList<RtuCallForwardingInfo> rtuCallForwardingsUnreachableConditionList) {
        mRtuCallForwardingsUnreachableConditionList = rtuCallForwardingsUnreachableConditionList;
    }

    public void setRtuCallForwardingsBusyConditionList(ArrayList<RtuCallForwardingInfo> rtuCallForwardingsBusyConditionList) {
        mRtuCallForwardingsBusyConditionList = rtuCallForwardingsBusyConditionList;
    }

    /**
     * Fetches the server rules on an AsyncTask pool thread and, on success, replaces the table and
     * all lists with them.
     */
    private class GetCallForwardingsSettingTask extends AsyncTask<Void, Void, Void> {

        View mProgressBarView;
        OnCallForwardingUpdatedListener mListener;

        GetCallForwardingsSettingTask(View progressBarView, OnCallForwardingUpdatedListener listener) {
            mProgressBarView = progressBarView;
            mListener = listener;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so progressBarView must not be null.
            mProgressBarView.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            RtuLog.i("AsyncTask", "started " + GetCallForwardingsSettingTask.this.toString());

            // Logs the pool load only when the executor is a ThreadPoolExecutor; it does not
            // affect the result.
            if (AsyncTask.THREAD_POOL_EXECUTOR instanceof ThreadPoolExecutor) {

                ThreadPoolExecutor tpex = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
                int activeWorkers = tpex.getActiveCount();
                int totalWorkers = tpex.getPoolSize();
                long tasks = tpex.getTaskCount();
                long completedTasks = tpex.getCompletedTaskCount();
                RtuLog.i("AsyncTask", "workers: " + activeWorkers + "/" + totalWorkers + ", tasks: " + tasks + "/" + completedTasks);

            }

            // This chain of getters runs before the try, so a failure here is not reported to the
            // listener.
            final RtuVersionInfo rtuVersion = mSoftphoneManager.getProfileData().getAccountInfo().getSystemInfo().getRtuVersion();
            try {
                final ArrayList<RtuCallForwardingInfo> callForwardingInfoList =
                        mSoftphoneManager.getProfile().getCallForwardingSettings(rtuVersion);
                // The lists and table are emptied only after the server call has returned, so a
                // failed fetch leaves local data as it was.
                mRtuCallForwardingsList.clear();
                mDbHelper.clearTable("callforwarding");
                // After the clear every row is new, so with recreateArrays true all items are
                // inserted, marked synced and given renumbered priorities.
                storeCallForwardingSettingsList(callForwardingInfoList, true);
                // The general list now holds items in child order with descending priorities, so
                // this regrouping sorts and renumbers them to the same values.
                recreateListsByCondition(null);
                // The listener is called on the worker thread, not the UI thread.
                mListener.onCallForwardingsUpdated(true);
            } catch (RtuNetworkErrorException e) {
                RtuLog.e("GetCallForwardings: network error", e);
                // Each caught failure logs and reports false; other exceptions are not caught
                // here.
                mListener.onCallForwardingsUpdated(false);
            } catch (RtuParserErrorException e) {
                RtuLog.e("GetCallForwardings: parser error", e);
                RtuLog.e("response: " + e.response);
                RtuLog.e("reason: " + e.reason);
                mListener.onCallForwardingsUpdated(false);
            } catch (RtuConnectionException e) {
                RtuLog.e("GetCallForwardings: connection exception: ", e);
                RtuLog.e("response: " + e.response);
                mListener.onCallForwardingsUpdated(false);
            } catch (RtuCommandErrorException e) {
                RtuLog.e("GetCallForwardings: command error: ", e);
                RtuLog.e("reason: " + e.reason);
                RtuLog.e("response: " + e.response);
                mListener.onCallForwardingsUpdated(false);
            } catch (HttpHostConnectException e) {
                RtuLog.e("GetCallForwardings: host connection exception: ", e);
                RtuLog.e("response: " + e.getMessage());
                mListener.onCallForwardingsUpdated(false);
            }

            RtuLog.i("AsyncTask", "finished " + GetCallForwardingsSettingTask.this.toString());

            if (AsyncTask.THREAD_POOL_EXECUTOR instanceof ThreadPoolExecutor) {

                ThreadPoolExecutor tpex = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
                int activeWorkers = tpex.getActiveCount();
                int totalWorkers = tpex.getPoolSize();
                long tasks = tpex.getTaskCount();
                long completedTasks = tpex.getCompletedTaskCount();
                RtuLog.i("AsyncTask", "workers: " + activeWorkers + "/" + totalWorkers + ", tasks: " + tasks + "/" + completedTasks);

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void o) {
            // Runs on the UI thread after doInBackground whether the fetch succeeded or not,
            // hiding the progress view and freeing the handle.
            mProgressBarView.setVisibility(View.GONE);
            mGetCallForwardingsTask = null;
            super.onPostExecute(o);
        }
    }

    /**
     * Pushes the local rules to the server and records the outcome in each row's is_sync flag.
     */
    private class SyncCallForwardingsSettingTask extends AsyncTask<Void, Void, Void> {

        View mProgressBarView;
        OnCallForwardingUpdatedListener mListener;

        SyncCallForwardingsSettingTask(View progressBarView, OnCallForwardingUpdatedListener listener) {
            mProgressBarView = progressBarView;
            mListener = listener;
        }

        @Override
        protected void onPreExecute() {
            mProgressBarView.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            RtuLog.i("AsyncTask", "started " + SyncCallForwardingsSettingTask.this.toString());

            if (AsyncTask.THREAD_POOL_EXECUTOR instanceof ThreadPoolExecutor) {

                ThreadPoolExecutor tpex = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
                int activeWorkers = tpex.getActiveCount();
                int totalWorkers = tpex.getPoolSize();
                long tasks = tpex.getTaskCount();
                long completedTasks = tpex.getCompletedTaskCount();
                RtuLog.i("AsyncTask", "workers: " + activeWorkers + "/" + totalWorkers + ", tasks: " + tasks + "/" + completedTasks);

            }

            final RtuVersionInfo rtuVersion = mSoftphoneManager.getProfileData().getAccountInfo().getSystemInfo()
                    .getRtuVersion();
            try {
                // The general list is rebuilt from the children, so edits made through the child
                // lists are what gets synced.
                mRtuCallForwardingsList = recreateGeneralListFromChildren();
                // A copy is passed because storeCallForwardingSettingsList clears
                // mRtuCallForwardingsList before it reads its input; passing the field itself
                // would store nothing.
                ArrayList<RtuCallForwardingInfo> storeSourceList = new ArrayList<>(mRtuCallForwardingsList);
                // Local state is written to the table before any server call. The table is emptied
                // first, so a deleted item leaves no row behind, and every item keeps its own sync
                // flag, so local edits survive a failed sync.
                mDbHelper.clearTable("callforwarding");
                storeCallForwardingSettingsList(storeSourceList, false);
                // A fresh server list; after the loop below it holds only the server items to
                // delete.
                ArrayList<RtuCallForwardingInfo> serverList = mSoftphoneManager.getProfile()
                        .getCallForwardingSettings(rtuVersion);
                ArrayList<RtuCallForwardingInfo> defaultCallForwardingInfos = new ArrayList<>();
                ArrayList<RtuCallForwardingInfo> editableCallForwardingInfos = new ArrayList<>();
                // Default items are edited in place and kept on the server; all other server items are deleted and recreated
                for (RtuCallForwardingInfo forwardingInfo : mRtuCallForwardingsList) {
                    if (forwardingInfo.isDefault()) {
                        defaultCallForwardingInfos.add(forwardingInfo);
                        // Drops the server copy of each local default by guid, so that default is
                        // not deleted on the server.
                        for (int i = 0; i < serverList.size(); i++) {
                            RtuCallForwardingInfo info = serverList.get(i);
                            if (forwardingInfo.getGuid().equals(info.getGuid())) {
                                serverList.remove(i);
                            }
                        }
                    } else {
                        editableCallForwardingInfos.add(forwardingInfo);
                    }
                }

                // Delete, create and edit run in that order, each only if the previous one
                // returned true. Any false marks every local row as unsynced and reports false.
                if (mSoftphoneManager.getProfile().deleteCallForwardingSettings(serverList)) {
                    if (mSoftphoneManager.getProfile()
                            .createCallForwardingSettings(editableCallForwardingInfos, rtuVersion)) {
                        if (mSoftphoneManager.getProfile().editCallForwardingSettings(defaultCallForwardingInfos)) {
                            // All rows are marked synced only when all three server calls succeed.
                            updateIntegerDBSyncValue(mRtuCallForwardingsList, 1);
                            mListener.onCallForwardingsUpdated(true);
                        } else {
                            updateIntegerDBSyncValue(mRtuCallForwardingsList, 0);
                            mListener.onCallForwardingsUpdated(false);
                        }
                    } else {
                        updateIntegerDBSyncValue(mRtuCallForwardingsList, 0);
                        mListener.onCallForwardingsUpdated(false);
                    }
                } else {
                    updateIntegerDBSyncValue(mRtuCallForwardingsList, 0);
                    mListener.onCallForwardingsUpdated(false);
                }
            } catch (RtuNetworkErrorException e) {
                RtuLog.e("SyncCallForwardings: network error", e);
                // An exception skips the flag update, leaving each row's is_sync as stored before
                // the server calls.
                mListener.onCallForwardingsUpdated(false);
            } catch (RtuParserErrorException e) {
                RtuLog.e("SyncCallForwardings: parser error", e);
                RtuLog.e("response: " + e.response);
                RtuLog.e("reason: " + e.reason);
                mListener.onCallForwardingsUpdated(false);
            } catch (RtuConnectionException e) {
                RtuLog.e("SyncCallForwardings: connection exception: ", e);
                RtuLog.e("response: " + e.response);
                mListener.onCallForwardingsUpdated(false);
            } catch (RtuCommandErrorException e) {
                RtuLog.e("SyncCallForwardings: command error: ", e);
                RtuLog.e("reason: " + e.reason);
                RtuLog.e("response: " + e.response);
                mListener.onCallForwardingsUpdated(false);
            } catch (HttpHostConnectException e) {
                RtuLog.e("SyncCallForwardings: host connection exception: ", e);
                RtuLog.e("response: " + e.getMessage());
                mListener.onCallForwardingsUpdated(false);
            }

            RtuLog.i("AsyncTask", "finished " + SyncCallForwardingsSettingTask.this.toString());

            if (AsyncTask.THREAD_POOL_EXECUTOR instanceof ThreadPoolExecutor) {

                ThreadPoolExecutor tpex = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
                int activeWorkers = tpex.getActiveCount();
                int totalWorkers = tpex.getPoolSize();
                long tasks = tpex.getTaskCount();
                long completedTasks = tpex.getCompletedTaskCount();
                RtuLog.i("AsyncTask", "workers: " + activeWorkers + "/" + totalWorkers + ", tasks: " + tasks + "/" + completedTasks);

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void o) {
            // Runs on the UI thread after doInBackground; clears the handle so a later cancel call
            // does nothing.
            mProgressBarView.setVisibility(View.GONE);
            mSyncCallForwardingsSettingTask = null;
            super.onPostExecute(o);
        }
    }

    /**
     * Immutable result of getDnD. updateDNDStatus sends isAvailable to the listener and isEnabled
     * in the status event.
     */
    public final static class DnDSettings {
        public final boolean isAvailable;
        public final boolean isEnabled;

        public DnDSettings(boolean available, boolean enabled) {
            this.isAvailable = available;
            this.isEnabled = enabled;
        }
    }

}
