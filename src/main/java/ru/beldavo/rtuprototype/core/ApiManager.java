package ru.beldavo.rtuprototype.core;

import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import ru.beldavo.rtuprototype.auth.vendor.VendorConfig;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.core.api.ApiResponse;
import ru.beldavo.rtuprototype.core.api.ApiResponseFactory;
import ru.beldavo.rtuprototype.core.api.ApiService;

/**
 * Sends requests to {@link ApiService} and dispatches its responses to listeners.
 */
public class ApiManager implements SoftphoneEventListener {
    
    /**
     * Listener for API request result.
     */
    public interface ApiResponseListener {
        /**
         * Called by {@link ApiManager} when API request is finished. Usually used to receive result of some task.
         * 
         * @param pRequest request for API service.
         * @param pResponse response from API service.
         */
        void onApiRequestFinished(Intent pRequest, Intent pResponse);
        
        /**
         * Called when API request type is not supported.
         * 
         * @param pRequest request for API service.
         * @param pResponse response from API service.
         */
        void onApiRequestTypeNotSupported(Intent pRequest, Intent pResponse);
    }

    /**
     * Internal class to store information about pending request.
     */
    private static class RequestData {
        
        /**
         * Recycled objects beyond this count are not kept and are left to the garbage collector.
         */
        private static final int MAX_POOL_SIZE = 50;
        private static final ArrayList<RequestData> POOL = new ArrayList<RequestData>(10);
        /** Request intent which will be sent to {@link ApiService} and with which we will able to find corresponding response. */
        public Intent mIntent;
        /** Listener which will be called when request is finished. */
        public ApiResponseListener mIntentResponseListener;
        /** Listener which will be called with the parsed response. */
        public ApiResponse.ApiResponseListener mApiResponseListener;
        
        /** Becomes false when the object is recycled and true again when it is obtained from the pool. */
        private boolean mIsValid = true; 
        
        public boolean isValid()
        {
        	return mIsValid;
        }
        
        public void recycle() 
        {
        	// References are cleared so pooled objects do not hold intents or listeners alive.
        	mIntent = null;
        	mIntentResponseListener = null;
        	mApiResponseListener = null;
        	mIsValid = false;
        	
        	synchronized (POOL) {
                if (POOL.size() < MAX_POOL_SIZE) {
                    POOL.add(this);
                }
            }
        }
        
        public static RequestData obtain() 
        {
        	RequestData rd;
        	synchronized (POOL) {
	            if (POOL.size() == 0) {
	                rd = new RequestData();
	            } else {
	                // A pooled object is marked valid again before reuse; its fields are still
	                // null until the caller fills them.
	                rd = POOL.remove(0);
	                rd.mIsValid = true;
	            }
	        }
            return rd;
        }
    }
    
    private static final AtomicInteger REQUEST_ID_COUNTER = new AtomicInteger();
    
    /**
     * This map holds API requests which were not answered yet and keys which should be used to find corresponding response.
     */
    private static final Map<String, RequestData> REQUESTS = new HashMap<String, RequestData>();

    private SoftphoneManager mSoftphoneManager;

    public ApiManager(SoftphoneManager pManager) {
        mSoftphoneManager = pManager;
        // Only ApiService responses reach onNewEvent.
        mSoftphoneManager.getEventManager().subscribe(this, new IntentFilter(ApiService.ACTION_RESPONSE));
    }

