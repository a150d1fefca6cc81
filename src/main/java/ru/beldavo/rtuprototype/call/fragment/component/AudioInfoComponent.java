/*
 * Shows the status lines of a call screen: the state text, the running duration and an optional
 * call-detail text. The constructor binds the views and applies the initial state and duration.
 * The owner then pushes durations through onUpdateDuration, toggles the reconnect notice and sets
 * the detail text.
 */
package ru.beldavo.rtuprototype.call.fragment.component;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.obvovio.mayakmobile.demo.R;
import com.obvovio.rtuclient.call.CallContext;
import com.obvovio.rtuclient.call.fragment.component.CallComponent;

public class AudioInfoComponent implements CallComponent {

    private Context mContext;

    private TextView mTvStateTop;
    private TextView mTvStateCenter;
    private TextView mTvDuration;
    private TextView mTvCdr;

    public AudioInfoComponent(View callerInfoView, CallContext.State state, int duration) {
        mContext = callerInfoView.getContext();

        mTvStateTop = (TextView) callerInfoView.findViewById(R.id.tvStateTop);
        mTvStateCenter = (TextView) callerInfoView.findViewById(R.id.tvStateCenter);
        mTvDuration = (TextView) callerInfoView.findViewById(R.id.tvDuration);
        mTvCdr = (TextView) callerInfoView.findViewById(R.id.tvCdr);

        update(state, duration);
    }

    @Override
    public void onUpdateDuration(int duration) {
        // Writes the formatted duration even while the duration view is hidden, so the text is
        // current whenever the view is shown.
        mTvDuration.setText(ru.beldavo.rtuprototype.common.Utils.durationToString(duration));
    }

    public void recycle() {
        mContext = null;
        mTvStateTop = null;
        mTvStateCenter = null;
        mTvDuration = null;
    }

    /**
     * Outgoing, incoming and ended calls put their text on the centre line and hide the top line
     * and duration. An active audio call puts its text on the top line, shows the duration and
     * hides the centre line. Any other state leaves the views untouched.
     */
    private void update(CallContext.State state, int duration) {
        if (state == CallContext.State.OutgoingAudio) {
            mTvStateCenter.setText(ru.beldavo.rtuprototype.core.R.string.dialing);
            mTvStateTop.setVisibility(View.GONE);
            mTvDuration.setVisibility(View.GONE);
        } else if (state == CallContext.State.Incoming) {
            mTvStateCenter.setText(ru.beldavo.rtuprototype.core.R.string.incoming_call);
            mTvStateTop.setVisibility(View.GONE);
            mTvDuration.setVisibility(View.GONE);
        } else if (state == CallContext.State.Audio) {
            mTvStateTop.setText(ru.beldavo.rtuprototype.core.R.string.active_call);
            mTvDuration.setVisibility(View.VISIBLE);
            mTvStateCenter.setVisibility(View.GONE);
            mTvDuration.setText(ru.beldavo.rtuprototype.common.Utils.durationToString(duration));
        } else if (state == CallContext.State.End) {
            // A zero duration means there is no talk time to report, so only the completed text is
            // shown. Otherwise the formatted duration follows it after a space.
            if (duration != 0) {
                mTvStateCenter.setText(mContext.getString(ru.beldavo.rtuprototype.core.R.string.call_completed) + " " + ru.beldavo.rtuprototype.common.Utils.durationToString(duration));
            } else {
                mTvStateCenter.setText(ru.beldavo.rtuprototype.core.R.string.call_completed);
            }
            mTvStateTop.setVisibility(View.GONE);
            mTvDuration.setVisibility(View.GONE);
        }
    }


    public void showReconnect() {
        mTvStateTop.setText(R.string.reconnecting);
    }

    public void hideReconnect() {
        mTvStateTop.setText(ru.beldavo.rtuprototype.core.R.string.active_call);
    }

    public void setCdrText(String cdrText) {
        // If the layout has no detail view, the call does nothing. Null, empty or whitespace-only
        // text hides the view, and any other text shows it.
        if (mTvCdr != null) {
            if (cdrText == null || cdrText.trim().isEmpty()) {
                mTvCdr.setVisibility(View.GONE);
            } else {
                mTvCdr.setText(cdrText);
                mTvCdr.setVisibility(View.VISIBLE);
            }
        }
    }

}
