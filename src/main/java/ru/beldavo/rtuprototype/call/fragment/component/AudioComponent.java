/*
 * Shows the remote party's name, number and contact photo for the current audio call. The
 * constructor binds the three views, takes whichever call the call manager reports as current at
 * that moment and fills the views once through the shared Utils helpers. Nothing refreshes them
 * later, because onUpdateDuration does nothing. After recycle drops every held reference, the
 * component must not be used.
 */
package ru.beldavo.rtuprototype.call.fragment.component;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvovio.mayakmobile.demo.R;
import com.obvovio.rtuclient.call.fragment.component.CallComponent;

import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.core.misc.RtuClientCall;

public class AudioComponent implements CallComponent {
    private Context mContext;

    private SoftphoneManager mSoftphoneManager;

    private ImageView mIvAvatar;

    private TextView mTvNumber;
    private TextView mTvDisplayName;

    public AudioComponent(View baseLayout) {
        mContext = baseLayout.getContext();

        mSoftphoneManager = SoftphoneManager.get(mContext);

        mIvAvatar = (ImageView) baseLayout.findViewById(R.id.ivAvatar);
        mTvNumber = (TextView) baseLayout.findViewById(R.id.tvNumber);
        mTvDisplayName = (TextView) baseLayout.findViewById(R.id.tvDisplayName);

        // The call is read only once, here, so the views describe the call that was current when
        // the component was built.
        RtuClientCall call = mSoftphoneManager.getCallManager().getCurrentCall();
        update(call);
    }

    @Override
    public void onUpdateDuration(int duration) {}

    public void recycle() {
        mContext = null;
        mSoftphoneManager = null;

        mIvAvatar = null;
        mTvNumber = null;
        mTvDisplayName = null;
    }

    private void update(RtuClientCall call) {
        ru.beldavo.rtuprototype.call.fragment.component.Utils.setDisplayNameAndNumber(mContext, mSoftphoneManager.getProfileData().getAccountInfo(), call, mTvNumber, mTvDisplayName);
        ru.beldavo.rtuprototype.call.fragment.component.Utils.setContactImage(mContext, call, mIvAvatar);
    }

}
