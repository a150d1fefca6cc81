/*
 * Receives broadcasts, passes on only those whose action matches the given IntentFilter (by
 * default the single softphone event action), reads an int event type from the extras and hands
 * it, with the intent, to the listener. Any exception during this is logged together with the
 * class loader chains of the receiver and of the extras bundle, then rethrown as a
 * RuntimeException.
 */
package ru.beldavo.rtuprototype.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import ru.beldavo.rtuprototype.common.RtuLog;

/**
 * Simply define a receiver that will listen to specific softphone events and process them (given you have set an action) 
 */
public class SoftphoneEventReceiver extends BroadcastReceiver {

	private static final IntentFilter SOFTPHONE_EVENT_FILTER = new IntentFilter("ru.beldavo.rtuclient.softphone_event_action");

	private IntentFilter mFilter;
	private SoftphoneEventListener mListener;

	public SoftphoneEventReceiver(SoftphoneEventListener listener) {
		this(listener, SOFTPHONE_EVENT_FILTER);
	}

	public SoftphoneEventReceiver(SoftphoneEventListener listener, IntentFilter filter) {
		mFilter = filter;
		mListener = listener;
	}

	
	/**
	 * Only the action is compared; any categories or data in the filter are not checked.
	 */
	public boolean matches(String action) {
		return mFilter.matchAction(action);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		try {
		
			if(matches(intent.getAction())) {
				// Event type 0 is passed when there are no extras or the key is missing.
				int eventType = 0;
				if (intent.getExtras() != null) {
					// Preparing the bundle classloader to unmarshall the parcelable / serializable data
					intent.setExtrasClassLoader(this.getClass().getClassLoader());
					eventType= intent.getExtras().getInt("extras_event_type", 0);
				}
				mListener.onNewEvent(eventType, intent);
			}		
		
		} catch (Exception e) {
			
			// Walks both class loader chains up to the null parent, so the log shows which loaders
			// were involved when the extras failed to unmarshal.
			if (intent.getExtras() != null) {
				
				RtuLog.d(SoftphoneEventReceiver.class.getSimpleName(), "Receiver class loader hierarchy: ");
				ClassLoader cl = this.getClass().getClassLoader();
				while (cl != null) {
					RtuLog.d(SoftphoneEventReceiver.class.getSimpleName(), "[rcvr->] " + cl);
					cl = cl.getParent();
				}
				RtuLog.d(SoftphoneEventReceiver.class.getSimpleName(), "[rcvr->] <null>");

				RtuLog.d(SoftphoneEventReceiver.class.getSimpleName(), "Bundle class loader hierarchy: ");
				cl = intent.getExtras().getClassLoader();
				while (cl != null) {
					RtuLog.d(SoftphoneEventReceiver.class.getSimpleName(), "[bndl->] " + cl);
					cl = cl.getParent();
				}
				RtuLog.d(SoftphoneEventReceiver.class.getSimpleName(), "[bndl->] <null>");
			}
			
			RtuLog.e("Exception while processing incoming event [filter with action=" + mFilter.getAction(0) + ", listener=" +
							mListener + ", event=" + intent + "]", e);
			// Wrapping and rethrowing makes a listener failure propagate out of onReceive instead
			// of being swallowed.
			throw new RuntimeException(e);
		}
	}

}
