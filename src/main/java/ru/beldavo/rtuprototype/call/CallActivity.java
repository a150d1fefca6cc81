/*
 * Shows the screen for the current softphone call. It is started for outgoing or incoming calls,
 * subscribes to softphone events, and forwards call state and other events to a CallContext. That
 * context asks back through getFragmentForState and reports the chosen fragment through
 * onNewFragment. Fragments are queued and committed only while the activity is resumed, so state
 * changes that arrive while it is paused are applied on the next onResume. finish only moves the
 * task to the back, while forceFinish really ends the activity. Audio focus is requested on every
 * intent and given up in onDestroy together with the event subscription.
 */
package ru.beldavo.rtuprototype.call;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.obvovio.mayakmobile.demo.R;
import com.obvovio.rtuclient.call.CallContext;
import com.obvovio.rtuclient.call.CallContextListener;
import com.obvovio.rtuclient.call.fragment.CallFragmentFactory;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import ru.beldavo.rtuprototype.PhoneActivity;
import ru.beldavo.rtuprototype.call.fragment.AudioCallFragment;
import ru.beldavo.rtuprototype.call.fragment.CallFragment;
import ru.beldavo.rtuprototype.call.fragment.EndCallFragment;
import ru.beldavo.rtuprototype.call.fragment.IncomingCallFragment;
import ru.beldavo.rtuprototype.call.fragment.LoadingFragment;
import ru.beldavo.rtuprototype.call.fragment.OutgoingVideoCallFragment;
import ru.beldavo.rtuprototype.call.fragment.VideoCallFragment;
import ru.beldavo.rtuprototype.common.Constants;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.core.CustomAudioManager;
import ru.beldavo.rtuprototype.core.SoftphoneEventListener;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.core.misc.RtuClientCall;

