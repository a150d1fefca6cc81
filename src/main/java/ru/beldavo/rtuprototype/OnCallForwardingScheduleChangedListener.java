package ru.beldavo.rtuprototype;

/**
 * Receives the weekday schedule chosen in DatePickerFragment, as the decimal text of its bit mask.
 */
public interface OnCallForwardingScheduleChangedListener {
    void onScheduleChanged(String mask);
}
