/*
 * Shows one conversation as a single list that mixes stored instant messages with call-log entries
 * for the same contact, and lets the user send, copy and delete items. It also shows the contact's
 * presence and a badge for unread activity from other chats. onCreate reads the contact from the
 * intent. With a contacts lookup key, the phone loader collects the contact's distinct numbers;
 * without one, the single passed number is used. Either path ends in initContacts, which fills
 * `contacts` and the number spinner and only then starts the history loader and the content
 * observer, because both build their queries from `contacts`. `phone` holds the selected remote
 * id, which sends, calls and presence polling use.
 */
package ru.beldavo.rtuprototype;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.NavUtils;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.obvovio.mayakmobile.demo.R;
import com.obvovio.rtu.im.Contact;
import com.obvovio.rtu.im.db.IMProviderHelper;
import com.obvovio.rtu.im.poll.CorePoller;
import com.obvovio.rtu.im.poll.StatusHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneCallLog;

import ru.beldavo.rtuprototype.common.ChatAdapter;
import ru.beldavo.rtuprototype.common.Constants;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.core.misc.CustomCallLog;
import ru.beldavo.rtuprototype.core.misc.HistoryRequestListener;
import ru.beldavo.rtuprototype.core.misc.IMLoginListener;
import ru.beldavo.rtuprototype.model.db.OnDBActionListener;

/**
 * Serves two loaders by id: one for the contact's phone numbers and one for the chat history. It
 * also receives database and call-log refresh callbacks so it can redraw the unread badge and the
 * call rows.
 */
