/*
 * Displays one phone-book contact and lets the user act on it. Four cursor loaders started by
 * setContact fill in the name, starred flag and lookup key, the phone rows, the company, and the
 * raw contacts that belong to the app's account. The raw-contacts result restarts the phone loader
 * so that numbers can be matched to those raw contacts. Phone numbers feed both the list adapter
 * and a status-polling loop on mStatusHandler, which runs between onStart and onStop and asks
 * CorePoller about each number every 30 seconds. The options menu edits, deletes, stars or sets a
 * ringtone for the contact through the contacts provider, and a button requests per-number
 * call-cost data through the API manager.
 */
package ru.beldavo.rtuprototype;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.obvovio.rtu.im.Contact;
import com.obvovio.rtu.im.poll.CorePoller;
import com.obvovio.rtu.im.poll.StatusHandler;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ru.beldavo.rtuprototype.auth.vendor.VendorConfig;
import ru.beldavo.rtuprototype.common.Constants;
import ru.beldavo.rtuprototype.common.ListImageLoader;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.connection.generic.CdrResponse;
import ru.beldavo.rtuprototype.connection.generic.GenericApiRequests;
import ru.beldavo.rtuprototype.core.MusicSelector;
import ru.beldavo.rtuprototype.core.R;
import ru.beldavo.rtuprototype.core.SoftphoneEventListener;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.core.api.ApiRequestBuilder;
import ru.beldavo.rtuprototype.core.api.ApiResponse;
import ru.beldavo.rtuprototype.core.misc.IMLoginListener;
import ru.beldavo.rtuprototype.model.AndroidContactOperations;
import ru.beldavo.rtuprototype.model.RtuClientContact;

/**
 * Shows the details of a particular contact: name, photo, online status, phone numbers
 * and company, with actions for editing, deleting, starring and ringtone selection.
 */
