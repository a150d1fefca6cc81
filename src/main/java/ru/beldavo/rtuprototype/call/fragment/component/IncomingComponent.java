/*
 * Lets the user answer or reject, through a glow pad widget, the incoming call that is current
 * when the component is created. The widget reports the chosen target through the GlowpadListener
 * methods, and each one forwards to that call. recycle detaches the listener and drops the widget.
 */
package ru.beldavo.rtuprototype.call.fragment.component;

import android.view.View;

import com.obvovio.mayakmobile.demo.R;
import com.obvovio.rtuclient.call.fragment.component.CallComponent;

import ru.beldavo.rtuprototype.call.widget.NewGlowpadWidget;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.core.misc.RtuClientCall;

public class IncomingComponent implements CallComponent, NewGlowpadWidget.GlowpadListener {

    private final RtuClientCall mCall;

    private NewGlowpadWidget mGlowPad;

    public IncomingComponent(View view) {
        mCall = SoftphoneManager.get(view.getContext()).getCallManager().getCurrentCall();

        mGlowPad = (NewGlowpadWidget) view.findViewById(R.id.glowpad);
        // The video answer target appears only when the manager reports video as available and the
        // remote side offers video.
        mGlowPad.showVideoTarget(SoftphoneManager.get(view.getContext()).videoAvailable() && mCall.isVideoOnRemoteSide());
        mGlowPad.setListener(this);
    }

    @Override
    public void onUpdateDuration(int duration) {}

    @Override
    public void acceptCallAudio() {
        mCall.acceptAudio();
    }

    @Override
    public void acceptCallVideo() {
        mCall.acceptVideo();
    }

    @Override
    public void declineCall() {
        mCall.declineCall();
    }

    public void recycle() {
        if (mGlowPad != null) {
            mGlowPad.setListener(null);
        }
        mGlowPad = null;
    }
}
