package ru.beldavo.rtuprototype.core;

/**
 * Notified when forwarding and DND information has been updated
 */
public interface OnCallForwardingUpdatedListener {
    /**
     * success tells whether the forwarding update succeeded.
     */
    void onCallForwardingsUpdated(boolean success);
    /**
     * success tells whether the DND status update succeeded.
     */
    void onDNDStatusUpdated(boolean success);
}
