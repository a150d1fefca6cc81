package ru.beldavo.rtuprototype;

/**
 * Told when the stored call log changed and the shown list must be read again.
 */
public interface OnNeedToRefreshCallLogListListener {
    void onNeedToRefreshCallLogList();
}
