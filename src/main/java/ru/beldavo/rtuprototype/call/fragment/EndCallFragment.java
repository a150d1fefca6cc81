/*
 * Shows the screen after a call has ended. It inflates the end-call layout and builds audio and
 * info components from the state and duration, with no call controls and no event handling.
 * onDestroyView clears each field before recycling its component.
 */
package ru.beldavo.rtuprototype.call.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obvovio.mayakmobile.demo.R;

import ru.beldavo.rtuprototype.call.fragment.component.AudioComponent;
import ru.beldavo.rtuprototype.call.fragment.component.AudioInfoComponent;
import ru.beldavo.rtuprototype.common.RtuLog;

public class EndCallFragment extends CallFragment {    
    private AudioComponent mAudioComponent;
    private AudioInfoComponent mAudioInfoComponent;

    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.call_end_fragment, container, false);
        
        RtuLog.d("dbgcalls", "AudioCallFragment.onCreateView: state = " + getState().toString());
        
        mAudioComponent = new AudioComponent(view);
        // The duration is the value from the arguments or from the last onUpdateDuration,
        // whichever came later.
        mAudioInfoComponent = new AudioInfoComponent(view, getState(), getDuration());
        
        return view;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // This assumes onCreateView set both fields; each one is cleared before its component is
        // recycled.
        AudioComponent audio = mAudioComponent;
        mAudioComponent = null;
        audio.recycle();
        
        AudioInfoComponent info = mAudioInfoComponent;
        mAudioInfoComponent = null;
        info.recycle();
    }
}
