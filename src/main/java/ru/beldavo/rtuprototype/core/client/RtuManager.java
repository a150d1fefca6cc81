/*
 * Client for account, registration and settings requests to SoftphoneService. Each public method
 * builds a Message with a numeric code and parameters, and the incoming handler turns the reply
 * with the same code into a typed result. Replies are matched to waiting Response objects through
 * the id in arg1. Requests sent with a listener get that result posted to the UI thread, except
 * code 40. getProfile uses sendSync and casts the stored result. Logout and registration updates
 * are fire-and-forget, and the registered flag is local state set by callers.
 */
package ru.beldavo.rtuprototype.core.client;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.core.CallForwardingManager;
import ru.beldavo.rtuprototype.core.service.RtuProfileData;
import ru.beldavo.rtuprototype.core.service.RtuTerminalData;
import ru.beldavo.rtuprototype.core.service.SoftphoneService;
import ru.beldavo.rtuprototype.model.AuthNode;
import ru.beldavo.rtuprototype.rtuconnection.RTUTerminals;

public class RtuManager extends ServiceClient {

    /**
     * Only changed by setRegistered; it is not volatile, so reads from other threads may not see
     * the latest write at once.
     */
    private boolean mIsRegistered = false;

    public RtuManager(Context context) {
        super(context);
        // new Handler() binds to the constructing thread's looper, so the manager must be built on
        // a looper thread, and replies are handled there.
        mIncomingMessenger = new Messenger(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                RtuLog.d("ServiceMessaging: EventManager: received message: " + msg.toString());
                Response response = removeWaitingResponse(msg.arg1);
                // Setting this class's loader lets the bundle unparcel app types such as
                // RtuProfileData; it has to happen before any getParcelable.
                msg.getData().setClassLoader(getClass().getClassLoader());
                // A reply whose id has no waiting Response is dropped entirely, including any
                // listener call.
                if(response != null) {
                    switch (msg.what) {
                        // Code 30 only stores the profile for the synchronous getProfile caller; a
                        // missing profile becomes an empty RtuProfileData rather than null.
                        case (30):
                            RtuProfileData responseProfile = msg.getData().getParcelable("VALUE_GET_PROFILE");
                            response.mResponse = responseProfile != null ? responseProfile : new RtuProfileData();
                            break;

                        // Code 31 reads the same key as code 30 but also hands the profile to the
                        // listener.
                        case (31):
                            RtuProfileData requestProfile = msg.getData().getParcelable("VALUE_GET_PROFILE");
                            response.mResponse = requestProfile != null ? requestProfile : new RtuProfileData();
                            if (response.mResponseListener != null) {
                                // Listener and result are copied into finals, so the posted
                                // Runnable uses this reply's values.
                                final ResponseListener listener = response.mResponseListener;
                                final Object responseObject = response.mResponse;

                                postToUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onResponseReceived(responseObject);
                                    }
                                });
                            }
                            break;

                        case (32):
                            // A missing error code reads as -4; the listener receives it boxed as
                            // an Integer.
                            int errorCode = msg.getData().getInt("VALUE_LOGIN_ERROR_CODE", -4);
                            response.mResponse = errorCode;
                            if (response.mResponseListener != null) {
                                final ResponseListener listener = response.mResponseListener;
                                final Object responseObject = response.mResponse;

                                postToUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onResponseReceived(responseObject);
                                    }
                                });

                            }
                            break;

                        // Reuses errorCode declared in the login case, since all switch cases
                        // share one scope.
                        case (35):
                            errorCode = msg.getData().getInt("VALUE_CHANGE_PASSWORD_ERROR_CODE", -4);
                            response.mResponse = errorCode;
                            if (response.mResponseListener != null) {
                                final ResponseListener listener = response.mResponseListener;
                                final Object responseObject = response.mResponse;

                                postToUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onResponseReceived(responseObject);
                                    }
                                });
                            }
                            break;

                        case (36):
                            // Missing terminal lists or terminal data become empty objects, so
                            // listeners of codes 36 and 37 never get null.
                            RTUTerminals responseTerminals = msg.getData().getParcelable("VALUE_UPDATE_ADVANCED_TERMINALS_TERMINALS");
                            response.mResponse = responseTerminals != null ? responseTerminals : new RTUTerminals();
                            if (response.mResponseListener != null) {
                                final ResponseListener listener = response.mResponseListener;
                                final Object responseObject = response.mResponse;

                                postToUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onResponseReceived(responseObject);
                                    }
                                });

                            }
                            break;

                        case (37):
                            RtuTerminalData responseTermionalData = msg.getData().getParcelable("VALUE_USE_TERMINAL_TERMINAL");
                            response.mResponse = responseTermionalData != null ? responseTermionalData : new RtuTerminalData();
                            if (response.mResponseListener != null) {
                                final ResponseListener listener = response.mResponseListener;
                                final Object responseObject = response.mResponse;

                                postToUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onResponseReceived(responseObject);
                                    }
                                });

                            }
                            break;

                        // Code 40 stores no result, so the listener gets whatever mResponse
                        // already held, and it is called directly on the handler's thread rather
                        // than posted.
                        case (40):
                            if (response.mResponseListener != null) {
                                final ResponseListener listener = response.mResponseListener;
                                final Object responseObject = response.mResponse;

                                listener.onResponseReceived(responseObject);
                            }
                            break;

                        case (50):
                            // DnD settings are rebuilt from two booleans that each default to
                            // false, so a reply without them reads as unavailable and disabled.
                            CallForwardingManager.DnDSettings responseDND = new CallForwardingManager.DnDSettings(
                                    msg.getData().getBoolean("VALUE_GET_DND_DND_AVAILABLE", false),
                                    msg.getData().getBoolean("VALUE_GET_DND_DND_ENABLED", false)
                            );
                            response.mResponse = responseDND != null ? responseDND : new CallForwardingManager.DnDSettings(false, false);
                            if (response.mResponseListener != null) {
                                final ResponseListener listener = response.mResponseListener;
                                final Object responseObject = response.mResponse;

                                postToUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onResponseReceived(responseObject);
                                    }
                                });
                            }
                            break;
                    }
                    // Notifies any thread waiting on this Response after its result and any
                    // listener dispatch have been set.
                    synchronized (response) { response.notify(); }
                }
            }
        });

        initServiceConnection(new Intent(context, SoftphoneService.class), Context.BIND_AUTO_CREATE);
    }

    /** Asks the service for the profile and waits for the response. */
    public RtuProfileData getProfile() {
        Message message = Message.obtain();
        message.what = 30;

        // A reply that lacks a profile arrives here as an empty RtuProfileData, because the code
        // 30 branch substitutes one.
        return (RtuProfileData) sendSync(mOutgoingMessenger, message);
    }

    /** Asks the service for the profile; the result is delivered to the listener on the UI thread. */
    public void requestProfile(ResponseListener responseListener) {
        Message message = Message.obtain();
        message.what = 31;
        sendAsync(mOutgoingMessenger, message, responseListener);
    }

    public void login(String loginString, String passwordString, String domain, AuthNode authNode, ResponseListener responseListener){
        Message message = Message.obtain();
        // Login replies arrive as code 32 carrying an int error code, -4 when the service sends
        // none.
        message.what = 32;
        message.getData().putString("PARAM_LOGIN_USERNAME", loginString);
        message.getData().putString("PARAM_LOGIN_PASSWORD", passwordString);
        message.getData().putString("PARAM_LOGIN_DOMAIN", domain);
        message.getData().putParcelable("PARAM_LOGIN_AUTH_NODE", authNode);
        sendAsync(mOutgoingMessenger, message, responseListener);
    }

    public void logout(String cause){
        Message message = Message.obtain();
        message.what = 33;
        message.getData().putString("PARAM_LOGOUT_CAUSE", cause);
        // Fire-and-forget: the waiting entry for the returned id is removed at once, so no reply
        // is tracked.
        int id = sendAsync(mOutgoingMessenger, message);
        removeWaitingResponse(id);
    }

    public void updateRegistration(boolean atrizRegistrationOnly, boolean deregister){
        Message message = Message.obtain();
        message.what = 34;
        // Bundle keys differ from the parameter names: atrizRegistrationOnly goes under the
        // SIP-only key, and deregister goes under the force key.
        message.getData().putBoolean("PARAM_UPDATE_REGISTRATION_SIP_ONLY", atrizRegistrationOnly);
        message.getData().putBoolean("PARAM_UPDATE_REGISTRATION_FORCE", deregister);
        int id = sendAsync(mOutgoingMessenger, message);
        removeWaitingResponse(id);
    }

    public void changePassword(String password, ResponseListener responseListener){
        Message message = Message.obtain();
        // The code 35 reply gives an int error code, -4 if absent.
        message.what = 35;
        message.getData().putString("PARAM_CHANGE_PASSWORD_NEW_PASSWORD", password);
        sendAsync(mOutgoingMessenger, message, responseListener);
    }

    public void updateAdvTerminals(ResponseListener responseListener){
        Message message = Message.obtain();
        message.what = 36;
        sendAsync(mOutgoingMessenger, message, responseListener);
    }

    /**
     * The code 37 reply yields the chosen RtuTerminalData, or an empty one when the reply lacks
     * it.
     */
    public void useTerminal(String terminalId, ResponseListener responseListener){
        Message message = Message.obtain();
        message.what = 37;
        message.getData().putString("PARAM_USE_TERMINAL_TERMINAL_ID", terminalId);
        sendAsync(mOutgoingMessenger, message, responseListener);
    }

    public void syncContacts(Account account, ResponseListener responseListener){
        Message message = Message.obtain();
        message.what = 40;
        message.getData().putParcelable("PARAM_SYNC_CONTACTS_ACCOUNT", account);
        sendAsync(mOutgoingMessenger, message, responseListener);
    }

    /**
     * The code 50 reply yields a CallForwardingManager.DnDSettings built in the handler.
     */
    public void getDnD(ResponseListener responseListener){
        Message message = Message.obtain();
        message.what = 50;
        sendAsync(mOutgoingMessenger, message, responseListener);
    }

    public boolean isRegistered(){
        return mIsRegistered;
    }

    public void setRegistered(boolean registered){
        mIsRegistered = registered;
    }

}
