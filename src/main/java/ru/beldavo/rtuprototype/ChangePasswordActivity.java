/*
 * Collects the new password and sends it through the RTU manager, then reads the outcome from the
 * integer code the listener receives. A progress dialog covers the wait. On success the profile is
 * reloaded and the screen closes; on any other code an alert is shown and the screen stays open
 * for another try.
 */
package ru.beldavo.rtuprototype;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;

import ru.beldavo.rtuprototype.common.Constants;
import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.core.R;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.core.client.ServiceClient;

/**
 * Asks for a new password when the server says the current one has expired (code 502). The
 * service changes it on the server (message 35), saves the profile with it and updates the
 * registration, so the interrupted login goes on by itself.
 */
public class ChangePasswordActivity extends SherlockActivity implements View.OnClickListener {

    private EditText mEdNewPassword;
    private SoftphoneManager mSoftphoneManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_password_activity);
        getSupportActionBar().setTitle(R.string.change_password_title);
        mSoftphoneManager = SoftphoneManager.get(this);
        mEdNewPassword = (EditText) findViewById(R.id.edNewPassword);
        findViewById(R.id.btOk).setOnClickListener(this);
        findViewById(R.id.btCancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btCancel) {
            finish();
            return;
        }
        String newPassword = mEdNewPassword.getText().toString();
        // Not cancelable, so only the response closes it; each branch below dismisses it first.
        final ProgressDialog progressDialog = ProgressDialog.show(this, "", getString(R.string.please_wait), false, false);
        mSoftphoneManager.getRtuManager().changePassword(newPassword, new ServiceClient.ResponseListener() {
            @Override
            public void onResponseReceived(Object response) {
                progressDialog.dismiss();
                // A response that is not an Integer counts as an unknown error and ends in the
                // generic invalid-response alert.
                int errorCode = response instanceof Integer ? (Integer) response : Constants.UNKNOWN_ERROR_CODE;
                if (errorCode == Constants.SUCCESS_ERROR_CODE) {
                    // The service has saved the profile with the new password; reread it here.
                    mSoftphoneManager.loadProfile();
                    // The application context is used because the activity finishes right after.
                    Toast.makeText(getApplicationContext(), R.string.password_changed, Toast.LENGTH_LONG).show();
                    finish();
                } else if (errorCode == Constants.RTU_ERROR_CODE_PASSWORD_TOO_EASY) {
                    Utils.showAlert(ChangePasswordActivity.this, getString(R.string.password_too_easy));
                } else if (errorCode == Constants.RTU_ERROR_CODE_PASSWORD_IS_USE) {
                    Utils.showAlert(ChangePasswordActivity.this, getString(R.string.password_in_use));
                } else if (errorCode == Constants.NETWORK_ERROR_CODE) {
                    Utils.showAlert(ChangePasswordActivity.this, getString(R.string.no_response_from_server));
                } else {
                    Utils.showAlert(ChangePasswordActivity.this, getString(R.string.invalid_response_from_the_server));
                }
            }
        });
    }
}
