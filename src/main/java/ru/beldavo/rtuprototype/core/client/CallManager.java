/*
 * Client bound to SoftphoneService that sends call requests as Messages. Replies are matched to
 * waiting Response objects by the id carried in arg1. No reply type is handled, so a matching
 * Response is only woken.
 */
package ru.beldavo.rtuprototype.core.client;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.core.service.SoftphoneService;

public class CallManager extends ServiceClient {
    public CallManager(Context context){
        super(context);
        // new Handler() uses the constructing thread's looper, so this manager must be created on
        // a thread that has one; replies are handled on that thread.
        mIncomingMessenger = new Messenger(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                RtuLog.d("ServiceMessaging: EventManager: received message: " + msg.toString());
                Response response = removeWaitingResponse(msg.arg1);
                if(response != null) {
                    switch (msg.what) {
                    }
                    synchronized (response) { response.notify(); }
                }
            }
        });
        initServiceConnection(new Intent(context, SoftphoneService.class), Context.BIND_AUTO_CREATE);
    }

    public void call(String number, String name, boolean isTracked, boolean videoCall){
        // A null number sends nothing; otherwise the request goes out with code 10 and is
        // fire-and-forget, since its waiting entry is removed at once.
        if(number != null){
            Message message = Message.obtain();
            message.what = 10;
            message.getData().putString("PARAM_CALL_NUMBER", number);
            message.getData().putString("PARAM_CALL_DISPLAY_NAME", name);
            message.getData().putBoolean("PARAM_CALL_IS_TRACKED", isTracked);
            message.getData().putBoolean("PARAM_CALL_WITH_VIDEO", videoCall);
            int id = sendAsync(mOutgoingMessenger, message);
            removeWaitingResponse(id);
        }
    }
}
