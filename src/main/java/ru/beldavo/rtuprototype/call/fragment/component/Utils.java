/*
 * Static helpers that fill call-screen views from the remote number of a call: the name and number
 * text, and the contact photo. A name comes from the device contacts, then from the call itself,
 * then from the account's service list, and the raw number is the final fallback.
 */
package ru.beldavo.rtuprototype.call.fragment.component;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.core.misc.RtuClientCall;
import ru.beldavo.rtuprototype.core.service.RtuAccountData;
import ru.beldavo.rtuprototype.model.AndroidContactOperations;
import ru.beldavo.rtuprototype.rtuconnection.RtuServicesInfo;

public class Utils {

    /**
     * This older overload fetches the account info through SoftphoneManager itself and otherwise
     * follows the same rules as the overload below.
     */
    @Deprecated
    public static void setDisplayNameAndNumber(Context context, RtuClientCall call, TextView tvNumber, TextView tvDisplayName) {
        String number = call.getRemoteNumber();
        String displayNameFromContact = AndroidContactOperations.findDisplayNameForContactByNumber(context, number);
        String displayNameFromCall = call.getRemoteDisplayName();

        RtuServicesInfo.ServiceInfo serviceInfo = SoftphoneManager.get(context).getProfileData().getAccountInfo().findService(number);
        RtuLog.d("dbg", "found serviceInfo" + (serviceInfo != null ? serviceInfo: "(null)"));
        if (TextUtils.isEmpty(displayNameFromContact) && TextUtils.isEmpty(displayNameFromCall)) {
            if (call.isTracked() || serviceInfo == null) {
                tvNumber.setVisibility(View.GONE);
                tvDisplayName.setText(number);
            } else {
                tvNumber.setVisibility(View.GONE);
                tvDisplayName.setText(serviceInfo.displayName(context));
            }
        } else {
            if (!TextUtils.isEmpty(displayNameFromContact)) {
                tvDisplayName.setText(displayNameFromContact);
            } else {
                tvDisplayName.setText(displayNameFromCall);
            }
            tvNumber.setText(number);
        }
    }

    /**
     * When a contact name or call name exists, the contact name wins, it goes to tvDisplayName and
     * the number goes to tvNumber. Otherwise tvNumber is hidden and tvDisplayName gets the service
     * name or the number. For example, an untracked call from a service number with no contact or
     * call name shows only the service's name.
     */
    public static void setDisplayNameAndNumber(Context context, RtuAccountData accountData, RtuClientCall call, TextView tvNumber, TextView tvDisplayName) {
        String number = call.getRemoteNumber();
        String displayNameFromContact = AndroidContactOperations.findDisplayNameForContactByNumber(context, number);
        String displayNameFromCall = call.getRemoteDisplayName();

        RtuServicesInfo.ServiceInfo serviceInfo = null;
        // Without account data no service can match, so a call with no contact or call name shows
        // its number.
        if (accountData != null) {
            serviceInfo = accountData.findService(number);
        }
        RtuLog.d("dbg", "found serviceInfo" + (serviceInfo != null ? serviceInfo: "(null)"));
        if (TextUtils.isEmpty(displayNameFromContact) && TextUtils.isEmpty(displayNameFromCall)) {
            // A tracked call shows its number even when that number matches a service.
            if (call.isTracked() || serviceInfo == null) {
                tvNumber.setVisibility(View.GONE);
                tvDisplayName.setText(number);
            } else {
                tvNumber.setVisibility(View.GONE);
                tvDisplayName.setText(serviceInfo.displayName(context));
            }
        } else {
            if (!TextUtils.isEmpty(displayNameFromContact)) {
                tvDisplayName.setText(displayNameFromContact);
            } else {
                tvDisplayName.setText(displayNameFromCall);
            }
            tvNumber.setText(number);
        }
    }

    public static void setContactImage(Context context, RtuClientCall call, ImageView imageView) {
        Uri uri = AndroidContactOperations.findImageUriForContactByNumber(context, call.getRemoteNumber());

        // When no photo is found for the number, the image view is hidden. When one is found, the
        // view is shown with that image.
        if (uri != null) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageURI(uri);
        } else {
            imageView.setVisibility(View.GONE);
        }
    }

}
