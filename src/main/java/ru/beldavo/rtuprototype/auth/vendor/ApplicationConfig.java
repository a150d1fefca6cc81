/*
 * Abstract factory that each vendor subclass fills in to build Intents for the app's screens and
 * to start outgoing and incoming calls. Most getters take launch flags chosen by the caller; for
 * example, logout asks for the account screen with NEW_TASK and CLEAR_TASK.
 */
package ru.beldavo.rtuprototype.auth.vendor;

import android.content.Context;
import android.content.Intent;

import org.linphone.core.LinphoneCall;

/**
 * 
 * Factory class for application components (activities, services, intents etc.) that have dependency on vendor app
 * 
 * Instantiating appropriate implementation depends on app vendor
 */
public abstract class ApplicationConfig {
	protected final Context mContext;
	
	public ApplicationConfig(Context context){
		// Keeps the application context rather than the one passed in, so a long-lived config does
		// not hold on to an Activity.
		mContext = context.getApplicationContext();
	}
	
	public abstract Intent getAccountActivityIntent(int flags);
	
	public abstract Intent getPhoneActivityIntent(int flags);
	
	public abstract Intent getPreferenceActivityIntent(int flags);
	
	public abstract Intent getAdvancedTerminalsActivityIntent(int flags);
	
	public abstract Intent getChangePasswordActivityIntent(int flags);

	public abstract Intent getInsertNewContactActivityIntent(int flags);

	public abstract void startOutgoingCall(Context ctx, String address, String displayName, boolean isVideo, boolean sendKeyAfterConnect);
	
	public abstract void startIncomingCall(Context ctx);

	public abstract Intent getCallActivityIntentForState(Context context, LinphoneCall.State callState, boolean isEarlyStageIncoming);

    public abstract Intent getReuseSingleTerminalActivityIntent(int flags);

    public abstract Intent getTerminalSelectorActivityIntent(int flags);
    
	public abstract Intent getLauncherActivityIntent(int flags);
}
