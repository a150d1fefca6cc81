package ru.beldavo.rtuprototype.core.service;

import android.content.Context;

/**
 * Gives delegates access to each other without depending on concrete implementation classes.
 */
public interface DelegationManager {
    Context getContext();

    EventDelegate events();

    CallDelegate calls();

    RtuDelegate rtu();

    LinphoneDelegate linphone();
}
