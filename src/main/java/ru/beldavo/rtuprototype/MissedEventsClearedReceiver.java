package ru.beldavo.rtuprototype;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.beldavo.rtuprototype.core.SoftphoneManager;

/**
 * The user swiped the missed-calls notification away (its delete intent,
 * "ru.beldavo.rtuclient.clear.missed.events"): the missed count starts again from zero.
 */
public class MissedEventsClearedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SoftphoneManager.get(context).clearMissedCalls();
    }
}
