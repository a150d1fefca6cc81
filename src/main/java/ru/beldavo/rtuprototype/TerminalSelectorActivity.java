/*
 * Picks the terminal the current profile will use, then closes itself. It finishes at once if a
 * terminal is already chosen, picks the only terminal automatically, or shows a list dialog. After
 * a choice it records the terminal, loads account info from it, saves the profile and raises
 * EVENT_UPDATE_REGISTRATION with sipOnly set to true.
 */
package ru.beldavo.rtuprototype;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import ru.beldavo.rtuprototype.common.Constants;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.core.R;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.model.RtuProfile;

public class TerminalSelectorActivity
	extends Activity
{
    private SoftphoneManager mSoftphoneManager;

	@Override
	public void onCreate(
			Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		RtuLog.i("TerminalSelectorActivity: create activity");
		mSoftphoneManager = SoftphoneManager.get(this);

		final RtuProfile profile = mSoftphoneManager.getProfile();
		if (profile.getTerminalsAsTextArray() != null) {
			selectTerminal(profile.getTerminalsAsTextArray());
		}
	}

	private void selectTerminal(final String[] terminals) {
		final RtuProfile profile = mSoftphoneManager.getProfile();
		String selectedTerminal = profile.getSelectedTerminal();
		// A non-empty selected terminal ends the activity without touching the profile or raising
		// an event.
		if (!selectedTerminal.isEmpty()) {
			RtuLog.d("TerminalSelectorActivity: terminal already selected");
			finish();
			return;
		}

		// A single entry is chosen without asking, following the same steps as a dialog click, so
		// the registration update is the same either way.
		if (terminals.length == 1) {
			RtuLog.d("TerminalSelectorActivity: automatic terminal selection," +
					" terminal is: " + terminals[0]);
			// The terminal id is set before account info is loaded from it, and both happen before
			// saveProfile, so the saved profile holds both.
			profile.setSelectedTerminalId(terminals[0]);
			profile.loadAccountInfoFromTerminal(terminals[0]);
			mSoftphoneManager.saveProfile();

			RtuLog.i("RAISE_EVENT", "TerminalSelectorActivity"
					+ " -> EVENT_UPDATE_REGISTRATION");

			Intent data = new Intent();
			data.putExtra("sipOnly", true);
			mSoftphoneManager.getEventManager().raiseNewEvent(Constants.EVENT_UPDATE_REGISTRATION, data);

			finish();
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.select_terminal));
		// Not cancelable, so a back press can't close it; the activity only finishes after an item
		// is picked.
		builder.setCancelable(false);
		builder.setItems(terminals, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				// item indexes the same array shown in the list, e.g. item 1 picks terminals[1].
				RtuLog.d("TerminalSelectorActivity: terminal has selected: " + terminals[item]);
				profile.setSelectedTerminalId(terminals[item]);
				profile.loadAccountInfoFromTerminal(terminals[item]);
				mSoftphoneManager.saveProfile();
				dialog.dismiss();

				RtuLog.d("RAISE_EVENT", "PhoneActivity"
						+ " -> EVENT_UPDATE_REGISTRATION");

				Intent data = new Intent();
				data.putExtra("sipOnly", true);
				mSoftphoneManager.getEventManager().raiseNewEvent(Constants.EVENT_UPDATE_REGISTRATION, data);

				finish();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

}
