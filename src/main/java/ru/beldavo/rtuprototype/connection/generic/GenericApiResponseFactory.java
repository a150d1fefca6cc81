/*
 * Turns a finished task's request and response intents into a typed ApiResponse. The class is
 * chosen by the response intent's action, which each task sets at the start of its processTask.
 * The constructor fills a fixed table mapping the balance, CDR and GCM-token response actions to
 * their classes. The factory builds the chosen class by reflection and returns null when the
 * action is unmapped or construction fails.
 */
package ru.beldavo.rtuprototype.connection.generic;

import android.content.Intent;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.core.api.ApiResponse;
import ru.beldavo.rtuprototype.core.api.ApiResponseFactory;

/**
 * Mapping from response action to its respective response class
 */
public class GenericApiResponseFactory implements ApiResponseFactory {
    private final HashMap<String, Class<? extends ApiResponse>> mClasses = new HashMap<>();

    public GenericApiResponseFactory() {
        mClasses.put(GenericApiRequests.RESPONSE_BALANCE, BalanceResponse.class);
        mClasses.put(GenericApiRequests.RESPONSE_CDR, CdrResponse.class);
        mClasses.put(GenericApiRequests.RESPONSE_OBTAIN_GCM_TOKEN, ObtainGcmTokenResponse.class);
    }

    @Override
    public ApiResponse createApiResponse(Intent requestIntent, Intent responseIntent) {
        ApiResponse result = null;

        // An unmapped or null action finds no class, so the method returns null without logging
        // anything.
        Class<? extends ApiResponse> clazz = mClasses.get(responseIntent.getAction());
        if (clazz != null) {
            try {
                // Each mapped class must declare a public (Intent, Intent) constructor. Any
                // reflection failure is logged and turned into a null result instead of an
                // exception.
                Constructor<? extends ApiResponse> constructor = clazz.getConstructor(Intent.class, Intent.class);
                result = constructor.newInstance(requestIntent, responseIntent);
            } catch (NoSuchMethodException e) {
                RtuLog.e("Can't construct response for " + requestIntent.getAction(), e);
            } catch (IllegalAccessException e) {
                RtuLog.e("Can't construct response for " + requestIntent.getAction(), e);
            } catch (InstantiationException e) {
                RtuLog.e("Can't construct response for " + requestIntent.getAction(), e);
            } catch (InvocationTargetException e) {
                RtuLog.e("Can't construct response for " + requestIntent.getAction(), e);
            }
        }

        return result;
    }
}
