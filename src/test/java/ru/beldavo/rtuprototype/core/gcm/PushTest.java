package ru.beldavo.rtuprototype.core.gcm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.beldavo.rtuprototype.Device;
import ru.beldavo.rtuprototype.common.Constants;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.wakeup.WakeUpService;
import stubserver.StubServer;

/**
 * Push (the GCM stand-in set to available): the token reaches the server as the terminal's
 * device_token, the wake-up socket gives way, and a push makes the app renew its SIP registration.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @After
    public void pushOff() {
        System.clearProperty("stub.gcm.available");
    }

    @Test
    public void pushTokenReachesTheServerAndPushRegistersAgain() throws Exception {
        System.setProperty("stub.gcm.available", "true");
        Device.boot();
        Device.login("carol", "carol123");
        assertTrue(Device.runUntil(() -> !CloudMessagingService.loadRegistrationId(Device.app()).isEmpty()));
        String token = CloudMessagingService.loadRegistrationId(Device.app());
        // the server's terminal list ("id kind receiving [device_token] description")
        StubServer server = StubServer.start();
        assertTrue(Device.runUntil(() -> server.terminals("1003").contains("[" + token + "]")));
        assertTrue(Device.runUntil(() -> !Device.running(WakeUpService.class)));

        AtomicInteger registrations = new AtomicInteger();
        SoftphoneManager.get(Device.app()).getEventManager().subscribe((event, data) -> {
            if (event == Constants.EVENT_REGISTRATION_OK) {
                registrations.incrementAndGet();
            }
        });
        // a generic (not instant-message) push, as GCM hands it to the app
        Device.app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(Device.app().getPackageName()).putExtra("type", "call"));
        assertTrue(Device.runUntil(() -> registrations.get() > 0));
    }
}
