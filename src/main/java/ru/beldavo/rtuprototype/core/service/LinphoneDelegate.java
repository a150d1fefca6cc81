/*
 * Starts and stops the Linphone connection through SoftphoneManager and keeps the SIP registration
 * in step with softphone events. The constructor subscribes this delegate locally to the softphone
 * event action, and destoyDelegate removes that subscription, so the two must be paired. Events
 * then arrive through onNewEvent, which chooses what to do by the event type code stored in the
 * intent extras.
 */
package ru.beldavo.rtuprototype.core.service;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;

import ru.beldavo.rtuprototype.common.Constants;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.core.gcm.CloudMessage;

public class LinphoneDelegate extends ServiceDelegate {

    private DelegationManager mDelegationManager;
    private Context mContext;

    @Deprecated
    private SoftphoneManager mSoftphoneManager;

    public LinphoneDelegate(DelegationManager delegationManager) {
        mDelegationManager = delegationManager;
        mContext = delegationManager.getContext();
        mSoftphoneManager = SoftphoneManager.get(mContext);
        // events() must already return a working EventDelegate when this constructor runs.
        mDelegationManager.events().subscribeLocal(this, new IntentFilter("ru.beldavo.rtuclient.softphone_event_action"));
    }

    /**
     * Starts linphone unless a linphone connection with a core already exists.
     */
    public void startLinphone() {
        SoftphoneManager softphoneManager = SoftphoneManager.get(mContext);
        // Starts only when there is no connection or the connection has no core, so repeated calls
        // do not start a second one.
        if (softphoneManager.getLinphoneConnection() == null || softphoneManager.getLinphoneConnection().getLC() == null) {
            RtuLog.d("LinphoneDelegate: starting linphone");
            softphoneManager.startLinphone();
            RtuLog.d("LinphoneDelegate: linphone started");
        }
    }

    /**
     * Destroys the linphone connection.
     */
    public void stopLinphone() {
        RtuLog.d("LinphoneDelegate: stopping linphone");
        // Expects a connection to exist; calling this before startLinphone would dereference null.
        SoftphoneManager.get(mContext).getLinphoneConnection().destroy();
        RtuLog.d("LinphoneDelegate: linphone stopped");
    }

    @Override
    public boolean interceptMessage(Message msg) {
        // Handles no client messages; everything reaches this delegate through onNewEvent.
        return false;
    }

    @Override
    public void onNewEvent(Intent event) {
        // Stays 0 when the intent has no extras or no event type.
        int eventType = 0;
        if (null != event.getExtras()) {
            // Set before the extras are read, so parcelables in them, such as CloudMessage, are
            // unmarshalled with this app's classes.
            event.setExtrasClassLoader(getClass().getClassLoader());
            eventType = event.getExtras().getInt("extras_event_type", 0);
        }

        if (Constants.EVENT_CLOUD_MESSAGE == eventType) {
            RtuLog.i("RECEIVE_EVENT", "LinphoneDelegate <- EVENT_CLOUD_MESSAGE");
            if (null != event && null != event.getExtras()) {
                CloudMessage msg = event.getParcelableExtra("extra_cloud_message");
                RtuLog.d("dbg", "reveivedMessage: " + msg);
                mSoftphoneManager.updateRegistrationWithCloudMessage(msg);
            }
        } else if (Constants.EVENT_NEW_GMC_REGISTRATION == eventType) {
            RtuLog.i("RECEIVE_EVENT", "LinphoneDelegate <- EVENT_NEW_GMC_REGISTRATION");
            // Unlike the cloud message case, this event needs no payload; it only asks for a
            // registration update with the argument false.
            mSoftphoneManager.updateRegistration(false);
        }
    }

    @Override
    public void destoyDelegate() {
        mDelegationManager.events().unsubscribeLocal(this);
    }
}
