/*
 * Hosts the terminal list fragment and provides start, which other screens call to open terminal
 * selection. start checks the server's RTU version: for 1.7 and below it shows a simple picker
 * that stores the chosen terminal in the profile, saves it and raises the registration update; for
 * newer versions it fetches the advanced terminal list behind a progress dialog and launches this
 * activity with that list and the settings flag as intent extras, which the fragment reads.
 * onCreate shows an error and logs out instead of the list when profile data is empty.
 */
package ru.beldavo.rtuprototype;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.obvovio.mayakmobile.demo.R;

import ru.beldavo.rtuprototype.common.Constants;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.core.client.ServiceClient;
import ru.beldavo.rtuprototype.model.RtuProfile;
import ru.beldavo.rtuprototype.model.RtuVersionInfo;
import ru.beldavo.rtuprototype.rtuconnection.RTUTerminals;

public class AdvancedTerminalsActivity extends SoftphoneActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Skipped when the base class onCreate has already finished the activity.
        if (!isFinishing())
        {
            SoftphoneManager mSoftphoneManager = SoftphoneManager.get(this);

            // With empty profile data the layout is never set; the alert finishes the activity on
            // OK, while logout runs at once without waiting for it.
            if (mSoftphoneManager.getProfileData().isEmpty())
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // TODO: different message?
                builder.setMessage(String.format(getString(R.string.terminals_error),
                        getString(com.terlici.dragndroplist.R.string.app_name)))
                    .setCancelable(false)
                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            AdvancedTerminalsActivity.this.finish();
                        }
                    });
                AlertDialog alert = builder.create();
                alert.show();
        
                mSoftphoneManager.logout();
            }
            else
            {
                setContentView(R.layout.advanced_terminal_activity);
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back is delegated to the fragment and super is not called, so the activity does not
        // finish here.
        AdvancedTerminalListFragment fragment =
            (AdvancedTerminalListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_list);

        fragment.onBackPressed();
    }

    public static void start(final Activity otherActivity, final boolean startFromSettings)
    {
        final SoftphoneManager softphoneManager = SoftphoneManager.get(otherActivity);
        RtuVersionInfo rtuVersion = softphoneManager.getProfileData().getAccountInfo().getSystemInfo().getRtuVersion();
        // True for any major version 0, and for major 1 with minor at most 7: 1.7 takes the old
        // path, 1.8 and 2.0 the new one.
        if (rtuVersion.major <= 1 && (rtuVersion.major != 1 || rtuVersion.minor <= 7)) {
            //Old implementation
            final RtuProfile profile = softphoneManager.getProfile();

            AlertDialog.Builder builder = new AlertDialog.Builder(otherActivity);
            builder.setTitle(otherActivity.getString(ru.beldavo.rtuprototype.core.R.string.select_terminal));
            // The clicked index is read back from a fresh getTerminalsAsTextArray call, so its
            // order must match the array shown; the entry text is used as the terminal id.
            builder.setItems(profile.getTerminalsAsTextArray(), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    RtuLog.d("RtuProfileEditActivity: change terminal to " + profile.getTerminalsAsTextArray()[which]);

                    // Order matters: select the terminal, load its account info, save the profile,
                    // and only then raise the event.
                    profile.setSelectedTerminalId(profile.getTerminalsAsTextArray()[which]);
                    softphoneManager.getProfile()
                            .loadAccountInfoFromTerminal(profile.getTerminalsAsTextArray()[which]);
                    softphoneManager.saveProfile();
                    dialog.dismiss();

                    RtuLog.i("RAISE_EVENT", "RtuPorifleEditActivity -> EVENT_UPDATE_REGISTRATION");
                    Intent data = new Intent();
                    data.putExtra ("sipOnly", true);

                    // 1002: update registration event
                    softphoneManager.getEventManager().raiseNewEvent(Constants.EVENT_UPDATE_REGISTRATION, data);
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
            return;
        }

        final ProgressDialog progressDialog = ProgressDialog.show(otherActivity, ""
                                                , otherActivity.getString(ru.beldavo.rtuprototype.core.R.string.loading), false, false);
        // Not cancelable, so the user waits for the terminal list response.
        progressDialog.setCancelable(false);

        softphoneManager.getRtuManager().updateAdvTerminals(new ServiceClient.ResponseListener()
        {
            @Override
            public void onResponseReceived(Object response)
            {
                // The list is passed to the fragment as the EXTRA_TERMINALS parcelable; the
                // activity start is posted to the UI thread because this callback builds the
                // Intent and starts it from there.
                final RTUTerminals terminals = (RTUTerminals) response;

                otherActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        RtuLog.d("startActivity(): AdvancedTerminalActivity: start()");

                        otherActivity.startActivity(new Intent( otherActivity
                                                   , AdvancedTerminalsActivity.class)
                                   .putExtra("EXTRA_IS_FROM_SETTINGS", startFromSettings)
                                   .putExtra("EXTRA_TERMINALS", terminals));
                    }
                });

                // Dismissed directly in the callback, not inside the posted runnable, so it may
                // close before the new activity starts.
                progressDialog.dismiss();
            }
        });
    }
}
