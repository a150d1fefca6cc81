/*
 * Requests the account profile from the RTU manager and takes its first terminal. If that terminal
 * is empty, it logs out at once; otherwise it shows a dialog asking whether to reuse the terminal.
 * Choosing OK sends a useTerminal request for the terminal's id and finishes the activity when the
 * answer arrives, logging out first if the answer is an empty terminal. Choosing Cancel logs out.
 * mTerminal is set in the profile response and is read later by the dialog text and the reuse
 * request, so the dialog is built only after that response.
 */
package ru.beldavo.rtuprototype;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;

import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.core.R;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.core.client.ServiceClient;
import ru.beldavo.rtuprototype.core.service.RtuProfileData;
import ru.beldavo.rtuprototype.core.service.RtuTerminalData;

public class ReuseSingleTerminalActivity extends SherlockActivity {

    private SoftphoneManager mSoftphoneManager;
    /**
     * Set only in the profile response; buildDialog and reuseThisTerminal read it afterwards.
     */
    private RtuTerminalData mTerminal;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSoftphoneManager = SoftphoneManager.get(this);

        mSoftphoneManager.getRtuManager().requestProfile(new ServiceClient.ResponseListener() {
            @Override
            public void onResponseReceived(Object result) {
                RtuProfileData account = (RtuProfileData) result;

                mTerminal = account.getAccountInfo().firstTerminal();

                // An empty first terminal leaves nothing to reuse, so the session ends.
                if (mTerminal.isEmpty()) {
                    logout();
                    ReuseSingleTerminalActivity.this.finish();
                } else {
                    AlertDialog alertDialog = buildDialog();
                    alertDialog.show();
                }
            }
        });
    }

    private AlertDialog buildDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Back cannot dismiss the dialog, so the user must choose OK or Cancel.
        builder.setCancelable(false);
        // The warning text is filled with the app name first and the terminal description second.
        builder.setMessage(String.format(getString(R.string.single_terminal_warning_question), getString(com.terlici.dragndroplist.R.string.app_name), mTerminal.getDescription()));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                reuseThisTerminal();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                logout();
            }
        });
        return builder.create();
    }

    private void logout() {
        // The activity finishes before the manager is asked to log out.
        ReuseSingleTerminalActivity.this.finish();
        mSoftphoneManager.logout();
    }

    private void reuseThisTerminal() {
        mTerminal.getDescription();

        mSoftphoneManager.getRtuManager().useTerminal(mTerminal.getId(), new ServiceClient.ResponseListener() {
            @Override
            public void onResponseReceived(Object response) {
                RtuTerminalData terminal = (RtuTerminalData) response;
                // An empty terminal in the response counts as a failed request, so an error toast
                // is shown and the user is logged out.
                if (terminal.isEmpty()) {
                    Utils.showToast(ReuseSingleTerminalActivity.this, R.string.terminal_operation_error);
                    logout();
                }
                // The activity finishes whether or not the terminal was accepted.
                ReuseSingleTerminalActivity.this.finish();
            }
        });

    }
}
