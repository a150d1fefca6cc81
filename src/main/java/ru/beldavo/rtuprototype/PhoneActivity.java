package ru.beldavo.rtuprototype;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.obvovio.mayakmobile.demo.R;
import com.obvovio.rtu.im.db.IMProviderHelper;

import java.util.ArrayList;

import ru.beldavo.rtuprototype.call.CallActivity;
import ru.beldavo.rtuprototype.common.Constants;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.core.SoftphoneEventListener;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.core.misc.CustomCallLog;
import ru.beldavo.rtuprototype.integration.InsertNewContact;
import ru.beldavo.rtuprototype.model.AndroidContactOperations;
import ru.beldavo.rtuprototype.ui.BreakableViewPager;

/**
 * Main screen: three tabs (dialer, call log, contacts) backed by a ViewPager, plus handling of
 * softphone events and of intents that open history or a chat.
 */
public class PhoneActivity extends SoftphoneActivity implements ActionBar.TabListener, SoftphoneEventListener {
    private static final String BUNDLE_CURRENT_ITEM = "current_item";
    public static final String ACTION_OPEN_HISTORY = "action_open_history";
    private ActionBar actionBar;
    private BreakableViewPager mViewPager;
    private SoftphoneManager mSoftphoneManager;
    private int mOldPosition = -1;
    private MyContentObserver mObserver;
    AppSectionsPagerAdapter mAppSectionsPagerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RtuLog.d("dbg", "PhoneActivity: onCreate");

        // Subscribing before the early return keeps this paired with unsubscribeEvents in
        // onDestroy, which runs even when onCreate stops here.
        subscribeEvents();

        // A finishing activity gets no UI; every field set below stays null.
        if (isFinishing()) {
            RtuLog.d(PhoneActivity.class.getSimpleName(), "PhoneActivity.onCreate() - return due to finishing");
            return;
        }

        mSoftphoneManager = SoftphoneManager.get(this);

        getSherlock().setUiOptions(ActivityInfo.UIOPTION_SPLIT_ACTION_BAR_WHEN_NARROW);

        setContentView(R.layout.phone_activity);

