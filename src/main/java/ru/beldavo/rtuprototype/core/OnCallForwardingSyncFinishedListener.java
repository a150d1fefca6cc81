package ru.beldavo.rtuprototype.core;

/**
 * Notified when call forwarding synchronization has finished
 */
public interface OnCallForwardingSyncFinishedListener {
    /**
     * isOk is false when the synchronization did not succeed.
     */
    void onCallForwardingSyncFinished(boolean isOk);
}
