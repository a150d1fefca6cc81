package ru.beldavo.rtuprototype.rtuconnection;

import java.util.ArrayList;

import ru.beldavo.rtuprototype.OnNeedToRefreshCallLogListListener;

/**
 * Told which missed calls fetched from the server were new and got stored locally. refreshListener
 * is the call log screen's listener, or null when none is set.
 */
public interface OnServerMissedCallsActionListener {
    void onServerMissedCallStored(ArrayList<RtuServerMissedCallInfo> newCalls, OnNeedToRefreshCallLogListListener refreshListener);
}
