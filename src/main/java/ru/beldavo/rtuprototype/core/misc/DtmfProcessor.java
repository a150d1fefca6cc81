/*
 * Gets the LinphoneCore from SoftphoneManager on every call and passes each character of the
 * string to it in order, without filtering any characters.
 */
package ru.beldavo.rtuprototype.core.misc;

import android.content.Context;

import org.linphone.core.LinphoneCore;

import ru.beldavo.rtuprototype.core.SoftphoneManager;

/**
 * Sends DTMF digits into the current call, one after another.
 */
public class DtmfProcessor {

    private final Context mContext;

    public DtmfProcessor(Context context) {
        mContext = context;
    }

    public void sendDtmf(String dtmf) {
        LinphoneCore lc = SoftphoneManager.get(mContext).getLC();
        for (char digit : dtmf.toCharArray()) {
            lc.sendDtmf(digit);
        }
    }
}
