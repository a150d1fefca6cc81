/*
 * Shows a combined, newest-first history of calls and instant-message conversations, and lets the
 * user select entries and delete them. Every refresh goes through recreateAdapter, which starts a
 * worker thread running `runnable`. The worker copies calls from the call manager and the last
 * message of each conversation from the IM provider, and fills in contact details. It then merges
 * entries for the same contact so only the newest remains, sorts the list, and posts it to the
 * adapter on the UI thread. mItems is the lock shared by the worker and the removal searches. A
 * small state machine in applyState sets the flags that the options menu and the selection bar
 * read.
 */
package ru.beldavo.rtuprototype;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.obvovio.rtu.im.db.IMProviderHelper;
import com.obvovio.rtu.im.poll.CorePoller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.linphone.core.CallDirection;

import ru.beldavo.rtuprototype.common.CallLogAdapter;
import ru.beldavo.rtuprototype.common.Constants;
import ru.beldavo.rtuprototype.common.HoloUtils;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.core.R;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.core.misc.CustomCallLog;
import ru.beldavo.rtuprototype.model.AndroidContactOperations;
import ru.beldavo.rtuprototype.model.db.OnDBActionListener;

/**
 * Passed to the adapter and, through mOnDBActionListener, to removeRecords, and registered as the
 * call manager's refresh listener in onCreate, so the DB and refresh callbacks below arrive on
 * this instance.
 */
public class CallLogFragment extends SherlockFragment implements OnDBActionListener, OnNeedToRefreshCallLogListListener {
	private RelativeLayout mSelectAllButtonLayout;
	private Button mSelectAllButton;
	private Button mCancelButton;

	private View mSelectAllCheckBoxPlaceHolder;
	private CheckBox mSelectAllCheckBox;

	/**
	 * Two flags. Index 0 is set to true in onCreate and again through checkItem in onCreateView.
	 */
	private boolean[] mItemsChecked = new boolean[2];

	/**
	 * Entries picked for deletion. Select-all replaces this field with a new copy of the adapter's
	 * list, so a reference taken earlier from getCheckedItemsList no longer points at the current
	 * selection.
	 */
	private ArrayList<CustomCallLog> mCheckedItemsList = new ArrayList<CustomCallLog>();

	private ListView mLvCallLogs;

	/**
	 * Kept as a field so the anonymous Runnable in findElementsAndRemove can pass the fragment,
	 * since `this` there would be the Runnable.
	 */
	private OnDBActionListener mOnDBActionListener = this;

	/**
	 * STATE_EMPTY and STATE_SHOW_LIST are the two normal states; applyNormalState picks between
	 * them by whether the adapter has items. STATE_SELECT and STATE_ITEM_SELECTED are the edit
	 * modes, and only STATE_ITEM_SELECTED shows the delete action.
	 */
	public static final int STATE_EMPTY = 0;
	public static final int STATE_SHOW_LIST = 1;
	public static final int STATE_SELECT = 2;
	public static final int STATE_ITEM_SELECTED = 3;
	private int mCurrentState = STATE_SHOW_LIST;
	/**
	 * Set when a state change happens while no activity is attached, so the next applyState
	 * invalidates the menu even if the state is unchanged.
	 */
	private boolean mNeedReapplyState;

	/**
	 * Written by applyState and read when the menu is built or prepared, so they take effect only
	 * after invalidateOptionsMenu.
	 */
	private boolean mIsPhoneMenuGroupVisible;
	private boolean mIsAddContactActionVisible;
	private boolean mIsDeleteActionVisible;
	private boolean mIsSelectOptionMenuVisible;
	private boolean mIsCancelOptionMenuVisible;

	private LinearLayout llCallLogSelectbar;

	/**
	 * Key of the string set of viewed call IDs read by restoreViewedCallLogs from the default
	 * shared preferences.
	 */
	public static final String CALLS = "calllogs";
	public static final String APP_PREFERENCES = "viewedcalls";
	private CallLogAdapter mCallLogAdapter;
	private SoftphoneManager mSoftphoneManager;
	private ProgressBar mProgress;
	/**
	 * mItems is the merged list and the lock for each worker run; the worker hands this same list
	 * object to the adapter. mCalls and mMessages are rebuilt from their sources at the start of
	 * every run.
	 */
	private List<CustomCallLog> mItems = new ArrayList<CustomCallLog>();
	private List<CustomCallLog> mCalls = new ArrayList<CustomCallLog>();
	private List<CustomCallLog> mMessages = new ArrayList<CustomCallLog>();
	private PhoneActivity phoneActivity;
	/**
	 * Static, so all instances share it: each onCreate replaces it, and onDestroy clears it only
	 * when it still belongs to the fragment being destroyed, which keeps a newer fragment's
	 * observer in place.
	 */
	private static MyContentObserver mObserver;
	private Handler mHandler = new Handler();
	/**
	 * The latest worker; recreateAdapter interrupts it before starting a new one.
	 */
	private Thread mergeThread;

