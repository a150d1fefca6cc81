/*
 * Builds a three-entry settings screen in code and keeps it in step with the softphone's profile.
 * onCreate creates the entries and routes all their clicks to this activity. onResume subscribes
 * to the event manager and rereads the profile, and onPause unsubscribes, so events are only
 * handled while the screen is in front. onPreferenceClick tells the entries apart by identity. The
 * account entry opens the account screen for editing, the terminals entry opens the terminal list,
 * and logout asks for confirmation first.
 */
package ru.beldavo.rtuprototype.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

import ru.beldavo.rtuprototype.AdvancedTerminalsActivity;
import ru.beldavo.rtuprototype.auth.vendor.VendorConfig;
import ru.beldavo.rtuprototype.common.Constants;
import ru.beldavo.rtuprototype.core.R;
import ru.beldavo.rtuprototype.core.SoftphoneEventListener;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.core.service.RtuProfileData;

/**
 * The account entry of the settings: the logged-in account with its server, editing it (the login
 * screen in edit mode), the terminals of the account and logging out.
 */
public class AccountPreferences extends SherlockPreferenceActivity implements Preference.OnPreferenceClickListener,
        SoftphoneEventListener {

    /**
     * Obtained once in onCreate; the source of both the profile data and the event stream.
     */
    private SoftphoneManager mSoftphoneManager;
    /**
     * Created without title or summary; refresh fills both from the profile.
     */
    private Preference mEditAccount;
    private Preference mTerminals;
    private Preference mLogout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.account);
        mSoftphoneManager = SoftphoneManager.get(this);

        // The screen is built in code rather than from XML, and the entries appear in the order
        // they are added below.
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
        mEditAccount = new Preference(this);
        mTerminals = new Preference(this);
        mTerminals.setTitle(R.string.account_terminals);
        mLogout = new Preference(this);
        mLogout.setTitle(R.string.account_logout);
        screen.addPreference(mEditAccount);
        screen.addPreference(mTerminals);
        screen.addPreference(mLogout);
        // All three entries share this activity as their listener, so onPreferenceClick must
        // compare the clicked preference by reference.
        mEditAccount.setOnPreferenceClickListener(this);
        mTerminals.setOnPreferenceClickListener(this);
        mLogout.setOnPreferenceClickListener(this);
        setPreferenceScreen(screen);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unsubscribe in onPause, so the event manager holds no listener for a
        // screen that is not in front.
        mSoftphoneManager.getEventManager().subscribe(this);
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        mSoftphoneManager.getEventManager().unsubscribe(this);
    }

    @Override
    public void onNewEvent(int eventType, Intent data) {
        if (eventType == Constants.EVENT_UPDATE_REGISTRATION) { // a pick in the old server's terminal dialog, shown over this screen
            refresh();
        }
    }

    /** Refreshed on each return, as editing the account or choosing a terminal changes them. */
    private void refresh() {
        RtuProfileData profileData = mSoftphoneManager.getProfileData();
        mEditAccount.setTitle(profileData.getUserName());
        // The summary shows the server the auth node is currently working with.
        mEditAccount.setSummary(profileData.getAuthNode().getWorkingServer());
        mTerminals.setSummary(profileData.getTerminalText());
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference == mEditAccount) {
            // This is the same intent the authenticator uses for adding an account. Only the edit
            // action set here tells the two apart.
            startActivity(VendorConfig.getInstance(this).getApplicationConfig().getAccountActivityIntent(0)
                    .setAction(Intent.ACTION_EDIT));
        } else if (preference == mTerminals) {
            // The second argument, true, is passed through as is.
            AdvancedTerminalsActivity.start(this, true);
        } else if (preference == mLogout) {
            // Logout happens only after confirmation. The negative button has no listener and just
            // closes the dialog.
            new AlertDialog.Builder(this)
                    .setMessage(R.string.account_logout_question)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Starts the login screen in a new task and finishes every screen.
                            mSoftphoneManager.logout();
                            // Finishing this screen after logout keeps it from staying behind.
                            finish();
                        }
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .show();
        }
        // Returns true for every click, marking it handled, even for a preference that matches
        // none of the branches.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow simply finishes this screen, returning to whichever screen opened it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
