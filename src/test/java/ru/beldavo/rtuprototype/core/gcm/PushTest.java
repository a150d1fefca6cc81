package ru.beldavo.rtuprototype.core.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.beldavo.rtuprototype.Device;
import ru.beldavo.rtuprototype.common.Constants;
import ru.beldavo.rtuprototype.connection.generic.GenericApiRequests;
import ru.beldavo.rtuprototype.connection.generic.ObtainGcmTokenResponse;
import ru.beldavo.rtuprototype.core.R;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.core.api.ApiResponse;
import ru.beldavo.rtuprototype.wakeup.WakeUpService;
import stubserver.StubServer;

/**
 * Push (the GCM stand-in set to available): the token reaches the server as the terminal's
 * device_token, the wake-up socket gives way, a push makes the app renew its SIP registration,
 * and the token request through the API service hands its listener the token.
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

        // the token asked for through the API service reaches the listener as a token response
        AtomicReference<Object> answer = new AtomicReference<>();
        Intent request = new Intent(GenericApiRequests.REQUEST_OBTAIN_CGM_TOKEN)
                .putExtra(GenericApiRequests.PARAM_OBTAIN_GCM_TOKEN_SENDER_ID, Device.app().getString(R.string.sender_id));
        SoftphoneManager.get(Device.app()).getApiManager().request(request, new ApiResponse.ApiResponseListener() {
            @Override
            public void onApiRequestSucceed(ApiResponse response) {
                answer.set(response);
            }

            @Override
            public void onApiRequestFailed(ApiResponse response) {
                answer.set("failed");
            }

            @Override
            public void onApiRequestUnsupported(ApiResponse response) {
                answer.set("unsupported");
            }
        });
        assertTrue(Device.runUntil(() -> answer.get() != null));
        assertTrue(String.valueOf(answer.get()), answer.get() instanceof ObtainGcmTokenResponse);
        assertEquals(token, ((ObtainGcmTokenResponse) answer.get()).getToken());
    }
}
