/*
 * Shows the screen for an ongoing audio call. It inflates its layout through the base class's init
 * and builds an audio component and an info component on that view. When the vendor configuration
 * enables call-detail lookups for the remote number, it asks the API manager for area and cost
 * data and shows the result. The reply arrives asynchronously and writes into the info component
 * only while that field is non-null, because onDestroyView clears it. Duration ticks and
 * connection events from the host are passed on to the info component.
 */
package ru.beldavo.rtuprototype.call.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obvovio.mayakmobile.demo.R;
import com.obvovio.rtuclient.call.CallContext;

import ru.beldavo.rtuprototype.auth.vendor.VendorConfig;
import ru.beldavo.rtuprototype.call.fragment.component.AudioComponent;
import ru.beldavo.rtuprototype.call.fragment.component.AudioInfoComponent;
import ru.beldavo.rtuprototype.common.Constants;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.connection.generic.CdrResponse;
import ru.beldavo.rtuprototype.connection.generic.GenericApiRequests;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.core.api.ApiRequestBuilder;
import ru.beldavo.rtuprototype.core.api.ApiResponse;

public class AudioCallFragment extends BaseOngoingCallFragment {    
    private AudioComponent mAudioComponent;
    private AudioInfoComponent mAudioInfoComponent;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // init must run first: it creates the controls component that the inherited back, key and
        // event handlers reach through getControlsComponent.
        View view = init(inflater, R.layout.call_audio_fragment, container);
        RtuLog.d("dbgcalls", "AudioCallFragment.onCreateView: state = " + getState().toString());

        mAudioComponent = new AudioComponent(view);
        
        // State and duration come from the fragment arguments read in CallFragment.onCreate, so
        // onCreate must already have run.
        mAudioInfoComponent = new AudioInfoComponent(view, getState(), getDuration());
        
    	final SoftphoneManager engine = SoftphoneManager.get(getActivity());
    	final VendorConfig vendor = VendorConfig.getInstance(getActivity());
        final String remoteNumber = getCurrentCall().getRemoteNumber();
        // The format string is read here and captured by the callback below, which fills it with
        // the area first and the cost second.
        final String cdrInfoFmt = getActivity().getString(ru.beldavo.rtuprototype.core.R.string.vendor_config_api_cdr_fmt);
        
        boolean vendorConfigCdrEnabled = vendor.isCdrEnabledForNumber(remoteNumber);
        if (vendorConfigCdrEnabled) {
        	// Check cdrUrl from selected terminal
        	final String cdrUrl = engine.getProfileData().findSelectedTerminal().getStringParameter("external_api_cdr_url");
        	// When the selected terminal has no lookup URL, no request is sent and the info text
        	// is cleared.
        	if (cdrUrl == null) {
        		mAudioInfoComponent.setCdrText(null);
        	} else {
        		ApiRequestBuilder builder = new ApiRequestBuilder(GenericApiRequests.REQUEST_CDR);
        		builder.put(GenericApiRequests.PARAM_CDR_URL, cdrUrl);
        		builder.put(GenericApiRequests.PARAM_CDR_NUMBER, remoteNumber);
        		
        		// The anonymous listener holds this fragment until the API manager replies. The
        		// reply can come after onDestroyView, which is why each branch checks the
        		// component for null first.
        		engine.getApiManager().request(builder.build(), new ApiResponse.ApiResponseListener() {
        			@Override
        			public void onApiRequestSucceed(ApiResponse response) {
        				if (mAudioInfoComponent != null) {
        					// Cost data is shown only for outgoing audio calls. In any other state
        					// the text is cleared, even when the request succeeded. The cast
        					// assumes that a successful REQUEST_CDR reply is a CdrResponse.
        					if (getState() != CallContext.State.OutgoingAudio)
        						mAudioInfoComponent.setCdrText(null);
        					else {
        						CdrResponse cdrResponse = (CdrResponse)response;
        						mAudioInfoComponent.setCdrText(String.format(cdrInfoFmt, cdrResponse.getArea(), cdrResponse.getCallCost()));
        					}
        				}
        			}
        			
        			@Override
        			public void onApiRequestFailed(ApiResponse response) {
                        if (mAudioInfoComponent != null)
                        	mAudioInfoComponent.setCdrText(null);
        			}
        			
        			@Override
        			public void onApiRequestUnsupported(ApiResponse response) {
                        if (mAudioInfoComponent != null)
                        	mAudioInfoComponent.setCdrText(null);
        			}
        		});
        	}
        }
        
        return view;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Each field is cleared before its component is recycled, so a late API reply or duration
        // tick sees null and skips it. This assumes onCreateView ran and set both fields.
        AudioComponent audio = mAudioComponent;
        mAudioComponent = null;
        audio.recycle();
        
        AudioInfoComponent info = mAudioInfoComponent;
        mAudioInfoComponent = null;
        info.recycle();
    }


    @Override
    public void onUpdateDuration(int duration) {
        super.onUpdateDuration(duration);
        // The base class stores the duration first, so getDuration stays current even after the
        // view is gone.
        if (mAudioInfoComponent != null)
            mAudioInfoComponent.onUpdateDuration(duration);
    }


    @Override
    public void onNewEvent(int event, Intent intent) {
        // The base class handles GSM call events first, muting and pausing as needed, before the
        // reconnect indicator is updated here.
        super.onNewEvent(event, intent);

        // Events that arrive while the fragment is not added or has no view are ignored.
        if (isAdded() && mAudioInfoComponent != null)
        {
            // 1080 / 1081: connection lost / restored
            if (event == Constants.EVENT_CALL_LOST_CONNECTION)
            {
                mAudioInfoComponent.showReconnect();
            }
            else if (event == Constants.EVENT_CALL_STREAMS_RUNNING)
            {
                mAudioInfoComponent.hideReconnect();
            }
        }
    }
}
