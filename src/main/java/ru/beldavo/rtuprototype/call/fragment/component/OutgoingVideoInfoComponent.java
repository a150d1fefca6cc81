/*
 * Fills the remote party's display name and number once, at construction, for the call that is
 * current then. No view references are kept, and duration updates are ignored.
 */
package ru.beldavo.rtuprototype.call.fragment.component;

import android.view.View;
import android.widget.TextView;

import com.obvovio.mayakmobile.demo.R;
import com.obvovio.rtuclient.call.fragment.component.CallComponent;

import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.core.misc.RtuClientCall;

public class OutgoingVideoInfoComponent implements CallComponent {

    public OutgoingVideoInfoComponent(View callerInfoView) {
        SoftphoneManager softphoneManager = SoftphoneManager.get(callerInfoView.getContext());

        TextView tvNumber = (TextView) callerInfoView.findViewById(R.id.tvNumber);
        TextView tvDisplayName = (TextView) callerInfoView.findViewById(R.id.tvDisplayName);

        RtuClientCall call = SoftphoneManager.get(callerInfoView.getContext()).getCallManager().getCurrentCall();
        // Passing the profile's account info lets Utils show a service name for a known service
        // number when neither a contact name nor a call name exists.
        ru.beldavo.rtuprototype.call.fragment.component.Utils.setDisplayNameAndNumber(callerInfoView.getContext(), softphoneManager.getProfileData().getAccountInfo(), call, tvNumber, tvDisplayName);
    }

    @Override
    public void onUpdateDuration(int duration) {

    }
}
