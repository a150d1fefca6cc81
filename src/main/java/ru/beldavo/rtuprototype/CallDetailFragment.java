/*
 * Shows one call-log entry, chosen by a position in either the missed-call list or the full call
 * list. From it the user can call back, start a video call, send a message, add the number to
 * contacts or ask for the call cost. obtainCallLog resolves the entry from the fragment arguments
 * or the saved state. updateView then fills in the number, photo and add-contact row, and
 * CallLogAdapter lists each call the entry holds. onActivityCreated resolves the entry and wires
 * the action buttons once; onResume resolves it again and rebuilds the list. Once mCallId is set,
 * later lookups find the entry by that call id instead of by index.
 */
package ru.beldavo.rtuprototype;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneCallLog;

import ru.beldavo.rtuprototype.auth.vendor.VendorConfig;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.connection.generic.CdrResponse;
import ru.beldavo.rtuprototype.connection.generic.GenericApiRequests;
import ru.beldavo.rtuprototype.core.R;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.core.api.ApiRequestBuilder;
import ru.beldavo.rtuprototype.core.api.ApiResponse;
import ru.beldavo.rtuprototype.core.misc.CustomCallLog;
import ru.beldavo.rtuprototype.integration.InsertNewContact;
import ru.beldavo.rtuprototype.model.AndroidContactOperations;
import ru.beldavo.rtuprototype.model.LocalizationHelper;

public class CallDetailFragment extends SherlockFragment {

	private static final String TAG = CallDetailFragment.class.getSimpleName();

	private ImageButton mIbCall;
	private ImageButton mIbVideoCall;
	private ImageButton mIBSendMessage;
	private RelativeLayout mRlAddToContacts;
	private TextView mTvContactNumber;
	/**
	 * Index into the list picked by mUseMissed; set to -1 when a lookup by call id finds nothing.
	 */
	private int mPosition;
	private boolean mUseMissed;
	/**
	 * Call id of the entry being shown. Only obtainCallLog assigns it, from the saved state or
	 * from the first entry it finds. It is kept across resumes and written to the saved state.
	 */
	private String mCallId;
	private ListView mLvCallLogs;
	private ImageView mIvContactPhoto;

	private SoftphoneManager mSoftphoneManager;
	private boolean mIsTwoPaneLayout;

	/**
	 * Read from the selected terminal here and again on each tap. Null hides the cost button.
	 */
	private String mCdrUrl;
	private TextView mTvCdr;
	private Button mCdrButton;
	private ProgressBar mPbCdr;

	/**
	 * Null when there is no activity or the position is out of range. Each reader returns early on
	 * null or on an entry with zero calls.
	 */
	CustomCallLog mCustomCallLog;

