/*
 * Maps a response Intent's action to an ApiResponse subclass and builds that class by reflection,
 * passing it the request and response Intents. The constructor fills a fixed action-to-class
 * table, and createApiResponse looks up the response action and instantiates the match.
 */
package ru.beldavo.rtuprototype.connection.rtu;

import android.content.Intent;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.core.api.ApiResponse;
import ru.beldavo.rtuprototype.core.api.ApiResponseFactory;

/**
 * Creates RTU API's specific ApiResponse objects.
 */
public class RtuApiResponseFactory implements ApiResponseFactory {

    /**
     * Keyed by RESPONSE_ action strings; most actions map to CommonResponse, and GetContacts2 maps
     * to its own class.
     */
    private final HashMap<String, Class<? extends ApiResponse>> mClasses;

    public RtuApiResponseFactory() {
        mClasses = new HashMap<String, Class<? extends ApiResponse>>();
        mClasses.put(RtuApiRequests.RESPONSE_REGISTER, ApiResponse.CommonResponse.class);
        mClasses.put(RtuApiRequests.RESPONSE_UPDATE_PASSWORD, ApiResponse.CommonResponse.class);
        mClasses.put(RtuApiRequests.RESPONSE_LOAD_ADV_TERMINALS, ApiResponse.CommonResponse.class);
        mClasses.put(RtuApiRequests.RESPONSE_CREATE_USER_TERMINAL, ApiResponse.CommonResponse.class);
        mClasses.put(RtuApiRequests.RESPONSE_FULL_DELETE_TERMINAL, ApiResponse.CommonResponse.class);
        mClasses.put(RtuApiRequests.RESPONSE_SYNC_CONTACTS, ApiResponse.CommonResponse.class);
        mClasses.put(RtuApiRequests.RESPONSE_GET_CONTACTS2, GetContacts2Response.class);
        mClasses.put(RtuApiRequests.RESPONSE_GET_DND, ApiResponse.CommonResponse.class);
        mClasses.put(RtuApiRequests.RESPONSE_SET_DND, ApiResponse.CommonResponse.class);
    }

    @Override
    public ApiResponse createApiResponse(Intent requestIntent, Intent responseIntent) {
        ApiResponse result = null;
        // An action absent from the table, such as the call-forwarding response, leaves clazz
        // null, and the method then returns null.
        Class<? extends ApiResponse> clazz = mClasses.get(responseIntent.getAction());
        if (clazz != null) {
            try {
                // Each mapped class needs a public (Intent, Intent) constructor, because
                // getConstructor finds only public ones and otherwise throws
                // NoSuchMethodException.
                Constructor<? extends ApiResponse> constructor = clazz.getConstructor(Intent.class, Intent.class);
                result = constructor.newInstance(requestIntent, responseIntent);
            } catch (NoSuchMethodException e) {
                // Every reflection failure is logged under the request action and yields null
                // instead of propagating.
                RtuLog.e("Can't construct response for " + requestIntent.getAction(), e);
            } catch (IllegalAccessException e) {
                RtuLog.e("Can't construct response for " + requestIntent.getAction(), e);
            } catch (InstantiationException e) {
                RtuLog.e("Can't construct response for " + requestIntent.getAction(), e);
            } catch (InvocationTargetException e) {
                RtuLog.e("Can't construct response for " + requestIntent.getAction(), e);
            }
        }

        // Callers get null both for an unknown action and for a failed construction.
        return result;
    }
}
