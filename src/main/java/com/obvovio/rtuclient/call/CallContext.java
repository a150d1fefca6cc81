package com.obvovio.rtuclient.call;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import com.obvovio.rtuclient.call.fragment.CallFragmentFactory;
import com.obvovio.rtuclient.call.fragment.CallFragmentInterface;

import org.linphone.core.LinphoneCall;

import ru.beldavo.rtuprototype.common.Constants;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.core.misc.RtuClientCall;

/**
 * Drives the call screen: maps each RtuClientCall state to a State, gets a fragment for it from
 * the factory, hands that fragment to the listener, and forwards back, key and other events to the
 * current fragment.
 */
public class CallContext {

    public static final String EXTRA_STATE = "EXTRA_STATE";
    public static final String EXTRA_DURATION = "EXTRA_DURATION";

    private final CallContextListener mListener;
    private final CallFragmentFactory mFactory;

    private State mCurrentState;
    private Fragment mCurrentFragment;
    private String mCurrentCallId;
    private int mDuration;
    private boolean mOutgoingWithVideo;
	/**
	 * Created in the constructor, so it is bound to the constructing thread's Looper. That thread
	 * needs a Looper, and mFinishCall runs on it.
	 */
	private Handler mHandler;

    public enum State
    {
        None,
        OutgoingAudio,    // исходящий вызов без видео
        OutgoingVideo,    // исходящий вызов с видео
        Incoming,         // UI входящего вызова (пока что не приняли входящее)
        Connected,        // пока не появились медиапотоки
        Audio,            // разговор, в котором UI имеет спикер, но не имеет видео
        Video,            // разговор, в котором UI имеет и видео и спикер
        End
    }

    public CallContext(CallFragmentFactory factory, CallContextListener listener)
    {
        mFactory = factory;
        if (listener == null)
        {
            // The listener is called unchecked from mFinishCall and initState, so a null listener
            // is rejected here. The factory is not checked.
            throw new RuntimeException("listener for CallContext is null!");
        }
        mListener = listener;

		mHandler = new Handler();
		
		// reset() calls mHandler.removeCallbacks, so the handler must be assigned before this
		// call.
		reset();

        mCurrentFragment = null;
    }
	
    public void setOutgoingWithVideoFlag(boolean withVideo)
    {
        mOutgoingWithVideo = withVideo;
    }