	/**
	 * The position is an index into the missed-call list when useMissed is true, and into the full
	 * call list otherwise. Out of range for that list, it shows no entry.
	 */
	public static CallDetailFragment newInstance(int position, boolean useMissed) {
		CallDetailFragment fragment = new CallDetailFragment();

		Bundle args = new Bundle();
		args.putInt("CALL_LOG", position);
		args.putBoolean("CALL_LOG_USE_MISSED", useMissed);

		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSoftphoneManager = SoftphoneManager.get(getActivity());
		mIsTwoPaneLayout = getResources().getBoolean(R.bool.has_two_panes);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View mView = inflater.inflate(com.obvovio.mayakmobile.demo.R.layout.call_detail_fragment, container, false);
		mIvContactPhoto = (ImageView) mView.findViewById(com.obvovio.mayakmobile.demo.R.id.contact_image);

		mRlAddToContacts = (RelativeLayout) mView.findViewById(com.obvovio.mayakmobile.demo.R.id.rlAddToContacts);
		mIbCall = (ImageButton) mView.findViewById(com.obvovio.mayakmobile.demo.R.id.ibCall);
		mIBSendMessage = (ImageButton) mView.findViewById(com.obvovio.mayakmobile.demo.R.id.ibSendMessage);
		mIbVideoCall = (ImageButton) mView.findViewById(com.obvovio.mayakmobile.demo.R.id.ibVideoCall);
		mTvContactNumber = (TextView) mView.findViewById(com.obvovio.mayakmobile.demo.R.id.tvNumber);
		mLvCallLogs = (ListView) mView.findViewById(com.obvovio.mayakmobile.demo.R.id.lvCallLog);
		mTvCdr = (TextView) mView.findViewById(com.obvovio.mayakmobile.demo.R.id.tvCdr);
		mPbCdr = (ProgressBar) mView.findViewById(com.obvovio.mayakmobile.demo.R.id.pbCdr);
		mCdrButton = (Button) mView.findViewById(com.obvovio.mayakmobile.demo.R.id.btnCdr);

		// At this point visibility depends only on whether the URL exists. updateView narrows it
		// per number through VendorConfig, but only if an entry is found.
		mCdrUrl = mSoftphoneManager.getProfileData().findSelectedTerminal().getStringParameter("external_api_cdr_url");
		if (mCdrUrl != null) {
			mCdrButton.setVisibility(View.VISIBLE);
		} else {
			mCdrButton.setVisibility(View.GONE);
		}

		mCdrButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a request sent, this stays disabled until one of the three response callbacks
				// re-enables it, so repeated taps do not stack requests.
				mCdrButton.setEnabled(false);
				SoftphoneManager softphoneManager = SoftphoneManager.get(getActivity());
				final String errMsg = getActivity().getString(R.string.vendor_config_api_cdr_default_error_msg);

				// The URL is read again on every tap, so the current terminal setting is used.
				// When it is null, the display is reset and the button is re-enabled without
				// sending a request.
				mCdrUrl = softphoneManager.getProfileData().findSelectedTerminal().getStringParameter("external_api_cdr_url");
				if (mCdrUrl == null) {
					hideCdr(null);
					mCdrButton.setEnabled(true);
				} else {
					ApiRequestBuilder builder = new ApiRequestBuilder(GenericApiRequests.REQUEST_CDR);
					builder.put(GenericApiRequests.PARAM_CDR_URL, mCdrUrl)
							.put(GenericApiRequests.PARAM_CDR_NUMBER, mTvContactNumber.getText().toString());
					softphoneManager.getApiManager().request(builder.build(), new ApiResponse.ApiResponseListener() {
						@Override
						public void onApiRequestSucceed(ApiResponse response) {
							String callCost = ((CdrResponse)response).getCallCost();
							showCdr(callCost);
							mCdrButton.setEnabled(true);
						}

						@Override
						public void onApiRequestFailed(ApiResponse response) {
							hideCdr(errMsg);
							mCdrButton.setEnabled(true);
						}

						@Override
						public void onApiRequestUnsupported(ApiResponse response) {
							hideCdr(null);
							mCdrButton.setEnabled(true);
						}
					});

					// Called once the request has been handed to the API manager. A null argument
					// shows the loading state: the text is hidden and the progress bar is visible
					// until a callback replaces it.
					showCdr(null);
				}
			}

			// Null text means loading: the text view is gone and the progress bar is visible.
			// Non-null text is shown, and the progress bar becomes INVISIBLE, so it keeps its
			// layout space. Each view is touched only if it was found.
			private void showCdr(final String text) {
				if (mTvCdr != null) {
					if (text == null) {
						mTvCdr.setVisibility(View.GONE);
					} else {
						mTvCdr.setText(text);
						mTvCdr.setVisibility(View.VISIBLE);
					}
				}
				if (mPbCdr != null) {
					if (text == null) {
						mPbCdr.setVisibility(View.VISIBLE);
					} else {
						mPbCdr.setVisibility(View.INVISIBLE);
					}
				}
			}