public class CallActivity extends SherlockFragmentActivity implements SoftphoneEventListener,
		CallContextListener, AudioManager.OnAudioFocusChangeListener, CallFragmentFactory {

	private static final String EXTRA_MODE = "EXTRA_MODE";

	private static final String EXTRA_NUMBER = "EXTRA_NUMBER";
	private static final String EXTRA_DISPLAY_NAME = "EXTRA_DISPLAY_NAME";
	private static final String EXTRA_IS_TRACKED = "EXTRA_IS_TRACKED";
	private static final String EXTRA_WITH_VIDEO = "EXTRA_WITH_VIDEO";

	private static final int MODE_INCOMING = 1001;
	private static final int MODE_OUTGOING = 1002;

	private SoftphoneManager mSoftphoneManager;

	private CallContext mCallContext;

	/**
	 * Written in onResume and onPause and read in onNewFragment. It starts true in onCreate, so
	 * nothing is committed before the first onResume.
	 */
	private volatile boolean mIsActivityPaused;
	/**
	 * Unbounded queue drained in arrival order by processPendingFragments, so the last queued
	 * fragment is the one left in the container.
	 */
	private final BlockingQueue<Fragment> mPendingFragments = new LinkedBlockingQueue<Fragment>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The same flags are passed as value and mask, so only these three bits change; they let
		// the call screen appear over the lock screen and turn the display on.
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		setContentView(R.layout.call_activity);
		getSupportActionBar().hide();
		mCallContext = new CallContext(this, this);
		mIsActivityPaused = true;
		mSoftphoneManager = SoftphoneManager.get(this);
		mSoftphoneManager.getEventManager().subscribe(this);
		RtuLog.d("CallActivity.onCreate(this=" + this + ", intent=" + getIntent() + ")");
		processIntent();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		RtuLog.d("CallActivity.onNewIntent(this=" + this + ", intent=" + getIntent() + ")");
		processIntent();
	}

	/**
	 * The choice rests on the pending call that startOutgoingCall left on the current call, not on
	 * the intent extras. With a pending call, a LoadingFragment is queued and the call is placed.
	 * Without one, a missing state sends the activity to the back; otherwise the current state is
	 * handed to CallContext.
	 */
	private void processIntent() {
		mSoftphoneManager.getCallManager().getAudioManager()
				.requestAudioFocus(this, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
		RtuClientCall.Pending pendingCall = mSoftphoneManager.getCallManager().getCurrentCall()
				.getPendingCall();

		if (pendingCall != null) {
			onNewFragment(new LoadingFragment());
			handleOutgoing(pendingCall);
		} else {
			if (mSoftphoneManager == null ||
					mSoftphoneManager.getCallManager() == null ||
					mSoftphoneManager.getCallManager().getCurrentCall().getState() == null) {
				if (mSoftphoneManager == null) {
					RtuLog.d("startActivity(): CallActivity: processIntent(): mSoftphoneManager == null");
				} else if (mSoftphoneManager.getCallManager() == null) {
					RtuLog.d("startActivity(): CallActivity: processIntent(): mSoftphoneManager.getCallManager() == null");
				} else if (mSoftphoneManager.getCallManager().getCurrentCall().getState() == null) {
					RtuLog.d("startActivity(): CallActivity: processIntent(): mSoftphoneManager.getCallManager().getCurrentCall().getState() == null");
				}
				// finish is overridden, so this moves the task to the back rather than destroying
				// the activity.
				finish();
			} else {
				mCallContext.handleCallState(mSoftphoneManager.getCallManager().getCurrentCall());
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mIsActivityPaused = false;
		processPendingFragments();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mIsActivityPaused = true;
	}

	/**
	 * Only a true video flag is passed to CallContext; a false one leaves whatever flag it already
	 * holds.
	 */
	private void handleOutgoing(RtuClientCall.Pending pendingCall) {
		String number = pendingCall.getNumber();
		String displayName = pendingCall.getDisplayName();
		boolean isTracked = pendingCall.isTracked();
		boolean withVideo = pendingCall.isWithVideo();
		if (withVideo) {
			mCallContext.setOutgoingWithVideoFlag(withVideo);
		}
		mSoftphoneManager.getCallManager().call(number, displayName, isTracked, withVideo);
		mSoftphoneManager.getCallManager().getCurrentCall().setOutgoingInitState();
	}

	@Override
	public void onDestroy() {
		mSoftphoneManager.getEventManager().unsubscribe(this);

		CustomAudioManager audioManager = mSoftphoneManager.getCallManager().getAudioManager();
		audioManager.abandonAudioFocus(this);

		super.onDestroy();
	}

	/**
	 * Stores the call details on the current call instead of in extras, so processIntent can pick
	 * them up from both onCreate and onNewIntent. FLAG_ACTIVITY_NEW_TASK lets a non-activity
	 * context start the activity.
	 */
	public static void startOutgoingCall(Context context, String number, String displayName,
			boolean isTracked, boolean withVideo) {
		RtuLog.i("CallActivity.startOutgoingCall(number=" + number + ", isTracked="
				+ Boolean.toString(isTracked) + ", withVideo=" + Boolean.toString(withVideo));

		Intent intent = new Intent(context, CallActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		SoftphoneManager.get(context).getCallManager().getCurrentCall()
				.setPendingCall(new RtuClientCall.Pending(number, displayName, isTracked, withVideo));
		intent.putExtra(EXTRA_MODE, MODE_OUTGOING);
		RtuLog.d("startActivity(): CallActivity: startOutgoingCall() " + intent);
		context.startActivity(intent);
	}

	public static void incomingCall(Context context) {
		Intent intent = new Intent(context, CallActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		RtuLog.d("startActivity(): CallActivity: incomingCall() " + intent);
		context.startActivity(intent);
	}

	@Override
	public void onNewEvent(int eventType, Intent data) {
		RtuLog.d("controls: activity received event " + eventType + " with data " + data);
		// 1004: new call state event
		if (eventType == Constants.EVENT_NEW_CALL_STATE) {
			RtuLog.i("RECEIVE_EVENT", "CallActivity <- EVENT_NEW_CALL_STATE");
			RtuClientCall call = mSoftphoneManager.getCallManager().getCurrentCall();
			mCallContext.handleCallState(call);
		} else {
			mCallContext.onNewEvent(eventType, data);
		}
	}

	/**
	 * Each fragment replaces whatever is in the container, and loading and incoming fragments get
	 * no fade animation. A commit that throws IllegalStateException is logged and that fragment is
	 * dropped, since it has already been taken off the queue.
	 */
	private void processPendingFragments() {

		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment fragment = null;

		while ((fragment = mPendingFragments.poll()) != null) {
			RtuLog.i("CallActivity::processPendingFragments(): " + fragment.getClass().getName());
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.fragment_container, fragment);
			if (!(fragment instanceof LoadingFragment)
					&& !(fragment instanceof IncomingCallFragment)) {
				fragmentTransaction.setCustomAnimations(android.R.anim.fade_in,
						android.R.anim.fade_out);
			}
			try {
				fragmentTransaction.commit();
			} catch (IllegalStateException ignored) {
				RtuLog.e("CallActivity::processPendingFragments(): transaction failed", ignored);
			}
		}
	}

	@Override
	public void onNewFragment(Fragment fragment) {

		// Queued first in both branches, so a fragment that arrives while paused is kept and the
		// drain order stays the arrival order.
		mPendingFragments.add(fragment);

		if (mIsActivityPaused) {
			RtuLog.i("CallActivity::onNewFragment(): Activity is in paused state. Added to the queue.");
		} else {
			RtuLog.i("CallActivity::onNewFragment: " + fragment.getClass().getName());
			processPendingFragments();
		}
	}

	@Override
	public void finishCall() {
		RtuLog.d("startActivity(): CallActivity: finishCall() ");
		finish();
	}

	/**
	 * Keeps the activity and its call screen alive in the background; the calls to finish in this
	 * class, including the one from finishCall, end up here.
	 */
	@Override
	public void finish() {
		RtuLog.d("startActivity(): CallActivity: finish() ");
		moveTaskToBack(true);
	}

	/**
	 * The only path in this class that actually ends the activity.
	 */
	public void forceFinish() {
		RtuLog.d("startActivity(): CallActivity: forceFinish() ");
		super.finish();
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		RtuLog.d(String.format("dbg: onAudioFocusChange(%d), listener=%s", Integer
				.valueOf(focusChange), this.toString()));
	}

	@Override
	public void onBackPressed() {
		// When CallContext does not consume the key, the phone screen is brought forward while
		// this activity stays in its task.
		if (!mCallContext.onBackPressed()) {
			startActivity(new Intent(this, PhoneActivity.class).setFlags(
					Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// CallContext sees keys first, and the platform handling runs only when it returns false.
		return mCallContext.onKeyDown(keyCode, event) ? true : super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		return mCallContext.onKeyMultiple(keyCode, repeatCount, event) ? true : super.onKeyMultiple(
				keyCode, repeatCount, event);
	}

	/**
	 * OutgoingAudio and Audio share one fragment type, and Connected shows the loading screen. Any
	 * other state throws, so a new CallContext.State needs a branch here.
	 */
	@Override
	public Fragment getFragmentForState(CallContext.State state) {

		CallFragment fragment;

		if (state == CallContext.State.OutgoingAudio || state == CallContext.State.Audio) {
			fragment = new AudioCallFragment();
		} else if (state == CallContext.State.Connected) {
			fragment = new LoadingFragment();
		} else if (state == CallContext.State.Incoming) {
			fragment = new IncomingCallFragment();
		} else if (state == CallContext.State.End) {
			fragment = new EndCallFragment();
		} else if (state == CallContext.State.Video) {
			fragment = new VideoCallFragment();
		} else if (state == CallContext.State.OutgoingVideo) {
			fragment = new OutgoingVideoCallFragment();
		} else {
			throw new RuntimeException("Unsupported state - " + state);
		}

		return fragment;
	}

}
