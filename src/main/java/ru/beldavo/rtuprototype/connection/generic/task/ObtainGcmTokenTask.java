/*
 * Registers the device with Google Cloud Messaging for the sender id named in the request and
 * stores the returned registration id in the response intent. This task parses no XML and makes no
 * HTTP call of its own. Only I/O failures from registration become an error response. Other
 * exceptions leave processTask.
 */
package ru.beldavo.rtuprototype.connection.generic.task;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.connection.generic.CommonApiRequests;
import ru.beldavo.rtuprototype.connection.generic.GenericApiRequests;
import ru.beldavo.rtuprototype.connection.generic.GenericTask;

/**
 * Obtain GCM token for sender
 */
public class ObtainGcmTokenTask extends GenericTask {
    public static final String TAG = ObtainGcmTokenTask.class.getSimpleName();

    public ObtainGcmTokenTask(Context context, Intent request) {
        super(context, request);
    }

    /**
     * Lets a caller replace the inherited 30-second default with a different timeout.
     */
    public ObtainGcmTokenTask(Context context, Intent request, long requestTimeout, TimeUnit requestTimeoutUnit) {
        super(context, request, requestTimeout, requestTimeoutUnit);
    }

    @Override
    protected void processTask() throws Exception {
        final Intent request = getRequest();
        final Intent response = getResponse();
        // The action is set up front so that the factory maps even failed replies to
        // ObtainGcmTokenResponse.
        response.setAction(GenericApiRequests.RESPONSE_OBTAIN_GCM_TOKEN);

        final String senderId = request.getStringExtra(GenericApiRequests.PARAM_OBTAIN_GCM_TOKEN_SENDER_ID);

        try {
            GoogleCloudMessaging googleCloudMessaging = GoogleCloudMessaging.getInstance(getContext());
            // register is a blocking network call that returns the registration id the caller
            // later reads through getToken.
            String registrationId = googleCloudMessaging.register(senderId);
            RtuLog.i(TAG, "Device registered");

            response.putExtra(GenericApiRequests.RESULT_OBTAIN_GCM_TOKEN_TOKEN, registrationId);
        } catch (IOException e) {
            RtuLog.e("Error while registering on GCM", e);
            setErrorResponse(CommonApiRequests.ERROR_LAYER_APPLICATION, "500", e.getMessage());
        }
    }
}