			// Removes the progress bar entirely. A non-null reason is shown as text, and null
			// hides the text. The failure callback passes the default error message, and the
			// unsupported callback passes null.
			private void hideCdr(final String reason) {
				if (mTvCdr != null) {
					if (reason == null) {
						mTvCdr.setVisibility(View.GONE);
					} else {
						mTvCdr.setText(reason);
						mTvCdr.setVisibility(View.VISIBLE);
					}
				}
				if (mPbCdr != null) {
					mPbCdr.setVisibility(View.GONE);
				}
			}
		});

		return mView;
	}

	private void updateView() {

		// Needed because onResume and onActivityCreated both call this after their own check, and
		// the entry can also be empty.
		if ((mCustomCallLog == null) || (mCustomCallLog.getCallsCount() == 0)) {
			RtuLog.e("Get call detail error: cannot find call data");
			return;
		}
		String number;
		// The number shown is the remote party: the To address for outgoing calls and the From
		// address for every other direction.
		if (mCustomCallLog.getDirection() == CallDirection.Outgoing) {
			number = mCustomCallLog.getTo().getClearUserName();
		} else {
			number = mCustomCallLog.getFrom().getClearUserName();
		}
		// An empty number is only logged and is still shown. The call and video buttons later
		// catch it with an alert.
		if (number.isEmpty()) {
			RtuLog.e("Get call detail error: cannot find contact number");
		}
		mTvContactNumber.setText(number);
		VendorConfig config = VendorConfig.getInstance(getActivity());
		// The cost button needs both a terminal URL and VendorConfig approval for this number.
		if ((mCdrUrl != null) && (config.isCdrEnabledForNumber(number))) {
			mCdrButton.setVisibility(View.VISIBLE);
		} else {
			mCdrButton.setVisibility(View.GONE);
		}
		Uri imageUri = AndroidContactOperations.findImageUriForContactByNumber(getActivity(), number);
		if (imageUri != null) {
			mIvContactPhoto.setImageURI(imageUri);
		} else {
			mIvContactPhoto.setImageResource(R.drawable.ic_contact_picture_180_holo_light);
		}

		String lookupKey = AndroidContactOperations.findLookupKeyForContactByNumber(getActivity(), number);
		// A missing or empty lookup key means the number is not a saved contact. The add row then
		// opens InsertNewContact with ACTION_INSERT and the number in the "phone" extra.
		if ((lookupKey == null) || (lookupKey.isEmpty())) {
			mRlAddToContacts.setVisibility(View.VISIBLE);
			mRlAddToContacts.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent add = new Intent(getActivity(), InsertNewContact.class)
						.setAction(Intent.ACTION_INSERT);
					String phone = mTvContactNumber.getText().toString();
					add.putExtra("phone", phone);
					startActivity(add);
				}
			});
		} else {
			mRlAddToContacts.setVisibility(View.GONE);
			// Clearing the listener keeps a handler set by an earlier update from firing on a
			// now-hidden row.
			mRlAddToContacts.setOnClickListener(null);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (getArguments() != null) {
			// Passing null makes obtainCallLog read the fragment arguments, and the entry is looked
			// up again in the current list, by its call, on every resume.
			obtainCallLog(null);
		}
		if ((mCustomCallLog == null) || (mCustomCallLog.getCallsCount() == 0)) {
			RtuLog.e("Get call detail error: cannot find call data");
			return;
		}
		updateView();
		RtuLog.d("set adapter with " + mCustomCallLog.getCallsCount());
		// A new adapter is built on every resume, so the list shows the calls of the entry as just
		// found again.
		mLvCallLogs.setAdapter(new CallLogAdapter(
				getActivity(), 
				com.obvovio.mayakmobile.demo.R.layout.call_log_detailed_item, 
				mCustomCallLog.getLogs()
			));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The saved state carries the same keys as the arguments, and the entry's call, so a
		// restored fragment reopens the same entry and list.
		obtainCallLog(savedInstanceState);
		if ((mCustomCallLog == null) || (mCustomCallLog.getCallsCount() == 0)) {
			RtuLog.e("Get call detail error: cannot find call data");
			return;
		}
		updateView();

		// Buttons are wired only here. If no entry was found above, the early return leaves them
		// without listeners. Call and video call place a pending call to the shown number and
		// differ only in the last flag, then finish the activity.
		mIbCall.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!mTvContactNumber.getText().toString().isEmpty()) {
						mSoftphoneManager.getCallManager().pendingCall(mTvContactNumber.getText().toString(),
								getActivity(), true, false);
						getActivity().finish();
					} else {
						RtuLog.e("CallDetailFragment error: cannot find contact number to place call");
						Utils.showAlert(getActivity(), com.obvovio.mayakmobile.demo.R.string.cannot_send_new_call);
					}
				}
			});

		mIBSendMessage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) { 
					// Every non-digit is stripped from the number, so "+7 (495) 123-45-67" becomes
					// "74951234567".
					startActivity(new Intent(getActivity(),
						ChatMessageActivity.class).putExtra("ru.beldavo.rtuprototype.Phone", mTvContactNumber.getText().toString().replaceAll("[^0-9]", "")));
				}
			});

		// Without video support the button is hidden and never gets a listener.
		if(mSoftphoneManager.videoAvailable()) {
			mIbVideoCall.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if(!mTvContactNumber.getText().toString().isEmpty()) {
						mSoftphoneManager.getCallManager().pendingCall(mTvContactNumber.getText().toString(), 
							getActivity(), true, true);
						getActivity().finish();
					} else {
						RtuLog.e("CallDetailFragment error: cannot find contact number to place call");
						Utils.showAlert(getActivity(), com.obvovio.mayakmobile.demo.R.string.cannot_send_new_call);
					}
				}
			});
		} else {
			mIbVideoCall.setVisibility(View.GONE);
		}
		mLvCallLogs.setAdapter(new CallLogAdapter(
				getActivity(), 
				com.obvovio.mayakmobile.demo.R.layout.call_log_detailed_item, 
				mCustomCallLog.getLogs()
			));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored under the same keys as the arguments, plus the call id, so obtainCallLog can read
		// either source.
		outState.putInt("CALL_LOG", mPosition);
		outState.putBoolean("CALL_LOG_USE_MISSED", mUseMissed);
		outState.putString("CALL_LOG_ID", mCallId);
	}

	/**
	 * With no saved state it reads the arguments but does not touch mCallId, so an id found
	 * earlier still drives the lookup. With no activity it clears the entry and returns.
	 */
	private void obtainCallLog(Bundle savedInstanceState) {
		Context ctx;
		ctx = getActivity();
		if (ctx == null) {
			mCustomCallLog = null;
			return;
		}

		if (savedInstanceState == null) {
			mPosition = getArguments().getInt("CALL_LOG");
			mUseMissed = getArguments().getBoolean("CALL_LOG_USE_MISSED");
		} else {
			mPosition = savedInstanceState.getInt("CALL_LOG");
			mUseMissed = savedInstanceState.getBoolean("CALL_LOG_USE_MISSED");
			mCallId = savedInstanceState.getString("CALL_LOG_ID");
		}

		// Call logs come from the CallManager
		SoftphoneManager softphoneManager = SoftphoneManager.get(ctx);
		List<CustomCallLog> callLogs;
		if (mUseMissed) {
			callLogs = softphoneManager.getCallManager().getMissedCalls();
		} else {
			callLogs = softphoneManager.getCallManager().getCalls();
		}
		// The list may have changed since the index was stored, so an entry once shown is found
		// again by its call; one that is gone leaves no entry.
		if (mCallId != null) {
			mPosition = -1;
			// Every call of every entry is checked, and a later match overwrites an earlier one.
			// If the id appears in entries 2 and 5, the position becomes 5; if it appears nowhere,
			// the position stays -1.
			for (int i = 0; i < callLogs.size(); i++) {
				for (LinphoneCallLog call : callLogs.get(i).getCalls()) {
					if (mCallId.equals(call.getCallId())) {
						mPosition = i;
					}
				}
			}
		}
		// The position must lie within the list: position 3 in a list of size 3 gives null, and so
		// does -1.
		mCustomCallLog = (mPosition >= 0 && mPosition < callLogs.size()) ? callLogs.get(mPosition) : null;
		// The first successful index lookup records the entry's call id, so every later lookup
		// goes by id.
		if (mCallId == null && mCustomCallLog != null) {
			mCallId = mCustomCallLog.getCallId();
		}
	}

	/**
	 * One row per LinphoneCallLog of the entry. mItems is the same list given to the ArrayAdapter
	 * constructor.
	 */
	private class CallLogAdapter extends ArrayAdapter<LinphoneCallLog> {

		private List<LinphoneCallLog> mItems = null;
		/**
		 * Formats full weekday name, two-digit day, month name, year and 24-hour time, in the
		 * default locale.
		 */
		private final SimpleDateFormat myTime = new SimpleDateFormat("EEEE, dd MMMM yyyy HH:mm:ss");

		public CallLogAdapter(Context context, int textViewResourceId,
				List<LinphoneCallLog> objects) {
			super(context, textViewResourceId, objects);
			mItems = objects;
		}

		/**
		 * Incoming calls that were aborted or missed get the missed icon, declined ones the
		 * declined icon, and the rest the incoming icon. Any direction other than Incoming is
		 * treated as outgoing. Among those, an aborted call with a reason other than None shows
		 * the error icon and the localized reason; every other one shows the outgoing icon. Null
		 * arguments are logged and nothing is set.
		 */
		private void setCallType(TextView tView, ImageView iView, LinphoneCallLog item) {
			if ((item == null) || (iView == null) || (tView == null)) {
				RtuLog.e("setCallTypeIcon: Invalid params");
				return;
			}
			if (item.getDirection() == CallDirection.Incoming) {
				if ((item.getStatus() == LinphoneCallLog.CallStatus.Aborted) || (item.getStatus() == LinphoneCallLog.CallStatus.Missed)) { // Missed call
					iView.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_calllog_missed));
					tView.setText(R.string.missed_call);
				} else if (item.getStatus() == LinphoneCallLog.CallStatus.Declined) {
					iView.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_calllog_declined));
					tView.setText(R.string.declined_call);
				} else { // Incoming
					iView.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_calllog_incoming));
					tView.setText(R.string.incoming_call);
				}
			} else { // Outgoing call
				if ((item.getStatus() == LinphoneCallLog.CallStatus.Aborted) && (item.getReason() != LinphoneCallLog.CallReason.None)){
					// Show fail reason for aborted outgoing calls
					iView.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_calllog_error));
					tView.setText(LocalizationHelper.localizeCallReason(getActivity(), item.getReason()));
				} else {
					iView.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_calllog_outgoing));
					tView.setText(R.string.outgoing_call);
				}
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tvInfoType;
			TextView tvDate;
			ImageView ivViewCallType;
			LinphoneCallLog callLog;
			Date callDate;
			long period;

			View v = convertView;
			// A recycled row is reused, and a new one is inflated only when none is given.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(com.obvovio.mayakmobile.demo.R.layout.call_log_detailed_item, null);
				v.setFocusable(true);
			}
			callLog = mItems.get(position);
			// A null item returns the row unchanged, so a recycled row keeps its previous content.
			if (callLog != null) {
				tvInfoType = (TextView) v.findViewById(com.obvovio.mayakmobile.demo.R.id.tvInfoType);
				tvDate = (TextView) v.findViewById(com.obvovio.mayakmobile.demo.R.id.tvDate);
				ivViewCallType = (ImageView) v.findViewById(com.obvovio.mayakmobile.demo.R.id.ivViewCallType);

				// A zero timestamp hides the date. Otherwise the timestamp is used directly as
				// milliseconds for the Date shown.
				if (callLog.getTimestamp() == 0) {
					tvDate.setVisibility(View.GONE);
				} else {
					tvDate.setVisibility(View.VISIBLE);
					callDate = new Date(callLog.getTimestamp());
					period = System.currentTimeMillis() / 1000;
					DateUtils.getRelativeTimeSpanString(callLog.getTimestamp(), 
							period, DateUtils.MINUTE_IN_MILLIS);
					tvDate.setText(myTime.format(callDate));
				}

				// Fills in the type label and icon after the date, using the rules in setCallType.
				setCallType(tvInfoType, ivViewCallType, callLog);
			}
			return v;
		}

	}

}