	private volatile boolean needRestart = false;
	/**
	 * Written by the worker during the merge, and read and cleared by the worker before it posts.
	 */
	private boolean hasNewCallsOrMessages = false;

	/**
	 * The whole run holds the mItems lock, so a worker started while another runs waits until that
	 * one returns. Thread.interrupted() clears the flag, which is why the helpers call interrupt()
	 * again when they give up. For example, if setMessages sees an interrupt, it sets the flag
	 * again and returns, and the check right after it sees the flag and returns before mItems is
	 * touched.
	 */
	private Runnable runnable = new Runnable() {
		public void run() {
			synchronized (mItems) {
				RtuLog.i("Trying to update messages, thread " + Thread.currentThread().getId() + " started");
				setCalls();
				setMessages();
				if (Thread.interrupted()) {
					RtuLog.i("Thread " + Thread.currentThread().getId() + " can't update messages, it was interrupted (1)");
					return;
				} else {
					initContacts();
					// The order matters: calls are added first and restoreViewedCallLogs runs over
					// them alone, messages are added next, mergeCalls then removes superseded
					// entries from mItems, and the sort puts the newest first.
					mItems.clear();
					mItems.addAll(mCalls);
					restoreViewedCallLogs();
					mItems.addAll(mMessages);
					mergeCalls();
					Collections.sort(mItems, CustomCallLog.DESCENDING_COMPARATOR);
					if (Thread.interrupted()) {
						RtuLog.i("Thread " + Thread.currentThread().getId() + " can't update messages, it was interrupted (2)");
						return;
					} else {
						// The icon gets the value that this worker's merge set.
						final boolean hasNew = hasNewCallsOrMessages;
						hasNewCallsOrMessages = false;
						// The adapter and the recent icon belong to the UI, so both updates run on
						// the UI thread.
						phoneActivity.runOnUiThread(new Runnable() {
							public void run() {
								mCallLogAdapter.setItems(mItems);
								phoneActivity.updateRecentIcon(hasNew);
							}
						});
						RtuLog.i("Successfully updated messages, thread " + Thread.currentThread().getId() + " finished");
					}
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers this fragment to receive onNeedToRefreshCallLogList from the call manager;
		// onDestroy removes it only if it is still the registered listener.
		mSoftphoneManager = SoftphoneManager.get(getActivity());
		mSoftphoneManager.getCallManager().setOnNeedToRefreshCallLogListListener(this);

		for (int i = 0; i < mItemsChecked.length; i++) {
			mItemsChecked[i] = false;
		}

		mItemsChecked[0] = true;
		// The Handler binds to the thread running onCreate, which is the main thread, so the
		// observer's onChange is delivered there.
		Handler handler = new Handler();
		mObserver = new MyContentObserver(handler, (Context) getActivity(), this);
	}

	/**
	 * Inflates the menu, then applies the add-contact and delete visibility last set by
	 * applyState, changing an item only when it differs.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.call_log_menu, menu);
		MenuItem actionItem = menu.findItem(R.id.menu_add_contact);
		if (actionItem != null && mIsAddContactActionVisible != actionItem.isVisible()) {
			actionItem.setVisible(mIsAddContactActionVisible);
		}
		actionItem = menu.findItem(R.id.menu_remove_log);
		if (actionItem != null && mIsDeleteActionVisible != actionItem.isVisible()) {
			actionItem.setVisible(mIsDeleteActionVisible);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Enters selection mode with nothing checked yet.
		case (R.id.item_remove_log):
			applyState(CallLogFragment.STATE_SELECT);
			mCallLogAdapter.notifyDataSetChanged();
			mLvCallLogs.refreshDrawableState();
			break;
		case (R.id.item_cancel_log):
			applyNormalState();
			mCallLogAdapter.notifyDataSetChanged();
			clearCheckedList();
			break;
		// clearCheckedList must run after findElementsAndRemove, because the removal searches read
		// mCheckedItemsList synchronously at its start.
		case (R.id.menu_remove_log):
			applyNormalState();
			findElementsAndRemove(true);
			mCallLogAdapter.notifyDataSetChanged();
			clearCheckedList();
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Runs after each invalidateOptionsMenu from applyState and applies the phone group and the
	 * select and cancel flags.
	 */
	public void onPrepareOptionsMenu(Menu menu) {
		menu.setGroupVisible(R.id.phone_menu_group, mIsPhoneMenuGroupVisible);
		HoloUtils.setMenuItemVisible(menu, R.id.item_remove_log, mIsSelectOptionMenuVisible);
		HoloUtils.setMenuItemVisible(menu, R.id.item_cancel_log, mIsCancelOptionMenuVisible);
	}

	public void onActivityCreated(Bundle savedInstance) {
		super.onActivityCreated(savedInstance);
		phoneActivity = (PhoneActivity) getActivity();
		// The adapter must exist before recreateAdapter, because the worker's UI post calls
		// setItems on it, and phoneActivity must already be set, because the worker queries
		// through it. mLvCallLogs comes from onCreateView, which runs earlier.
		mCallLogAdapter = new CallLogAdapter(phoneActivity, this, 0);
		recreateAdapter();
		mLvCallLogs.setAdapter(mCallLogAdapter);
		applyNormalState();
		setHasOptionsMenu(true);
	}

	/**
	 * Releases what this instance registered and interrupts a running worker, which then stops at
	 * its next check without posting to the adapter.
	 */
	public void onDestroy() {
		RtuLog.i("messages: CallLogFragment " + this + " destroyed");
		super.onDestroy();
		if (mSoftphoneManager.getCallManager().getOnNeedToRefreshCallLogListListener() == this) {
			mSoftphoneManager.getCallManager().setOnNeedToRefreshCallLogListListener(null);
		}
		if (mObserver != null && mObserver.callLogFragment == this) {
			mObserver = null;
		}
		if (mergeThread != null && mergeThread.isAlive()) {
			mergeThread.interrupt();
			RtuLog.i("Interrupt messages thread " + mergeThread.getId());
		}
	}

	/**
	 * Reloads the list on each resume and registers the message observer; onPause unregisters it,
	 * so changes made while paused are picked up only by this reload.
	 */
	public void onResume() {
		RtuLog.i("messages: CallLogFragment " + this + " resumed");
		super.onResume();
		recreateAdapter();
		applyNormalState();
		IMProviderHelper.registerMessagesObserver(phoneActivity, true, mObserver);
	}

	/**
	 * When the hint turns false while the view is visible, any selection is dropped and the normal
	 * state restored.
	 */
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		if (isVisible() && !isVisibleToUser && isInEditMode()) {
			exitEditMode();
			mCallLogAdapter.notifyDataSetChanged();
		}
	}

	public void onPause() {
		RtuLog.i("messages: CallLogFragment " + this + " paused");
		super.onPause();
		IMProviderHelper.unregisterObserver(phoneActivity, mObserver);
		if (!getUserVisibleHint() && isInEditMode()) {
			exitEditMode();
			mCallLogAdapter.notifyDataSetChanged();
		}
	}

	public void onStart() {
		RtuLog.i("messages: CallLogFragment " + this + " started");
		super.onStart();
		RtuLog.i("CallLogFragment: show CallLog fragment");
	}

	/**
	 * Starts a refresh only while the fragment is added, because the worker uses phoneActivity and
	 * the adapter.
	 */
	public void update() {
		if (isAdded()) {
			recreateAdapter();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(com.obvovio.mayakmobile.demo.R.layout.call_log_tab, container, false);
		mLvCallLogs = (ListView) v.findViewById(com.obvovio.mayakmobile.demo.R.id.lvCallLog);
		mSelectAllButtonLayout = (RelativeLayout) v.findViewById(com.obvovio.mayakmobile.demo.R.id.selectAllButtonLayout);
		mSelectAllButton = (Button) v.findViewById(com.obvovio.mayakmobile.demo.R.id.selectAllButton);
		mSelectAllCheckBoxPlaceHolder = (View) v.findViewById(com.obvovio.mayakmobile.demo.R.id.selectAllCheckBoxPlaceHolder);
		mCancelButton = (Button) v.findViewById(com.obvovio.mayakmobile.demo.R.id.cancelButton);
		mProgress = (ProgressBar) v.findViewById(com.obvovio.mayakmobile.demo.R.id.callLogProgress);

		llCallLogSelectbar = (LinearLayout) v.findViewById(com.obvovio.mayakmobile.demo.R.id.llCallLogSelectbar);
		// The selection bar starts hidden; setChooseLogsOptionsVisibility shows it in the edit
		// states.
		llCallLogSelectbar.setVisibility(View.GONE);

		mCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				clearCheckedList();
				applyNormalState();
				mCallLogAdapter.notifyDataSetChanged();
				llCallLogSelectbar.setVisibility(View.GONE);
			}
		});

		mSelectAllCheckBox = (CheckBox) v.findViewById(com.obvovio.mayakmobile.demo.R.id.selectAllCheckBox);
		// Checking the box selects every item the adapter holds and shows the delete action.
		// Unchecking does nothing here; the select-all button and clearCheckedList empty the list
		// themselves.
		mSelectAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mCheckedItemsList.clear();
					mCheckedItemsList = new ArrayList(mCallLogAdapter.getItemsList());
					applyState(STATE_ITEM_SELECTED);
				}
			}
		});

		// Forwards taps on the area around the box to the select-all button, so both toggle the
		// same way.
		mSelectAllCheckBoxPlaceHolder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mSelectAllButton.performClick();
			}
		});

		// Toggles select-all. If the box is checked: state goes to STATE_SELECT, the box is
		// unchecked, and the list is cleared. If it is unchecked: the box is checked, and the
		// listener above copies all items and applies STATE_ITEM_SELECTED.
		mSelectAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSelectAllCheckBox.isChecked()) {
					applyState(STATE_SELECT);
				}

				mSelectAllCheckBox.setChecked(!mSelectAllCheckBox.isChecked());

				if (!mSelectAllCheckBox.isChecked()) {
					mCheckedItemsList.clear();
				}

				mCallLogAdapter.notifyDataSetChanged();
			}
		});

		checkItem(0, true);
		return v;
	}

	/**
	 * item must be 0 or 1, the indexes of mItemsChecked; any other value throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private void checkItem(int item, boolean isChecked) {
		mItemsChecked[item] = isChecked;
	}

	/**
	 * Shows or hides the selection bar, the select-all row and the cancel button together.
	 */
	private void setChooseLogsOptionsVisibility(boolean isVisible) {
		Utils.setViewVisibility(llCallLogSelectbar, isVisible ? View.VISIBLE : View.GONE);
		Utils.setViewVisibility(mSelectAllButtonLayout, isVisible ? View.VISIBLE : View.GONE);
		Utils.setViewVisibility(mCancelButton, isVisible ? View.VISIBLE : View.GONE);
	}

	public void onBackPressed() {
		clearCheckedList();
		applyNormalState();
	}

	/**
	 * Resolves the theme's preferred list item height and converts it to pixels using the default
	 * display's metrics.
	 */
	private int getListPreferredItemHeight() {
		final TypedValue typedValue = new TypedValue();

		phoneActivity.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, typedValue, true);

		final DisplayMetrics metrics = new DisplayMetrics();
		phoneActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		return (int) typedValue.getDimension(metrics);
	}

	public boolean isInEditMode() {
		return mCurrentState == STATE_SELECT || mCurrentState == STATE_ITEM_SELECTED;
	}

	/**
	 * Out-of-range values fall back to STATE_EMPTY, so applyState(7) behaves like applyState(0).
	 * The flags are always reset, but the menu is invalidated only on a real change or when an
	 * earlier change happened while detached. For example, calling STATE_SELECT while detached
	 * sets mNeedReapplyState, and a later call to STATE_SELECT invalidates the menu once attached.
	 */
	public void applyState(int newState) {
		if (newState < STATE_EMPTY || newState > STATE_ITEM_SELECTED) {
			newState = STATE_EMPTY;
		}

		boolean nothingChanged = (mCurrentState == newState);

		mCurrentState = newState;

		switch (mCurrentState) {
		case STATE_SHOW_LIST:
			mIsPhoneMenuGroupVisible = true;
			mIsAddContactActionVisible = true;
			mIsSelectOptionMenuVisible = true;
			mIsCancelOptionMenuVisible = false;
			mIsDeleteActionVisible = false;
			setChooseLogsOptionsVisibility(false);
			break;
		case STATE_SELECT:
			mIsPhoneMenuGroupVisible = false;
			mIsAddContactActionVisible = false;
			mIsSelectOptionMenuVisible = false;
			mIsCancelOptionMenuVisible = true;
			mIsDeleteActionVisible = false;
			setChooseLogsOptionsVisibility(true);
			// Only this state tells the adapter to redraw, so rows pick up the new mode as soon as
			// selection starts.
			mCallLogAdapter.notifyDataSetChanged();
			break;
		case STATE_ITEM_SELECTED:
			mIsPhoneMenuGroupVisible = false;
			mIsAddContactActionVisible = false;
			mIsSelectOptionMenuVisible = false;
			mIsCancelOptionMenuVisible = true;
			mIsDeleteActionVisible = true;
			setChooseLogsOptionsVisibility(true);
			break;
		case STATE_EMPTY:
		default:
			mIsPhoneMenuGroupVisible = true;
			mIsAddContactActionVisible = true;
			mIsSelectOptionMenuVisible = false;
			mIsCancelOptionMenuVisible = false;
			mIsDeleteActionVisible = false;
			setChooseLogsOptionsVisibility(false);
			break;
		}

		if (!nothingChanged || mNeedReapplyState) {
			Activity activity = getActivity();

			if (activity == null) {
				mNeedReapplyState = true;
			} else {
				mNeedReapplyState = false;
				activity.invalidateOptionsMenu();
			}
		}
	}

	/**
	 * A missing adapter counts as an empty list, so this applies STATE_EMPTY before
	 * onActivityCreated has created the adapter.
	 */
	private void applyNormalState() {
		if (isCurrentListEmpty()) {
			applyState(STATE_EMPTY);
		} else {
			applyState(STATE_SHOW_LIST);
		}
	}

	private boolean isCurrentListEmpty() {
		return mCallLogAdapter == null || mCallLogAdapter.getItemsList().isEmpty();
	}

	private void exitEditMode() {
		clearCheckedList();
		applyNormalState();
		mCallLogAdapter.notifyDataSetChanged();
	}

	/**
	 * Unchecking the box does not trigger the select-all listener's work, because that listener
	 * only acts on a checked box.
	 */
	private void clearCheckedList() {
		mCheckedItemsList.clear();
		mSelectAllCheckBox.setChecked(false);
		mCallLogAdapter.notifyDataSetChanged();
	}

	/**
	 * Callback after removeRecords finishes. The call manager's lists are rebuilt first so the
	 * next setCalls copies the reduced set, then the list reloads and the progress bar shown by
	 * findElementsAndRemove is hidden.
	 */
	@Override
	public void onDBCallLogRemoved() {
		mSoftphoneManager.getCallManager().rebuildLists();

		if (!isDetached()) {
			recreateAdapter();
			mProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Acts only when nothing is left unlistened and this is the tab the user sees: missed calls
	 * are cleared on the softphone's handler, and the list reloads.
	 */
	@Override
	public void onDBValueUpdated(boolean isAnyNotListened) {
		if (!isAnyNotListened && getUserVisibleHint()) {
			mSoftphoneManager.getHandler().post(new Runnable() {
				public void run() {
					mSoftphoneManager.clearMissedCalls();
				}
			});

			recreateAdapter();
			mLvCallLogs.invalidate();
		}
	}

	/**
	 * A static nested class with an explicit fragment reference. A message change starts a refresh
	 * of that fragment only while instant messaging is available.
	 */
	static class MyContentObserver extends ContentObserver {
		Context mContext;
		CallLogFragment callLogFragment;

		public MyContentObserver(Handler h, Context context, CallLogFragment callLogFragment) {
			super(h);
			this.callLogFragment = callLogFragment;
			mContext = context;
		}

		@Override
		public boolean deliverSelfNotifications() {
			// Returning true means changes made by this app's own process also trigger a refresh.
			return true;
		}

		/**
		 * The one-argument form forwards to the two-argument one, so both callback forms are
		 * handled by the same code.
		 */
		public void onChange(boolean selfChange) {
			onChange(selfChange, null);
		}

		public void onChange(boolean selfChange, Uri uri) {
			if (SoftphoneManager.get(mContext).isInstantMessagingAvailable()) {
				callLogFragment.recreateAdapter();
			}
		}

		/**
		 * Counts rows for remoteId that are new, incoming and not deleted; moveToFirst does not
		 * affect getCount, which covers the whole result.
		 */
		private int getUnreadMessagesCount(String remoteId) {
			Cursor c = IMProviderHelper.queryMessages(mContext, new String[] { "_id" }, new String("remote_id=? AND is_new=? AND incoming=?  AND deleted=?"),
					new String[] { remoteId, "1", "1", "0" }, null);
			c.moveToFirst();
			int unreadMessages = c.getCount();
			c.close();
			return unreadMessages;
		}
	}

	@Override
	public void onNeedToRefreshCallLogList() {
		// Posted to the list view so the refresh runs on the UI thread, whichever thread the call
		// manager calls from.
		mLvCallLogs.post(new Runnable() {
			public void run() {
				recreateAdapter();
				mLvCallLogs.invalidate();
			}
		});
	}

	/**
	 * Both searches run at once, under the mItems lock, against the current selection. With true,
	 * the call removal is posted to mHandler with the progress bar shown, and onDBCallLogRemoved
	 * later hides it. Matching messages are marked deleted by remote_id and a history deletion is
	 * scheduled for each. With false, only a reload happens.
	 */
	public void findElementsAndRemove(boolean isNeedRemoveFromDB) {

		final ArrayList<CustomCallLog> logsToRemoveFromDB = findElementsAndRemoveFromDB(mCheckedItemsList);
		final ArrayList<CustomCallLog> logsToRemoveFromMessages = findElementsAndRemoveFromMessages(mCheckedItemsList);

		if (isNeedRemoveFromDB) {
			Runnable r = new Runnable() {
				public void run() {
					mProgress.setVisibility(View.VISIBLE);
					mSoftphoneManager.getCallManager().removeRecords(logsToRemoveFromDB, mOnDBActionListener);
					logsToRemoveFromDB.clear();
				}
			};
			mHandler.post(r);

			ContentValues cv = new ContentValues();
			cv.put("deleted", 1);
			for (CustomCallLog id : logsToRemoveFromMessages) {
				IMProviderHelper.updateMessages(phoneActivity, cv, "remote_id=?", new String[] { id.getmRemoteId() });
				CorePoller.getInstance(phoneActivity.getApplicationContext()).scheduleDeleteHistory(id.getmRemoteId());
			}
		}
		recreateAdapter();
	}

	/**
	 * Compares each checked entry against every call. A call that matches two checked entries is
	 * added twice.
	 */
	public ArrayList<CustomCallLog> findElementsAndRemoveFromDB(ArrayList<CustomCallLog> mCheckedItemsList) {
		ArrayList<CustomCallLog> logsToRemoveFromDB = new ArrayList<CustomCallLog>();
		synchronized (mItems) {
			for (CustomCallLog logToRemove : mCheckedItemsList) {
				for (int i = 0; i < mCalls.size(); i++) {
					CustomCallLog viewItem = mCalls.get(i);
					String viewName = viewItem.getRemoteClearUserName();
					fillLogsToRemove(logsToRemoveFromDB, viewName, viewItem, logToRemove);
				}
			}
		}
		return logsToRemoveFromDB;
	}

	/**
	 * Same search over messages, keyed by each message's clean number instead of the user name.
	 */
	public ArrayList<CustomCallLog> findElementsAndRemoveFromMessages(ArrayList<CustomCallLog> mCheckedItemsList) {
		ArrayList<CustomCallLog> logsToRemoveFromMessages = new ArrayList<CustomCallLog>();
		synchronized (mItems) {
			for (CustomCallLog logToRemove : mCheckedItemsList) {
				for (int i = 0; i < mMessages.size(); i++) {
					CustomCallLog viewItem = mMessages.get(i);
					String viewNumber = viewItem.getMessageClearNumber();
					fillLogsToRemove(logsToRemoveFromMessages, viewNumber, viewItem, logToRemove);
				}
			}
		}
		return logsToRemoveFromMessages;
	}

	/**
	 * viewName must be non-null, since equals is called on it. A row matches when its key equals
	 * the checked entry's clean user name or message number, or when both share a non-null lookup
	 * key. For example, a checked message with number 100 matches a call whose clean user name is
	 * 100.
	 */
	private void fillLogsToRemove(ArrayList<CustomCallLog> logsToRemoveFromDB, String viewName, CustomCallLog viewItem, CustomCallLog logToRemove) {
		String viewLookup = viewItem.getLookup();
		String itemName = logToRemove.getRemoteClearUserName();
		String itemNumber = logToRemove.getMessageClearNumber();
		String itemLookup = logToRemove.getLookup();
		if (viewName.equals(itemName) || viewName.equals(itemNumber) || (viewLookup != null && viewLookup.equals(itemLookup))) {
			logsToRemoveFromDB.add(viewItem);
		}
	}

	public void importContact(final CustomCallLog logItem) {
		String userName;
		String displayName;
		// For a call, the remote party is the caller when the call was incoming and the callee
		// otherwise. For a message, the display name is the info string that setContactInfo filled
		// from contacts.
		if (logItem.isCall()) {
			if (logItem.getDirection() == CallDirection.Incoming) {
				userName = logItem.getFrom().getClearUserName();
				displayName = logItem.getFrom().getDisplayName();
			} else {
				userName = logItem.getTo().getClearUserName();
				displayName = logItem.getTo().getDisplayName();
			}
		} else {
			userName = logItem.getMessageClearNumber();
			displayName = logItem.getInfoString();
		}

		final String lookupKey = logItem.getLookup();
		// Without a contact lookup key the first option creates a contact; with one it opens the
		// existing contact. The fourth option only dismisses the dialog.
		if (lookupKey == null) {
			CharSequence[] items = { phoneActivity.getString(R.string.create_contact), phoneActivity.getString(R.string.edit_before_call),
					phoneActivity.getString(R.string.delete_from_call_log), phoneActivity.getString(R.string.select_all_cancel) };
			AlertDialog.Builder builder = new AlertDialog.Builder(phoneActivity);
			final String s1 = displayName;
			final String s2 = userName;

			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					if (item == 0) {
						AndroidContactOperations.callCreateNewContactActivity(phoneActivity, s1, s2);
					} else if (item == 1) {
						Intent data = new Intent();
						data.putExtra("number", s2);
						mSoftphoneManager.getEventManager().raiseNewEvent(Constants.EVENT_EDIT_NUMBER_BEFORE_CALL, data);
					} else if (item == 2) {
						// Deletes just this entry by making it the selection, running the
						// synchronous search and removal, then emptying the selection again.
						mCheckedItemsList.add(logItem);
						findElementsAndRemove(true);
						mCheckedItemsList.clear();
					}
					dialog.dismiss();
				}
			});

			final AlertDialog alert = builder.create();
			alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
			alert.show();
		} else {
			CharSequence[] items = { phoneActivity.getString(R.string.show_contact), phoneActivity.getString(R.string.edit_before_call),
					phoneActivity.getString(R.string.delete_from_call_log), phoneActivity.getString(R.string.select_all_cancel) };

			AlertDialog.Builder builder = new AlertDialog.Builder(phoneActivity);
			final String s1 = userName;
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					if (item == 0) {
						AndroidContactOperations.callViewContactActivity(phoneActivity, lookupKey);
					} else if (item == 1) {
						Intent data = new Intent();
						data.putExtra("number", s1);
						mSoftphoneManager.getEventManager().raiseNewEvent(Constants.EVENT_EDIT_NUMBER_BEFORE_CALL, data);
					} else if (item == 2) {
						mCheckedItemsList.add(logItem);
						findElementsAndRemove(true);
						mCheckedItemsList.clear();
					}
					dialog.dismiss();
				}
			});

			AlertDialog alert = builder.create();
			alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
			alert.show();
		}
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<CustomCallLog> getCheckedItemsList() {
		return mCheckedItemsList;
	}

	public boolean isSelectAllCheckBoxChecked() {
		return mSelectAllCheckBox.isChecked();
	}

	public void setSelectAllCheckBoxChecked(boolean checked) {
		mSelectAllCheckBox.setChecked(checked);
	}

	/**
	 * Each last-message row becomes a non-call entry, and the unread count is queried only for new
	 * entries. If an exception occurs, it is logged and whatever was read so far is kept; the
	 * cursor is closed in every case. An interrupt in the middle leaves a partial list, but the
	 * worker returns at its next check.
	 */
	private void setMessages() {
		if (!Thread.interrupted()) {
			mMessages.clear();
			Cursor c = null;
			try {
				c = IMProviderHelper.queryLastMessages(phoneActivity, new String[] {}, null, null, null);
				c.moveToFirst();
				while (!c.isAfterLast()) {
					CustomCallLog ccl = new CustomCallLog();
					ccl.setIsCall(false);
					ccl.setDescription(c.getString(c.getColumnIndex("message_text")));
					// An entry is new only if it is new, incoming and not deleted. The unread
					// count is queried only for such entries, and they light the history tab.
					ccl.setIsNewEntry(c.getInt(c.getColumnIndex("is_new")) == 1 && c.getInt(c.getColumnIndex("incoming")) == 1
							&& c.getInt(c.getColumnIndex("deleted")) == 0);
					ccl.setmRemoteId(c.getString(c.getColumnIndex("remote_id")));
					if (ccl.isNewEntry()) {
						ccl.setCallAndMessagesCount(getUnreadMessagesCount((ccl.getmRemoteId())));
						hasNewCallsOrMessages = true;
					}
					ccl.setmTime(c.getLong(c.getColumnIndex("event_time")));
					ccl.setmIncoming(c.getInt(c.getColumnIndex("incoming")));
					if (!Thread.interrupted()) {
						mMessages.add(ccl);
						c.moveToNext();
					} else {
						RtuLog.i("Can't obtain messages for list: thread " + Thread.currentThread().getId() + " was interrupted (2)");
						Thread.currentThread().interrupt();
						return;
					}
				}
			} catch (Exception e) {
				RtuLog.e("Exception while obtaining messages", e);
			} finally {
				if (c != null) {
					c.close();
				}
			}
		} else {
			RtuLog.i("Can't obtain messages for list: thread " + Thread.currentThread().getId() + " was interrupted (1)");
			Thread.currentThread().interrupt();
		}
	}

	public void setCalls() {
		if (!Thread.interrupted()) {
			mCalls.clear();
			// The list is copied, but the entries remain the call manager's own objects, so the
			// contact details and counts set later by the worker are stored on them.
			mCalls.addAll(new ArrayList<CustomCallLog>(mSoftphoneManager.getCallManager().getCalls()));
		} else {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Same query as the observer's count, run through phoneActivity.
	 */
	private int getUnreadMessagesCount(String remoteId) {
		Cursor c = IMProviderHelper.queryMessages(phoneActivity, new String[] { "event_id", "remote_id" },
				new String("remote_id=? AND is_new=? AND incoming=? AND deleted=?"), new String[] { remoteId, "1", "1", "0" }, null);
		c.moveToFirst();
		int unreadMessages = c.getCount();
		c.close();
		return unreadMessages;
	}

	/**
	 * Looks up the lookup key, image and display name for each entry by number: the clean user
	 * name for calls and the clean number for messages. On an interrupt, it sets the flag again
	 * and stops early.
	 */
	private void initContacts() {
		for (int i = 0; i < mCalls.size(); i++) {
			if (Thread.interrupted()) {
				Thread.currentThread().interrupt();
				return;
			}
			CustomCallLog call = mCalls.get(i);
			String number = call.getRemoteClearUserName();
			setContactInfo(call, number);
		}

		for (int i = 0; i < mMessages.size(); i++) {
			if (Thread.interrupted()) {
				Thread.currentThread().interrupt();
				return;
			}
			CustomCallLog call = mMessages.get(i);
			String number = call.getMessageClearNumber();
			setContactInfo(call, number);
		}
	}

	private void setContactInfo(CustomCallLog call, String number) {
		call.setLookup(AndroidContactOperations.findLookupKeyForContactByNumber(phoneActivity, number));
		call.setImage(AndroidContactOperations.findImageUriForContactByNumber(phoneActivity, number));
		call.setInfoString(AndroidContactOperations.findDisplayNameForContactByNumber(phoneActivity, number));
	}

	/**
	 * Every call starts a fresh worker, interrupting the running one first; the new worker waits
	 * on the mItems lock until the old one returns.
	 */
	private void recreateAdapter() {
		if (mergeThread != null && mergeThread.isAlive()) {
			RtuLog.i("Interrupt messages thread " + mergeThread.getId());
			mergeThread.interrupt();
			mergeThread = null;
			mergeThread = new Thread(runnable);
			mergeThread.start();
		} else {
			mergeThread = new Thread(runnable);
			mergeThread.start();
		}
	}

	/**
	 * Collapses entries for one contact, linked by an equal non-null lookup key or an equal
	 * number, so only the newest remains and carries the sum of both missed counts. For example, a
	 * call at time 200 and a message at time 100 with the same number give the call a count of
	 * both missed counts, and the message is removed. Calls without a from address are dropped as
	 * well. The passes compare calls with messages, each call with the later calls, then each
	 * message with the later messages.
	 */
	private void mergeCalls() {
		ArrayList<CustomCallLog> logsDeleted = new ArrayList<CustomCallLog>();
		if (!Thread.interrupted()) {
			for (int k = 0; k < mCalls.size(); k++) {
				CustomCallLog m = mCalls.get(k);
				m.setCallAndMessagesCount(0);
				if (m.getFrom() == null) {
					logsDeleted.add(m);
				} else {
					for (CustomCallLog n : mMessages) {
						if ((n.getLookup() != null && n.getLookup().equals(m.getLookup())) || (n.getMessageClearNumber().equals(m.getRemoteClearUserName()))) {
							if (m.getTimestamp() > n.getTimestamp()) {
								m.setCallAndMessagesCount(n.getMissedCount() + m.getMissedCount());
								logsDeleted.add(n);
							} else {
								n.setCallAndMessagesCount(n.getMissedCount() + m.getMissedCount());
								logsDeleted.add(m);
							}
						}

						// Raised when any compared pair has missed entries, whether or not the
						// pair matched.
						if ((n.getMissedCount() + m.getMissedCount()) > 0) {
							hasNewCallsOrMessages = true;
						}
					}
				}

				for (int h = k + 1; h < mCalls.size(); h++) {
					CustomCallLog n = mCalls.get(h);
					n.setCallAndMessagesCount(0);
					if (n != m) {
						if ((n.getLookup() != null && n.getLookup().equals(m.getLookup())) || (n.getRemoteClearUserName().equals(m.getRemoteClearUserName()))) {
							if (m.getTimestamp() > n.getTimestamp()) {
								m.setCallAndMessagesCount(n.getMissedCount() + m.getMissedCount());
								logsDeleted.add(n);
							} else {
								n.setCallAndMessagesCount(n.getMissedCount() + m.getMissedCount());
								logsDeleted.add(m);
							}
						}
					}
				}
			}
		} else {
			RtuLog.i("Can't merge messages and calls: thread was interrupted (1)");
			Thread.currentThread().interrupt();
			return;
		}
		if (!Thread.interrupted()) {
			for (int i = 0; i < mMessages.size() - 1; i++) {
				CustomCallLog m = mMessages.get(i);
				for (int j = i + 1; j < mMessages.size(); j++) {
					CustomCallLog n = mMessages.get(j);
					if ((n.getLookup() != null && n.getLookup().equals(m.getLookup())) || (n.getMessageClearNumber().equals(m.getMessageClearNumber()))) {
						if (m.getTimestamp() > n.getTimestamp()) {
							m.setCallAndMessagesCount(n.getMissedCount() + m.getMissedCount());
							logsDeleted.add(n);
						} else {
							n.setCallAndMessagesCount(n.getMissedCount() + m.getMissedCount());
							logsDeleted.add(m);
						}
					}

					if ((n.getMissedCount() + m.getMissedCount()) > 0) {
						hasNewCallsOrMessages = true;
					}
				}
			}

			// Drop every entry merged into a newer one, calls included
			mItems.removeAll(logsDeleted);
		} else {
			RtuLog.i("Can't merge messages and calls: thread was interrupted (2)");
			Thread.currentThread().interrupt();
			return;
		}
	}

	/**
	 * Marks calls whose ID is in the "calllogs" string set in the default preferences as seen. An
	 * unseen call with missed calls raises the new-activity flag.
	 */
	public void restoreViewedCallLogs() {
		SharedPreferences mSettings = PreferenceManager.getDefaultSharedPreferences(phoneActivity);
		// Stored IDs are compared against each call's call ID; an absent key gives an empty set,
		// so every call stays unseen.
		HashSet<String> viewedLogs = (HashSet<String>) mSettings.getStringSet(CALLS, new HashSet<String>());
		for (CustomCallLog callLog : mItems) {
			if (callLog.isCall() && viewedLogs.contains(callLog.getCallId())) {
				callLog.setSeen(true);
			} else if (callLog.isCall() && callLog.getMissedCount() > 0) {
				hasNewCallsOrMessages = true;
			}
		}
	}
}
