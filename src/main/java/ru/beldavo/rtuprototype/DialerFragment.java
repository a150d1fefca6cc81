/*
 * Drives a dialpad screen: the keys edit a number field, and each change to that field reruns a
 * contacts query filtered by the typed digits. The result shows the best match, a count with a
 * chooser dialog, or an add-to-contacts shortcut. Most edits also start a cost lookup through the
 * API manager; its result arrives through a callback or the softphone event bus and is shown only
 * while it still matches the field text. onTextChanged keeps mTextNumber equal to the field text,
 * and the insert and delete helpers slice mTextNumber using the field's selection, so they depend
 * on that.
 */
package ru.beldavo.rtuprototype;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import ru.beldavo.rtuprototype.auth.vendor.VendorConfig;
import ru.beldavo.rtuprototype.call.widget.DialpadButton;
import ru.beldavo.rtuprototype.common.Constants;
import ru.beldavo.rtuprototype.common.ListImageLoader;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.connection.generic.CommonApiRequests;
import ru.beldavo.rtuprototype.connection.generic.GenericApiRequests;
import ru.beldavo.rtuprototype.core.ApiManager;
import ru.beldavo.rtuprototype.core.R;
import ru.beldavo.rtuprototype.core.SoftphoneEventListener;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.core.api.ApiRequestBuilder;
import ru.beldavo.rtuprototype.integration.InsertNewContact;

/**
 * Dialer screen fragment that acts as the listener for its own buttons, the number field's text
 * changes, long clicks, the contacts loader, the match-chooser dialog and softphone events.
 */
@SuppressWarnings("ConstantConditions")
public class DialerFragment extends SherlockFragment implements View.OnClickListener, TextWatcher,View.OnLongClickListener, LoaderManager.LoaderCallbacks<Cursor>, DialogInterface.OnClickListener, SoftphoneEventListener {
    private static final String TAG = "DialerFragment";
    private ProgressBar pbCdr;
    ImageButton btDel;
    TextView tvMatchedName, tvMatchedNumber, tvMatchedCount;
    ImageView ivAvatar, ibViewList;
    LinearLayout mMatchContactLayout, llAddToContacts;
    /**
     * Handler on the thread that created the fragment; onResume posts mRestartReloaderTask to it
     * with a delay and onPause removes the pending post.
     */
    Handler mHandler = new Handler();
    /**
     * Reruns the contacts query through onCreateLoader, so the filter uses whatever mTextNumber
     * holds when the task runs, not when it was posted.
     */
    Runnable mRestartReloaderTask = new Runnable() {
        @Override
        public void run() {
            getLoaderManager().restartLoader(ContactsQuery.QUERY_ID, null, DialerFragment.this);
        }
    };
    private EditText mEdNumber;
    /**
     * Last cursor handed to onLoadFinished; fillIntent scans it to attach contact details to a
     * chat intent.
     */
    private Cursor mLoadedCursor;
    private ListImageLoader mImageLoader;
    private DialpadButton mButton1;
    /**
     * Voicemail number stored by updateVoiceMailView; the long-click on key 1 reads it at press
     * time, so a later profile update takes effect without a new listener.
     */
    private String mVoiceMailNumber = "";
    /**
     * Copy of the number field's text, rewritten on every text change; addToText and deleteText
     * cut it using the field selection, and onCreateLoader uses it as the filter.
     */
    private String mTextNumber = "";
    RelativeLayout rlMatchedContact;
    /**
     * Set after a contact is picked in the chooser dialog, so the query restart caused by that
     * pick does not replace the picked row with the first row.
     */
    private boolean selectedFromList = false;
    private TextView tvCdrInfo;
    View vDivider;
    private ContactsAdapter mAdapter;
    private SoftphoneManager mSoftphoneManager;
	/**
	 * Filter for cost responses on the softphone event bus; mEventListener is subscribed with it
	 * in onCreateView and removed in onDestroyView.
	 */
	private final IntentFilter mFilter = new IntentFilter("Api.agnostic.cdr.ACTION.RESPONSE");
	/**
	 * Event-bus route for cost results. An error shows its message, or the default cost error text
	 * when the event carries none and the fragment is attached. A success goes to showCdr, which
	 * drops it unless its number equals the current field.
	 */
	private final SoftphoneEventListener mEventListener = new SoftphoneEventListener() {
		@Override
		public void onNewEvent(final int id, final Intent data) {
			final boolean isError = data.getBooleanExtra("Api.agnostic.common.EXTRA.out.is_error", false);
			if (isError) {
                String err = data.getStringExtra("Api.agnostic.common.EXTRA.out.error_message");
                if (err == null && getActivity() != null) {
                    err = getActivity().getString(R.string.vendor_config_api_cdr_default_error_msg);
                }
				hideCdr(err);
			} else {
                final String number = data.getStringExtra("Api.agnostic.cdr.EXTRA.inout.number");
                final String destination = data.getStringExtra("Api.agnostic.cdr.EXTRA.out.destination");
				final String rate = data.getStringExtra("Api.agnostic.cdr.EXTRA.out.rate");
				showCdr(number, destination, rate);
			}
		}
	};
	/**
	 * Callback route for lookups started by performCdrRequest; the request intent carries the
	 * queried number, so a stale reply can be told apart. Example: the field holds "123" and an
	 * error reply arrives for "12". The error test fails because the numbers differ, so the reply
	 * goes to showCdr, which also drops it since "12" is not "123". Without an attached activity
	 * both cost views are hidden.
	 */
	private final ApiManager.ApiResponseListener mCdrListener = new ApiManager.ApiResponseListener() {
		@Override
		public void onApiRequestFinished(final Intent request, final Intent response) {
			final Activity activity = getActivity();
			// Trimmed the same way performCdrRequest trims the number it sends, so the comparison
			// below lines up.
			final String currentNumber = mEdNumber.getText().toString().trim();
			final String number = request.getStringExtra(GenericApiRequests.PARAM_CDR_NUMBER);
			if (activity != null) {
				if (response.hasExtra(CommonApiRequests.RESPONSE_ERROR_LAYER) && currentNumber.equals(number)) {
					hideCdr(activity.getString(R.string.vendor_config_api_cdr_default_error_msg));
				} else {
					final String area = response.getStringExtra(GenericApiRequests.RESULT_CDR_AREA);
					final String callCost = response.getStringExtra(GenericApiRequests.RESULT_CDR_CALL_COST);
					showCdr(number, area, callCost);
				}
			} else {
				hideCdr(null);
			}
		}

		@Override
		public void onApiRequestTypeNotSupported(final Intent request, final Intent response) {
			// nothing to do
		}
	};

