/*
 * Drives a logged-in user through simulated call flows and checks the screens, the call core and
 * the system services after each tap. The audio test dials a number and waits for the rate line
 * and the active state. It then toggles mute, speaker, DTMF and hold, hangs up, and places a
 * second call before the first is released. Last, it finds the dialed number on the call log tab.
 * The video test switches camera before the call and again during it by a real touch on the
 * preview icon, then checks the speakerphone and the camera toggle. Later steps rely on simulated
 * time advanced by Device.run and Device.runUntil.
 */
package ru.beldavo.rtuprototype.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.obvovio.mayakmobile.demo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import ru.beldavo.rtuprototype.CallLogFragment;
import ru.beldavo.rtuprototype.Device;
import ru.beldavo.rtuprototype.DialerTest;
import ru.beldavo.rtuprototype.PhoneActivity;
import ru.beldavo.rtuprototype.call.fragment.OutgoingVideoCallFragment;
import ru.beldavo.rtuprototype.call.fragment.VideoCallFragment;
import ru.beldavo.rtuprototype.core.CallManager;
import ru.beldavo.rtuprototype.core.SoftphoneManager;

/** An outgoing call from the dialer, its in-call controls, hang-up and end screen, and the call log. */
@RunWith(RobolectricTestRunner.class)
public class OutgoingCallTest {
    @Test
    public void answeredCallWithControlsReachesCallLog() throws Exception {
        Device.boot();
        PhoneActivity phone = Device.login("carol", "carol123");
        DialerTest.type(phone, "74951234567");
        phone.findViewById(R.id.btCallAudio).performClick();
        CallActivity screen = Device.runUntilTop(CallActivity.class);
        // The rate line appears asynchronously, so it is awaited; the dialing label is checked
        // after it to show the call is not yet answered.
        assertTrue(Device.runUntil(() -> Device.texts(screen).contains("Moscow: 1.20 per minute")));
        assertTrue(Device.texts(screen).contains("Dialing…"));
        // The latest wake lock recorded by the shadow power manager is taken as the proximity
        // lock: held during the call, released once the end screen leaves.
        PowerManager.WakeLock proximity = ShadowPowerManager.getLatestWakeLock();
        assertTrue(proximity.isHeld());
        // the far end answers after 3 s of ringing; the duration counts from then
        assertTrue(Device.runUntil(() -> Device.texts(screen).contains("00:02")));
        assertTrue(Device.texts(screen).contains("Active call"));

        SoftphoneManager manager = SoftphoneManager.get(screen);
        LinphoneCore lc = manager.getLC();
        AudioManager audio = (AudioManager) screen.getSystemService(Context.AUDIO_SERVICE);
        // Mute lands in the core's mic state and speaker in the AudioManager, so each is checked
        // at its own source rather than on the buttons.
        screen.findViewById(R.id.ibMute).performClick();
        screen.findViewById(R.id.ibSpeaker).performClick();
        assertTrue(lc.isMicMuted());
        assertTrue(audio.isSpeakerphoneOn());
        // The DTMF pad is opened first so the digit keys can be clicked; "1#" must show both on
        // screen and in the current call's string form.
        screen.findViewById(R.id.ibDtmf).performClick();
        screen.findViewById(R.id.one).performClick();
        screen.findViewById(R.id.pound).performClick();
        assertEquals("1#", ((TextView) screen.findViewById(R.id.tvDtmfNumbers)).getText().toString());
        assertTrue(lc.getCurrentCall().toString().contains("dtmf=1#"));
        CallManager calls = manager.getCallManager();
        // Hold is one toggle button: the first click must reach Paused, the second StreamsRunning,
        // each awaited since the state changes asynchronously.
        screen.findViewById(R.id.ibPause).performClick();
        assertTrue(Device.runUntil(() -> calls.getCurrentCallState() == LinphoneCall.State.Paused));
        screen.findViewById(R.id.ibPause).performClick();
        assertTrue(Device.runUntil(() -> calls.getCurrentCallState() == LinphoneCall.State.StreamsRunning));

        // An extra second of talk keeps the final duration past 00:02; the pattern accepts 00:03
        // to 00:09, since the exact count depends on the time the earlier steps took.
        Device.run(1000);
        screen.findViewById(R.id.ibDecline).performClick();
        assertTrue(Device.runUntil(() -> Device.texts(screen).toString().matches(".*Call ended 00:0[3-9].*")));
        // The end screen lingers: at 2.5 s after the end text the task is still in front, at 3.5 s
        // it has moved back, and the proximity lock is released with it.
        Device.run(2500);
        assertFalse(shadowOf(screen).isTaskMovedToBack());
        Device.run(1000);
        assertTrue(shadowOf(screen).isTaskMovedToBack());
        assertFalse(proximity.isHeld());

        // a call placed before the first one is released (5 s after its end) stays the current call
        Device.launch();
        phone = Device.runUntilTop(PhoneActivity.class);
        DialerTest.type(phone, "1002");
        phone.findViewById(R.id.btCallAudio).performClick();
        CallActivity again = Device.runUntilTop(CallActivity.class);
        // the first call is released: the core keeps only the second
        assertTrue(Device.runUntil(() -> lc.getCalls().length == 1 && lc.getCurrentCall() != null));
        assertFalse(lc.isMicMuted()); // the first call's mute went with it
        // Not Idle shows the call manager tracks the second call, not the released first one.
        assertFalse(calls.getCurrentCallState() == LinphoneCall.State.Idle);
        again.findViewById(R.id.ibDecline).performClick();
        assertTrue(Device.runUntil(() -> Device.texts(again).contains("Call ended")));

        Device.run(8000); // the second call is released
        Device.launch();
        phone = Device.runUntilTop(PhoneActivity.class);
        // Tab 1 is the call log; its fragment is found by the tag the pager adapter gives page 1,
        // built from the pager id.
        phone.getSupportActionBar().getTabAt(1).select();
        CallLogFragment log = (CallLogFragment) phone.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":1");
        // The first call's number must appear in the log; the second call's number is not checked.
        assertTrue(Device.runUntil(() -> Device.texts(log.getView()).toString().contains("74951234567")));
    }

    @Test
    public void videoCallShowsPreviewThenVideoOnSpeaker() throws Exception {
        Device.boot();
        PhoneActivity phone = Device.login("carol", "carol123");
        DialerTest.type(phone, "1002");
        phone.findViewById(R.id.btCallVideo).performClick();
        CallActivity screen = Device.runUntilTop(CallActivity.class);
        // Video dialing first shows OutgoingVideoCallFragment, later replaced by VideoCallFragment
        // as awaited below.
        assertTrue(Device.runUntil(() -> fragment(screen) instanceof OutgoingVideoCallFragment));
        LinphoneCore lc = SoftphoneManager.get(screen).getLC();
        assertEquals(1, lc.getVideoDevice()); // the front camera
        // Before the call connects the icon takes a plain click and flips the video device from 1
        // to 0.
        screen.findViewById(R.id.ivSwitchCamera).performClick();
        assertEquals(0, lc.getVideoDevice());
        assertTrue(Device.runUntil(() -> fragment(screen) instanceof VideoCallFragment));
        // in the call the icon lies on the local preview: a tap on it switches the camera back
        View icon = screen.findViewById(R.id.ivSwitchCamera);
        // The tap point is the icon's centre in window coordinates: for an icon at (40, 600) sized
        // 64 by 64 it lands at (72, 632).
        int[] at = new int[2];
        icon.getLocationInWindow(at);
        float x = at[0] + icon.getWidth() / 2f;
        float y = at[1] + icon.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        View window = screen.getWindow().getDecorView();
        // A down and an up 50 ms apart at one point make a single tap; running past the double-tap
        // timeout lets it count as single before the device is checked for 1 again.
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        Device.run(ViewConfiguration.getDoubleTapTimeout() + 100);
        assertEquals(1, lc.getVideoDevice());
        // The video call is expected on the speakerphone without the speaker button being pressed.
        assertTrue(((AudioManager) screen.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
        // The call is held once so both ibVideo clicks are checked on the same call: camera off,
        // then on again.
        LinphoneCall call = lc.getCurrentCall();
        screen.findViewById(R.id.ibVideo).performClick();
        assertFalse(call.cameraEnabled());
        screen.findViewById(R.id.ibVideo).performClick();
        assertTrue(call.cameraEnabled());
    }

    /**
     * Returns whatever fragment sits in the call screen's container, so tests can poll its class
     * while it changes.
     */
    static Object fragment(CallActivity screen) {
        return screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }
}
