/*
 * Abstract base for every call screen. It reads the call duration and state from the fragment
 * arguments in onCreate and keeps the duration current through onUpdateDuration. It supplies
 * default handlers for back, key and call events that do nothing, which subclasses override.
 */
package ru.beldavo.rtuprototype.call.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.actionbarsherlock.app.SherlockFragment;
import com.obvovio.rtuclient.call.CallContext;
import com.obvovio.rtuclient.call.fragment.CallFragmentInterface;

public abstract class CallFragment extends SherlockFragment
implements CallFragmentInterface {
/**
 * Arguments: "EXTRA_DURATION" (int) and "EXTRA_STATE" (CallContext.State).
 */
    private int mDuration;
    private CallContext.State mState;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // Without arguments, the screen starts with zero duration in the None state.
        if (getArguments() != null) {
            mDuration = getArguments().getInt("EXTRA_DURATION");
            mState = (CallContext.State) getArguments().getSerializable("EXTRA_STATE");
        } else {
            mDuration = 0;
            mState = CallContext.State.None;
        }
    }

    public int getDuration() {
        return mDuration;
    }
    public CallContext.State getState() {
        return mState;
    }

    @Override
    public void onUpdateDuration(int duration) {
        // Subclasses call this through super before updating their own display, so getDuration
        // always returns the latest tick.
        mDuration = duration;
    }

    /**
     * Returns true if back handled.
     */
    @Override
    public boolean onBackPressed() {
        // Returning false leaves the back press to the host.
        return false;
    }


    /**
     * Returns true if event handled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }


    /**
     * Returns true if event handled.
     */
    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        return false;
    }


    @Override
    public void onNewEvent(int eventID, Intent data) {

    }
}
