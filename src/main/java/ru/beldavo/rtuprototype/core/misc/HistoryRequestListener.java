/*
 * Declares a single callback fired when history is requested.
 */
package ru.beldavo.rtuprototype.core.misc;

public interface HistoryRequestListener {
    void onHistoryRequested();
}
