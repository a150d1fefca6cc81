package ru.beldavo.rtuprototype.model;

import android.content.Context;

import org.linphone.core.LinphoneCallLog;

import ru.beldavo.rtuprototype.core.R;

/**
 * Turns call log values into text for the user.
 */
public class LocalizationHelper {

    /**
     * Text for the reason an outgoing call failed. A reason without its own text gets the general
     * "call failed" text.
     */
    public static CharSequence localizeCallReason(Context context, LinphoneCallLog.CallReason reason) {
        int resId;
        if (reason == LinphoneCallLog.CallReason.NotAnswered) {
            resId = R.string.call_reason_not_answered;
        } else {
            resId = R.string.call_reason_failed;
        }
        return context.getText(resId);
    }
}
