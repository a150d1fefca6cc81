/*
 * Drives the dialer tab with real clicks and touch events under Robolectric: typing, deleting,
 * matching the typed number against phone book contacts, the cost hint under the number, opening a
 * chat, long-pressing the voicemail key and pasting a number. It also calls the app's API manager
 * directly to check both the success and the failure paths of the balance request. The static type
 * helper is shared with other tests, which rely on it keying each digit in order.
 */
package ru.beldavo.rtuprototype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.obvovio.mayakmobile.demo.R;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.beldavo.rtuprototype.call.CallActivity;
import ru.beldavo.rtuprototype.connection.generic.BalanceResponse;
import ru.beldavo.rtuprototype.connection.generic.GenericApiRequests;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.core.api.ApiRequestBuilder;
import ru.beldavo.rtuprototype.core.api.ApiResponse;

/** The dialer tab; the cost hint under the number and the balance, from the billing part. */
@RunWith(RobolectricTestRunner.class)
public class DialerTest {
    /**
     * Indexed by digit value, so KEYS[c - '0'] maps a character '0' to '9' to its dialpad button;
     * the array order must follow the digits.
     */
    private static final int[] KEYS = {R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six,
            R.id.seven, R.id.eight, R.id.nine};

    /** Types the digits on the dialpad. */
    public static void type(PhoneActivity phone, String digits) {
        // Each character must be a decimal digit, since any other gives an index outside 0..9 and
        // throws ArrayIndexOutOfBoundsException, so '+' or spaces cannot be typed here; for "1002"
        // the one, zero, zero and two keys are clicked in turn.
        for (char c : digits.toCharArray()) {
            phone.findViewById(KEYS[c - '0']).performClick();
        }
    }

    /**
     * Reads the field as the dialer holds it, after any normalising, as when a pasted "+7 (495)
     * 123-45-67" becomes "+74951234567".
     */
    private static String number(PhoneActivity phone) {
        return ((TextView) phone.findViewById(R.id.edNumber)).getText().toString();
    }