	/**
	 * Always stops the spinner. A null message hides the info line; any other message is shown in
	 * it. Used both to clear cost info and to report failures.
	 */
	private void hideCdr(final String errMsg) {
		pbCdr.setVisibility(View.GONE);
		if (errMsg == null) {
			tvCdrInfo.setVisibility(View.GONE);
		} else {
			tvCdrInfo.setVisibility(View.VISIBLE);
			tvCdrInfo.setText(errMsg);
		}
	}

	/**
	 * A null number is the pending state: it only turns the spinner on, because the equality test
	 * below then fails. A non-null number fills the info line with destination and rate through
	 * the vendor format string, but only while it equals the trimmed field text and the fragment
	 * is attached.
	 */
	private void showCdr(final String number, final String destination, final String rate) {
		if (number == null) {
			pbCdr.setVisibility(View.VISIBLE);
		}
		final String currentNumber = mEdNumber.getText().toString().trim();
		if (currentNumber.equals(number)) {
			if (getActivity() != null) {
				tvCdrInfo.setText(getActivity().getString(R.string.vendor_config_api_cdr_fmt, destination, rate));
				tvCdrInfo.setVisibility(View.VISIBLE);
				pbCdr.setVisibility(View.GONE);
			}
		}
	}

    /**
     * Subscribes the fragment itself to softphone events until onDestroy, builds the chooser
     * adapter and the thumbnail loader, and starts the contacts query before any view exists.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSoftphoneManager = SoftphoneManager.get(getActivity());
        mSoftphoneManager.getEventManager().subscribe(this);
        setHasOptionsMenu(true);
        mAdapter = new ContactsAdapter(getActivity());
        // Thumbnail loader whose decoding goes through loadContactPhotoThumbnail; whatever is
        // passed to displayImage must be a Uri for the cast below.
        mImageLoader = new ListImageLoader(getActivity(), getResources().getDrawable(R.drawable.ic_contact_picture_holo_light)) {
            @Override
            protected Bitmap processBitmap(Object data) {
                Bitmap bitmap = loadContactPhotoThumbnail((Uri) data);
                return bitmap;
            }
        };
        // initLoader reuses an existing loader with this ID across recreation; later text changes
        // use restartLoader instead.
        getLoaderManager().initLoader(ContactsQuery.QUERY_ID, null, this);

    }

    @SuppressWarnings("ConstantConditions")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialer_tab, container, false);


        // The non-commercial notice is hidden when this integer resource is 0.
        if (getResources().getInteger(R.integer.show_noncommercial_text) == 0) {
            View tvNCT = v.findViewById(R.id.tvNCV);
            tvNCT.setVisibility(View.GONE);
        }

        DialpadButton bt0 = (DialpadButton) v.findViewById(R.id.zero);
        bt0.setOnClickListener(this);
        bt0.setOnLongClickListener(this);
        mButton1 = (DialpadButton) v.findViewById(R.id.one);
        mButton1.setOnClickListener(this);
        // The icon is shown by default; updateVoiceMailView later shows or hides it based on the
        // profile's voicemail number.
        mButton1.setVoiceMailIconVisibility(true);
        DialpadButton bt2 = (DialpadButton) v.findViewById(R.id.two);
        bt2.setOnClickListener(this);
        DialpadButton bt3 = (DialpadButton) v.findViewById(R.id.three);
        bt3.setOnClickListener(this);
        DialpadButton bt4 = (DialpadButton) v.findViewById(R.id.four);
        bt4.setOnClickListener(this);
        DialpadButton bt5 = (DialpadButton) v.findViewById(R.id.five);
        bt5.setOnClickListener(this);
        DialpadButton bt6 = (DialpadButton) v.findViewById(R.id.six);
        bt6.setOnClickListener(this);
        DialpadButton bt7 = (DialpadButton) v.findViewById(R.id.seven);
        bt7.setOnClickListener(this);
        DialpadButton bt8 = (DialpadButton) v.findViewById(R.id.eight);
        bt8.setOnClickListener(this);
        DialpadButton bt9 = (DialpadButton) v.findViewById(R.id.nine);
        bt9.setOnClickListener(this);
        DialpadButton bt_star = (DialpadButton) v.findViewById(R.id.star);
        bt_star.setOnClickListener(this);
        DialpadButton bt_pound = (DialpadButton) v.findViewById(R.id.pound);
        bt_pound.setOnClickListener(this);

        btDel = (ImageButton) v.findViewById(R.id.btDel);
        btDel.setOnClickListener(this);
        btDel.setOnLongClickListener(this);
        // Invisible rather than gone keeps its space in the layout; onTextChanged shows it once
        // the field has text.
        btDel.setVisibility(View.INVISIBLE);

        View btCallAudio = v.findViewById(R.id.btCallAudio);
        View btCallVideo = v.findViewById(R.id.btCallVideo);
        View btSendIM = v.findViewById(R.id.btSendIM);
        btCallAudio.setOnClickListener(this);
        btCallVideo.setOnClickListener(this);
        btSendIM.setOnClickListener(this);

        mMatchContactLayout = (LinearLayout) v.findViewById(R.id.matchContactLayout);

        mEdNumber = (EditText) v.findViewById(R.id.edNumber);
        mEdNumber.addTextChangedListener(this);
        // TYPE_NULL keeps the soft keyboard closed, so the field changes only through the dialpad,
        // paste, contact picks and setEditNumber.
        mEdNumber.setInputType(InputType.TYPE_NULL);

        // A long-press on the field or on the match area opens the field's context menu, which
        // offers paste when the clipboard holds a usable number.
        View.OnLongClickListener l = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Activity a = getActivity();
                if (a != null) a.openContextMenu(mEdNumber);
                return true;
            }
        };
        registerForContextMenu(mEdNumber);
        mMatchContactLayout.setOnLongClickListener(l);
        mEdNumber.setOnLongClickListener(l);

        // Loads the profile if none is present yet; performCdrRequest and updateVoiceMailView read
        // profile data later.
        if (mSoftphoneManager.getProfile() == null) {
            mSoftphoneManager.loadProfile();
        }

        llAddToContacts = (LinearLayout) v.findViewById(R.id.llAddToContacts);
        llAddToContacts.setOnClickListener(this);

        rlMatchedContact = (RelativeLayout) v.findViewById(R.id.rlMatchedContact);
        tvMatchedName = (TextView)v.findViewById(R.id.tvMatchedName);
        tvMatchedNumber = (TextView)v.findViewById(R.id.tvMatchedNumber);
        vDivider = (View)v.findViewById(R.id.view1);
        ivAvatar = (ImageView)v.findViewById(R.id.ivAvatar);
        tvMatchedName.setOnClickListener(this);
        tvMatchedNumber.setOnClickListener(this);
        ivAvatar.setOnClickListener(this);

        tvMatchedCount = (TextView)v.findViewById(R.id.tvCount);
        ibViewList = (ImageView)v.findViewById(R.id.ibViewList);
        ibViewList.setOnClickListener(this);
        tvMatchedCount.setOnClickListener(this);

	    tvCdrInfo = (TextView)v.findViewById(R.id.tvCdrInfo);
	    pbCdr = (ProgressBar)(v.findViewById(R.id.pbCdr));
	    // The spinner and the cost line both start hidden.
	    hideCdr(null);
	    // Subscribed here and removed in onDestroyView, so cost events reach only a live view
	    // hierarchy whose widgets hideCdr and showCdr touch.
	    mSoftphoneManager.getEventManager().subscribe(mEventListener, mFilter);
	    return v;
    } // onCreateView

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mSoftphoneManager.getEventManager().unsubscribe(mEventListener);
	}

	/**
	 * Adds the paste item only for plain-text clipboard data. The first item is normalized, then
	 * stripped of every character other than digits, +, * and #, and the item is added only if
	 * something remains. The header shows that cleaned number. The strip step alone turns "+7
	 * (495) 123-45" into "+749512345".
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId() == R.id.edNumber) {
            ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

            if (clipboardManager.hasPrimaryClip() &&
                    clipboardManager.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                ClipData.Item clip = clipboardManager.getPrimaryClip().getItemAt(0);
                CharSequence text = clip.getText();
                if (text != null) {
                    String number = Utils.normalizeNumberForCall(text.toString().trim()).replaceAll("[^0-9\\+\\*#]+","");
                    if (!number.isEmpty()) {
                        menu.setHeaderTitle(number);
                        menu.add(0, R.id.edNumber, 0, R.string.dialer_menu_paste);
                    }
                }
            }
        } else {
            super.onCreateContextMenu(menu, v, menuInfo);
        }
    }

    /**
     * Paste handler. It uses the first clipboard item with the same character strip but without
     * Utils.normalizeNumberForCall, so the pasted text can differ from the menu header.
     * mTextNumber is set first, then the field, with the cursor at the end. A cost lookup follows
     * even when nothing was pasted.
     */
    @SuppressWarnings("ConstantConditions")
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        if (item.getItemId() == R.id.edNumber) {
            result = true;
            ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboardManager.hasPrimaryClip()  &&
                    clipboardManager.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                ClipData.Item clip = clipboardManager.getPrimaryClip().getItemAt(0);
                CharSequence text = clip.getText();
                if (text != null) {
                    String number = text.toString().trim().replaceAll("[^0-9\\+\\*#]+","");
                    mTextNumber = number;
                    mEdNumber.setText(number);
                    mEdNumber.setSelection(number.length());
                }
            }
            performCdrRequest();
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /*
     * Функция обрабатывает нажатие на интерфейсные кнопки
     */
    @Override
    public void onClick(View v) {
        // The matched-contact views replace the field with the shown number. They, digit keys, 0
        // and delete start a CDR lookup; "*" and "#" do not.
        switch (v.getId()) {
            // Copies the matched number into the field with the cursor at the end; an empty match
            // leaves the field as it is, but the lookup still runs.
            case R.id.ivAvatar:
            case R.id.tvMatchedName:
            case R.id.tvMatchedNumber:
                String number = tvMatchedNumber.getText().toString();
                if (!number.isEmpty()) {
                    mEdNumber.setText(number);
                    mEdNumber.setSelection(number.length());
                }
                performCdrRequest();
                break;
            case R.id.one:
                addToText("1");
				performCdrRequest();
                break;
            case R.id.two:
                addToText("2");
				performCdrRequest();
                break;
            case R.id.three:
                addToText("3");
				performCdrRequest();
                break;
            case R.id.four:
                addToText("4");
				performCdrRequest();
                break;
            case R.id.five:
                addToText("5");
				performCdrRequest();
                break;
            case R.id.six:
                addToText("6");
				performCdrRequest();
                break;
            case R.id.seven:
                addToText("7");
				performCdrRequest();
                break;
            case R.id.eight:
                addToText("8");
				performCdrRequest();
                break;
            case R.id.nine:
                addToText("9");
				performCdrRequest();
                break;
            case R.id.star:
                addToText("*");
                break;
            case R.id.zero:
                addToText("0");
                performCdrRequest();
                break;
            case R.id.pound:
                addToText("#");
                break;
            case R.id.btDel:
                deleteText();
				performCdrRequest();
                break;
            case R.id.llAddToContacts:
                // Opens the contact insert screen with the raw field text prefilled as the phone
                // number.
                Intent add = new Intent(getActivity(), InsertNewContact.class).setAction(Intent.ACTION_INSERT); //открываем диалог добавления контакта
                String phone = mEdNumber.getText().toString();
                add.putExtra(ContactsContract.Intents.Insert.PHONE, phone);

                startActivity(add);
                break;
            case R.id.ibViewList:
            case R.id.tvCount: // список совпадений в бд (по номеру)
                // Lists every row of the adapter's current cursor in a dialog; a pick arrives at
                // onClick(DialogInterface, int).
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.search_result));
                builder.setCancelable(true);
                builder.setAdapter(mAdapter, this);
                AlertDialog alert = builder.create();
                alert.show();
                break;
            case R.id.btSendIM:
                openChat();
                break;
            case R.id.btCallAudio:
                performCall(false);
                break;
            case R.id.btCallVideo:
                performCall(true);
                break;
            default:
                break;
        }

        // Checked after every click: when the field equals this fixed service code, trace logging
        // is toggled, an alert reports the new state and the field is cleared.
        if ( mEdNumber.getText().toString().equalsIgnoreCase("*#26011788#") ) {
            if ( !RtuLog.traceEnabled() ) {
                mSoftphoneManager.getReportManager().startTraceLog();
                Utils.showAlert(getActivity(), "Trace enabled!");
            } else {
                Utils.showAlert(getActivity(), "Trace disabled!");
                mSoftphoneManager.getReportManager().stopTraceLog();
            }
            mEdNumber.setText("");
        }
    }

    /**
     * With an empty field the first press only fills in the last called number; addToText ignores
     * null, so nothing changes if there is none. A second press opens the chat for the number
     * shown.
     */
    private void openChat() {
        String phone = mEdNumber.getText().toString();

        if (phone.isEmpty()) {
            String lastCallNumber = mSoftphoneManager.getCallManager().getLastNumber();
            addToText(lastCallNumber);
        }
        else {
            Intent intent = new Intent(getActivity(), ChatMessageActivity.class);
            RtuLog.d("rc-5836", "open chat for: " + phone);
            fillIntent(intent, phone);
            startActivity(intent);
        }
    }

    /**
     * Sets the phone extra, then walks the loaded cursor from the start. At the first row whose
     * number equals the text exactly, it adds the lookup key, display name and thumbnail value.
     * With no match only the phone extra is set. The walk moves the cursor, which stays on the
     * match or past the last row.
     */
    private void fillIntent(Intent intent, String phone) {
        if (intent == null) {
            return;
        }

        if (intent.getExtras() != null) {
            intent.getExtras().clear();
        }

        intent.putExtra("ru.beldavo.rtuprototype.Phone", phone);

        if (mLoadedCursor != null && mLoadedCursor.moveToFirst()) {

            while (!mLoadedCursor.isAfterLast()) {
                if (phone.equals(mLoadedCursor.getString(DialerFragment.ContactsQuery.PHONE))) {
                    RtuLog.d("rc-5836", "set photo_thumbnail_data: " + mLoadedCursor.getString(DialerFragment.ContactsQuery.PHOTO_THUMBNAIL_DATA));

                    intent.putExtra("ru.beldavo.rtuprototype.ContactURI", mLoadedCursor.getString(DialerFragment.ContactsQuery.LOOKUP_KEY));
                    intent.putExtra("ru.beldavo.rtuprototype.DisplayName", mLoadedCursor.getString(DialerFragment.ContactsQuery.DISPLAY_NAME));
                    intent.putExtra("ru.beldavo.rtuprototype.Thumbnail", mLoadedCursor.getString(DialerFragment.ContactsQuery.PHOTO_THUMBNAIL_DATA));

                    return;
                }

                mLoadedCursor.moveToNext();
            }
        }


    }

    /**
     * Same two-step pattern as openChat for an empty field. Otherwise the text goes to the call
     * manager, with fromVideo choosing a video call. When the manager returns true, the field is
     * cleared and the cost info hidden.
     */
    private void performCall(boolean fromVideo) {
        if (mEdNumber.getText().toString().isEmpty()) {
            String lastCallNumber = mSoftphoneManager.getCallManager().getLastNumber();
            addToText(lastCallNumber);
        }
        else {
            boolean call = mSoftphoneManager.getCallManager().pendingCall(mEdNumber.getText().toString(), getActivity(), true, fromVideo);
            if (call) {
				mEdNumber.setText("");
	            hideCdr(null);
            }
        }
    }

	/**
	 * A lookup runs only if the vendor config enables it for the trimmed number and the selected
	 * terminal has an "external_api_cdr_url" parameter; otherwise the cost views are hidden. After
	 * the request is sent, showCdr(null, …) turns the spinner on until a reply arrives. Nothing
	 * happens while detached.
	 */
	private void performCdrRequest() {
		if (getActivity() != null) {
			final String number = mEdNumber.getText().toString().trim();
			final VendorConfig vendorConfig = VendorConfig.getInstance(getActivity());
			if (vendorConfig.isCdrEnabledForNumber(number)) {
				final String url = mSoftphoneManager.getProfileData().findSelectedTerminal().getStringParameter("external_api_cdr_url");
				if (url == null) {
					hideCdr(null);
				} else {
					final ApiRequestBuilder builder = new ApiRequestBuilder(GenericApiRequests.REQUEST_CDR);
					builder.put(GenericApiRequests.PARAM_CDR_URL, url).put(GenericApiRequests.PARAM_CDR_NUMBER, number).request(getActivity(), mCdrListener);
					showCdr(null, null, null);
				}
			} else {
				hideCdr(null);
			}
		}
	}

    /**
     * Removes the character before the cursor, or the whole selection, from mTextNumber and writes
     * the result back. Example: "12345" with the cursor at 3 gives "1245" with the cursor at 2; a
     * selection of 1..3 gives "145" with the cursor at 1. A cursor at 0 with no selection, or an
     * empty field, does nothing.
     */
    private void deleteText() {
        if (!mTextNumber.isEmpty() ) {
            int start = mEdNumber.getSelectionStart();
            int end = mEdNumber.getSelectionEnd();
            if (start == end) {
                if (start == 0)
                    return;
                mTextNumber = mTextNumber.substring(0, start - 1) +
                        mTextNumber.substring(start, mTextNumber.length());
            } else {
                mTextNumber = mTextNumber.substring(0, start) +
                        mTextNumber.substring(end, mTextNumber.length());
            }
            // setText fires onTextChanged, which copies the text back into mTextNumber and
            // restarts the contacts query.
            mEdNumber.setText(mTextNumber);
            if (start != 0) {
                if (start == end)
                    mEdNumber.setSelection(start-1);
                else
                    mEdNumber.setSelection(start);
            } else
                mEdNumber.setSelection(start);
        }
    }

    /**
     * Replaces the current selection, or inserts at the cursor, and moves the cursor past the
     * inserted string. Example: "1245" with the cursor at 2 plus "9" gives "12945" with the cursor
     * at 3. Null is ignored. The slicing assumes mTextNumber equals the field text.
     */
    private void addToText(String string) {
        if (string != null) {
            int start = mEdNumber.getSelectionStart();
            int end = mEdNumber.getSelectionEnd();

            StringBuilder sb = new StringBuilder();
            sb.append(mTextNumber.subSequence(0,start));
            sb.append(string);
            sb.append(mTextNumber.subSequence(end, mTextNumber.length()));
            mEdNumber.setText(sb.toString());
            mEdNumber.setSelection(start+string.length());
        }
    }

    /**
     * Entry point for outside callers: clears the field, inserts the number at position 0 and
     * starts a cost lookup.
     */
    public void setEditNumber(String number) {
        mEdNumber.setText("");
        addToText(number);
        performCdrRequest();
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Every change, including programmatic setText, refreshes mTextNumber, reruns the filtered
     * contacts query and shows the delete key only while the field has text.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        mTextNumber = s.toString();
        getLoaderManager().restartLoader(ContactsQuery.QUERY_ID, null, this);

        if (mTextNumber.length() > 0) {
        	btDel.setVisibility(View.VISIBLE);
        } else {
        	btDel.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A long-press on delete clears the field and the cost info; a long-press on 0 inserts "+" and
     * starts a lookup. Returning true consumes the long click, so the key's short-click action
     * does not also run.
     */
    @Override
    public boolean onLongClick(View v) {
        if (v.getId() == R.id.btDel) {
            mEdNumber.setText("");
			hideCdr(null);
        } else if (v.getId() == R.id.zero) {
            addToText("+");
			performCdrRequest();
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops a pending delayed query restart so it does not run while paused.
        mHandler.removeCallbacks(mRestartReloaderTask);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs only when the fragment is visible to the user and attached.
        if (getUserVisibleHint() && isAdded()) {
            float textSize = getResources().getConfiguration().fontScale;

            //here to resize matchedcontact layout
            if (textSize > 1.21) {
                // Font scales above 1.21 get a 70dp match row, others 60dp.
                mMatchContactLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dipToPixels(getActivity(), 70))); // 70
            } else {
                mMatchContactLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dipToPixels(getActivity(), 60)));
            }

            mTextNumber = mEdNumber.getText().toString();
            // mTextNumber is resynced first so the query restarted 3000 ms later filters by the
            // field's text.
            mHandler.postDelayed(mRestartReloaderTask,3000);
        }
        updateButtons();
        updateVoiceMailView();
    }

    /**
     * Shows or hides the video-call and chat buttons from what the softphone manager reports;
     * skipped while detached or without a view.
     */
    private void updateButtons() {
        if (isAdded() && getView() != null) {
            View btCallVideo = getView().findViewById(R.id.btCallVideo);
            View btSendIm = getView().findViewById(R.id.btSendIM);

            if (!mSoftphoneManager.videoAvailable()) {
                btCallVideo.setVisibility(View.GONE);
            }
            else {
                btCallVideo.setVisibility(View.VISIBLE);
            }

            if (!mSoftphoneManager.isInstantMessagingAvailable()) {
                btSendIm.setVisibility(View.GONE);
            }
            else {
                btSendIm.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Column 4 holds a thumbnail URI on Honeycomb and later but a contact ID on older systems. On
     * those systems the photo URI is built from the contacts URI plus that ID and the photo
     * directory. A missing photo gives null, and so does a detached fragment.
     */
    private Bitmap loadContactPhotoThumbnail(Uri photoData) {
        Bitmap bitmap = null;
        if (!isAdded() || (getActivity() == null)) {
            return null;
        }

        try {
            photoData = Utils.hasHoneycomb() ? photoData : Uri.withAppendedPath(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, photoData.toString()), ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
            InputStream is = getActivity().getContentResolver().openInputStream(photoData);
            bitmap = ListImageLoader.decodeSampledBitmapFromDescriptor(is);
        } catch (FileNotFoundException fnfe) {
            // No photo found for this contact
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /* Контакты в телефонной книге*/

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Builds the phone-rows query filtered by mTextNumber through the filter URI; the
        // unfiltered URI is used only when mTextNumber is null. Any other ID logs an error and
        // returns null.
        CursorLoader cursorLoader;

        switch (id) {
            case ContactsQuery.QUERY_ID:
                final Uri contentUri;
                if (mTextNumber == null) {
                    contentUri = ContactsQuery.CONTENT_URI;
                } else {
                    contentUri = Uri.withAppendedPath(ContactsQuery.FILTER_URI, Uri.encode(mTextNumber));
                }

                cursorLoader = new CursorLoader(getActivity(),
                        contentUri, ContactsQuery.PROJECTION, ContactsQuery.SELECTION, null, ContactsQuery.SORT_ORDER);
                break;
            default:
                Log.e(TAG, "onCreateLoader - incorrect ID provided (" + id + ")");
                cursorLoader = null;
                break;
        }

        return cursorLoader;
    }

    /**
     * Sets the match area from the row count and the field text. No rows and an empty field hide
     * both views; no rows with text show only add-to-contacts. Rows with text show the matched
     * row, plus the divider, count and list button when there are several rows and position is -1.
     * The shown row is the first for -1, otherwise the picked position.
     */
    @SuppressWarnings("ConstantConditions")
    private void checkData(Cursor data, int position) {
        /*
         * Если
         * 1) data.count = 0 (или data is null) и номер пустой -> не показываем
         * 2) data.count = 0 (или data is null) и номер есть -> показываем только llAddToContacts
         * 3) data.count = 1 и номер есть -> показываем только rlMatchedContact
         * 4) data.count > 1 и номер есть -> показываем rlMatchedContact и кнопочку списка
         */
        mAdapter.swapCursor(data);

        int dataSize = 0;
        if (data != null) {
            dataSize = data.getCount();
        }

        tvMatchedCount.setText(String.valueOf(dataSize));

        if (dataSize == 0 && !mTextNumber.isEmpty()) { // показываем только кнопочку добавления контакта
            rlMatchedContact.setVisibility(View.GONE);
            llAddToContacts.setVisibility(View.VISIBLE);
        } else if (dataSize == 0 && mTextNumber.isEmpty()) {
            rlMatchedContact.setVisibility(View.GONE);
            llAddToContacts.setVisibility(View.GONE);
        } else if (dataSize > 0 && !mTextNumber.isEmpty()) {
            rlMatchedContact.setVisibility(View.VISIBLE);
            llAddToContacts.setVisibility(View.GONE);
            if (dataSize != 1 && position == -1) {
                vDivider.setVisibility(View.VISIBLE);
                tvMatchedCount.setVisibility(View.VISIBLE);
                ibViewList.setVisibility(View.VISIBLE);
            } else {
                vDivider.setVisibility(View.INVISIBLE);
                tvMatchedCount.setVisibility(View.GONE);
                ibViewList.setVisibility(View.GONE);
            }

            if (position == -1) {
                data.moveToFirst();
            } else if (data.getCount() >= position) {
                data.moveToPosition(position);
            }
            
            String mAvatarUrl = data.getString(ContactsQuery.PHOTO_THUMBNAIL_DATA);
            String name = data.getString(ContactsQuery.DISPLAY_NAME);
            String phone = data.getString(ContactsQuery.PHONE);

            if (mAvatarUrl != null) {
                mImageLoader.displayImage(Uri.parse(mAvatarUrl), ivAvatar);
            } else {
                mImageLoader.displayImage(null, ivAvatar);
            }

            if (name != null && !name.isEmpty()) {
                tvMatchedName.setText(name);
            } else {
                tvMatchedName.setText("");
            }

            if (phone != null && !phone.isEmpty()) {
                tvMatchedNumber.setText(phone);
            } else {
                tvMatchedNumber.setText("");
            }
        } else {
            // Reached when rows exist but the field is empty.
            RtuLog.e(TAG,"contacts load failed");
            rlMatchedContact.setVisibility(View.GONE);
            llAddToContacts.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case ContactsQuery.QUERY_ID:
                // Unless a dialog pick just set the text, each finished query refreshes the match
                // area from the first row. The pick already called checkData with its own
                // position, so skipping here keeps that row shown. Either way the cursor is kept
                // for fillIntent.
                if (selectedFromList) { // в поле был введен номер и мы нашли совпадение (то есть избрали контакт)
                    selectedFromList = false;
                } else {
                    checkData(data, -1);
                }
                mLoadedCursor = data;

                
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case ContactsQuery.QUERY_ID:
                // Detaches the cursor from the adapter when the loader is reset, so the adapter
                // stops reading it.
                mAdapter.swapCursor(null);
                break;
        }
    }

    /**
     * Resolves the theme's preferred list-row height to pixels using the default display metrics.
     */
    private int getListPreferredItemHeight() {
        final TypedValue typedValue = new TypedValue();

        // Resolve list item preferred height theme attribute into typedValue
        getActivity().getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, typedValue, true);

        final DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        return (int) typedValue.getDimension(metrics);
    }

    /**
     * Dialog pick: moves the adapter cursor to the chosen row, puts its number in the field,
     * starts a lookup, shows that row without the list controls and sets selectedFromList. setText
     * has already restarted the query, whose result is delivered later; the flag makes
     * onLoadFinished skip checkData that once. An empty number skips all of this.
     */
    @Override // при выборе результатов из списка совпадений по номеру
    public void onClick(DialogInterface dialog, int which) {
        Cursor data = mAdapter.getCursor();
        if (data != null && data.getCount() >= which) {
            data.moveToPosition(which);

            String phone = data.getString(ContactsQuery.PHONE);
            if (!phone.isEmpty()) {
                mEdNumber.setText(phone);
                mEdNumber.setSelection(phone.length());
                performCdrRequest();
                checkData(data,which);
                selectedFromList = true;
            }
        }
    }

    @Override
    public void onNewEvent(final int eventId, final Intent eventData) {
        // Registration success and profile-data updates refresh the voicemail key and the call
        // buttons, but only once the linphone connection reports started; other events are
        // ignored.
        switch (eventId) {
            case Constants.EVENT_REGISTRATION_OK:
            case Constants.EVENT_RTU_PROFILE_DATA_UPDATED:
                if (mSoftphoneManager.getLinphoneConnection().isLinphoneStarted()) {
                    updateVoiceMailView();
                    updateButtons();
                }
                break;
            default:
                /* ignore */
        }
    }

    /**
     * Применить к кнопке значение voice mail
     */
    private void updateVoiceMailView() {
        // With a voicemail number, key 1 shows its icon and gets a long-press that places an audio
        // call to that number. Without one, the icon is hidden and the stored number cleared.
        String voiceMail = mSoftphoneManager.getProfileData().getVoicemailNumber();
        if (mButton1 != null) {
            if (!TextUtils.isEmpty(voiceMail)) {
                mButton1.setVoiceMailIconVisibility(true);
                mVoiceMailNumber = voiceMail;
                mButton1.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        mSoftphoneManager.getCallManager().pendingCall(mVoiceMailNumber, getActivity(), false, false);

                        return true;
                    }
                });
            } else {
                mButton1.setVoiceMailIconVisibility(false);
                mVoiceMailNumber = "";
            }
        }
    }

	@Override
	public void onDestroy() {
		// Unsubscribes before calling super, pairing with the subscription made in onCreate.
		mSoftphoneManager.getEventManager().unsubscribe(this);
		super.onDestroy();
	}

    /* Список совпадений по номеру*/
    @SuppressWarnings("ALL")
    private class ContactsAdapter extends CursorAdapter implements SectionIndexer {
        private LayoutInflater mInflater; // Stores the layout inflater
        private AlphabetIndexer mAlphabetIndexer; // Stores the AlphabetIndexer instance

        /**
         * Starts with no cursor; the indexer gets its cursor through swapCursor. The section
         * alphabet string depends on the API level.
         */
        public ContactsAdapter(Context context) { // Instantiates a new Contacts Adapter.
            super(context, null, 0);

            mInflater = LayoutInflater.from(context);

            String alphabet;

            if (Utils.hasJellyBeanMR2()) {
                alphabet = context.getString(R.string.alphabet);
            } else {
                alphabet = context.getString(R.string.alphabet_old);
            }

            // Indexes column SORT_KEY (5) of the projection.
            mAlphabetIndexer = new AlphabetIndexer(null, ContactsQuery.SORT_KEY, alphabet); // This is used to transform names between sort key and display values.
        }

        @Override
        public View newView(Context context, final Cursor cursor, ViewGroup parent) {
            // Builds the row layout and caches its three views in a holder; bindView only refills
            // them, so recycled rows skip the view lookups.
            final View itemLayout = mInflater.inflate(R.layout.dialer_contact_selector, parent, false);

            // Creates a holder for the view

            final ViewHolder holder = new ViewHolder();
            holder.name = (TextView) itemLayout.findViewById(R.id.tvName);
            holder.number = (TextView) itemLayout.findViewById(R.id.tvNumber);

            holder.name.setEllipsize(TextUtils.TruncateAt.END);
            holder.number.setEllipsize(TextUtils.TruncateAt.END);

            holder.avatar = ((ImageView) itemLayout.findViewById(R.id.ivAvatar));
            itemLayout.setTag(holder); // Stores the resourceHolder in the view layout. This allows recycling the underlying ImageView

            return itemLayout; // Returns the item layout for this view
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final ViewHolder holder = (ViewHolder) view.getTag();

            // Columns are read by the ContactsQuery index constants; the thumbnail value goes to
            // the image loader, whose processBitmap override in this fragment decodes it.
            String imageUrl = cursor.getString(ContactsQuery.PHOTO_THUMBNAIL_DATA);
            String name = cursor.getString(ContactsQuery.DISPLAY_NAME);
            String number = cursor.getString(ContactsQuery.PHONE);

            holder.name.setText(name);
            holder.number.setText(number);
            if (imageUrl != null) { // Loads the thumbnail image pointed to by the media thumbnail URI in the cursor's thumbnail column

                mImageLoader.displayImage(Uri.parse(imageUrl), holder.avatar);
            } else {
                mImageLoader.displayImage(null, holder.avatar);
            }
        }

        @Override
        public Cursor swapCursor(Cursor newCursor) { // Sets a new cursor as the data source and returns the old cursor.
            // Points the indexer at the same cursor before the base class swaps it in, so sections
            // and rows stay in step.
            mAlphabetIndexer.setCursor(newCursor);
            return super.swapCursor(newCursor);
        }

        @Override
        public int getCount() { // Returns 0 if there is no Cursor.
            return getCursor() == null ? 0 : super.getCount();
        }

        @Override
        public Object[] getSections() { // Required for SectionIndexer interface. Returns the section names from the AlphabetIndexer.
            return mAlphabetIndexer.getSections();
        }

        @Override
        public int getPositionForSection(int sectionIndex) { // Required for SectionIndexer interface
            return getCursor() == null ? 0 : mAlphabetIndexer.getPositionForSection(sectionIndex);
        }

        @Override
        public int getSectionForPosition(int position) { // Required for SectionIndexer interface
            return getCursor() == null ? 0 : mAlphabetIndexer.getSectionForPosition(position);
        }

        /**
         * Per-row cache of the row's views, stored as the row's tag.
         */
        private class ViewHolder {
            TextView name;
            TextView number;
            ImageView avatar;
        }
    }

    /**
     * The column indexes below must follow the order of PROJECTION; QUERY_ID is the loader ID, not
     * a column.
     */
    public interface ContactsQuery {
        /*
         * The column index for the _ID column
         */
        final static int ID = 0;
        /*
         * The column index for the LOOKUP_KEY column
         */
        final static int LOOKUP_KEY = 1;
        /*
         * The column index for the DISPLAY_NAME column
         */
        final static int DISPLAY_NAME = 2;
        /*
         * The column index for the NUMBER column
         */
        final static int PHONE= 3;
        /*
         * The column index for the PHOTO_THUMBNAIL_DATA column
         */
        final static int PHOTO_THUMBNAIL_DATA = 4;
        /*
         * The query ID
         */
        final static int QUERY_ID = 1;
        /*
         * The column index for the sort key column
         */
        final static int SORT_KEY = 5;
        /*
         * The URI used to access contact data.
         */
        final static Uri CONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        /*
         * The filter URI used to access contact data.
         */
        final static Uri FILTER_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI;

        /*
         * Only rows with a non-empty display name
         */
        @SuppressLint("InlinedApi")
        final static String SELECTION = (Utils.hasHoneycomb() ? ContactsContract.Contacts.DISPLAY_NAME_PRIMARY : ContactsContract.Contacts.DISPLAY_NAME) + "<>''";

        /*
         * Sort order
         */
        @SuppressLint("InlinedApi")
        static final String SORT_ORDER = Utils.hasHoneycomb() ? ContactsContract.Contacts.SORT_KEY_PRIMARY : ContactsContract.Contacts.DISPLAY_NAME;

        /**
         * This order fixes the index constants above. Column 4 is the thumbnail URI on Honeycomb
         * and later but the contact ID before it, which loadContactPhotoThumbnail handles. Column
         * 5 is the sort column itself, read by the alphabet indexer.
         */
        @SuppressLint("InlinedApi")
        static final String[] PROJECTION = { // selects a projection based on the Android version
                ContactsContract.CommonDataKinds.Phone._ID, // 0
                ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY, // 1
                Utils.hasHoneycomb() ? ContactsContract.Contacts.DISPLAY_NAME_PRIMARY : ContactsContract.Contacts.DISPLAY_NAME, // 2
                ContactsContract.CommonDataKinds.Phone.NUMBER, // 3
                Utils.hasHoneycomb() ? ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI : ContactsContract.CommonDataKinds.Phone.CONTACT_ID, // 4
                SORT_ORDER // 5
        };
    }
}
