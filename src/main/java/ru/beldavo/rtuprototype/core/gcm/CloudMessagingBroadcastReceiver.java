/*
 * Handles incoming push broadcasts, logs every extra, and routes the payload. A payload that
 * parses as a CloudMessage raises EVENT_CLOUD_MESSAGE through the softphone event manager.
 * Otherwise an IM payload is rebroadcast as ACTION_IM_NOTIFY within this app. Nothing happens when
 * there are no extras, no SoftphoneManager or no event manager.
 */
package ru.beldavo.rtuprototype.core.gcm;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import ru.beldavo.rtuprototype.common.Constants;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.core.SoftphoneManager;

public class CloudMessagingBroadcastReceiver extends WakefulBroadcastReceiver {
       
    @Override
    public void onReceive(Context context, Intent intent) {
        RtuLog.d("CloudMessagingBroadcastReceiver::onReceive: " + intent);
        if(intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                RtuLog.d("key: " + key + ", value: " + intent.getStringExtra(key));
            }
            
            SoftphoneManager softphoneManager = SoftphoneManager.get(context);
            
            if (softphoneManager != null) {
                if (softphoneManager.getEventManager() != null) {
                    
                    CloudMessage cloudMessage = CloudMessage.fromBundle(intent.getExtras());
                    // Both parses run on every broadcast; if both succeed, the cloud message wins
                    // and the IM message is dropped.
                    CloudImMessage imMessage = CloudImMessage.fromBundle(intent.getExtras());
                    if (cloudMessage != null) {
                        RtuLog.i("RAISE_EVENT", "CloudMessagingBroadcastReceiver -> EVENT_CLOUD_MESSAGE");
                        softphoneManager.getEventManager().raiseNewEvent(Constants.EVENT_CLOUD_MESSAGE, new Intent().putExtra("extra_cloud_message", cloudMessage));
                    } else if (imMessage != null) {
                        RtuLog.i("RAISE_EVENT", "CloudMessagingBroadcastReceiver -> EVENT_IM_CLOUD_MESSAGE");
                        Intent imIntent = new Intent("ACTION_IM_NOTIFY");
                        imIntent.putExtra("extra_im_cloud_message", imMessage);
                        // setPackage limits delivery of the rebroadcast to receivers in this app.
                        imIntent.setPackage(context.getPackageName());
                        context.sendBroadcast(imIntent);
                    }
                }
            }            
        }
    }
}