        // now if we do not have the enabled necessary tracking sync
        if (getSoftphoneManager().getAccountManager().isNeedToRequestAutoSync()) {
            // Both buttons clear the need-to-request flag, so the question is asked once whatever
            // the choice. Dismissing with back leaves the flag set, so the prompt returns on the
            // next onCreate.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(ru.beldavo.rtuprototype.core.R.string.enable_automatic_sync);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    getSoftphoneManager().getAccountManager().setAutoSync(true);
                    getSoftphoneManager().getAccountManager().setNeedToRequestAutoSync(false);
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    getSoftphoneManager().getAccountManager().setAutoSync(false);
                    getSoftphoneManager().getAccountManager().setNeedToRequestAutoSync(false);
                    dialog.dismiss();
                }
            });
            final AlertDialog alert = builder.create();
            alert.show();
        }

        // Create the adapter that will return a fragment for each of the three
        // primary sections of the app.
        mAppSectionsPagerAdapter = new AppSectionsPagerAdapter(getSupportFragmentManager());

        // Set up the action bar.
        actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(false);

        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        // Specify that we will be displaying tabs in the action bar.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Set up the ViewPager, attaching the adapter and setting up a listener for when the
        // user swipes between sections.
        mViewPager = (BreakableViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mAppSectionsPagerAdapter);
        // A limit of 3 with 3 pages keeps every page alive, so getActiveFragment and
        // getRegisteredFragment find all three once they are created.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // When swiping between different app sections, select the corresponding tab.
                if (mOldPosition != -1) {
                    // Both lookups go by the adapter's fragment tag; they return null for a page
                    // not yet added.
                    Fragment oldFragment = getActiveFragment(mOldPosition);
                    Fragment newFragment = getActiveFragment(position);
                    // only the visible page contributes to the options menu
                    oldFragment.setUserVisibleHint(false);
                    oldFragment.setMenuVisibility(false);
                    newFragment.setUserVisibleHint(true);
                    newFragment.setMenuVisibility(true);

                    if (newFragment instanceof ContactsSelectorFragment) {
                        ((ContactsSelectorFragment) newFragment).updateFavoriteContactsSupport();
                        ((ContactsSelectorFragment) newFragment).updateMyNumber();
                        ((ContactsSelectorFragment) newFragment).resetContactList();
                    } else if (newFragment instanceof CallLogFragment) {
                        ((CallLogFragment)newFragment).update();
                    }
                }
                mOldPosition = position;
                // Swipes move the tab here; taps on a tab move the pager in onTabSelected.
                actionBar.setSelectedNavigationItem(position);
            }
        });

        // For each of the sections in the app, add a tab to the action bar.
        for (int i = 0; i < mAppSectionsPagerAdapter.getCount(); i++) {
            // Create a tab with text corresponding to the page title defined by
            // the adapter. Also specify this Activity object, which implements 
            // the TabListener interface, as the callback (listener) for when
            // this tab is selected.
            actionBar.addTab(
                    actionBar.newTab()
                            .setText(mAppSectionsPagerAdapter.getPageTitle(i))
                            .setIcon(mAppSectionsPagerAdapter.getPageIcon(i))
                            .setTabListener(this)
            );
        }

        // Restores the tab saved in onSaveInstanceState. Otherwise opens the dialer when the call
        // log is empty and the history tab when it has entries.
        if (savedInstanceState != null) {
            int mCurrentItem = savedInstanceState.getInt(BUNDLE_CURRENT_ITEM);
            actionBar.getTabAt(mCurrentItem).select();
        } else if (getSoftphoneManager().getCallManager().getCalls().isEmpty()) {
            actionBar.getTabAt(0).select();
        } else {
            actionBar.getTabAt(1).select();
        }

        // Created on the UI thread in onCreate, so the observer's onChange runs there and may
        // change action bar tabs.
        Handler handler = new Handler();

        mObserver = new MyContentObserver(handler, this);

        // Must come after the tabs are added, because it selects tab 1.
        processIntent(getIntent());
        // The pager starts on page 0, so selecting tab 0 reports no page change; the first switch
        // away from it then refreshes the page it opens.
        mOldPosition = mViewPager.getCurrentItem();
    }

    /**
     * The two extras are independent and may both apply. The history flag selects tab 1 and sends
     * "ACTION_IM_CANCEL". A phone extra opens a chat with that number's contact name, lookup key
     * and, when found, thumbnail.
     */
    private void processIntent(Intent intent) {
        if (intent != null) {
            if (intent.getBooleanExtra(ACTION_OPEN_HISTORY, false)) {
                actionBar.getTabAt(1).select();
                sendBroadcast(new Intent("ACTION_IM_CANCEL"));
            }
            if (intent.hasExtra("ru.beldavo.rtuprototype.Phone")){
                Intent chatIntent =
                        new Intent(this, ChatMessageActivity.class);
                String phone = intent.getStringExtra("ru.beldavo.rtuprototype.Phone");
                String name = AndroidContactOperations.findDisplayNameForContactByNumber(this, phone);
                Uri imageUri = AndroidContactOperations.findImageUriForContactByNumber(
                        this,
                        phone);
                String contactLookup = AndroidContactOperations.findLookupKeyForContactByNumber(
                        this,
                        phone);
                chatIntent.putExtra("ru.beldavo.rtuprototype.Phone", phone);
                chatIntent.putExtra("ru.beldavo.rtuprototype.DisplayName", name);
                chatIntent.putExtra("ru.beldavo.rtuprototype.ContactURI", contactLookup);
                chatIntent.putExtra("ru.beldavo.rtuprototype.restart", true);

                if (imageUri != null) {
                    chatIntent.putExtra("ru.beldavo.rtuprototype.Thumbnail", imageUri.toString());
                }
                startActivity(chatIntent);
            }
        }
    }

    public BreakableViewPager getViewPager() {
        return mViewPager;
    }

    /**
     * Relies on the tag format FragmentPagerAdapter gives its fragments: "android:switcher:<pager
     * id>:<position>".
     */
    private Fragment getActiveFragment(int currentViewPagerTab) {
        return getSupportFragmentManager().findFragmentByTag("android:switcher:" + mViewPager.getId() + ":" + currentViewPagerTab);
    }

    /**
     * A {@link android.support.v4.app.FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public static class AppSectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Fragments currently instantiated, keyed by position. Entries are removed in destroyItem,
         * so a lookup for a detached page returns null.
         */
        SparseArray<Fragment> registeredFragments = new SparseArray<>();

        public AppSectionsPagerAdapter(FragmentManager fm) {
            super(fm);

        }

        /**
         * FragmentPagerAdapter calls this only when no fragment with the page's tag exists.
         * Positions outside 0..2 yield null.
         */
        @Override
        public Fragment getItem(int i) {
            Fragment fragment = null;
            switch (i) {
                case 0:
                    fragment = new DialerFragment();
                    break;
                case 1:
                    fragment = new CallLogFragment();
                    break;
                case 2:
                    fragment = new ContactsSelectorFragment();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Must match the cases in getItem and getPageIcon. onCreate adds one tab per page.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Empty titles leave the tabs icon-only.
            return "";
        }

        public int getPageIcon(int position) {
            switch (position) {
                case 0:
                    return ru.beldavo.rtuprototype.core.R.drawable.ic_dialpad;
                case 1:
                    return ru.beldavo.rtuprototype.core.R.drawable.ic_history;
                case 2:
                    return ru.beldavo.rtuprototype.core.R.drawable.ic_contacts;
            }
            // Out-of-range positions fall back to the dialer icon.
            return ru.beldavo.rtuprototype.core.R.drawable.ic_dialpad;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After recreation, super returns the fragment restored by the FragmentManager without
            // calling getItem, so registering here covers restored pages as well.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        public Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unsubscribeEvents();
        RtuLog.d(PhoneActivity.class.getSimpleName(), "PhoneActivity.onDestroy()");
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (getSoftphoneManager().getSettings().getDoNotDisturbOption() && !getSoftphoneManager().getSettings().getAlawaysShowState() && getSoftphoneManager().getSettings().getIsDNDNotificationClosedManually()) {
            Toast.makeText(getApplicationContext(), getString(ru.beldavo.rtuprototype.core.R.string.do_not_disturb_status_enabled), Toast.LENGTH_LONG).show();
        }
        // Registered in onResume and removed in onPause, so the tab icon is only updated while the
        // activity is in the foreground.
        IMProviderHelper.registerMessagesObserver(getApplicationContext(), true, mObserver);
    }

    @Override
    protected void onPause() {
        super.onPause();

        IMProviderHelper.unregisterObserver(getApplicationContext(), mObserver);
    }

    @Override
    protected void onStop() {
        super.onStop();

        RtuLog.d(PhoneActivity.class.getSimpleName(), "PhoneActivity.onStop()");
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // When the given tab is selected, switch to the corresponding page in
        // the ViewPager.
        mViewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        processIntent(intent);
    }

    @Override
    public void onNewEvent(int event, Intent intent) {

        // 1012 puts a non-empty "number" extra into the dialer. 1024 finishes this activity.
        if (event == Constants.EVENT_EDIT_NUMBER_BEFORE_CALL) {
            String number = intent.getStringExtra("number");
            if (number != null && !number.isEmpty()) {
                changeNumberBeforeCall(number);
            }

        } else if (event == Constants.EVENT_FINISH_ALL) {
            RtuLog.i("RECEIVE_EVENT", "PhoneActivity <- EVENT_FINISH_ALL");
            RtuLog.d(PhoneActivity.class.getSimpleName(), "finish PhoneActivity");
            finish();
        }
        RtuLog.d(PhoneActivity.class.getSimpleName(), "PhoneActivity.onNewEvent(): " + intent + ", bundle: " + intent.getExtras());
    }

    /**
     * Relies on page 0 being instantiated; getRegisteredFragment returns null for it otherwise.
     */
    private void changeNumberBeforeCall(String number) {
        mViewPager.setCurrentItem(0);
        AppSectionsPagerAdapter adapter = (AppSectionsPagerAdapter) mViewPager.getAdapter();
        DialerFragment dialerFragment = (DialerFragment) (adapter.getRegisteredFragment(0));
        dialerFragment.setEditNumber(number);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Inflate the menu; this adds items to the action bar if it is present.
        getSupportMenuInflater().inflate(ru.beldavo.rtuprototype.core.R.menu.phone_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        menu.setGroupVisible(ru.beldavo.rtuprototype.core.R.id.phone_menu_group, true);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shared items are tried first; ids they don't handle go to the superclass.
        return onGlobalMenuItemSelected(item.getItemId()) || super.onOptionsItemSelected(item);
    }

    /**
     * Returns true only for handled ids. Home raises event 1002 rather than navigating up.
     */
    public boolean onGlobalMenuItemSelected(int menuItem) {
        boolean res = true;
        switch (menuItem) {
            case android.R.id.home:
                RtuLog.i("RAISE_EVENT", "PhoneActivity -> EVENT_UPDATE_REGISTRATION");
                getSoftphoneManager().getEventManager().raiseNewEvent(Constants.EVENT_UPDATE_REGISTRATION);
                break;
            case ru.beldavo.rtuprototype.core.R.id.menu_settings:
                startActivity(new Intent(this, PreferenceSettingsActivity.class));
                break;
            case ru.beldavo.rtuprototype.core.R.id.menu_about:
                startActivity(new Intent(this, AboutActivity.class));
                break;
            case ru.beldavo.rtuprototype.core.R.id.menu_exit:
                exit();
                break;
            case ru.beldavo.rtuprototype.core.R.id.menu_add_contact:
                startActivity(new Intent(this, InsertNewContact.class).setAction(Intent.ACTION_INSERT));
                break;
            default:
                res = false;
        }

        return res;
    }

    /**
     * Stops CustomService before finishing, so exit ends more than this screen.
     */
    private void exit() {
        RtuLog.d("PhoneActivity: exit");

        RtuLog.i("EVENT_LISTENERS", "unregister <PhoneActivity>");
        Intent intent = new Intent(PhoneActivity.this, CustomService.class);
        stopService(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // During a call, back brings up the call screen instead of leaving. On the history tab in
        // edit mode, back only leaves edit mode.
        if (getSoftphoneManager().isInCall()) {
            startActivity(new Intent(this, CallActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else {
            if (mViewPager.getCurrentItem() == 1) {
                Fragment fragment = mAppSectionsPagerAdapter.getRegisteredFragment(mViewPager.getCurrentItem());
                if (fragment instanceof CallLogFragment) {
                    CallLogFragment callLogFragment = (CallLogFragment) fragment;
                    if (callLogFragment.isInEditMode()) {
                        callLogFragment.onBackPressed();
                        return;
                    }
                }
            }
            super.onBackPressed();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstance) {
        // Read back in onCreate as the tab to select.
        savedInstance.putInt(BUNDLE_CURRENT_ITEM, mViewPager.getCurrentItem());
        super.onSaveInstanceState(savedInstance);
    }

    /**
     * Tab 1 is the history tab; the notification icon marks unseen entries.
     */
    public void updateRecentIcon(boolean isUnseen) {
        if (isUnseen) {
            getSupportActionBar().getTabAt(1).setIcon(R.drawable.ic_tab_recent_notification);
        } else {
            getSupportActionBar().getTabAt(1).setIcon(R.drawable.ic_tab_recent);
        }
    }

    /**
     * The context must be a PhoneActivity; onChange casts it to reach the call manager and the
     * action bar.
     */
    static class MyContentObserver extends ContentObserver {
        Context mContext;

        public MyContentObserver(Handler h, Context context) {
            super(h);

            mContext = context;
        }

        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        /**
         * The older callback forwards to the two-argument form, so both delivery paths do the same
         * work.
         */
        @Override
        public void onChange(boolean selfChange) {
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Counts messages that are new, incoming and not deleted, and looks for an unseen call
            // log entry with missed calls. Either one switches the history tab to the notification
            // icon.
            Cursor cur = null;
            int unreadMessageCount = 0;
            boolean haveMissedCall = false;
            try {
                cur = IMProviderHelper.queryMessages(mContext, new String[]{"_id"},
                        "is_new=? AND incoming=? AND deleted=?",
                        new String[]{"1", "1", "0"}, null);
                cur.moveToFirst();
                // Iterates over a copy of the call list rather than the manager's list itself.
                ArrayList<CustomCallLog> callList = new ArrayList<CustomCallLog>(((PhoneActivity) (mContext)).getSoftphoneManager().getCallManager().getCalls());
                for (CustomCallLog call : callList) {
                    if (!call.isSeen() && call.getMissedCount() > 0) {
                        haveMissedCall = true;
                        break;
                    }
                }
                unreadMessageCount = cur.getCount();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // In finally, so the cursor is closed even when counting throws.
                if (cur != null) {
                    IMProviderHelper.setMessagesNotificationUri(mContext, cur);
                    cur.close();
                }
                // Also runs after an exception, with whatever was counted by then. With nothing
                // counted, the plain icon is shown.
                if (unreadMessageCount > 0 || haveMissedCall) {
                    ((PhoneActivity) (mContext)).getSupportActionBar().getTabAt(1).setIcon(R.drawable.ic_tab_recent_notification);
                } else {
                    ((PhoneActivity) (mContext)).getSupportActionBar().getTabAt(1).setIcon(R.drawable.ic_tab_recent);
                }
            }
        }
    }
}