public class ChatMessageActivity extends SoftphoneActivity implements
        LoaderManager.LoaderCallbacks<Cursor>, OnDBActionListener,OnNeedToRefreshCallLogListListener {
    /**
     * Intent extras: the display name, a raw phone number, a contacts lookup key (despite the URI
     * wording), a restart flag and a thumbnail URI string.
     */
    public static final String EXTRA_NAME = "ru.beldavo.rtuprototype.DisplayName";
    public static final String EXTRA_PHONE = "ru.beldavo.rtuprototype.Phone";
    public static final String EXTRA_KEY = "ru.beldavo.rtuprototype.ContactURI";
    public static final String EXTRA_RESTART = "ru.beldavo.rtuprototype.restart";
    public static final String EXTRA_PHOTO_THUMBNAIL = "ru.beldavo.rtuprototype.Thumbnail";
    private static final String TAG = ChatMessageActivity.class.getName();
    /**
     * Loader ids routed through onCreateLoader and onLoadFinished; the phone loader runs only when
     * a lookup key was passed.
     */
    private static final int PHONE_LOADER_ID = 1;
    private static final int HYSTORY_LOADER_ID = 0;
    /**
     * Thirty seconds, used both as the presence polling period and as the longest time the
     * pull-to-refresh spinner stays up.
     */
    private static final long STATUS_INTERVAL = 30 * 1000;
    /**
     * Two alpha scales for the send button: 0–255 ints for setImageAlpha on JellyBean and later,
     * 0.0–1.0 floats for setAlpha on older releases. 128 and 0.5 both mean half opacity.
     */
    private static final int NO_TRANSPARENT = 255;
    private static final int SEMI_TRANSPARENT = 128;
    private static final float NO_TRANSPARENT_F = 1.0f;
    private static final float SEMI_TRANSPARENT_F = 0.5f;
    private String name;
    private String uri;
    private String phone;
    private String photo;
    private ChatAdapter chatAdapter;
    /**
     * Remote ids of this chat, in the order they were added to the spinner: an IM login when one
     * is known, otherwise the parsed number. All message queries and history requests are built
     * from this list.
     */
    private LinkedList<String> contacts = new LinkedList<String>();
    /**
     * Contacts whose history request is still outstanding after a pull-to-refresh; the spinner
     * stops when this set empties.
     */
    private Set<String> waitingForHistory = new HashSet<String>();

    private ListView lvMessages;
    private ImageButton ibBack;
    private ImageButton ibSend;
    private EditText etMessage;
    private TextView tvSms;
    private Spinner spNumbers;
    private ArrayAdapter<String> phoneAdapter;
    private ImageView mStatus;
    private StatusHandler mStatusHandler;
    private SwipeRefreshLayout mSwipeLayout;

    private ContentObserver mHistoryObserver;

    /**
     * Non-null only while multi-select on the message list is active; a long press starts a new
     * mode only when this is null.
     */
    private ActionMode mActionMode;
    private AlertDialog mDialog;

    /**
     * List row to restore after a deletion; it is updated on every tap, long press and send.
     */
    private int listPosition = 0;
    /**
     * Set after a confirmed multi-delete so the next history load keeps the list at listPosition
     * instead of jumping.
     */
    private boolean isDeleted = false;
    private SoftphoneManager mSoftphoneManager;
    private ImageView newMessagesStatus;
    private ClipboardManager mClipboardManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSoftphoneManager = SoftphoneManager.get(this);
        mClipboardManager = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
        final Intent intent = getIntent();
        name = intent.getStringExtra(EXTRA_NAME);
        phone = intent.getStringExtra(EXTRA_PHONE);
        uri = intent.getStringExtra(EXTRA_KEY);
        photo = intent.getStringExtra(EXTRA_PHOTO_THUMBNAIL);
        setContentView(R.layout.chat);

        ibSend = (ImageButton) findViewById(R.id.btnSend);
        etMessage = (EditText) findViewById(R.id.etMessage);
        lvMessages = (ListView) findViewById(R.id.lvMessages);
        tvSms = (TextView) findViewById(R.id.tvSms);

        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        // The refresh spinner is drawn between one and two action-bar heights from the top; for
        // example, a 56 px bar gives a range of 56 to 112 px.
        final int offset = (int)getResources().getDimensionPixelOffset(R.dimen.actionbar_size);
        mSwipeLayout.setProgressViewOffset(false, offset, offset * 2);
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Starts a timeout that clears the spinner after STATUS_INTERVAL even if some
                // history callbacks never arrive.
                mSwipeLayout.setRefreshing(true);
                mSwipeLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mSwipeLayout.isRefreshing())
                            mSwipeLayout.setRefreshing(false);
                    }
                }, STATUS_INTERVAL);
                // Each contact is marked as waiting before its request goes out. The HashSet
                // collapses duplicates, so one completion clears a repeated id.
                for (final String contact : contacts) {
                    waitingForHistory.add(contact);
                    Log.d(TAG, String.format("History for contact %s started", contact));
                    ((GenericSoftphoneApplication) getApplication()).getCorePoller().scheduleRequestHistoryNext(
                            new Contact(contact), new HistoryRequestListener() {
                                @Override
                                public void onHistoryRequested() {
                                    Log.d(TAG, String.format("History for contact %s completed", contact));
                                    // The completion may arrive off the UI thread, so the set is
                                    // changed inside a posted runnable. Because onRefresh also
                                    // runs on the UI thread, the set is only touched there.
                                    if (waitingForHistory != null && mSwipeLayout != null)
                                        mSwipeLayout.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                waitingForHistory.remove(contact);
                                                if (waitingForHistory.isEmpty() && mSwipeLayout.isRefreshing())
                                                    mSwipeLayout.setRefreshing(false);
                                            }
                                        });
                                }
                            });
                }
            }
        });

        ibSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSendButton();
            }
        });

        // Starts with no cursor; the history loader supplies one in onLoadFinished, and call rows
        // are added by updateCalls.
        chatAdapter = new ChatAdapter(this, null, 0);
        lvMessages.setAdapter(chatAdapter);

        getSupportActionBar().setDisplayOptions(getSupportActionBar().DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.chatbar_title);
        newMessagesStatus = (ImageView) findViewById(R.id.new_messages_status);
        // `contacts` is still empty here, so this call returns without touching the badge; the
        // badge is set later by the database and call-log callbacks, a deletion, and the observer.
        updateNewMessages();
        final TextView tvDisplayName = (TextView) findViewById(R.id.tvContactName);
        tvDisplayName.setText(name);
        spNumbers = (Spinner) findViewById(R.id.spNumbers);
        mStatus = (ImageView) findViewById(R.id.chatuser_status);

        phoneAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, new ArrayList<String>());

        phoneAdapter.setDropDownViewResource(R.layout.spinner_entry);
        spNumbers.setAdapter(phoneAdapter);

        // Without both a name and a lookup key, the chat is bound to the single passed number. Any
        // phone loader kept from a previous instance is destroyed so it cannot overwrite the list.
        if (name == null || name.isEmpty() || uri == null || uri.isEmpty()) {
            getLoaderManager().destroyLoader(PHONE_LOADER_ID);
            tvDisplayName.setText(phone);

            initContacts(Collections.singletonList(Utils.parseImNumber(phone)));

        } else {
            if (uri != null) {
                getLoaderManager().initLoader(PHONE_LOADER_ID, null, ChatMessageActivity.this);
            } else {
                RtuLog.e("ChatMessageActivity: uri is empty");
            }
        }

        // Spinner positions map to `contacts` by index, because initContacts appends spinner
        // entries and contact ids together. The selection changes `phone` only when IM is
        // available; otherwise `phone` keeps the number from the intent.
        spNumbers.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                if (mSoftphoneManager.isInstantMessagingAvailable()) {
                    phone = contacts.get(pos);
                    // The SMS hint is shown only when the poller reports that the selected id has
                    // no IM login.
                    boolean isRTU = ((GenericSoftphoneApplication) getApplication()).getCorePoller().isIMLogin(phone);

                    tvSms.setVisibility(isRTU ? View.GONE : View.VISIBLE);

                    // Restarts presence polling for the newly selected id.
                    initStatus();

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }

        });

        // Returning true consumes the long press, so the field's own selection handling does not
        // run and only the paste popup appears.
        etMessage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                showPasteMenu();
                return true;
            }
        });

        etMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The send button is live only while the field has text; when disabled it is drawn
                // at half opacity.
                if (editable.length() > 0) {
                    ibSend.setEnabled(true);
                    if (Utils.hasJellyBean()) {
                        ibSend.setImageAlpha(NO_TRANSPARENT);
                    } else {
                        ibSend.setAlpha(NO_TRANSPARENT_F);
                    }
                } else {
                    ibSend.setEnabled(false);
                    if (Utils.hasJellyBean()) {
                        ibSend.setImageAlpha(SEMI_TRANSPARENT);
                    } else {
                        ibSend.setAlpha(SEMI_TRANSPARENT_F);
                    }
                }
            }
        });
        // Sets the same disabled look up front, because the watcher fires only after the first
        // edit.
        ibSend.setEnabled(false);
        if (Utils.hasJellyBean()) {
            ibSend.setImageAlpha(SEMI_TRANSPARENT);
        } else {
            ibSend.setAlpha(SEMI_TRANSPARENT_F);
        }

        if (photo != null) {
            ImageView thumbnail = (ImageView) findViewById(R.id.chatuser_icon);

            thumbnail.setImageURI(Uri.parse(photo));
        }

        ibBack = (ImageButton) findViewById(R.id.btnBack);
        ibBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChatMessageActivity.this.finish();
            }
        });

        // A long press on a row that is not marked deleted enables multiple choice and opens the
        // action mode. It then performs a click on that row so the pressed row becomes the first
        // checked item.
        lvMessages.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                boolean handled = false;

                if (mActionMode == null && !chatAdapter.isDeleted(view)) {
                    lvMessages.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                    mActionMode = startActionMode(new MultiChoiceCallback());
                    lvMessages.performItemClick(view, position, id);
                    listPosition = position;

                    handled = true;
                }

                return handled;
            }
        });

        lvMessages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // In multi-select mode, unchecking the last checked row ends the mode; otherwise
                // the title shows the count, for example "3" selected.
                if (mActionMode != null) {
                    final int checkedCount = lvMessages.getCheckedItemCount();
                    if (checkedCount == 0) {
                        mActionMode.finish();
                    } else {
                        mActionMode.setTitle(getString(R.string.messages_selected, checkedCount));
                    }
                }

                listPosition = position;
            }
        });

        // Serves as the poller's presence callback and, in initStatus, as the Handler that repeats
        // presence requests. The icon switches between the online and offline drawables.
        mStatusHandler = new StatusHandler() {
            @Override
            public void onContactStatus(Contact contact, boolean online, Date lastSeen) {
                if (online) {
                    mStatus.setImageResource(R.drawable.status_online);
                } else {
                    mStatus.setImageResource(R.drawable.status_offline);
                }
            }
        };

    }

    private void showPasteMenu() {
        // Offers Paste only when the clipboard holds plain text. Choosing it replaces the whole
        // field with the first clip item rather than inserting at the cursor.
        if (mClipboardManager.hasPrimaryClip() && mClipboardManager.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
            PopupMenu popupMenu = new PopupMenu(this, etMessage);
            popupMenu.inflate(R.menu.paste_menu);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    ClipData.Item clip = mClipboardManager.getPrimaryClip().getItemAt(0);
                    etMessage.setText(clip.getText());
                    return true;
                }
            });
            popupMenu.show();
        }
    }

    private void updateNewMessages() {
        boolean hasUnreadMessages = false;
        int newMessagesCount = 0;
        // One query leaves out all of this chat's numbers, so it runs once, not once a number.
        if (!contacts.isEmpty()) {
            // With `contacts` empty the badge is left as it is.
            Cursor cMessages = null;
            try {
                // For contacts [A, B] this builds "is_new=? AND remote_id!=? AND remote_id!=? AND
                // incoming=? AND deleted=?" with args ["1", A, B, "1", "0"]. Placeholders and args
                // are appended in the same order, which is what keeps them aligned.
                String where = "is_new=?";
                List<String> whereArgs = new ArrayList<>();
                whereArgs.add("1");
                for (String excluded : contacts) {
                    where += " AND remote_id!=?";
                    whereArgs.add(excluded);
                }
                where += " AND incoming=? AND deleted=?";
                whereArgs.add("1");
                whereArgs.add("0");
                cMessages = IMProviderHelper.queryMessages(this, new String[]{
                                "event_id",
                                "remote_id"
                        },
                        where,
                        whereArgs.toArray(new String[whereArgs.size()]), null
                );
                cMessages.moveToFirst();
                // Iterates over a copy of the call list. Any missed call whose remote user is not
                // the selected `phone` lights the badge; the first match is enough.
                for (CustomCallLog callLog : new ArrayList<>(getSoftphoneManager().getCallManager().getCalls())) {
                    final int missedCount = callLog.getMissedCount();
                    if (missedCount > 0 && !callLog.getRemoteClearUserName().equals(phone)) {
                        hasUnreadMessages = true;
                        RtuLog.d("ChatMessageActivity.updateMessages: has missed call from " + callLog.getRemoteClearUserName());
                        break;
                    }
                }
                newMessagesCount = cMessages.getCount();
                if (newMessagesCount != 0) {
                    RtuLog.i("ChatMessageActivity.updateMessages: have unread messages");
                    // Only logs each unread row; the count comes from getCount above.
                    cMessages.moveToFirst();

                    do {
                        int dbId = cMessages.getInt(0);
                        String sender = cMessages.getString(1);
                        RtuLog.i("ChatMessageActivity.updateMessages: unread message from " + sender + " with id " + dbId);
                    } while (cMessages.moveToNext());
                }
            } catch (Exception e) {
                // A failure in the query or in the call scan is logged and swallowed; the badge
                // then reflects whatever counts were reached before it.
                e.printStackTrace();
            } finally {
                if (cMessages != null) {
                    IMProviderHelper.setMessagesNotificationUri(this, cMessages);
                    cMessages.close();
                }
            }
            // The badge shows for unread messages from other chats or for missed calls from
            // others.
            if (newMessagesCount > 0 || hasUnreadMessages) {
                newMessagesStatus.setVisibility(View.VISIBLE);
            } else {
                newMessagesStatus.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the poller to fetch the next page of history for every remote id in the chat.
     */
    private void updateHistory(long l_last_id, long l_last_date) {
        for (String contact : contacts) {
            ((GenericSoftphoneApplication) getApplication()).getCorePoller().scheduleRequestHistoryNext(new Contact(contact));
        }
    }

    /**
     * Rebuilds `contacts` and the spinner from a list of parsed numbers. With IM the work finishes
     * asynchronously, once a login answer has arrived for as many numbers as were passed. Without
     * IM it finishes at once. Both paths then update call rows and start the observer, which in
     * turn starts the history loader.
     */
    private void initContacts(final List<String> numbers) {
        contacts.clear();
        if (mSoftphoneManager.isInstantMessagingAvailable()) {
            final LinkedList<String> spinnerContacts = new LinkedList<>();
            final IMLoginListener listener = new IMLoginListener() {
                @Override
                public void onIMLogin(final String number, String login) {
                    // Ignores login answers for numbers not in this request.
                    if (!numbers.contains(number)) return;

                    // The spinner label marks the number as SMS when its login is empty and as
                    // mobile otherwise, for example "number (SMS)".
                    final String sDevice = String.format("%s (%s)", number, getString(login.isEmpty() ?
                            R.string.message_sms :
                            R.string.message_mobile));
                    spinnerContacts.add(spinnerContacts.size(), sDevice);
                    contacts.add(contacts.size(), login.isEmpty() ? Utils.parseImNumber(number) : login);
                    // Runs on every login answer, so history is refreshed for the ids collected so
                    // far.
                    refreshHistory();

                    // Each answer adds exactly one contact. Equality with the request size
                    // therefore marks the last answer, and the UI is then rebuilt on the UI
                    // thread.
                    if (contacts.size() == numbers.size()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                phoneAdapter.clear();
                                phoneAdapter.addAll(spinnerContacts);
                                phoneAdapter.notifyDataSetChanged();

                                // Preselects the entry matching the intent's number by its index
                                // in `numbers`; with no number, the first entry is chosen.
                                int pos = (phone == null) ? 0 : numbers.indexOf(Utils.parseImNumber(phone));

                                spNumbers.setSelection(pos);
                                ChatMessageActivity.this.findViewById(R.id.message_progress).setVisibility(View.GONE);

                                updateCalls();

                                initObserver();
                            }
                        });
                    }
                }
            };

            // One login lookup per number; with an empty list no answer arrives, so the progress
            // view stays visible and no loader starts.
            for (String number : numbers) {
                ((GenericSoftphoneApplication) getApplication()).getCorePoller().getIMLogin(number, listener);
            }
        } else {
            // Without IM the parsed numbers serve as both spinner labels and remote ids, and setup
            // completes synchronously.
            final LinkedList<String> spinnerContacts = new LinkedList<>();
            spinnerContacts.addAll(numbers);
            contacts.addAll(spinnerContacts);

            phoneAdapter.clear();
            phoneAdapter.addAll(spinnerContacts);
            phoneAdapter.notifyDataSetChanged();

            int pos = (phone == null) ? 0 : numbers.indexOf(Utils.parseImNumber(phone));

            spNumbers.setSelection(pos);
            findViewById(R.id.message_progress).setVisibility(View.GONE);

            updateCalls();

            initObserver();
        }
    }

    /**
     * Only one history observer is kept, because each call unregisters the previous one before
     * creating a new one.
     */
    private void initObserver() {
        if (mHistoryObserver != null) {
            getContentResolver().unregisterContentObserver(mHistoryObserver);
        }
        // The Handler is created on the calling thread, so change callbacks are delivered on that
        // thread's looper.
        mHistoryObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                // Refreshes history, recomputes the badge through the two-argument overload, and
                // restarts the history loader so the adapter gets a fresh cursor.
                refreshHistory();
                onChange(selfChange, null);
                getLoaderManager().restartLoader(HYSTORY_LOADER_ID, null, ChatMessageActivity.this);
            }

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                // Recounts unread incoming messages from remote ids outside this chat. Unlike
                // updateNewMessages, any missed call lights the badge here, including one from
                // `phone`.
                refreshHistory();
                boolean hasUnreadMessages = false;
                int newMessagesCount = 0;
                Cursor cMessages = null;
                try {
                    // For contacts [A, B] this builds "( remote_id!=? AND remote_id!=? ) AND
                    // incoming=? AND is_new=? AND deleted=?" with args [A, B, "1", "1", "0"]; the
                    // first placeholder sits outside the loop.
                    String where = "( remote_id!=?";
                    for (int i = 1; i < contacts.size(); i++) {
                        where += " AND remote_id!=?";
                    }
                    where += " ) AND incoming=? AND is_new=? AND deleted=?";
                    List<String> whereArgs = new ArrayList<>(contacts);
                    whereArgs.add("1");
                    whereArgs.add("1");
                    whereArgs.add("0");
                    cMessages = IMProviderHelper.queryMessages(
                            ChatMessageActivity.this,
                            new String[]{
                                    "remote_id",
                                    "event_id"
                            },
                            where,
                            whereArgs.toArray(new String[whereArgs.size()]),
                            null);
                    cMessages.moveToFirst();
                    for (CustomCallLog callLog : new ArrayList<>(getSoftphoneManager().getCallManager().getCalls())) {
                        final int missedCount = callLog.getMissedCount();
                        if (missedCount > 0) {
                            hasUnreadMessages = true;
                            break;
                        }
                    }
                    newMessagesCount = cMessages.getCount();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cMessages != null) {
                        IMProviderHelper.setMessagesNotificationUri(ChatMessageActivity.this, cMessages);
                        cMessages.close();
                    }

                    // Placed in finally, so the badge is set even when the query throws.
                    if (newMessagesCount > 0 || hasUnreadMessages) {
                        findViewById(R.id.new_messages_status).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.new_messages_status).setVisibility(View.GONE);
                    }
                }
            }
        };

        IMProviderHelper.registerMessagesObserver(this, true, mHistoryObserver);
        // The first call creates the loader through onCreateLoader; later calls reuse the existing
        // loader until it is restarted.
        getLoaderManager().initLoader(HYSTORY_LOADER_ID, null, this);
    }

    @Override
    protected void onDestroy() {
        // Dismissing an open confirmation dialog before the window goes away keeps it from
        // outliving the activity.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }
        if (mHistoryObserver != null) {
            getContentResolver().unregisterContentObserver(mHistoryObserver);
        }
        super.onDestroy();
    }

    /**
     * Stores the outgoing message locally first (incoming 0, is_new 1, deleted 0), timestamped
     * with the adapter's last time. It then takes the new row id from the last segment of the
     * returned Uri and passes it with the text to the poller for sending.
     */
    public void onSendButton() {
        if (!etMessage.getText().toString().isEmpty()) {
            isDeleted = false;

            ContentValues cv = new ContentValues();
            cv.put("remote_id", phone);
            cv.put("message_text", etMessage.getText().toString());
            cv.put("event_time", chatAdapter.getLastTime());
            cv.put("is_new", 1);
            cv.put("incoming", 0);
            cv.put("deleted", 0);
            Uri uri = IMProviderHelper.insertMessage(this, cv);
            long id = Long.parseLong(uri.getLastPathSegment());

            ((GenericSoftphoneApplication) getApplication()).getCorePoller().scheduleSendMessage(
                    id, phone, etMessage.getText().toString());
        }
        // Clearing the field also disables the send button through the text watcher.
        etMessage.setText("");

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

        // Points the restore position at the last row.
        listPosition = chatAdapter.getCount() - 1;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId,
                                         Bundle args) {
        Loader<Cursor> loader;
        // The history selection has one placeholder per contact, e.g. [A, B] gives "remote_id=? OR
        // remote_id=?", and the contacts themselves are the args.
        if (loaderId == HYSTORY_LOADER_ID) {
            String select = "remote_id=?";
            for (int i = 1; i < contacts.size(); i++) {
                select += " OR remote_id=?";
            }
            loader = IMProviderHelper.createMessagesLoader(this, null, select, contacts.toArray(new String[contacts.size()]), null);
        } else {
            // Any other id loads the number and row id of every phone entry that belongs to the
            // contact with the given lookup key.
            String select = ContactsContract.Contacts.LOOKUP_KEY + "=?";
            loader = new CursorLoader(this,
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone._ID},
                    select,
                    new String[]{uri},
                    null
            );
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader,
                               Cursor cursor) {
        if (loader.getId() == HYSTORY_LOADER_ID) {
            // New history has arrived, so any pull-to-refresh spinner is stopped.
            if (mSwipeLayout.isRefreshing())
                mSwipeLayout.setRefreshing(false);
            // The adapter reports whether the new cursor should scroll the list to its end.
            boolean scrollToLast = chatAdapter.setCursor(cursor);
            // Selects this chat's incoming rows still at is_new=1; these are then set to 2, so
            // they drop out of the is_new=1 unread queries elsewhere.
            String select = "( remote_id=?";
            for (int i = 1; i < contacts.size(); i++) {
                select += " OR remote_id=?";
            }
            select += " ) AND incoming=? AND is_new=?";
            List<String> whereArgs = new ArrayList<>(contacts);
            whereArgs.add("1");
            whereArgs.add("1");
            if (!scrollToLast) {
                // If the cursor did not ask to scroll, the list still scrolls to the end when the
                // last call is at least as recent as the last message.
                scrollToLast = chatAdapter.getCount() > 0 && chatAdapter.getLastCall() >= chatAdapter.getLastTime();
            }
            final Cursor c = IMProviderHelper.queryMessages(
                    this,
                    new String[]{
                            "remote_id",
                            "event_id"
                    },
                    select,
                    whereArgs.toArray(new String[whereArgs.size()]),
                    "event_time ASC");
            if (c != null) {
                // The update runs only when at least one such row exists.
                if (c.getCount() > 0) {
                    ContentValues cv = new ContentValues();
                    cv.put("is_new", 2);
                    IMProviderHelper.updateMessages(this, cv, select, whereArgs.toArray(new String[whereArgs.size()]));
                }
                c.close();
            }

            CorePoller.getInstance(getApplicationContext()).markAsRead();

            // After a delete with no reason to jump to the end, the list stays at the saved row.
            if (isDeleted && !scrollToLast) {
                scrollTo(listPosition);
            } else if (scrollToLast) {
                scrollTo(lvMessages.getCount() - 1);
            }
        } else if (loader.getId() == PHONE_LOADER_ID) {
            // Collects parsed numbers in cursor order, skipping repeats, so two phone rows that
            // parse to the same value yield one entry.
            ArrayList<String> setNumbers = new ArrayList<>();
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                String numb = cursor.getString(cursor
                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                if (!setNumbers.contains(Utils.parseImNumber(numb))) {
                    setNumbers.add(Utils.parseImNumber(numb));
                }
            }
            initContacts(setNumbers);
        }
    }

    /**
     * Jumps the list to the given row without animation.
     */
    private void scrollTo(final int pos) {
        lvMessages.setSelection(pos);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                // This is called when the Home (Up) button is pressed
                // in the Action Bar.

                NavUtils.navigateUpFromSameTask(this);
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.chat_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, com.actionbarsherlock.view.MenuItem item) {
        boolean result;
        // While the progress view is visible the contacts are not ready, so items go straight to
        // the superclass and none of the chat actions below run.
        if (findViewById(R.id.message_progress).getVisibility() == View.VISIBLE) {
            result = super.onMenuItemSelected(featureId, item);
        } else {
            switch (item.getItemId()) {
                case ru.beldavo.rtuprototype.core.R.id.item_remove_log:
                    // On confirmation, removes every call record that matches this chat, marks all
                    // of each contact's messages deleted, schedules server-side deletion and
                    // closes the activity.
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface,
                                            int i) {
                            ArrayList<CustomCallLog> toBeRemoved = new ArrayList<>();
                            for (CustomCallLog callLog : mSoftphoneManager.getCallManager().getCalls()) {
                                if (show(callLog))
                                    toBeRemoved.add(callLog);
                            }

                            mSoftphoneManager.getCallManager().removeRecords(toBeRemoved, ChatMessageActivity.this);
                            for (String contact : contacts) {
                                ContentValues cv = new ContentValues();
                                cv.put("deleted", 1);
                                IMProviderHelper.updateMessages(ChatMessageActivity.this, cv, "remote_id=?", new String[]{contact});
                                ((GenericSoftphoneApplication) getApplication()).getCorePoller().scheduleDeleteHistory(contact);
                                finish();
                            }

                        }
                    };
                    showDeleteDialog(listener);
                    break;
                case R.id.item_video_call_from_chat: {
                    // Both call items dial the parsed selected number; the last argument is true
                    // for the video item and false for the voice item.
                    String remoteNumber = Utils.parseImNumber(phone);
                    SoftphoneManager.get(this).getCallManager().pendingCall(remoteNumber, this, true, true);
                    break;
                }
                case R.id.call_from_chat: {
                    String remoteNumber = Utils.parseImNumber(phone);
                    SoftphoneManager.get(this).getCallManager().pendingCall(remoteNumber, this, true, false);
                    break;
                }
            }

            // The superclass still sees every item after the local handling.
            result = super.onMenuItemSelected(featureId, item);
        }

        return result;
    }

    @Override
    protected void onResume() {
        ((GenericSoftphoneApplication) getApplication()).getCorePoller().addHandler(mStatusHandler);
        // Registers for presence callbacks before updateImUi starts polling, then refreshes
        // history and call rows and clears any leftover selection.
        refreshHistory();

        updateImUi();
        super.onResume();

        isDeleted = false;
        updateCalls();
        clearSelection();
    }

    @Override
    protected void onPause() {
        // Ends multi-select so no selection survives the pause, then records the call logs seen in
        // this chat.
        if (mActionMode != null) {
            mActionMode.finish();
        }
        storeViewedCallLogs();
        super.onPause();
    }

    public void storeViewedCallLogs() {
        SharedPreferences mSettings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = mSettings.edit();
        // The set returned by getStringSet must not be modified, so the ids are added to a new
        // copy and that copy is written back.
        HashSet<String> viewedLogs = (HashSet<String>) mSettings.getStringSet("calllogs", new HashSet<String>());
        HashSet<String> in = new HashSet<>(viewedLogs);
        for (CustomCallLog callLog : mSoftphoneManager.getCallManager().getCalls()) {
            // Adds the call id of every call log that matches this chat.
            if (show(callLog))
                in.add(callLog.getCallId());
        }
        editor.putStringSet("calllogs", in);
        editor.apply();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        boolean restart = (intent != null && intent.getBooleanExtra(EXTRA_RESTART, false));
        // With the restart flag, the activity finishes and relaunches with the new intent, so
        // onCreate reads the new extras.
        if (restart) {
            finish();
            startActivity(intent);
        }

    }

    @Override
    protected void onStop() {
        ((GenericSoftphoneApplication) getApplication()).getCorePoller().removeHandler(mStatusHandler);
        mStatusHandler.removeCallbacksAndMessages(null);
        super.onStop();
    }

    @Override
    public void onNewEvent(int what, Intent intent) {
        // Registration and profile updates can change IM availability, so the message area is
        // refreshed.
        switch (what) {
            case Constants.EVENT_REGISTRATION_OK: {
                updateImUi();
                break;
            }
            case Constants.EVENT_RTU_PROFILE_DATA_UPDATED: {
                updateImUi();
                break;
            }
        }
    }

    private void updateImUi() {
        // With IM, the input area and pull-to-refresh are shown and enabled and presence polling
        // starts. Without IM, the input area is hidden and refresh is only disabled, not hidden.
        if (mSoftphoneManager.isInstantMessagingAvailable()) {
            View viewContainer = findViewById(R.id.message_container);
            if (viewContainer != null)
                viewContainer.setVisibility(View.VISIBLE);
            View swRefresh = findViewById(R.id.swipe_refresh);
            if (swRefresh != null) {
                swRefresh.setVisibility(View.VISIBLE);
                swRefresh.setEnabled(true);
            }

            initStatus();
        } else {
            View viewContainer = findViewById(R.id.message_container);
            if (viewContainer != null)
                viewContainer.setVisibility(View.GONE);
            View swRefresh = findViewById(R.id.swipe_refresh);
            if (swRefresh != null) {
                swRefresh.setEnabled(false);
            }
        }
    }

    private void refreshHistory() {
        CorePoller core = ((GenericSoftphoneApplication) getApplication()).getCorePoller();
        for (String contact : contacts) {
            // Requests a light history refresh for each remote id in the chat.
            core.refreshHistoryLite(new Contact(contact));
        }
    }

    private void initStatus() {
        if (mSoftphoneManager.isInstantMessagingAvailable()) {
            // Clears the icon until the first answer and cancels any earlier loop, so only one
            // polling loop runs at a time.
            mStatus.setImageDrawable(null);
            mStatusHandler.removeCallbacksAndMessages(null);
            mStatusHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Requests presence for the parsed selected id, then reposts itself every 30
                    // seconds; an empty parsed id stops the loop. Answers arrive in
                    // onContactStatus.
                    String displayName = Utils.parseImNumber(phone);
                    if (!displayName.isEmpty()) {
                        ((GenericSoftphoneApplication) getApplication()).getCorePoller().scheduleStatus(displayName);
                        mStatusHandler.postDelayed(this, STATUS_INTERVAL);
                    }
                }
            });
        }
    }

    /**
     * Does nothing until the adapter exists. Marks this chat's calls as seen, gathers the
     * individual call entries of every matching call log, and sorts them oldest first. It scrolls
     * to the end only when the newest call is later than the adapter's last call, e.g. 1500
     * against 1000.
     */
    public void updateCalls() {
        if (chatAdapter != null) {
            for (String contact : contacts) {
                String number = Utils.parseImNumber(contact);
                mSoftphoneManager.markCallsAsSeen(number);
            }
            mSoftphoneManager.clearMissedCalls();

            ArrayList<LinphoneCallLog> callLogs = new ArrayList<>();
            for (CustomCallLog callLog : mSoftphoneManager.getCallManager().getCalls()) {
                if (show(callLog)) {
                    callLogs.addAll(callLog.getCalls());
                }
            }

            Comparator<LinphoneCallLog> comparator = new Comparator<LinphoneCallLog>() {
                @Override
                public int compare(LinphoneCallLog lhs, LinphoneCallLog rhs) {
                    // Long.compare gives the ordering without subtracting timestamps.
                    return Long.compare(lhs.getTimestamp(), rhs.getTimestamp());
                }
            };
            Collections.sort(callLogs, comparator);

            boolean scrollToLast = callLogs.size() > 0 && chatAdapter.getLastCall() < callLogs
                    .get(callLogs.size() - 1).getTimestamp();
            chatAdapter.setCalls(callLogs);
            if (scrollToLast) {
                scrollTo(lvMessages.getCount() - 1);
            }
        }
    }

    /**
     * A call log belongs to the chat when its from or to user part equals a parsed contact. The
     * user part is the text between the first ':' and the first '@', so "sip:1001@host" gives
     * "1001".
     */
    private boolean show(CustomCallLog callLog) {
        boolean show = false;
        for (String contact : contacts) {
            String phone = Utils.parseImNumber(contact);
            String outgoingFrom = "";
            if (callLog.getFrom() != null) {
                outgoingFrom = callLog.getFrom().asString();
                outgoingFrom = outgoingFrom.substring(outgoingFrom.indexOf(":") + 1, outgoingFrom.indexOf("@"));
            }
            String outgoingTo = "";
            if (callLog.getTo() != null) {
                outgoingTo = callLog.getTo().asString();
                outgoingTo = outgoingTo.substring(outgoingTo.indexOf(":") + 1, outgoingTo.indexOf("@"));
            }

            if (phone.equals(outgoingFrom) || phone.equals(outgoingTo)) {
                show = true;
                break;
            }
        }
        return show;
    }

    @Override
    public void onDBCallLogRemoved() {
        updateCalls();
    }

    @Override
    public void onDBValueUpdated(boolean b) {
        // Marks the selected number's calls as seen and recomputes the badge after a database
        // change.
        mSoftphoneManager.markCallsAsSeen(phone);
        updateNewMessages();
    }

    private void showDeleteDialog(DialogInterface.OnClickListener listener) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(ChatMessageActivity.this);
        dlg.setMessage(getString(R.string.menu_delete_message));
        dlg.setNegativeButton(getString(R.string.menu_delete_cancel), null);
        dlg.setPositiveButton(getString(R.string.menu_delete_ok),
                listener);
        // Kept so onDestroy can dismiss it; the null negative listener just closes the dialog.
        mDialog = dlg.show();
    }

    private void clearSelection() {
        // requestLayout makes the visible rows redraw without their checked state.
        lvMessages.clearChoices();
        lvMessages.requestLayout();
    }

    /**
     * Formats one message as "[dd.MM.yyyy HH:mm:ss] sender text" plus a line separator. Incoming
     * messages take the contact name or the parsed selected number followed by a colon; outgoing
     * ones use a string resource.
     */
    private String getMessage(Cursor cursor) {
        long time = cursor.getLong(cursor.getColumnIndex("event_time"));
        String dateTimeString = DateFormat.format("dd.MM.yyyy HH:mm:ss", new Date(time)).toString();
        String sender;
        int incoming = cursor.getInt(cursor.getColumnIndex("incoming"));
        if (incoming == 1) {
            if (name != null && !name.isEmpty()) {
                sender = name + ":";
            } else {
                sender = Utils.parseImNumber(phone) + ":";
            }

        } else {
            sender = getString(R.string.message_copy_me);
        }

        String message = cursor.getString(cursor.getColumnIndex("message_text"));

        return String.format("[%s] %s %s%n", dateTimeString, sender, message);

    }

    private String getMessage(LinphoneCallLog callLog) {
        long time = callLog.getTimestamp();
        String dateTimeString = DateFormat.format("dd.MM.yyyy HH:mm:ss", new Date(time)).toString();
        String mode;
        // Direction is checked first, so an outgoing call is never labelled missed.
        if (callLog.getDirection().equals(CallDirection.Outgoing)) {
            mode = getString(ru.beldavo.rtuprototype.core.R.string.outgoing_call);
        } else if (Utils.isMissed(callLog)) {
            mode = getString(ru.beldavo.rtuprototype.core.R.string.missed_call);
        } else {
            mode = getString(ru.beldavo.rtuprototype.core.R.string.incoming_call);
        }

        // The duration in seconds is shown as minutes:seconds; 125 gives "02:05" and 6000 gives
        // "100:00".
        int duration = callLog.getCallDuration();

        return String.format("[%s] %s: %02d:%02d%n", dateTimeString, mode, duration / 60, duration % 60);
    }

    @Override
    public void onNeedToRefreshCallLogList() {
        // Recomputes the badge and marks the selected number's calls as seen when the call log
        // changes.
        updateNewMessages();
        mSoftphoneManager.markCallsAsSeen(phone);
    }

    /**
     * Drives multi-select on the list: delete or copy the checked rows, then restore normal mode
     * while keeping the scroll position.
     */
    private final class MultiChoiceCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            getSupportMenuInflater().inflate(R.menu.im_action_mode, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the mode that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, com.actionbarsherlock.view.MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_delete_im:
                    final List<Long> toDelete = new ArrayList<>();
                    final List<Long> toDeleteEventIDs = new ArrayList<>();
                    final List<LinphoneCallLog> listOfDeleteLog = new ArrayList<>();
                    // Splits the checked rows by view type: call rows give LinphoneCallLog
                    // objects, and message rows give the local _id and the server event_id.
                    SparseBooleanArray pos = lvMessages.getCheckedItemPositions();
                    for (int i = 0; i < lvMessages.getCount(); i++) {
                        if (pos.get(i)) {
                            if (chatAdapter.getItemViewType(i) == ChatAdapter.ViewType.CALL.ordinal()) {
                                listOfDeleteLog.add((LinphoneCallLog) chatAdapter.getItem(i));
                            } else {
                                Cursor c = (Cursor) chatAdapter.getItem(i);
                                toDelete.add((long) (c.getInt(c.getColumnIndex("_id"))));
                                toDeleteEventIDs.add(c.getLong(c.getColumnIndex("event_id")));
                            }
                        }
                    }

                    // The selections are captured in final lists because mode.finish below clears
                    // the checked state while the dialog is still open.
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (!listOfDeleteLog.isEmpty()) {
                                mSoftphoneManager.getCallManager().removeLinphoneRecords(listOfDeleteLog, ChatMessageActivity.this);
                            }
                            ContentValues cv = new ContentValues();
                            cv.put("deleted", 1);
                            for (long id : toDelete) {
                                IMProviderHelper.updateMessage(ChatMessageActivity.this, String.valueOf(id), cv, null, null);
                            }
                            for (long eventId : toDeleteEventIDs) {
                                ((GenericSoftphoneApplication) getApplication()).getCorePoller().scheduleDeleteHistory(eventId);
                            }
                            // Marks the deletion so the next history load restores listPosition,
                            // then refreshes selection, badge and call rows.
                            isDeleted = true;
                            clearSelection();
                            updateNewMessages();
                            updateCalls();
                        }
                    };
                    showDeleteDialog(listener);
                    mode.finish();
                    break;

                case R.id.menu_copy_im:
                    StringBuilder messages = new StringBuilder();
                    final int count = lvMessages.getCount();
                    SparseBooleanArray checked = lvMessages.getCheckedItemPositions();
                    // Appends one formatted line per checked row in list order, calls and messages
                    // alike, and puts the text on the clipboard as plain text.
                    for (int i = 0; i < count; i++) {
                        if (checked.get(i)) {
                            if (chatAdapter.getItemViewType(i) == ChatAdapter.ViewType.CALL.ordinal()) {
                                messages.append(ChatMessageActivity.this.getMessage((LinphoneCallLog) chatAdapter.getItem(i)));
                            } else {
                                Cursor c = (Cursor) chatAdapter.getItem(i);
                                messages.append(ChatMessageActivity.this.getMessage(c));
                            }
                        }
                    }
                    ClipData clip = ClipData.newPlainText("simple text", messages.toString());
                    mClipboardManager.setPrimaryClip(clip);
                    mode.finish();
                    break;

                default:
                    break;
            }

            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Posted so the reset runs after the mode's own teardown. Clearing mActionMode lets a
            // later long press start a new mode.
            lvMessages.post(new Runnable() {
                @Override
                public void run() {
                    lvMessages.setChoiceMode(ListView.CHOICE_MODE_NONE);
                    mActionMode = null;
                    if (lvMessages.getChildCount() > 0) {
                        int position = lvMessages.getFirstVisiblePosition();

                        // Re-setting the adapter rebuilds every row without checked state, and
                        // setSelectionFromTop restores the view. For example, first visible row 12
                        // with top -30 and padding 8 gives y = -38, so the list returns to row 12
                        // offset by -38 px.
                        int y = 0;
                        View firstPositionView = lvMessages.getChildAt(0);
                        if (firstPositionView != null) {
                            y = firstPositionView.getTop() - lvMessages.getPaddingTop();
                        }
                        lvMessages.setAdapter(chatAdapter);
                        lvMessages.setSelectionFromTop(position, y);
                    }
                }
            });
        }

    }

}
