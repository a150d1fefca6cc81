package ru.beldavo.rtuprototype.wakeup;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.CompletableFuture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.beldavo.rtuprototype.Device;
import stubserver.StubServer;

/**
 * The wake-up socket (push off, the default): the app links to the server's wake-up part and
 * authenticates; a wake-up makes it renew the SIP registration, and only then does it ack.
 */
@RunWith(RobolectricTestRunner.class)
public class WakeUpTest {
    @Test
    public void wakeUpMakesTheAppRegisterAgain() throws Exception {
        Device.boot();
        Device.login("carol", "carol123");
        // the control command waits for the link and the ack, while the device runs
        CompletableFuture<String> reply = CompletableFuture.supplyAsync(() -> {
            try {
                return StubServer.start().controlLine("wakeup 1003");
            } catch (Exception e) {
                return e.toString();
            }
        });
        Device.runUntil(reply::isDone);
        assertEquals("OK acked 1 of 1", reply.get());
    }
}