    @Override
    public void onNewEvent(int pEventType, Intent pData) {
        String action = pData.getStringExtra(ApiService.EXTRA_RESPONSE_ACTION);
        if (action != null) {
            // Restores the request-specific action, so listeners can tell responses apart by
            // action. Without it the response keeps its event action and is only logged.
            pData.setAction(action);
        } else {
            String requestCookie = pData.getStringExtra(ApiService.EXTRA_REQUEST_COOKIE);
            RtuLog.i("Response " + (requestCookie != null ? requestCookie : "with unknown id") + " has no action");
        }
        
        String cookie = pData.getStringExtra(ApiService.EXTRA_REQUEST_COOKIE);
        RequestData rd;
        synchronized (REQUESTS) {
            // Removing under the lock means each cookie is handled once; a second response with
            // the same cookie finds no data and is only logged.
            rd = REQUESTS.remove(cookie);
        }
        
        if(rd == null)
        {
            RtuLog.d("Response " + (cookie != null ? cookie : "with unknown id") + " has no associated data");
        }
        else 
        {            
            if(rd.mIntentResponseListener != null)
            {
                rd.mIntentResponseListener.onApiRequestFinished(rd.mIntent, pData);
            }
            
            if(rd.mApiResponseListener != null)
            {
                final ApiResponse apiResponse;
                
                ApiResponseFactory factory = VendorConfig.getInstance(mSoftphoneManager.getContext()).getApiResponseFactory();
                
                if(factory != null)
                {
                    apiResponse = factory.createApiResponse(rd.mIntent, pData);
                }
                else
                {
                    apiResponse = null;
                }
                
                // Captured before recycle() clears the field, because the processor threads below
                // run after rd has gone back to the pool.
                final ApiResponse.ApiResponseListener responseListener = rd.mApiResponseListener;
                
                if(apiResponse != null)
                {    
                    if(!apiResponse.isError())
                    {
                        // The listener is called on the event thread first; processors then get a
                        // second callback on a new thread, with no ordering guarantee against
                        // later events.
                        rd.mApiResponseListener.onApiRequestSucceed(apiResponse);
                        
                        if(responseListener instanceof ApiResponse.ApiResponseProcessor)
                        {
                            final ApiResponse response = apiResponse;
                            new Thread(new Runnable() {
                               @Override
                               public void run()
                               {
                                   ((ApiResponse.ApiResponseProcessor) responseListener).processApiRequestSucceed(response);
                               }
                            }).start();
                        }
                    }
                    else
                    {
                        rd.mApiResponseListener.onApiRequestFailed(apiResponse);
                        
                        if(responseListener instanceof ApiResponse.ApiResponseProcessor)
                        {
                            final ApiResponse response = apiResponse;
                            new Thread(new Runnable() {
                               @Override
                               public void run()
                               {
                                   ((ApiResponse.ApiResponseProcessor) responseListener).processApiRequestFailed(response);
                               }
                            }).start();
                        }
                    }
                }
                else
                {
                    // Used when no factory is configured or the factory does not recognise the
                    // response.
                    final ApiResponse unsupportedApiResponse = new ApiResponse.CommonResponse(rd.mIntent, pData);
                    rd.mApiResponseListener.onApiRequestUnsupported(unsupportedApiResponse);
                    
                    if(responseListener instanceof ApiResponse.ApiResponseProcessor)
                    {
                        new Thread(new Runnable() {
                           @Override
                           public void run()
                           {
                               ((ApiResponse.ApiResponseProcessor) responseListener).processApiRequestUnsupported(unsupportedApiResponse);
                           }
                        }).start();
                    }
                }
            }
            // Recycled after all synchronous callbacks; listeners receive the intents, never rd
            // itself.
            rd.recycle();
        }
    }

    /**
     * Start new request to the API service.
     * 
     * @param pRequest customized request, which will be sent to {@link ApiService}. If {@link ApiService#EXTRA_REQUEST_COOKIE extras} not
     *            contains request id, then it will be added.
     * @param pListener listener which will be called with result of the request.
     */
    public void request(Intent pRequest, ApiResponseListener pListener) {
        request(pRequest, pListener, null);
    }
    
    /**
     * Start new request to the API service.
     * 
     * @param pRequest customized request, which will be sent to {@link ApiService}. If {@link ApiService#EXTRA_REQUEST_COOKIE extras} not
     *            contains request id, then it will be added.
     * @param pListener listener which will be called with parsed result of the request.
     */
    public void request(Intent pRequest, ApiResponse.ApiResponseListener pListener) {
        request(pRequest, null, pListener);
    }
    
    /**
     * Start new request to the API service.
     * 
     * @param pRequest customized request, which will be sent to {@link ApiService}. If {@link ApiService#EXTRA_REQUEST_COOKIE extras} not
     *            contains request id, then it will be added.
     * @param pIntentListener listener which will be called with result of the request. 
     * @param pAPIListener listener which will be called with parsed and constructed result of the request. 
     */
    private void request(Intent pRequest, ApiResponseListener pIntentListener, ApiResponse.ApiResponseListener pAPIListener) {
        String cookie = pRequest.getStringExtra(ApiService.EXTRA_REQUEST_COOKIE);
        if (cookie == null) {
            // The counter is static, so ids are unique across instances, for example
            // "ApiManager(#1)", then "ApiManager(#2)".
            cookie = String.format("%s(#%d)", getClass().getSimpleName(), REQUEST_ID_COUNTER.incrementAndGet());
        }
        
        pRequest.putExtra(ApiService.EXTRA_REQUEST_COOKIE, cookie);
        pRequest.setClass(mSoftphoneManager.getContext(), ApiService.class);

        try {
            // Holding the lock across startService and put stops a response on another thread from
            // looking up the cookie before it is registered.
            synchronized (REQUESTS) {
                // A request whose cookie is still pending is not sent again, and its new listener
                // is not registered.
                if (REQUESTS.containsKey(cookie)) {
                    RtuLog.i("Request " + cookie + " was already sent");
                } else {
                    RtuLog.d("Sending request " + cookie);
                    
                    // If starting the service throws, no entry is stored and the failure is only
                    // logged below.
                    mSoftphoneManager.getContext().startService(pRequest);
                    
                    RequestData rd = RequestData.obtain();
                    rd.mIntent = pRequest;
                    rd.mIntentResponseListener = pIntentListener;
                    rd.mApiResponseListener = pAPIListener;
                    REQUESTS.put(cookie, rd);
                }
            }
        } catch (Exception e) {
            RtuLog.e("Can't send api request " + cookie, e);
        }
    }
    
    /**
     * Cancel request to the backend. Does nothing.
     * 
     * @param pRequestCookie cookie of request extracted from request Intent with the {@link ApiService#EXTRA_REQUEST_COOKIE} key.
     */
    public void cancel(String pRequestCookie) {
    }
}
