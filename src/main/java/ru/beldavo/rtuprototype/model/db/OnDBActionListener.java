package ru.beldavo.rtuprototype.model.db;

/**
 * Told when CallLogDbHelper has removed call log rows or updated a value in them.
 */
public interface OnDBActionListener {
    void onDBCallLogRemoved();

    /**
     * isAnyNotListened is true when some call log row is still marked new after the update.
     */
    void onDBValueUpdated(boolean isAnyNotListened);
}
