/*
 * Shows the current call's caller name, number, running duration, a reconnect notice and a
 * signal-quality bar widget. The constructor takes the current call from the softphone's call
 * manager, fills the text views once and starts a QualityHandler. That handler polls the call each
 * second and reports back through onQualityChanged, which turns a 0–5 score into a bar count.
 * onUpdateDuration refreshes only the timer, and onDestroy must be called to end the
 * self-reposting polling chain.
 */
package ru.beldavo.rtuprototype.call.fragment.component;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.obvovio.mayakmobile.demo.R;
import com.obvovio.rtuclient.call.fragment.component.CallComponent;

import ru.beldavo.rtuprototype.call.misc.QualityHandler;
import ru.beldavo.rtuprototype.call.widget.QualityStatus;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.core.misc.RtuClientCall;

public class VideoInfoComponent implements CallComponent, QualityHandler.OnQualityChangedListener
{
    private final Context mContext;
    private final TextView mTvDisplayName;
    private final TextView mTvNumber;
    private final TextView mTvDuration;
    private final TextView mTvInfo;
    private final QualityHandler mQualityHandler;
    private final QualityStatus mQualityStatus;

    public VideoInfoComponent(View view, int duration)
    {
        mContext = view.getContext();
        mTvDisplayName = (TextView) view.findViewById(R.id.tvDisplayName);
        mTvNumber = (TextView) view.findViewById(R.id.tvNumber);
        mTvDuration = (TextView) view.findViewById(R.id.tvDuration);

        RtuClientCall call = SoftphoneManager.get(mContext).getCallManager().getCurrentCall();
        // new Handler() binds to the looper of the constructing thread, so construction must run
        // on a looper thread. The first poll is posted one second later, after mQualityStatus
        // below is assigned.
        mQualityHandler = new QualityHandler(new Handler(), call, this);
        mQualityHandler.start();

        mQualityStatus = (QualityStatus) view.findViewById(R.id.qualityStatus);

        mTvInfo = (TextView) view.findViewById(R.id.tvInfo);
        // The text is preset while hidden so that showReconnect and hideReconnect only have to
        // flip visibility.
        mTvInfo.setVisibility(View.GONE);
        mTvInfo.setText(R.string.reconnecting);

        update(call, duration);
    }

    private void update(RtuClientCall call, int duration)
    {
        SoftphoneManager softphoneManager = SoftphoneManager.get(mContext);

        // Unqualified Utils resolves to this package's class. The duration formatter comes from
        // the common package, hence the full name below.
        Utils.setDisplayNameAndNumber(mContext,
                                      softphoneManager.getProfileData().getAccountInfo(),
                                      call,
                                      mTvNumber,
                                      mTvDisplayName);

        mTvDuration.setText(ru.beldavo.rtuprototype.common.Utils.durationToString(duration));
    }

    @Override
    public void onUpdateDuration(int duration)
    {
        mTvDuration.setText(ru.beldavo.rtuprototype.common.Utils.durationToString(duration));
    }

    public void onDestroy()
    {
        mQualityHandler.stop();
    }

    @Override
    public void onQualityChanged(float quality)
    {
        // Bands: (0, 3.75) gives 1 bar, [3.75, 4.2] gives 2, (4.2, 4.5] gives 3 and (4.5, 5] gives
        // 4. Exactly 0, negative or above 5 gives 0 bars. Example: 4.3 falls in the third band and
        // shows 3 bars.
        if (0 < quality && quality < 3.75f) {
            mQualityStatus.update(1);
        } else if (3.75f <= quality && quality <= 4.2f) {
            mQualityStatus.update(2);
        } else if (4.2f < quality && quality <= 4.5f) {
            mQualityStatus.update(3);
        } else if (4.5f< quality && quality <= 5.) {
            mQualityStatus.update(4);
        } else {
            mQualityStatus.update(0);
        }
    }

    public void showReconnect()
    {
        mTvInfo.setVisibility(View.VISIBLE);
    }

    public void hideReconnect()
    {
        mTvInfo.setVisibility(View.GONE);
    }
}