    /**
     * Fragments from the factory must implement CallFragmentInterface or this cast throws. Returns
     * false while no fragment is shown.
     */
    public boolean onBackPressed()
    {
        boolean result = false;
        if (mCurrentFragment != null)
        {
            result = ((CallFragmentInterface) mCurrentFragment).onBackPressed();
        }
        return result;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        if (mCurrentFragment != null)
        {
            result = ((CallFragmentInterface) mCurrentFragment).onKeyDown(keyCode, event);
        }
        return result;
    }

    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        boolean result = false;
        if (mCurrentFragment != null)
        {
            result = ((CallFragmentInterface) mCurrentFragment).onKeyMultiple(keyCode, repeatCount, event);
        }
        return result;
    }

    public void onNewEvent(int eventType, Intent data) {
        RtuLog.d("controls: call context received event " + eventType + " with data " + data);
        // 1027 - обновление длительности вызова
        if (eventType == Constants.UPDATE_EVENT_CALL)
        {
            // For this event, data must be non-null. A missing extra gives 0.
            mDuration = data.getIntExtra("UPDATE_CALL_DURATION_EXTRA", 0);
            if (mCurrentFragment != null)
            {
                ((CallFragmentInterface) mCurrentFragment).onUpdateDuration(mDuration);
            }
        }
        else
        {
            if (mCurrentFragment != null)
            {
                ((CallFragmentInterface) mCurrentFragment).onNewEvent(eventType, data);
            }
            else
            {
                RtuLog.d("controls: call context can't dispatch event " + eventType + ", current fragment is " + mCurrentFragment);
            }
        }
    }

	private Runnable mFinishCall = new Runnable()
	{
		@Override
		public void run()
		{
			mListener.finishCall();
		}
	};
	
    /**
     * Also cancels any pending or delayed finishCall, so a new call arriving during the end delay
     * keeps the screen open.
     */
    private void reset()
    {
		RtuLog.i("dbgcalls", "CallContex: reset");
        mCurrentState = State.None;
        mCurrentCallId = "";
        mDuration = 0;

        mOutgoingWithVideo = false;
		
		mHandler.removeCallbacks(mFinishCall);
    }

    /**
     * reset() runs when the shown call is over or another takes its place, so the outgoing-video
     * flag and the duration last through the states of one call. A null call or an Idle call only
     * schedules finishCall. States not matched below keep the fragment already shown.
     */
    public void handleCallState(RtuClientCall call)
    {
		RtuLog.i("CallContext:handleCallState: for call: " + call + " callState: " + (call == null ? "null" : call.getState()));
        if (call == null || !mCurrentCallId.isEmpty() && !mCurrentCallId.equals(call.getCallId())) {
            reset();
        }

        if (call == null)
        {
			RtuLog.i("dbgcalls", "handle call state: call is null, nothing to do here");
            // Posted rather than called directly, so finishCall runs after this method returns.
            mHandler.post(mFinishCall);
        }
        else
        {
			if (call.getState() == LinphoneCall.State.Idle) {
				RtuLog.i("dbgcalls", "handle call state: call state is " + call.getState() + " for call " + call);
			}
			
			if (call.getLinphoneCall() != null) {
				RtuLog.i("dbgcalls", "handle call state: call direction is " + call.getLinphoneCall().getDirection() + " for call " + call);
			}
			
			if (call.getState() == LinphoneCall.State.Idle) {
				RtuLog.i("dbgcalls", "handle call state Idle, post mFinishCall");
				mHandler.post(mFinishCall);
				
				return;
			}
	        String callId = call.getCallId();
	        LinphoneCall.State callState = call.getState();
	        RtuLog.d("dbgcalls", "handle call state: " + callState.toString() + ", current call id: " + mCurrentCallId + ", new call id: " + callId);
	        if (callState == LinphoneCall.State.OutgoingInit || callState == LinphoneCall.State.OutgoingProgress || callState == LinphoneCall.State.OutgoingRinging || callState == LinphoneCall.State.OutgoingEarlyMedia)
	        {
	            // состояния Outgoing* означают что обобщенный вызов перешел в состояние исходящего.
	            // UI для него будет аудио или видео в зависимости от того, включена ли опция видео
	            if (mOutgoingWithVideo)
	            {
	                initState(State.OutgoingVideo);
	            }
	            else
	            {
	                initState(State.OutgoingAudio);
	            }
	            // помнить идентификатор вызова
	            mCurrentCallId = callId;
	        }
	        else if (callState == LinphoneCall.State.IncomingReceived)
	        {
	            // состояние IncomingReceived означает что обобщенный вызов перешел в состояние входящего и UI
	            // должен показать форму входящего вызова
	            initState(State.Incoming);
	            // помнить идентификатор вызова
	            mCurrentCallId = callId;
	        }
	        else if (callState == LinphoneCall.State.Connected)
	        {
	            // соединение установлено, медиапотоков еще нет
	            initState(State.Connected);
	            // помнить идентификатор вызова
	            mCurrentCallId = callId;
	        }
	        else if (callState == LinphoneCall.State.StreamsRunning)
	        {
	            // получены медиапотоки. покажем интерфейс вызова
	            // на основании наличия видео в вызове выберем дальнейшее состояние - аудио или видео вызов
	            if (call.isVideo())
	            {
	                // покажем интерфейс видеовызова
	                initState(State.Video);
	            }
	            else
	            {
	                // покажем интерфейс аудиовызова
	                initState(State.Audio);
	            }
	            // помнить идентификатор вызова
	            mCurrentCallId = callId;
	        }
	        else if (callState == LinphoneCall.State.CallEnd || callState == LinphoneCall.State.CallReleased || callState == LinphoneCall.State.Error)
	        {
	            // разговор не просходит уже. надо закрыть фрагмент и активити
	            initState(State.End);
				RtuLog.i("dbgcalls", "handle call is over, post mFinishCall");
				// The 3000 ms delay keeps the End fragment visible before finishing. The released
				// call or a new one cancels it through reset().
				mHandler.postDelayed(mFinishCall, 3 * 1000);
            }
		}
    }

    // пытается перейти в состояние. если это не то состояние, в котором мы сейчас уже
    // находимся - то создает новый фрагмент нужного класса со всеми аргументами и заменяет текущий фрагмент им.
    // Целесообразность операции проверяется таким образом, что перейти в то состояние, в котором мы находимся в
    // данный момент - нельзя.
    private void initState(State state)
    {
		RtuLog.i("CallContext:initState: " + state);
        if (state == mCurrentState)
        {
            return;
        }

		RtuLog.i("CallContext:initState: " + state);
        mCurrentState = state;

        // создаем фрагмент
        mCurrentFragment = getFragmentForState(mCurrentState);

        // создаем параметры
        Bundle bundle = new Bundle();
        // The State enum and the boxed Integer duration are both Serializable, so fragments can
        // read them back from getArguments().
        bundle.putSerializable(EXTRA_STATE, mCurrentState);
        bundle.putSerializable(EXTRA_DURATION, mDuration);
        // setArguments fails on a fragment that is already active, so the factory must return an
        // unattached fragment.
        mCurrentFragment.setArguments(bundle);

        // передаем фрагмент слушателю. тот решит, как добавить этот фрагмент
        mListener.onNewFragment(mCurrentFragment);
    }

    private Fragment getFragmentForState(State state)
    {
        return mFactory.getFragmentForState(state);
    }

}