public class ContactDetailFragment extends SherlockFragment implements
        LoaderManager.LoaderCallbacks<Cursor>,
        SoftphoneEventListener {

    private static final String TAG = "ContactDetailFragment";

    /**
     * Delay in milliseconds between status-polling rounds: 30000 ms, so each polled key is queried
     * again every 30 seconds while the fragment is started.
     */
    private static final long STATUS_INTERVAL = 30000L;

    /**
     * Key for the contact URI in both the arguments bundle built by newInstance and the saved
     * instance state, so onActivityCreated reads either source with the same key.
     */
    public static final String EXTRA_CONTACT_URI =
            "com.example.android.contactslist.ui.EXTRA_CONTACT_URI";

    /**
     * Result-intent extra read in onActivityResult after EDIT_REQUEST. Its value is compared with
     * FLAG_DELETED and FLAG_EDITED; any other value, or a missing extra, leaves the screen
     * unchanged.
     */
    public static final String EXTRA_FLAG = "flag";

    public static final String FLAG_DELETED = "deleted";

    public static final String FLAG_EDITED = "edited";

    /**
     * Saved-state key for the status line text. It is written in onSaveInstanceState and restored
     * in onCreateView, so the last online or last-seen text reappears before polling answers
     * again.
     */
    public static final String EXTRA_STATUS =
            "ru.beldavo.rtuprototype.status";

    /**
     * Request codes passed with startActivityForResult and told apart in onActivityResult, so the
     * two must stay distinct.
     */
    public static final int EDIT_REQUEST = 101;

    public static final int CHANGE_RINGTONE = 102;

    /**
     * Activity captured in onActivityCreated. Polling code uses its application context and
     * setPhoneImage casts it back to Activity, so it is null until that callback has run.
     */
    private Context mContext;

    private ImageView mImageView;

    private TextView mEmptyView;

    private TextView mContactName;

    private TextView mStatus;

    private ListImageLoader mImageLoader;

    /**
     * Status map whose keys are polled by mStatusTask and whose values say whether that key was
     * last reported online. The phone loader adds numbers of app-account raw contacts as false,
     * and status callbacks store entries under the reporting contact's native id.
     */
    private HashMap<String, Boolean> mPhones = new HashMap<String, Boolean>();

    /**
     * Newest last-seen value received so far. It only grows, so an older report never replaces a
     * newer one, and it is treated as seconds when formatted.
     */
    private long mTime;

    /**
     * Starred flag read by the detail loader; it decides which of the favorite and unfavorite menu
     * items is visible.
     */
    private boolean mIsStarred;

    /**
     * Set in onActivityCreated from SoftphoneManager; when false, both favorite menu items stay
     * hidden.
     */
    private boolean mIsSupportFavoriteContacts;

    private MenuItem mFavoriteContactMenuItem;

    private MenuItem mUnfavoriteContactMenuItem;

    private MenuItem mEditContactMenuItem;

    private MenuItem mDeleteContactMenuItem;

    private MenuItem mChangeRingtoneMenuItem;

    private MenuItem mRemoveRingtoneMenuItem;

    private ImageView mRtuClientIcon;

    /**
     * Lookup key from the detail query; the chat button does nothing until it is loaded.
     */
    private String mLookup;

    /**
     * Contact URI used by every query and update here. On Honeycomb and later it is the lookup URI
     * as passed in; on older versions it is first resolved through the provider.
     */
    private Uri mContactUri;
    private PhonesAdapter mAdapter;

    private ListView mNumbersList;

    /**
     * Maps raw contact id to identity. Only the raw contacts loader fills it, and only with rows
     * that pass its account-type and marker checks. While it is empty, the edit, delete and
     * ringtone menu items stay hidden.
     */
    private Map<Long,RtuClientId> mRtuclientIds = new HashMap<Long,RtuClientId>();

    /**
     * Every number seen by the phone loader. It is passed to the display-name cache clearing on
     * delete and then emptied.
     */
    private HashSet<String> mAffectedNumbers = new HashSet<String>();

    /**
     * Snapshot of the mRtuclientIds values, rebuilt at the start of onOptionsItemSelected and
     * checkIfContactExist. Dialog callbacks index into it with the position the user picked, so
     * its order must match the names array built from it.
     */
    private ArrayList<RtuClientId> mValues;

    private StatusHandler mStatusHandler;

    private Button mCdrButton;
    /**
     * Terminal parameter read in onCreateView. A null value keeps the call-cost button hidden
     * wherever it would otherwise be shown.
     */
    private String mCdrUrl;

    /**
     * One polling round: asks CorePoller for the status of every key in mPhones, then reposts
     * itself after STATUS_INTERVAL. The loop continues until onStop removes the pending post.
     */
    private final Runnable mStatusTask = new Runnable() {
        @Override
        public void run() {
            for (String number: mPhones.keySet()) {
                CorePoller.getInstance(mContext.getApplicationContext())
                        .scheduleStatus(number);
            }
            mStatusHandler.postDelayed(this, STATUS_INTERVAL);
        }
    };

    private boolean mIsTwoPaneLayout;

    public ContactDetailFragment() {
    }

    /**
     * Creates the fragment with the contact URI stored under EXTRA_CONTACT_URI, which
     * onActivityCreated reads when there is no saved state.
     */
    public static ContactDetailFragment newInstance(Uri contactUri) {
        final ContactDetailFragment fragment = new ContactDetailFragment();
        final Bundle args = new Bundle();
        args.putParcelable(EXTRA_CONTACT_URI, contactUri);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Points the screen at a contact and reloads it. A non-null URI shows the photo through the
     * image loader and restarts the detail, phone, company and raw-contacts loaders. A null URI
     * shows the empty view, hides the call-cost button and clears the name.
     */
    public void setContact(Uri contactLookupUri) {
        if (Utils.hasHoneycomb()) {
            mContactUri = contactLookupUri;
        } else {
            // Before Honeycomb the lookup URI is turned into a plain contact URI through the
            // content resolver, which needs the activity, so this path must run while the fragment
            // is attached.
            mContactUri = ContactsContract.Contacts.lookupContact(
                    getActivity().getContentResolver(), contactLookupUri);
        }
        if (contactLookupUri != null) {
            mImageLoader.displayImage(mContactUri, mImageView);
            mImageView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
            // The menu may not exist yet, so the item is null-checked; onCreateOptionsMenu sets
            // the visibility itself when the menu is built.
            if (mEditContactMenuItem != null) {
                mEditContactMenuItem.setVisible(true);
            }
            // restartLoader replaces any loader with the same id, so each query runs again against
            // the current URI. Results arrive later in onLoadFinished.
            getLoaderManager().restartLoader(ContactDetailQuery.QUERY_ID, null, this);
            getLoaderManager().restartLoader(ContactPhoneQuery.QUERY_ID, null, this);
            getLoaderManager().restartLoader(ContactCompanyQuery.QUERY_ID, null, this);
            getLoaderManager().restartLoader(ContactRawContactsQuery.QUERY_ID, null, this);
        } else {
            mImageView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
            mCdrButton.setVisibility(View.GONE);
            if (mContactName != null) {
                mContactName.setText("");
            }
            if (mEditContactMenuItem != null) {
                mEditContactMenuItem.setVisible(false);
            }
        }
    }

    /**
     * Refreshes state that may have changed while paused (ringtone title, favorite items,
     * messaging UI), then subscribes to softphone events until onPause.
     */
    @Override
    public void onResume() {
        setChangeRingtoneOptionVisibility();
        // Both items are null until onCreateOptionsMenu has run.
        if(mFavoriteContactMenuItem!=null && mUnfavoriteContactMenuItem!=null){
            if(isFavoriteContact()){
                mFavoriteContactMenuItem.setVisible(false);
                mUnfavoriteContactMenuItem.setVisible(true);
            }else{
                mFavoriteContactMenuItem.setVisible(true);
                mUnfavoriteContactMenuItem.setVisible(false);
            }
        }
        updateImUi();
        super.onResume();
        SoftphoneManager.get(getActivity()).getEventManager().subscribe(this);
    }

    /**
     * Shows or hides the status line according to messaging availability and redraws the list,
     * because getView decides per row whether the chat button appears. When messaging is
     * available, it also registers mStatusHandler with CorePoller and restarts polling.
     */
    private void updateImUi() {
        if (!SoftphoneManager.get(getActivity()).isInstantMessagingAvailable()) {
            mStatus.setVisibility(View.GONE);
            mAdapter.notifyDataSetChanged();
        } else {
            mStatus.setVisibility(View.VISIBLE);
            mAdapter.notifyDataSetChanged();
            /* Start polling statuses for added numbers */
            CorePoller.getInstance(mContext.getApplicationContext()).addHandler(mStatusHandler);
            initStatus();
        }
    }

    /**
     * Unsubscribes from softphone events, so onNewEvent is only driven between onResume and
     * onPause.
     */
    @Override
    public void onPause() {
        super.onPause();
        SoftphoneManager.get(getActivity()).getEventManager().unsubscribe(this);
    }

    /**
     * Undoes what onStart set up: pending mStatusTask posts are dropped and the handler is removed
     * from CorePoller.
     */
    @Override
    public void onStop() {
        /* Remove status polling */
        mStatusHandler.removeCallbacks(mStatusTask);
        CorePoller.getInstance(mContext.getApplicationContext()).removeHandler(mStatusHandler);
        super.onStop();
    }

    /**
     * Creates the adapter and image loader before the view exists, because onCreateView hands the
     * adapter to the list. The loader's processBitmap decodes through loadContactPhoto, which
     * receives the URI passed to displayImage.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIsTwoPaneLayout = getResources().getBoolean(R.bool.has_two_panes);
        setHasOptionsMenu(true);
        mAdapter = new PhonesAdapter();
        mImageLoader=new ListImageLoader(getActivity(), getResources().getDrawable(R.drawable.ic_contact_picture_180_holo_light)) {
            @Override
            protected Bitmap processBitmap(Object data) {
                return loadContactPhoto((Uri) data);
            }
        };
    }

    /**
     * Inflates the layout, builds the status handler and wires up the call-cost button. The button
     * starts visible only when the selected terminal has a call-cost URL.
     */
    @SuppressLint("HandlerLeak")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final View detailView = inflater.inflate(com.obvovio.mayakmobile.demo.R.layout.contact_detail_fragment, container, false);
        mImageView = (ImageView) detailView.findViewById(com.obvovio.mayakmobile.demo.R.id.contact_image);
        mEmptyView = (TextView) detailView.findViewById(android.R.id.empty);
        mContactName = (TextView) detailView.findViewById(com.obvovio.mayakmobile.demo.R.id.contact_name);
        mContactName.setVisibility(View.VISIBLE);
        mRtuClientIcon = (ImageView) detailView.findViewById(com.obvovio.mayakmobile.demo.R.id.rtuclient_icon);
        mRtuClientIcon.setVisibility(View.GONE);
        mNumbersList = (ListView) detailView.findViewById(com.obvovio.mayakmobile.demo.R.id.contact_details_list);
        mNumbersList.setAdapter(mAdapter);
        mStatus = (TextView) detailView.findViewById(com.obvovio.mayakmobile.demo.R.id.contact_status);
        // Receives status reports from CorePoller and turns them into a single status line for the
        // whole contact.
        mStatusHandler = new StatusHandler() {
            @Override
            public void onContactStatus(Contact c, boolean isOnline, Date lastSeen) {
                // Reports can arrive after the fragment is detached, when getString and the views
                // are no longer usable, so they are dropped.
                if (!isAdded()) {
                    return;
                }
                mPhones.put(c.getNativeContactId(), isOnline);
                // Online wins as soon as any stored entry is true, even when this report is
                // offline. For example, entries {a:true, b:false} with b reporting offline still
                // show online.
                if (isOnline || mPhones.containsValue(true)) {
                    mStatus.setText(com.obvovio.mayakmobile.demo.R.string.online);
                } else if (lastSeen != null && lastSeen.getTime() != 0) {
                    if (lastSeen.getTime() > mTime) {
                        mTime = lastSeen.getTime();
                    }
                    // mTime is multiplied by 1000, so the poller's value is taken as seconds: 120
                    // becomes 120000 ms before DateUtils renders it relative to now, with minute
                    // resolution.
                    String last = (String)DateUtils.getRelativeTimeSpanString(mTime * 1000,
                            System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
                    mStatus.setText(getString(com.obvovio.mayakmobile.demo.R.string.last_seen) + last);
                }
            }
        };

        mCdrButton = (Button) detailView.findViewById(com.obvovio.mayakmobile.demo.R.id.contact_phones_cdr_btn);
        // Read once per view creation; the click handler reads the same parameter again, so a
        // later profile change is seen when requests are sent.
        mCdrUrl = SoftphoneManager.get(getActivity()).getProfileData()
                .findSelectedTerminal()
                .getStringParameter("external_api_cdr_url");

        if (mCdrUrl != null) {
            mCdrButton.setVisibility(View.VISIBLE);
        } else {
            mCdrButton.setVisibility(View.GONE);
        }

        // Requests call-cost data for every phone row that VendorConfig enables and writes each
        // answer into that row's call-cost slot in the adapter.
        mCdrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled until a response callback re-enables it, or re-enabled below when no
                // request is sent, so a second tap cannot send duplicate requests.
                mCdrButton.setEnabled(false);
                SoftphoneManager softphoneManager = SoftphoneManager.get(getActivity());
                VendorConfig vendorConfig = VendorConfig.getInstance(getActivity());
                // The error text is read now, while the fragment is attached, because the failure
                // callback runs later.
                final String errMsg = getActivity().getString(R.string.vendor_config_api_cdr_default_error_msg);

                // Rows are walked by adapter position, so index i matches the position that
                // setCdrForItem expects. Company rows fail the isPhoneEntry check, and positions
                // past the phone rows are ignored by setCdrForItem's bounds check.
                int count = mAdapter.getCount();
                boolean requestSent = false;
                for (int i = 0; i < count; i++) {
                    // Copied into a final local because the response listener runs later and must
                    // know which row its request was for.
                    final int pos = i;
                    final PhonesAdapter.Entry entry = (PhonesAdapter.Entry) mAdapter.getItem(i);
                    // Rows without call-cost support have their slot cleared, so an earlier result
                    // does not linger.
                    if (entry == null || !entry.isPhoneEntry
                            || !vendorConfig.isCdrEnabledForNumber(entry.value)) {
                        hideCdr(i, null);
                        continue;
                    } else {
                        String cdrUrl = softphoneManager.getProfileData()
                                .findSelectedTerminal().getStringParameter("external_api_cdr_url");
                        // Without a URL no row can be queried, so the loop stops here and the
                        // remaining rows keep whatever they showed.
                        if (cdrUrl == null) {
                            hideCdr(i, null);
                            break;
                        }
                        ApiRequestBuilder builder =
                                new ApiRequestBuilder(GenericApiRequests.REQUEST_CDR);
                        builder.put(GenericApiRequests.PARAM_CDR_URL, cdrUrl)
                                .put(GenericApiRequests.PARAM_CDR_NUMBER, entry.value);
                        // Each listener writes only its own row and re-enables the button. With
                        // several requests, the first answer to arrive makes the button tappable
                        // again.
                        softphoneManager.getApiManager().request(builder.build(),
                                new ApiResponse.ApiResponseListener() {
                                    @Override
                                    public void onApiRequestSucceed(ApiResponse response) {
                                        CdrResponse r = (CdrResponse) response;
                                        showCdr(pos, r.getCallCost());
                                        mCdrButton.setEnabled(true);
                                    }

                                    @Override
                                    public void onApiRequestFailed(ApiResponse response) {
                                        hideCdr(pos, errMsg);
                                        mCdrButton.setEnabled(true);
                                    }

                                    @Override
                                    public void onApiRequestUnsupported(ApiResponse response) {
                                        hideCdr(pos, null);
                                        mCdrButton.setEnabled(true);
                                    }
                                });
                        // Clears the row's slot right after sending, so an older value is not
                        // shown while this request is pending; the response overwrites it when it
                        // arrives.
                        showCdr(i, null);
                        requestSent = true;
                    }
                }
                // Covers the case where every row was skipped, or the loop broke before any
                // request was sent, which would otherwise leave the button disabled for good.
                if (!requestSent) {
                    mCdrButton.setEnabled(true);
                }
            }

            // Both branches pass cdr through unchanged: null clears the slot and text is shown in
            // the row.
            private void showCdr(int index, String cdr) {
                if (cdr == null) {
                    mAdapter.setCdrForItem(index, null);
                } else {
                    mAdapter.setCdrForItem(index, cdr);
                }
            }

            // Same as showCdr: a non-null error text is shown in the row's slot and null clears
            // it.
            private void hideCdr(int index, String error) {
                if (error == null) {
                    mAdapter.setCdrForItem(index, null);
                } else {
                    mAdapter.setCdrForItem(index, error);
                }
            }
        });

        // Restores the status text saved by onSaveInstanceState; polling replaces it once reports
        // come in.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(EXTRA_STATUS)) {
                mStatus.setText(savedInstanceState.getString(EXTRA_STATUS));
            }
        }
        return detailView;
    }

    /**
     * Removing pending posts before posting keeps a single mStatusTask chain, even though onStart,
     * updateImUi and the phone loader all call this. The new round also runs at once instead of
     * waiting up to 30 seconds.
     */
    private void initStatus() {
        mStatusHandler.removeCallbacks(mStatusTask);
        mStatusHandler.post(mStatusTask);
    }

    /**
     * Captures the activity as mContext and loads the contact here, because setContact may need
     * the content resolver and always needs the loader manager. Saved state, when present, takes
     * precedence over the arguments.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mContext = getActivity();
        mIsSupportFavoriteContacts = SoftphoneManager.get(getActivity()).isSupportFavoriteContacts();
        if (savedInstanceState == null) {
            setContact(getArguments() != null ? (Uri)getArguments().getParcelable(EXTRA_CONTACT_URI) : null);
        } else {
            setContact((Uri)savedInstanceState.getParcelable(EXTRA_CONTACT_URI));
        }
    }

    /**
     * Handles the results of the editor and the ringtone picker; cancelled results and other
     * request codes change nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == EDIT_REQUEST && resultCode == Activity.RESULT_OK){
            if (data != null) {
                final String flag = data.getStringExtra(ContactDetailFragment.EXTRA_FLAG);
                // A deleted contact closes the hosting activity. An edited one drops the cached
                // photo so displayImage loads it again, then reruns all queries.
                if (flag != null && flag.equals(ContactDetailFragment.FLAG_DELETED)){
                    getSherlockActivity().finish();
                }else if(flag != null && flag.equals(ContactDetailFragment.FLAG_EDITED)){
                    mImageLoader.forget(mContactUri);
                    setContact(mContactUri);
                }
            }
        } else if (requestCode == CHANGE_RINGTONE && resultCode == Activity.RESULT_OK){
            // Stores the picked ringtone URI on the contact and retitles the ringtone menu items
            // to match.
            Uri uri = data.getData();
            Utils.setPersonalRingtone(getActivity(), uri, mContactUri);
            setChangeRingtoneOptionVisibility();
        }
    }

    /**
     * Saves the contact URI for onActivityCreated and the status text for onCreateView.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(EXTRA_CONTACT_URI, mContactUri);
        outState.putString(EXTRA_STATUS, mStatus.getText().toString());
    }

    /**
     * Menu actions work on the app-account raw contacts in mRtuclientIds. Edit and delete return
     * true to consume the click; the ringtone and favorite actions pass it on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean showMessage = false;
        int menuId = item.getItemId();
        // HashMap values have no fixed order, so this snapshot fixes one order that the names list
        // and the dialog callback share.
        mValues = new ArrayList<RtuClientId>(mRtuclientIds.values());
        if (menuId == R.id.menu_edit_contact) {
            // With exactly one raw contact, its editor opens directly and reports back through
            // EDIT_REQUEST. With any other count, a chooser lists raw display names, and the
            // chosen editor starts without a result, so onActivityResult is not called for it.
            if (mValues.size() == 1) {
                AndroidContactOperations.startRtuClientEditActivityForResult(
                        ContactDetailFragment.this, mValues.get(0).dataId, EDIT_REQUEST);
            } else {
                String [] names = new String[mValues.size()];
                int count = 0;
                for (RtuClientId id: mValues) {
                    names[count++] = id.getRawDisplayName(getActivity());
                }
                AlertDialog.Builder selectConcreteContactBuilder = new AlertDialog.Builder(getActivity());
                selectConcreteContactBuilder.setItems(names,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String dataId = mValues.get(which).dataId;
                                AndroidContactOperations.startRtuClientEditActivity(getActivity(), dataId);
                                dialog.dismiss();
                            }
                        }
                ).create().show();
            }
            showMessage = true;
        } else if (menuId == R.id.menu_delete_contact) {
            // A single raw contact is marked for deletion and the cached display names for its
            // numbers are cleared; the now-empty snapshot then closes the activity below.
            if (mValues.size() == 1) {
                AndroidContactOperations.markToDeleteContact(getActivity(), String.valueOf(mValues.get(0).rawId));
                AndroidContactOperations.clearDisplayNameCacheByNumbers(mAffectedNumbers);
                mValues.remove(0);
                mAffectedNumbers.clear();
            } else {
                String [] names = new String[mValues.size()];
                int count = 0;
                for (RtuClientId id: mValues) {
                    names[count++] = id.getRawDisplayName(getActivity());
                }
                AlertDialog.Builder selectConcreteContactBuilder = new AlertDialog.Builder(getActivity());
                selectConcreteContactBuilder.setItems(names,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The chosen raw contact is marked for deletion and its key is
                                // removed from mRtuclientIds, so later menu actions and the
                                // existence check no longer see it.
                                String rawId = String.valueOf(mValues.get(which).rawId);
                                AndroidContactOperations.markToDeleteContact(getActivity(), rawId);
                                Iterator<Long> iterator = mRtuclientIds.keySet().iterator();
                                // The loop breaks right after removing, so the iterator is never
                                // advanced over the changed map.
                                while (iterator.hasNext()) {
                                    Long key = iterator.next();
                                    if (mValues.get(which).rawId.equals(mRtuclientIds.get(key).rawId)) {
                                        mRtuclientIds.remove(key);
                                        mValues.remove(which);
                                        break;
                                    }
                                }
                                AndroidContactOperations.clearDisplayNameCacheByNumbers(mAffectedNumbers);
                                mAffectedNumbers.clear();
                                dialog.dismiss();
                            }
                        }
                ).create().show();
            }
            // Runs right after the chooser is shown and before any pick, so only the
            // single-contact path can leave the snapshot empty here and finish the activity.
            if (mValues.size() == 0) {
                getActivity().finish();
            }
            showMessage = true;
        } else if (menuId == R.id.menu_change_ringtone) {
            // The picked ringtone arrives in onActivityResult under CHANGE_RINGTONE.
            MusicSelector.startActivityForResult(this, CHANGE_RINGTONE);
        } else if (menuId == R.id.menu_remove_ringtone) {
            // A null URI clears the contact's personal ringtone.
            Uri uri = null;
            Utils.setPersonalRingtone(getActivity(), uri, mContactUri);
            setChangeRingtoneOptionVisibility();
        } else if (menuId == R.id.menu_favorite) {
            // Flips the menu items, writes the starred column on the aggregate contact, then marks
            // each app-account raw contact as edited.
            mFavoriteContactMenuItem.setVisible(false);
            mUnfavoriteContactMenuItem.setVisible(true);
            ContentValues contentValues = new ContentValues();
            contentValues.put("starred", "1");
            getActivity().getContentResolver().update(mContactUri, contentValues, null, null);
            // mValues was refreshed at the top of this method, so every current app-account raw
            // contact is marked.
            for (RtuClientId id : mValues) {
                AndroidContactOperations.markToEditContact(getActivity(), id.rawId);
            }
            showMessage = false;
        } else if (menuId == R.id.menu_unfavorite) {
            mFavoriteContactMenuItem.setVisible(true);
            mUnfavoriteContactMenuItem.setVisible(false);
            ContentValues contentValues = new ContentValues();
            contentValues.put("starred", "0");
            getActivity().getContentResolver().update(mContactUri, contentValues, null, null);
            for (RtuClientId id : mValues) {
                AndroidContactOperations.markToEditContact(getActivity(), id.rawId);
            }
            showMessage = false;
        }
        if (!showMessage) {
            return super.onOptionsItemSelected(item);
        } else {
            return true;
        }
    }

    /**
     * Checks that the app-account contact still exists, then registers mStatusHandler and starts
     * polling; onStop undoes both.
     */
    @Override
    public void onStart() {
        super.onStart();
        checkIfContactExist();
        CorePoller.getInstance(mContext.getApplicationContext()).addHandler(mStatusHandler);
        initStatus();
    }

    /**
     * Closes the screen and opens PhoneActivity when the single app-account data row known here
     * can no longer be read. With zero or several raw contacts in the map, nothing is checked.
     */
    private void checkIfContactExist() {
        /* If contact exist continue, else start PhoneActivity */
        mValues = new ArrayList<RtuClientId>(mRtuclientIds.values());
        if (mValues != null && mValues.size() == 1) {
            RtuClientContact rtuClient = AndroidContactOperations.getRtuClientContact(getActivity(),
                    Uri.parse("content://com.android.contacts/data/" + mValues.get(0).dataId));
            if (rtuClient == null) {
                /* Start PhoneActivity */
                getActivity().finish();
                Intent intent = new Intent(getActivity(), PhoneActivity.class);
                RtuLog.d("startActivity(): ContactDetailFragment: checkIfContactExists() " + intent);
                getActivity().startActivity(intent);
            }
        }
    }

    /**
     * Returns the starred flag last read by the detail loader, so it is false until that loader
     * has delivered.
     */
    private boolean isFavoriteContact() {
        final boolean isFavorite = mIsStarred;
        return isFavorite;
    }

    /**
     * Caches the menu items for later toggling and sets their visibility from current state. The
     * detail and raw contacts loaders invalidate the menu, so this runs again once their data
     * arrives.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.contact_detail_menu, menu);
        mFavoriteContactMenuItem = menu.findItem(R.id.menu_favorite);
        mUnfavoriteContactMenuItem = menu.findItem(R.id.menu_unfavorite);
        mEditContactMenuItem = menu.findItem(R.id.menu_edit_contact);
        mDeleteContactMenuItem = menu.findItem(R.id.menu_delete_contact);
        mChangeRingtoneMenuItem = menu.findItem(R.id.menu_change_ringtone);
        mRemoveRingtoneMenuItem = menu.findItem(R.id.menu_remove_ringtone);
        if (mIsSupportFavoriteContacts) {
            if (isFavoriteContact()) {
                mFavoriteContactMenuItem.setVisible(false);
                mUnfavoriteContactMenuItem.setVisible(true);
            } else {
                mFavoriteContactMenuItem.setVisible(true);
                mUnfavoriteContactMenuItem.setVisible(false);
            }
        } else {
            mFavoriteContactMenuItem.setVisible(false);
            mUnfavoriteContactMenuItem.setVisible(false);
        }
        // Edit, delete and ringtone actions need at least one app-account raw contact.
        if (mRtuclientIds.isEmpty()) {
            mEditContactMenuItem.setVisible(false);
            mDeleteContactMenuItem.setVisible(false);
            mChangeRingtoneMenuItem.setVisible(false);
            mRemoveRingtoneMenuItem.setVisible(false);
        } else {
            mEditContactMenuItem.setVisible(true);
            mDeleteContactMenuItem.setVisible(true);
            // The ringtone entry also needs a phone number on the contact;
            // setChangeRingtoneOptionVisibility then picks its title and decides whether the
            // remove entry shows.
            if (hasPhoneNumber()){
                mChangeRingtoneMenuItem.setVisible(true);
            } else {
                mChangeRingtoneMenuItem.setVisible(false);
            }
            setChangeRingtoneOptionVisibility();
        }
    }

    // At least one phone number should be set for the contact to be able to set the custom ringtone
    private boolean hasPhoneNumber() {
        // Queries the contact row with all columns and parses HAS_PHONE_NUMBER. Any row with a
        // value above zero gives true; a null cursor or no rows gives false.
        boolean hasPhoneNumber = false;
        ContentResolver cr = getActivity().getContentResolver();
        Cursor cur = cr.query(mContactUri, null, null, null, null);
        if (cur != null) {
            try {
                if (cur.getCount() > 0) {
                    while (cur.moveToNext()) {
                        if (Integer.parseInt(cur.getString(
                                cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                            hasPhoneNumber = true;
                            break;
                        }
                    }
                }
            } finally {
                cur.close();
            }
        }
        return hasPhoneNumber;
    }

    /**
     * Maps each loader id to its query. The detail query reads the contact row itself; the others
     * read the contact's data directory filtered by MIME type. The raw contacts query has no
     * selection, so it sees every data row. An unknown id yields null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = null;
        switch (id) {
            case ContactDetailQuery.QUERY_ID:
                cursorLoader = new CursorLoader(getActivity(), mContactUri,
                        ContactDetailQuery.PROJECTION,
                        null,
                        null, null);
                break;
            case ContactAddressQuery.QUERY_ID:
                Uri addressUri = Uri.withAppendedPath(mContactUri, Contacts.Data.CONTENT_DIRECTORY);
                cursorLoader = new CursorLoader(getActivity(), addressUri,
                        ContactAddressQuery.PROJECTION,
                        ContactAddressQuery.SELECTION,
                        null, null);
                break;
            case ContactPhoneQuery.QUERY_ID:
                Uri phoneUri = Uri.withAppendedPath(mContactUri, Contacts.Data.CONTENT_DIRECTORY);
                cursorLoader = new CursorLoader(getActivity(), phoneUri,
                        ContactPhoneQuery.PROJECTION,
                        ContactPhoneQuery.SELECTION,
                        null, null);
                break;
            case ContactCompanyQuery.QUERY_ID:
                Uri companyUri = Uri.withAppendedPath(mContactUri, Contacts.Data.CONTENT_DIRECTORY);
                cursorLoader = new CursorLoader(getActivity(), companyUri,
                        ContactCompanyQuery.PROJECTION,
                        ContactCompanyQuery.SELECTION,
                        null, null);
                break;
            case ContactRawContactsQuery.QUERY_ID:
                Uri rawContactsUri = Uri.withAppendedPath(mContactUri, Contacts.Data.CONTENT_DIRECTORY);
                cursorLoader = new CursorLoader(getActivity(), rawContactsUri,
                        ContactRawContactsQuery.PROJECTION,
                        ContactRawContactsQuery.SELECTION,
                        null, null);
                break;
        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Results that arrive after the contact has been cleared are ignored.
        if (mContactUri == null)
            return;
        switch (loader.getId()) {
            case ContactDetailQuery.QUERY_ID:
                if (data != null && data.moveToFirst()) {
                    final String contactName = data.getString(ContactDetailQuery.DISPLAY_NAME);
                    // The starred column is compared as text, so only the value "1" counts as
                    // starred.
                    mIsStarred = "1".equals(data.getString(ContactDetailQuery.STARRED));
                    if (mContactName != null) {
                        mContactName.setText(contactName);
                    }
                    mLookup = data.getString(ContactDetailQuery.LOOKUP_KEY);
                    if (getActivity() != null) {
                        // Rebuilds the menu so the favorite items reflect the loaded starred flag.
                        getActivity().supportInvalidateOptionsMenu();
                    }
                }
                break;
            case ContactPhoneQuery.QUERY_ID:
                // Hidden until the numbers are known; it is shown again below only when a URL
                // exists and at least one number allows call-cost data.
                mCdrButton.setVisibility(View.GONE);
                // Keyed by number, so a number stored twice yields one row with the label of its
                // last occurrence. Row order follows HashMap iteration, not the cursor.
                HashMap<String, String> numbers = new HashMap<String, String>();
                if (data != null && data.moveToFirst()) {
                    do {
                        final int phoneType = data.getInt(ContactPhoneQuery.TYPE);
                        final String customLabel = data.getString(ContactPhoneQuery.LABEL);
                        final CharSequence phoneLabel = ContactsContract.CommonDataKinds.Phone
                                .getTypeLabel(getResources(), phoneType, customLabel);
                        final String phoneNumber = data.getString(ContactPhoneQuery.PHONE_NUMBER);
                        final Long rawContactsId = data.getLong(ContactPhoneQuery.RAW_CONTACT_ID);
                        // Only numbers of app-account raw contacts are polled, and they start as
                        // offline until a report arrives. This depends on mRtuclientIds, which is
                        // why the raw contacts loader restarts this query.
                        if (mRtuclientIds.get(rawContactsId) != null){
                            mPhones.put(phoneNumber, false);
                        }
                        numbers.put(phoneNumber, phoneLabel.toString());
                        mAffectedNumbers.add(phoneNumber);
                    } while (data.moveToNext());
                }
                // Restarts polling at once, so newly added numbers are queried without waiting for
                // the next round.
                initStatus();

                VendorConfig vendorConfig = VendorConfig.getInstance(getActivity());

                List<PhonesAdapter.Entry> entries = new ArrayList<PhonesAdapter.Entry>();
                boolean cdrUrlRequired = false;
                for (String number : numbers.keySet()) {
                    // The true flag marks the entry as a phone row, which the call-cost click
                    // handler requires.
                    entries.add(mAdapter.new Entry(numbers.get(number), number, true));
                    if (vendorConfig.isCdrEnabledForNumber(number)) {
                        cdrUrlRequired = true;
                    }
                }
                mAdapter.setPhones(entries);
                if (mCdrUrl != null && cdrUrlRequired) {
                    mCdrButton.setVisibility(View.VISIBLE);
                }
                break;
            case ContactCompanyQuery.QUERY_ID:
                // Only the first organization row is shown; an empty company name leaves the
                // company rows empty.
                if (data != null && data.moveToFirst()) {
                    List<PhonesAdapter.Entry> companies = new ArrayList<PhonesAdapter.Entry>();
                    final String company = data.getString(ContactCompanyQuery.COMPANY);
                    if (!TextUtils.isEmpty(company)) {
                        companies.add(mAdapter.new Entry(getString(R.string.company), company));
                    }
                    mAdapter.setCompanies(companies);
                }
                break;
            case ContactRawContactsQuery.QUERY_ID:
                // Collects app-account raw contacts; each newly added one rebuilds the menu and
                // shows the client icon.
                if (data != null && data.moveToFirst()) {
                    do {
                        final long rawContactsId = data.getLong(ContactRawContactsQuery.RAW_CONTACT_ID);
                        final String dataId = data.getString(ContactRawContactsQuery.ID);
                        final String accountType = data.getString(ContactRawContactsQuery.ACCOUNT_TYPE);
                        final String displayName = data.getString(ContactRawContactsQuery.DISPLAY_NAME);
                        final String mimeType = data.getString(ContactRawContactsQuery.MIME_TYPE);
                        final String guid = data.getString(ContactRawContactsQuery.SYNC1);
                        // A data row counts as an RTU client only if all four hold: its account
                        // type equals the app's account_type string, it is a phone row, its
                        // Data.SYNC1 is not the non-RTU marker guid, and its raw contact is not
                        // recorded yet. The last check keeps one entry per raw contact when it has
                        // several phone rows.
                        if ((getString(com.obvovio.mayakmobile.demo.R.string.account_type).equals(accountType))
                                && (mimeType.equals("vnd.android.cursor.item/phone_v2"))
                                && (guid == null || !guid.equals(RtuClientContact.CUSTOM_GUID_FOR_NON_RTU_CONTACT))
                                && (mRtuclientIds.get(rawContactsId) == null)) {
                            mRtuclientIds.put(rawContactsId, new RtuClientId(rawContactsId, dataId, displayName));
                            getSherlockActivity().supportInvalidateOptionsMenu();
                            mRtuClientIcon.setVisibility(View.VISIBLE);
                        }
                    } while (data.moveToNext());
                }
                // Reruns the phone query after mRtuclientIds is filled, because the phone loader
                // started by setContact may have finished before the raw contacts were known.
                getLoaderManager().restartLoader(ContactPhoneQuery.QUERY_ID, null,this);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Returns the larger of the display's height and width in pixels, e.g. 1280 for a 720 by 1280
     * screen.
     */
    private int getLargestScreenDimension() {
        final DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels > dm.widthPixels ? dm.heightPixels : dm.widthPixels;
    }

    /**
     * Decodes a contact photo for the image loader. On Ice Cream Sandwich and later, the full-size
     * display photo is tried first, and a missing display photo or a read error falls through to
     * the thumbnail in the photo directory. Returns null when the fragment is detached or no photo
     * can be read.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private Bitmap loadContactPhoto(Uri uri) {
        if (!isAdded() || getActivity() == null) {
            RtuLog.d("dbg", "isn't added or activity is null");
            return null;
        }
        Bitmap decoded = null;
        final ContentResolver cr = getActivity().getContentResolver();
        if (Utils.hasICS()) {
            try {
                final Uri displayImageUri = Uri.withAppendedPath(uri, Contacts.Photo.DISPLAY_PHOTO);
                RtuLog.d("dbg", "getting DISPLAY_PHOTO: " + displayImageUri.toString());
                InputStream is = cr.openInputStream(displayImageUri);
                // When openInputStream returns null, the method still returns here with null and
                // the thumbnail is not tried.
                if (is != null) {
                    decoded = ListImageLoader.decodeSampledBitmapFromDescriptor(is);
                }
                return decoded;
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            final Uri photoUri = Uri.withAppendedPath(uri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

            InputStream photoDataStream = cr.openInputStream(photoUri);

            if (photoDataStream != null) {
                decoded = ListImageLoader.decodeSampledBitmapFromDescriptor(photoDataStream);
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
            e.printStackTrace();
        }
        return decoded;
    }

    /**
     * This interface defines constants used to query the content provider for
     * details for a particular contact.
     */
    public interface ContactDetailQuery {

        /**
         * Loader id. Every QUERY_ID in this class must be distinct, because onCreateLoader and
         * onLoadFinished switch on it.
         */
        public final static int QUERY_ID = 1;

        @SuppressLint("InlinedApi")
        public final static String[] PROJECTION = buildProjection();

        /**
         * The display-name column depends on the API level. The index constants below follow this
         * array order, so reordering it breaks every getString that uses them.
         */
        static String[] buildProjection() {
            return new String[] {
                Contacts._ID,
                Utils.hasHoneycomb() ? Contacts.DISPLAY_NAME_PRIMARY : Contacts.DISPLAY_NAME,
                Contacts.STARRED,
                Contacts.LOOKUP_KEY
            };
        }

        public static final int ID = 0;

        public static final int DISPLAY_NAME = 1;

        public static final int STARRED = 2;

        public static final int LOOKUP_KEY = 3;
    }

    public interface ContactAddressQuery {
        public final static int QUERY_ID=2;
        /**
         * Selects the contact's structured postal rows by MIME type; the index constants follow
         * this projection order.
         */
        public final static String[] PROJECTION = {
            ContactsContract.CommonDataKinds.StructuredPostal._ID,
            ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,
            ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
            ContactsContract.CommonDataKinds.StructuredPostal.LABEL,
        };

        /**
         * The MIME type is inlined into the selection string, so no selection arguments are
         * passed.
         */
        final static String SELECTION = ContactsContract.Data.MIMETYPE + "='"
                + ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE + "'";

        public static final int ID = 0;

        public static final int ADDRESS = 1;

        public static final int TYPE = 2;

        public static final int LABEL = 3;
    }

    public interface ContactPhoneQuery {
        public final static int QUERY_ID=3;
        /**
         * RAW_CONTACT_ID lets onLoadFinished tell which raw contact each number belongs to.
         */
        public final static String[] PROJECTION = {
                Phone._ID,
                Phone.NUMBER,
                Phone.TYPE,
                Phone.LABEL,
                Phone.RAW_CONTACT_ID
        };

        final static String SELECTION = ContactsContract.Data.MIMETYPE + "='"
                + Phone.CONTENT_ITEM_TYPE + "'";

        public static final int ID = 0;

        public static final int PHONE_NUMBER = 1;

        public static final int TYPE = 2;

        public static final int LABEL = 3;

        public static final int RAW_CONTACT_ID = 4;
    }

    public interface ContactCompanyQuery {
        public final static int QUERY_ID=4;
        public final static String[] PROJECTION = {
            ContactsContract.CommonDataKinds.Organization._ID,
            ContactsContract.CommonDataKinds.Organization.DATA,
        };

        final static String SELECTION = ContactsContract.Data.MIMETYPE + "='"
                + ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE + "'";

        public static final int ID = 0;

        public static final int COMPANY = 1;
    }

    public interface ContactRawContactsQuery {

        /**
         * Id 7 only needs to differ from the other loader ids.
         */
        public final static int QUERY_ID = 7;

        /**
         * No selection: every data row of the contact is returned and filtered in onLoadFinished.
         */
        public final static String SELECTION = null;

        public final static String[] PROJECTION = buildProjection();

        static String[] buildProjection() {
            // Brings the raw contact's account type and Data.SYNC1 into the data rows, so the
            // app-account filter can run on a single cursor; the index constants follow this
            // order.
            return new String[] {
                    ContactsContract.Data._ID,
                    ContactsContract.Data.RAW_CONTACT_ID,
                    ContactsContract.RawContacts.ACCOUNT_TYPE,
                    Utils.hasHoneycomb() ? ContactsContract.Data.DISPLAY_NAME_PRIMARY : ContactsContract.Data.DISPLAY_NAME,
                    ContactsContract.Data.MIMETYPE,
                    ContactsContract.Data.SYNC1,
            };
        }

        public static final int ID = 0;

        public static final int RAW_CONTACT_ID = 1;

        public static final int ACCOUNT_TYPE = 2;

        public static final int DISPLAY_NAME = 3;

        public static final int MIME_TYPE = 4;

        public static final int SYNC1 = 5;
    }

    /**
     * Reacts to softphone events while resumed. A network change shows or hides the call-cost
     * button whenever a URL is configured, regardless of which numbers allow call-cost data;
     * registration or profile updates re-evaluate messaging.
     */
    @Override
    public void onNewEvent(int id, Intent intent) {
        if (id == Constants.EVENT_NETWORK_CHANGED) {
            boolean isNetworkUp = Utils.isNetworkConnected(getActivity());
            if (mCdrButton != null && mCdrUrl != null) {
                mCdrButton.setVisibility(isNetworkUp ? View.VISIBLE : View.GONE);
            }
        } else if (id == Constants.EVENT_REGISTRATION_OK
                || id == Constants.EVENT_RTU_PROFILE_DATA_UPDATED) {
            updateImUi();
        }
    }

    /**
     * Does nothing before the menu exists. With a ringtone set, the entry reads change and the
     * remove entry shows; otherwise it reads set and remove is hidden.
     */
    private void setChangeRingtoneOptionVisibility() {
        if (mChangeRingtoneMenuItem != null) {
            if (isRingtoneSet()) {
                mChangeRingtoneMenuItem.setTitle(R.string.menu_change_ringtone);
                mRemoveRingtoneMenuItem.setVisible(true);
            } else {
                mChangeRingtoneMenuItem.setTitle(R.string.menu_set_ringtone);
                mRemoveRingtoneMenuItem.setVisible(false);
            }
        }
    }

    /**
     * Reads CUSTOM_RINGTONE from the contact row. Any non-null value counts as set, and no row
     * counts as not set.
     */
    private boolean isRingtoneSet() {
        String[] projection = new String[] { ContactsContract.Contacts.CUSTOM_RINGTONE };
        ContentResolver cr = getActivity().getContentResolver();
        Cursor cur = cr.query(mContactUri, projection, null, null, null);
        String ringtone = null;
        if (cur.moveToFirst()) {
            ringtone = cur.getString(0);
        }
        cur.close();
        return ringtone != null;
    }

    /**
     * Identifies one app-account raw contact: its raw contact id, the data row id used to open its
     * editor, and the display name from the data query.
     */
    public static class RtuClientId {
        public final String dataId;
        public final Long rawId;
        public final String displayName;

        public RtuClientId(long _rawId, String _dataId, String _name) {
            dataId = _dataId;
            rawId = _rawId;
            displayName = _name;
        }

        /**
         * Queries the raw contact row for its primary and alternative names. It picks the
         * alternative name only when display-name modes are available and the user setting asks
         * for it, and returns "(null)" when no name is found, so the chooser always gets a string.
         */
        public String getRawDisplayName (Context context) {
            String result = null;
            Uri uriOfRawContact = Uri.withAppendedPath(ContactsContract.RawContacts.CONTENT_URI, String.valueOf(rawId));
            String [] projectionName = new String [] {
                    ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY,
                    ContactsContract.RawContacts.DISPLAY_NAME_ALTERNATIVE };
            Cursor displayName = null;
            try {
                displayName = context.getContentResolver().query(uriOfRawContact, projectionName, null, null, null);
                if (displayName != null && displayName.moveToFirst()) {
                    if (!Utils.isDisplayNameModesAvailable()) {
                        result = displayName.getString(displayName.getColumnIndex(ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY));
                    } else {
                        if (SoftphoneManager.get(context).getSettings().useAlternativeDisplayName()) {
                            result = displayName.getString(displayName.getColumnIndex(ContactsContract.RawContacts.DISPLAY_NAME_ALTERNATIVE));
                        } else {
                            result = displayName.getString(displayName.getColumnIndex(ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY));
                        }
                    }
                }
            } finally {
                Utils.closeCursor(displayName);
            }
            if (result == null) {
                result = "(null)";
            }
            return result;
        }
    }

    /**
     * Backs the details list: phone rows first, then company rows. cdrs runs parallel to phones
     * with one slot per phone row, where null means nothing to show.
     */
    private class PhonesAdapter extends BaseAdapter {

        private List<Entry> phones = new ArrayList<Entry>();
        private List<Entry> cdrs;
        private List<Entry> companies = new ArrayList<Entry>();

        private class ViewHolder {
            TextView header;
            TextView value;
            TextView cdr;
            ImageButton btChat;
            ImageButton btCall;
            ImageButton btVideo;
        }

        class Entry {
            String header;
            String value;
            boolean isPhoneEntry;

            Entry(String header, String value) {
                this(header, value, false);
            }

            Entry(String header, String value, boolean isPhoneEntry) {
                this.header = header;
                this.value = value;
                this.isPhoneEntry = isPhoneEntry;
            }
        }

        /**
         * Replaces the phone rows and resets every call-cost slot. cdrs takes its size from addAll
         * and is then filled with null, because an ArrayList created with only a capacity has size
         * zero and set() on it would fail. A null list is ignored.
         */
        public void setPhones(List<Entry> phones) {
            if (phones == null) {
                return;
            }
            notifyDataSetInvalidated();
            this.phones = phones;
            this.cdrs = new ArrayList<Entry>(phones.size());
            this.cdrs.addAll(phones);
            Collections.fill(this.cdrs, null);
            notifyDataSetChanged();
        }

        /**
         * Writes one call-cost slot. Out-of-range indices, such as company positions, are ignored;
         * the text is stored as the value of a new Entry, and null clears the slot.
         */
        public void setCdrForItem(int index, String cdr) {
            if (cdrs == null || index < 0 || index >= cdrs.size()) {
                return;
            }
            notifyDataSetInvalidated();
            Entry entry = cdr == null ? null : new Entry(cdr, cdr);
            cdrs.set(index, entry);
            notifyDataSetChanged();
        }

        public void setCompanies(List<Entry> companies) {
            if (companies == null) {
                return;
            }
            notifyDataSetInvalidated();
            this.companies = companies;
            notifyDataSetChanged();
        }

        /**
         * Call-cost slots are shown inside phone rows, so they add no rows of their own.
         */
        public int getCount() {
            return phones.size() + companies.size();
        }

        /**
         * Walks phones, then companies, subtracting each list's size. With 2 phones and 1 company,
         * position 2 gives 2-2=0, the first company; position 3 runs past both lists and returns
         * null.
         */
        @Override
        public Object getItem(int position) {
            for (List<Entry> list : new List[]{phones, companies}) {
                if (position < list.size()) {
                    return list.get(position);
                } else {
                    position -= list.size();
                }
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses row views through ViewHolder, so every visibility is reset on each call. Phone
         * rows get call-cost text and call, video and chat buttons; company rows go through
         * prepareView.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(
                        com.obvovio.mayakmobile.demo.R.layout.contact_details_item, parent, false);
                ViewHolder vh = new ViewHolder();
                vh.header = (TextView) convertView.findViewById(com.obvovio.mayakmobile.demo.R.id.contact_detail_header);
                vh.value = (TextView) convertView.findViewById(com.obvovio.mayakmobile.demo.R.id.contact_detail_label);
                vh.cdr = (TextView) convertView.findViewById(com.obvovio.mayakmobile.demo.R.id.contact_cdr_item);
                vh.btChat = (ImageButton) convertView.findViewById(com.obvovio.mayakmobile.demo.R.id.contact_details_chat);
                vh.btCall = (ImageButton) convertView.findViewById(com.obvovio.mayakmobile.demo.R.id.contact_details_call);
                vh.btVideo = (ImageButton) convertView.findViewById(com.obvovio.mayakmobile.demo.R.id.contact_details_video);
                convertView.setTag(vh);
            }
            final ViewHolder vh = (ViewHolder) convertView.getTag();
            final Entry item = (Entry) getItem(position);
            View result = null;
            // The header is hidden for phone rows; prepareView shows it again for the first
            // company row.
            vh.header.setVisibility(View.GONE);
            vh.header.setText(item.header);
            vh.value.setText(item.value);
            vh.cdr.setVisibility(View.GONE);
            // Positions below phones.size() are phone rows and index cdrs directly, because the
            // two lists share indices.
            if (position < phones.size()) {
                if (cdrs.get(position) != null) {
                    vh.cdr.setVisibility(View.VISIBLE);
                    vh.cdr.setText(cdrs.get(position).value);
                }
                if (SoftphoneManager.get(getActivity()).isInstantMessagingAvailable()) {
                    vh.btChat.setVisibility(View.VISIBLE);
                    setPhoneImage(vh.btChat, item.value);
                    vh.btChat.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Chat needs the lookup key from the detail query; before it loads, a
                            // tap does nothing.
                            if (mLookup!=null){
                                Intent imIntent = new Intent(getActivity(), ChatMessageActivity.class);
                                // The chat screen gets the shown name, the lookup key, the number
                                // parsed for messaging and, when one is found, the photo URI; this
                                // screen is then closed.
                                imIntent.putExtra("ru.beldavo.rtuprototype.DisplayName", mContactName.getText());
                                imIntent.putExtra("ru.beldavo.rtuprototype.ContactURI", mLookup);
                                imIntent.putExtra("ru.beldavo.rtuprototype.Phone", Utils.parseImNumber(item.value));
                                Uri uri = AndroidContactOperations.findImageUriForContactByNumber(mContext, item.value);
                                if (uri != null) {
                                    imIntent.putExtra("ru.beldavo.rtuprototype.Thumbnail", uri.toString());
                                }
                                startActivity(imIntent);
                                getActivity().finish();
                            }
                        }
                    });
                } else {
                    vh.btChat.setVisibility(View.GONE);
                }
                vh.btCall.setVisibility(View.VISIBLE);
                vh.btCall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Starts a call to the row's number and closes this screen; the fourth
                        // argument is false here and true for the video button.
                        SoftphoneManager.get(getActivity()).getCallManager().pendingCall(
                                item.value, getActivity(), true, false);
                        getActivity().finish();
                    }
                });
                if (SoftphoneManager.get(getActivity()).videoAvailable()){
                    vh.btVideo.setVisibility(View.VISIBLE);
                    vh.btVideo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            SoftphoneManager.get(getActivity()).getCallManager().pendingCall(
                                    item.value, getActivity(), true, true);
                            getActivity().finish();
                        }
                    });
                } else {
                    vh.btVideo.setVisibility(View.GONE);
                }
                result = convertView;
            } else {
                // Converts the list position into an index among the company rows, e.g. position 3
                // with 2 phone rows gives index 1.
                int count = position - phones.size();
                for (List<Entry> list : new List[]{companies}) {
                    if (count < list.size()) {
                        prepareView(count, vh, item);
                        result = convertView;
                        break;
                    } else {
                        count -= list.size();
                    }
                }
            }
            return result;

        }

        /**
         * Asks CorePoller for the IM login of the digits-only number and sets the chat icon from
         * the answer: an empty login gives the SMS icon, any other login the message icon. The
         * background is set through runOnUiThread, so the listener may be called from any thread.
         */
        private void setPhoneImage(final ImageButton view, final String item) {
            final Activity activity = (Activity)mContext;
            final IMLoginListener listener = new IMLoginListener() {
                @Override
                public void onIMLogin(final String number, final String login) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            view.setBackgroundResource(login.isEmpty()
                                    ? com.obvovio.mayakmobile.demo.R.drawable.ic_sms_grey
                                    : com.obvovio.mayakmobile.demo.R.drawable.ic_message_grey);
                        }
                    });
                }
            };
            // Strips everything except digits, e.g. "+1 (23) 45-6" becomes "123456".
            String number = item.replaceAll("[^0-9]", "");
            ((GenericSoftphoneApplication)activity.getApplication())
                .getCorePoller().getIMLogin(number, listener);
        }

        /**
         * Fills a company row. Only the first one (count 0) shows the header, and all three action
         * buttons are hidden because a recycled view may still show them from a phone row.
         */
        private void prepareView(int count, final ViewHolder vh, final Entry item)
        {
            if (count == 0) {
                vh.header.setVisibility(View.VISIBLE);
                vh.header.setText(item.header);
            } else {
                vh.header.setVisibility(View.GONE);
            }
            vh.value.setText(item.value);
            vh.btChat.setVisibility(View.GONE);
            vh.btCall.setVisibility(View.GONE);
            vh.btVideo.setVisibility(View.GONE);
        }
    }
}
