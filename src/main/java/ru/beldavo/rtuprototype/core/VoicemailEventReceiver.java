/*
 * Handles voicemail notify broadcasts: when the boolean extra is true and the profile has a
 * non-empty voicemail number, it asks the call manager to place a pending call to that number.
 */
package ru.beldavo.rtuprototype.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import ru.beldavo.rtuprototype.common.RtuLog;

public class VoicemailEventReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SoftphoneManager softphoneManager = SoftphoneManager.get(context);
		// The action is compared as a plain string, without an IntentFilter.
		if(intent.getAction().equals("ACTION_VOICEMAIL_NOTIFY")) {
			processVoicemailNotify(softphoneManager, context, intent);
		}
	}

	private void processVoicemailNotify(SoftphoneManager softphoneManager, Context context, Intent intent) {
		if(intent.hasExtra("EXTRA_CALL_VOICEMAIL") &&
				intent.getBooleanExtra("EXTRA_CALL_VOICEMAIL", false)) {
			RtuLog.d("Voicemail", "Special extra is present and valid");
			String voicemailNumber = softphoneManager.getProfileData().getVoicemailNumber();
			if(!TextUtils.isEmpty(voicemailNumber)) {
				RtuLog.d("Voicemail", "Trying to perform voicemail call");
				// The result only affects logging; a false return is not reported any further.
				if(softphoneManager.getCallManager().pendingCall(voicemailNumber, context, false, false)) {
					RtuLog.d("Voicemail", "Pending call seems to be ok");
				}
			}
		}
	}
	
}
