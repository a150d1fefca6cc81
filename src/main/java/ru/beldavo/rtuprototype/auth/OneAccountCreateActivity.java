/*
 * Hosts the account setup screen: it shows a vendor-chosen auth fragment and receives the entered
 * credentials through the done callback. Before acting, it marks the connection Offline. A new
 * account is then created and loaded into the shared SoftphoneManager, while an edit updates the
 * current profile and recreates it. Both paths end by starting CustomService with ACTION_MAIN and
 * finishing the activity; new accounts also pass the auth node and account info as extras. The
 * home button saves through the fragment in the container.
 */
package ru.beldavo.rtuprototype.auth;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.obvovio.mayakmobile.demo.R;

import ru.beldavo.rtuprototype.CustomService;
import ru.beldavo.rtuprototype.auth.fragment.CustomAuthFragment;
import ru.beldavo.rtuprototype.auth.vendor.VendorConfig;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.core.ConnectionStatus;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.model.AuthNode;
import ru.beldavo.rtuprototype.model.RtuProfile;
import ru.beldavo.rtuprototype.rtuconnection.RtuAccountInfo;

public class OneAccountCreateActivity extends SherlockFragmentActivity
                                          implements CustomAuthFragment.AuthFragmentCallbackListener {

	private VendorConfig mVendorConfig;

	private SoftphoneManager mSoftphoneManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A stored error, if any, is shown as an alert before the screen is built.
		final String error = Utils.loadError(this);
		if (error != null) {
			Utils.showAlert(this, error);
		}

		mSoftphoneManager = SoftphoneManager.get(this);

		setContentView(R.layout.account_settings);

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setLogo(ru.beldavo.rtuprototype.core.R.drawable.ic_done);
		getSupportActionBar().setTitle(getString(ru.beldavo.rtuprototype.core.R.string.account));

		mVendorConfig = VendorConfig.getInstance(this);
		// The custom fragment is shown first; showDefaultAuthFragment puts the other one into the
		// same container.
		showCustomAuthFragment();
	}

	public void showDefaultAuthFragment() {
		final FragmentManager fragmentMgr = getSupportFragmentManager();
		final FragmentTransaction fragmentTx = fragmentMgr.beginTransaction();
		// VendorConfig fills the transaction; the commit happens here once it returns.
		mVendorConfig.showDefaultAuthFragment(fragmentMgr, fragmentTx, R.id.account_settings_container);
		fragmentTx.commit();
	}

	public void showCustomAuthFragment() {
		final FragmentManager fragmentMgr = getSupportFragmentManager();
		final FragmentTransaction fragmentTx = fragmentMgr.beginTransaction();
		mVendorConfig.showCustomAuthFragment(fragmentMgr, fragmentTx, R.id.account_settings_container);
		fragmentTx.commit();
	}

	@Override
	public void done(
			String userName,
			String password,
			String domain,
			AuthNode authNode,
			RtuAccountInfo accountInfo,
			boolean isEditMode)
	{
		// The status is escalated to Offline for both new and edited accounts, before any profile
		// change.
		mSoftphoneManager.getConnectionStatus().escalateStatus(ConnectionStatus.Status.Offline);
		if (!isEditMode) {
			startAppication(userName, password, domain, authNode, accountInfo);
		}
		else {
			editProfileAndBack(userName, password, domain, authNode);
		}
	}

	private void editProfileAndBack(
			String userName,
			String password,
			String domain,
			final AuthNode authNode)
	{
		RtuLog.d("dbg", "editProfileAndBack() for account: " + userName);
		final RtuProfile profile = mSoftphoneManager.getProfile();

		// Fields are written straight onto the live profile before recreate, and authNode must be
		// non-null for setDomain below.
		profile.authNode = authNode;
		profile.userName = userName;
		profile.password = password;
		profile.authNode.setDomain(domain);

		// CustomService starts and the activity closes only inside the listener, once recreate
		// reports completion; the rtuUsernameChanged flag is not used.
		mSoftphoneManager.getProfile().recreate(this, new RtuProfile.RecreateOperationListener() {
			@Override
			public void onOperationCompleted(boolean rtuUsernameChanged) {
				startService(new Intent(OneAccountCreateActivity.this, CustomService.class)
						.setAction(Intent.ACTION_MAIN));
				finish();
			}
		});
	}

	private void startAppication(
			String userName,
			String password,
			String domain,
			final AuthNode authNode,
			RtuAccountInfo accountInfo)
	{
		// The domain is set on the node before newAccount, so the created account receives a node
		// that already carries it.
		authNode.setDomain(domain);
		RtuLog.d("dbg", "Create account: " + userName);
		RtuProfile.newAccount(
				mSoftphoneManager.getContext(),
				userName,
				password,
				authNode);

		RtuLog.d("dbg", "CurrentAuthNode: {" +
						" " + authNode.getName() +
						", " + authNode.getDomain() +
						", " + authNode.getDefaultServer() + " " + "}");

		// The profile is reloaded between creating the account and starting CustomService.
		mSoftphoneManager.loadProfile();

		RtuLog.i("OneAccountCreateActivity: login: account created, profile loaded");

		// Account info may be null, as in the volume-down path below.
		startService(new Intent(OneAccountCreateActivity.this, CustomService.class)
				.setAction(Intent.ACTION_MAIN)
				.putExtra(CustomService.EXTRA_AUTH_NODE, authNode)
				.putExtra(CustomService.EXTRA_ACCOUNT_INFO, accountInfo));
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyLongPress(final int keyCode, final KeyEvent event) {
		boolean result = false;
		switch (keyCode) {
			// Long-pressing volume down runs the new-account path with a fixed user, an empty
			// domain, a server taken from a string resource and null account info. It returns true
			// so the event is consumed.
			case KeyEvent.KEYCODE_VOLUME_DOWN: {
				// debug shortcut: log in with a fixed test account
				final AuthNode authNode = new AuthNode(true);
				authNode.setDefaultServer(getString(ru.beldavo.rtuprototype.core.R.string.debug_login_server));
				startAppication("6131", "<password>", "", authNode, null);
				result = true;
			} break;
			default: {
				result = super.onKeyLongPress(keyCode, event);
			} break;
		}
		return result;
	}


    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home: {
                // Requires the container to hold a CustomAuthFragment; another fragment type there
                // would fail the cast.
                final CustomAuthFragment authFragment =
                        (CustomAuthFragment) getSupportFragmentManager().findFragmentById(R.id.account_settings_container);
                authFragment.actionSave();
                result = true;
            } break;
            default: {
                result = super.onMenuItemSelected(featureId, item);
            } break;
        }
        return result;
    }
}