    @Test
    public void typeDeleteMatchChatAndVoicemail() throws Exception {
        Device.boot();
        // Two contacts share the prefix 1002, so with 1002 typed the exact match must win over the
        // longer 10025.
        DeviceContacts.addPhoneBookContact("Bob Brown", "1002");
        DeviceContacts.addPhoneBookContact("Bob Work", "10025");
        PhoneActivity phone = Device.login("carol", "carol123");

        // Typing one digit too many and deleting it checks that delete removes only the last
        // digit: 10023 becomes 1002.
        type(phone, "10023");
        phone.findViewById(R.id.btDel).performClick();
        assertEquals("1002", number(phone));
        TextView match = (TextView) phone.findViewById(R.id.tvMatchedName);
        assertTrue(Device.runUntil(() -> match.isShown() && "Bob Brown".equals(match.getText().toString())));
        // a number picked from the matches, or the match tapped, gets the cost hint of that number
        TextView hint = (TextView) phone.findViewById(R.id.tvCdrInfo);
        // With one more digit gone no contact matches exactly, and the hint changes to a rate
        // starting with USA.
        phone.findViewById(R.id.btDel).performClick();
        assertTrue(Device.runUntil(() -> hint.isShown() && hint.getText().toString().startsWith("USA"))); // "100"
        phone.findViewById(R.id.ibViewList).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(0); // Bob Brown
        assertEquals("1002", number(phone));
        // The hint arrives after the number changes, so the test waits for it; internal numbers
        // show a zero rate.
        assertTrue(Device.runUntil(() -> "Internal: 0.00 per minute".equals(hint.getText().toString())));
        phone.findViewById(R.id.btDel).performClick();
        assertTrue(Device.runUntil(() -> hint.getText().toString().startsWith("USA")));
        // Tapping the matched name fills in its number, the second route to the same hint.
        match.performClick();
        assertEquals("1002", number(phone));
        assertTrue(Device.runUntil(() -> "Internal: 0.00 per minute".equals(hint.getText().toString())));

        phone.findViewById(R.id.btSendIM).performClick();
        Device.runUntilTop(ChatMessageActivity.class);
        Intent chat = Device.top().getIntent();
        // The chat screen receives both the number and the display name as extras under these
        // keys.
        assertEquals("1002", chat.getStringExtra("ru.beldavo.rtuprototype.Phone"));
        assertEquals("Bob Brown", chat.getStringExtra("ru.beldavo.rtuprototype.DisplayName"));
        Device.back();
        Device.runUntilTop(PhoneActivity.class);

        // A long press on delete clears the whole number at once.
        phone.findViewById(R.id.btDel).performLongClick();
        assertEquals("", number(phone));
        // long-press "1": the voicemail box is called, and no "1" is typed
        View one = phone.findViewById(R.id.one);
        // The press is held past the system long-press timeout plus 100 ms so the long-click
        // action fires before the up event.
        one.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, one));
        Device.run(ViewConfiguration.getLongPressTimeout() + 100);
        one.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, one));
        CallActivity call = Device.runUntilTop(CallActivity.class);
        assertTrue(Device.runUntil(() -> Device.texts(call).contains("Voicemail")));
        assertTrue(Device.runUntil(() -> Device.texts(call).contains("Internal: 0.00 per minute")));
        // The call goes to 1999 while the field stays empty, which shows the long press typed no
        // digit.
        assertEquals("1999", SoftphoneManager.get(call).getLC().getCurrentCall().getRemoteAddress().getUserName());
        assertEquals("", number(phone));
    }

    @Test
    public void pastedNumberShowsCostAndBalanceAnswers() throws Exception {
        Device.boot();
        PhoneActivity phone = Device.login("carol", "carol123");
        ClipboardManager clipboard = (ClipboardManager) phone.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard holds a formatted number; pasting through the dialer fragment strips
        // spaces, brackets and dashes but keeps the plus.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "+7 (495) 123-45-67"));
        // The dialer fragment is found by the tag FragmentPagerAdapter gives pager page 0, and it
        // is handed a menu item carrying the number field's id.
        phone.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0")
                .onContextItemSelected(new RoboMenuItem(R.id.edNumber));
        assertEquals("+74951234567", number(phone));
        TextView hint = (TextView) phone.findViewById(R.id.tvCdrInfo);
        assertTrue(Device.runUntil(() -> hint.isShown() && "Moscow: 1.20 per minute".equals(hint.getText().toString())));
        // deleted digit by digit: an empty number asks for no cost
        for (int i = 0; i < "+74951234567".length(); i++) {
            phone.findViewById(R.id.btDel).performClick();
        }
        assertEquals("", number(phone));
        // Two seconds let any delayed cost request show the hint or its progress bar before the
        // check that neither appears.
        Device.run(2000);
        assertFalse(hint.isShown() || phone.findViewById(R.id.pbCdr).isShown());

        SoftphoneManager manager = SoftphoneManager.get(phone);
        // The balance URL comes from the selected terminal's parameters; swapping its /balance
        // path for an unknown one makes the server answer 404.
        String url = manager.getProfileData().findSelectedTerminal().getStringParameter("external_api_balance_url");
        assertEquals("150.00", balance(manager, url));
        assertEquals("failed 404", balance(manager, url.replace("/balance", "/no/such/thing")));
    }

    /** The balance the app's API gets from the URL, or "failed" and the error code. */
    private static String balance(SoftphoneManager manager, String url) {
        // The answer is handed back through an AtomicReference that stays null until one of the
        // three callbacks sets it.
        AtomicReference<String> balance = new AtomicReference<>();
        manager.getApiManager().request(new ApiRequestBuilder(GenericApiRequests.REQUEST_BALANCE)
                .put(GenericApiRequests.PARAM_BALANCE_URL, url).build(), new ApiResponse.ApiResponseListener() {
                    public void onApiRequestSucceed(ApiResponse response) {
                        // On success the response is cast to BalanceResponse and its balance
                        // recorded as text, which the test compares with 150.00.
                        balance.set(String.valueOf(((BalanceResponse) response).getBalance()));
                    }

                    public void onApiRequestFailed(ApiResponse response) {
                        balance.set("failed " + response.getErrorCode());
                    }

                    public void onApiRequestUnsupported(ApiResponse response) {
                        balance.set("unsupported");
                    }
                });
        // Waits until any callback has fired; if none does, runUntil gives false and the assertion
        // fails.
        assertTrue(Device.runUntil(() -> balance.get() != null));
        return balance.get();
    }

    /**
     * Builds a touch at the view's centre, with the current uptime as both down time and event
     * time and no meta state.
     */
    private static MotionEvent touch(int action, View view) {
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action,
                view.getWidth() / 2f, view.getHeight() / 2f, 0);
    }
}
