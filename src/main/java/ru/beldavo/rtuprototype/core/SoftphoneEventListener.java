package ru.beldavo.rtuprototype.core;

import android.content.Intent;

/**
 * Receives the softphone events raised through the EventManager. data carries the event's extras.
 */
public interface SoftphoneEventListener {
    void onNewEvent(int eventType, Intent data);
}
