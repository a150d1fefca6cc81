/*
 * Rings the app with calls simulated through LinphoneCoreFactory and waits for CallActivity to
 * show IncomingCallFragment. Each call is answered or declined by dragging the WindroseWidget with
 * synthetic touch events, and the outcome is read from the Linphone call log. One test answers
 * with video on speaker while a second caller is refused. Another declines. The third marks a GSM
 * call off-hook so a call is missed, then rings again after it ends.
 */
package ru.beldavo.rtuprototype.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;

import com.obvovio.mayakmobile.demo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCallLog.CallStatus;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreFactory;
import org.robolectric.RobolectricTestRunner;

import ru.beldavo.rtuprototype.Device;
import ru.beldavo.rtuprototype.PhoneActivity;
import ru.beldavo.rtuprototype.call.fragment.AudioCallFragment;
import ru.beldavo.rtuprototype.call.fragment.IncomingCallFragment;
import ru.beldavo.rtuprototype.call.fragment.VideoCallFragment;
import ru.beldavo.rtuprototype.call.widget.WindroseWidget;
import ru.beldavo.rtuprototype.core.SoftphoneManager;

/** A call from another party rings; it is accepted, declined, or refused during a GSM call. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
    /**
     * Target indices for drag: answer is right (0), decline is left (2) and video is bottom (3);
     * the top target (1) is not used here.
     */
    private static final int ANSWER = 0, DECLINE = 2, VIDEO = 3;

    /** Drags the handle of the ringing screen's wheel onto a target (0 right, 1 top, 2 left, 3 bottom). */
    private static void drag(CallActivity screen, int target) {
        // With reach 1 the finger stops exactly at the target's distance.
        drag(screen, target, 1);
    }

    /** The same, the finger going on to reach times the targets' distance from the middle. */
    private static void drag(CallActivity screen, int target, float reach) {
        WindroseWidget wheel = (WindroseWidget) screen.findViewById(R.id.incomingCallWidget);
        float cx = wheel.getWidth() / 2f, cy = wheel.getHeight() / 2f;
        // The radius is the smaller half-size minus 32 dp, for example a 320×320 widget at density
        // 2 gives 160 − 64 = 96 px, and 144 px with reach 1.5.
        float r = reach * (Math.min(cx, cy) - 32 * screen.getResources().getDisplayMetrics().density);
        // Target n lies at angle π/2·n; y is subtracted because screen y grows downward, so target
        // 3 (sin = −1) lands at cy + r, below the centre.
        float x = cx + r * (float) Math.cos(Math.PI / 2 * target), y = cy - r * (float) Math.sin(Math.PI / 2 * target);
        long t = SystemClock.uptimeMillis();
        // The gesture is a down at the centre, one move straight to the target and an up there,
        // all with the same timestamp.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx, cy, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static CallActivity ringing(String from, boolean video) {
        LinphoneCoreFactory.simulateIncomingCall("sip:" + from + "@localhost", video);
        CallActivity screen = Device.runUntilTop(CallActivity.class);
        // The wait also needs a measured width, since before layout cx and cy are 0 and the drag
        // would have no distance.
        assertTrue(Device.runUntil(() -> OutgoingCallTest.fragment(screen) instanceof IncomingCallFragment
                && screen.findViewById(R.id.incomingCallWidget).getWidth() > 0));
        assertTrue(Device.texts(screen).containsAll(java.util.Arrays.asList("Incoming call", from)));
        return screen;
    }

    private static CallStatus lastStatus(LinphoneCore lc) {
        // Reads the first call-log entry as the latest status, or null when no call has been
        // logged yet.
        return lc.getCallLogs().length == 0 ? null : lc.getCallLogs()[0].getStatus();
    }

    @Test
    public void acceptedWithVideoOnSpeaker() throws Exception {
        Device.boot();
        Device.login("carol", "carol123");
        CallActivity screen = ringing("1001", true);
        drag(screen, VIDEO);
        assertTrue(Device.runUntil(() -> OutgoingCallTest.fragment(screen) instanceof VideoCallFragment));
        // The timer reaching "00:01" shows the call is connected and running.
        assertTrue(Device.runUntil(() -> Device.texts(screen).contains("00:01")));
        assertTrue(((AudioManager) screen.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
        // one call at a time: another caller meanwhile is refused, the call stays on screen
        LinphoneCoreFactory.simulateIncomingCall("sip:1002@localhost", false);
        // Gives the second incoming call a second to be processed before checking that the screen
        // is unchanged.
        Device.run(1000);
        assertTrue(OutgoingCallTest.fragment(screen) instanceof VideoCallFragment);
        screen.findViewById(R.id.ibDecline).performClick();
        assertTrue(Device.runUntil(() -> Device.texts(screen).toString().contains("Call ended")));
        // The first log entry reports Success for the call that was answered and then hung up.
        assertEquals(CallStatus.Success, lastStatus(SoftphoneManager.get(screen).getLC()));
    }

    @Test
    public void declined() throws Exception {
        Device.boot();
        Device.login("carol", "carol123");
        CallActivity screen = ringing("1002", false);
        drag(screen, DECLINE);
        LinphoneCore lc = SoftphoneManager.get(screen).getLC();
        assertTrue(Device.runUntil(() -> lastStatus(lc) == CallStatus.Declined));
        assertTrue(Device.runUntil(() -> Device.texts(screen).contains("Call ended")));
    }

    @Test
    public void refusedDuringGsmCall() throws Exception {
        Device.boot();
        PhoneActivity phone = Device.login("carol", "carol123");
        LinphoneCore lc = SoftphoneManager.get(phone).getLC();
        TelephonyManager telephony = (TelephonyManager) phone.getSystemService(Context.TELEPHONY_SERVICE);
        // An off-hook telephony state makes the device look busy in a GSM call, so the SIP call
        // below is logged as Missed without a call screen.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        LinphoneCoreFactory.simulateIncomingCall("sip:1002@localhost", false);
        assertTrue(Device.runUntil(() -> lastStatus(lc) == CallStatus.Missed));
        assertFalse(Device.top() instanceof CallActivity);
        // the GSM call over, calls ring again; a drag on past the answer target answers
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        CallActivity screen = ringing("1001", false);
        // A reach of 1.5 carries the finger half as far again past the answer target.
        drag(screen, ANSWER, 1.5f);
        assertTrue(Device.runUntil(() -> OutgoingCallTest.fragment(screen) instanceof AudioCallFragment));
    }
}
