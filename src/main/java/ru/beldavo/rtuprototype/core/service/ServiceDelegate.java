/*
 * Base for service delegates: teardown is required, and the event hook does nothing unless
 * overridden.
 */
package ru.beldavo.rtuprototype.core.service;

import android.content.Intent;

public abstract class ServiceDelegate implements SoftphoneService.MessageInterceptor {

    public abstract void destoyDelegate();
    public void onNewEvent(Intent intent) {

    }

}
