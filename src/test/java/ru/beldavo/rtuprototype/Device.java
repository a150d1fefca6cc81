package ru.beldavo.rtuprototype;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obvovio.mayakmobile.demo.R;
import com.obvovio.rtu.im.Core;
import com.obvovio.rtu.im.db.IMProviderData;
import com.obvovio.rtu.im.poll.CorePoller;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import androidx.test.platform.app.InstrumentationRegistry;

import ru.beldavo.rtuprototype.auth.OneAccountCreateActivity;
import ru.beldavo.rtuprototype.auth.vendor.VendorAccount;
import ru.beldavo.rtuprototype.auth.vendor.VendorConfig;
import ru.beldavo.rtuprototype.common.ImNotificationReceiver;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.core.api.ApiService;
import ru.beldavo.rtuprototype.core.client.EventManager;
import ru.beldavo.rtuprototype.core.service.SoftphoneService;
import ru.beldavo.rtuprototype.model.AndroidContactOperations;
import stubserver.StubServer;

/**
 * The device's part under Robolectric, which records what the app starts but runs none of it
 * (bound services are bound for real through -Drobolectric.bindRealServices, and a bound service
 * that is also started keeps its one instance): starts the server
 * program, creates each activity and service the app starts, stops what it stops, and runs the
 * main looper and its clock while background work goes on. Shared by the start and the tests.
 */
public final class Device {
    /** Activities of the app's task, bottom first. */
    public static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** Activities cleared from the stack, paused until the one that shows next has started. */
    private static final List<ActivityController<? extends Activity>> leaving = new ArrayList<>();
    /** Started services that run. */
    public static final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    /** Intents for other apps' activities (dialer, pickers). */
    public static final List<Intent> external = new ArrayList<>();
    /** The start id each started service got last: as on a device, stopSelf(id) stops it only for that one. */
    private static final Map<ComponentName, Integer> startIds = new HashMap<>();
    /** Activities started for a result: the started one -> {its caller, the request}. */
    private static final Map<Activity, Object[]> forResult = new HashMap<>();
    /** Up navigations the app asked for (token, intent), played by follow(). */
    private static final Queue<Object[]> ups = new ConcurrentLinkedQueue<>();

    private Device() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the server program (once per JVM) with its first state, and clears what a former test left. */
    public static void boot() throws Exception {
        endFormerProcess();
        StubServer.reset();
        // the device's contacts provider, which Robolectric lacks (a fresh, empty one per test)
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(DeviceMedia.class, MediaStore.AUTHORITY);
        for (int facing = 0; facing < 2; facing++) { // the device's cameras: 0 at the back, 1 at the front
            Camera.CameraInfo camera = new Camera.CameraInfo();
            camera.facing = facing;
            ShadowCamera.addCameraInfo(facing, camera);
        }
        stack.clear();
        services.clear();
        external.clear();
        ups.clear();
        forResult.clear();
        catchUpNavigation();
        newProcess();
    }

    /**
     * The former test's process ends: the API requests it still runs finish (before the server is
     * reset), and what they post to the shared main looper for its app is dropped, or that app would
     * handle their replies during this test (its registration, its voicemail refresh).
     */
    private static void endFormerProcess() throws Exception {
        for (ServiceController<? extends Service> controller : services.values()) {
            if (controller.get() instanceof ApiService) {
                ExecutorService workers = ReflectionHelpers.getField(controller.get(), "mExecutor");
                workers.shutdown();
                workers.awaitTermination(20, TimeUnit.SECONDS);
                EventManager events = SoftphoneManager.get(controller.get()).getEventManager();
                ReflectionHelpers.<Handler>getField(events, "mHandler").removeCallbacksAndMessages(null);
                Object service = ReflectionHelpers.getField(ReflectionHelpers.getField(events, "mOutgoingMessenger"), "mTarget");
                ReflectionHelpers.<Handler>getField(service, "this$0").removeCallbacksAndMessages(null);
            }
        }
    }

    /** A test is a new process: no activity started, no singleton of a former test's app, its IM core's thread and session ended. */
    private static void newProcess() throws Exception {
        GenericSoftphoneApplication.getActivityCounter().set(0);
        ReflectionHelpers.setStaticField(VendorConfig.class, "INSTANCE", null);
        VendorAccount.STUB_ACCOUNT.reset(); // the login a former test left in the vendor account
        ReflectionHelpers.setStaticField(IMProviderData.class, "sInstance", null);
        AndroidContactOperations.clearDisplayNameCache(); // the names a former test looked up
        ReflectionHelpers.setStaticField(ImNotificationReceiver.class, "messages", new HashMap<String, String>());
        CorePoller poller = ReflectionHelpers.getStaticField(CorePoller.class, "mInstance");
        if (poller != null) {
            poller.shutdown();
            ReflectionHelpers.<ExecutorService>getField(poller, "mService").awaitTermination(5, TimeUnit.SECONDS);
            Core core = ReflectionHelpers.getField(poller, "mCore");
            core.disconnect();
            core.poll(); // the events left pending go with the process
        }
        for (String flag : new String[] {"isAlreadyPolling", "isOnline", "isDisconnecting", "isConnecting", "isLogout"}) {
            ReflectionHelpers.setStaticField(CorePoller.class, flag, false);
        }
        ReflectionHelpers.setStaticField(CorePoller.class, "mIMLogins", new HashMap<String, String>());
        ReflectionHelpers.setStaticField(CorePoller.class, "mGSMLogins", new HashSet<String>());
        ReflectionHelpers.<Map<?, ?>>getStaticField(CorePoller.class, "mTransactionHandlers").clear();
    }

    /** Sends the launcher intent of the manifest, as the home screen does. */
    public static Activity launch() {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        app().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        follow();
        return top();
    }

    /**
     * The app's process is killed and the launcher starts it again, as far as one JVM allows: the
     * screens and started services end, and what the process held (the service's and the manager's
     * profile, the registration) is read again from what is stored (account, preferences), as a new
     * process does on its first bind. It is killed at a quiet moment, with no registration running.
     * Returns the launcher.
     */
    public static Activity restart() {
        SoftphoneService service = (SoftphoneService) boundInstance(new ComponentName(app(), SoftphoneService.class));
        runUntil(() -> !ReflectionHelpers.<Boolean>getField(service.rtu(), "mRegistrationInProgress"));
        for (ActivityController<? extends Activity> controller : stack) {
            controller.get().finish();
        }
        app().stopService(new Intent(app(), CustomService.class));
        run(100);
        service.rtu().loadProfile();
        SoftphoneManager.get(app()).loadProfile();
        SoftphoneManager.get(app()).getRtuManager().setRegistered(false);
        return launch();
    }

    /** From a fresh install: the launcher, then the login screen filled in and sent. */
    public static void signIn(String login, String password) {
        launch();
        Activity screen = runUntilTop(OneAccountCreateActivity.class);
        ((EditText) screen.findViewById(R.id.edUserName)).setText(login);
        ((EditText) screen.findViewById(R.id.edNewPassword)).setText(password);
        screen.findViewById(R.id.btOk).performClick();
    }

    /** Signs in and returns the main screen it leads to. */
    public static PhoneActivity login(String login, String password) {
        signIn(login, password);
        return runUntilTop(PhoneActivity.class);
    }

    /** Runs until the app is registered on the server; false when it is not within runUntil's time. */
    public static boolean registered() {
        return runUntil(() -> SoftphoneManager.get(app()).getRtuManager().isRegistered());
    }

    /** Opens Settings from the main screen's menu and returns it. */
    public static PreferenceSettingsActivity openSettings(PhoneActivity phone) {
        shadowOf(phone).clickMenuItem(ru.beldavo.rtuprototype.core.R.id.menu_settings);
        return runUntilTop(PreferenceSettingsActivity.class);
    }

    /**
     * Runs a contacts sync as the system's sync manager does: binds the app's sync adapter and runs
     * its onPerformSync on a thread of its own, the device going on meanwhile, until it returns.
     */
    public static void syncContacts() throws Exception {
        Account account = AccountManager.get(app()).getAccountsByType(app().getString(R.string.account_type))[0];
        Intent intent = new Intent("android.content.SyncAdapter").setPackage(app().getPackageName());
        Class<? extends Service> cls = load(app().getPackageManager().resolveService(intent, 0).serviceInfo.name);
        ReflectionHelpers.setStaticField(cls, "mSyncAdapter", null); // a test is a new process
        IBinder binder = Robolectric.buildService(cls, intent).create().get().onBind(intent);
        AbstractThreadedSyncAdapter adapter = ReflectionHelpers.getField(binder, "this$0");
        ContentProviderClient provider = app().getContentResolver().acquireContentProviderClient(ContactsContract.AUTHORITY);
        Thread sync = new Thread(() -> adapter.onPerformSync(account, new Bundle(), ContactsContract.AUTHORITY, provider, new SyncResult()));
        sync.start();
        if (!runUntil(() -> !sync.isAlive())) {
            throw new AssertionError("the contacts sync did not end");
        }
        provider.close();
    }

    public static Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Runs the device for ms of the app's time. */
    public static void run(long ms) {
        for (long t = 0; t <= ms; t += 50) {
            step(50);
        }
    }

    /** Runs the device until the condition holds; gives up after 20 s of real time. */
    public static boolean runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            step(50);
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /** Runs until an activity of the class is on top, and returns it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T runUntilTop(Class<T> cls) {
        runUntil(() -> cls.isInstance(top()));
        if (!cls.isInstance(top())) {
            throw new AssertionError("on top: " + top() + ", expected " + cls.getSimpleName());
        }
        return (T) top();
    }

    private static void step(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
        follow();
        try {
            Thread.sleep(2);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Plays the system's part for whatever the app has started, stopped or finished. */
    private static void follow() {
        ShadowApplication shadow = shadowOf(app());
        Intent intent;
        while ((intent = shadow.getNextStoppedService()) != null) {
            stopService(intent.getComponent());
        }
        while ((intent = shadow.getNextStartedService()) != null) {
            startService(intent);
        }
        for (ComponentName name : new ArrayList<>(services.keySet())) {
            ShadowService service = shadowOf(services.get(name).get());
            int last = startIds.get(name);
            if (service.isStoppedBySelf() && (service.getStopSelfId() == 0 || service.getStopSelfId() == last)) {
                stopService(name);
            }
        }
        List<Intent> started = new ArrayList<>();
        while ((intent = shadow.getNextStartedActivity()) != null) {
            started.add(0, intent); // the shadow hands out the latest first
        }
        for (Intent next : started) {
            startActivity(next);
        }
        Object[] up;
        while ((up = ups.poll()) != null) {
            navigateUp((IBinder) up[0], (Intent) up[1]);
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            if (controller.get().isFinishing() || controller.get().isDestroyed()) {
                boolean wasTop = i == stack.size() - 1, live = !controller.get().isDestroyed();
                stack.remove(i);
                if (live) {
                    controller.pause();
                }
                if (wasTop && !stack.isEmpty()) {
                    stack.get(stack.size() - 1).restart(); // restart() starts it too
                }
                deliverResult(controller.get());
                if (wasTop && !stack.isEmpty()) {
                    stack.get(stack.size() - 1).resume();
                }
                if (live) { // as on a device, it stops once the one below shows
                    controller.stop().destroy();
                }
            }
        }
        for (ActivityController<? extends Activity> controller : leaving) {
            controller.stop().destroy();
        }
        leaving.clear();
    }

    private static void startService(Intent intent) {
        ResolveInfo info = app().getPackageManager().resolveService(intent, 0);
        ComponentName name = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
        Service bound = boundInstance(name);
        if (bound != null) {
            // bound for real by Robolectric: the started copy is the same instance
            bound.onStartCommand(intent, 0, 1);
            return;
        }
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            Class<? extends Service> cls = load(info.serviceInfo.name);
            controller = Robolectric.buildService(cls, intent).create();
            services.put(name, controller);
        }
        controller.withIntent(intent).startCommand(0, startIds.merge(name, 1, Integer::sum));
    }

    /** Whether the service is started and runs. */
    public static boolean running(Class<? extends Service> service) {
        return services.containsKey(new ComponentName(app(), service));
    }

    /** The instance Robolectric made when the app bound this service, if it is bound. */
    public static Service boundInstance(ComponentName name) {
        Object real = ReflectionHelpers.getField(shadowOf(InstrumentationRegistry.getInstrumentation()), "realBoundServices");
        Map<ComponentName, Object> records = ReflectionHelpers.getField(real, "records");
        Object record = records.get(name);
        if (record != null && ReflectionHelpers.getField(record, "service") == null) {
            shadowOf(Looper.getMainLooper()).idle(); // its creation is posted
        }
        return record == null ? null : (Service) ReflectionHelpers.getField(record, "service");
    }

    private static void stopService(ComponentName name) {
        ServiceController<? extends Service> controller = services.remove(name);
        if (controller != null) {
            controller.destroy();
        }
    }

    /** The class of a component the manifest names. */
    @SuppressWarnings("unchecked")
    private static <T> Class<? extends T> load(String name) {
        try {
            return (Class<? extends T>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static void startActivity(Intent intent) {
        ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
        if (info == null || !app().getPackageName().equals(info.activityInfo.packageName)) {
            external.add(intent);
            return;
        }
        ActivityInfo activity = info.activityInfo;
        int requestCode = requestCode(intent);
        Intent requestIntent = new Intent(intent);
        Class<? extends Activity> cls = load(activity.name);
        boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                || activity.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK;
        boolean singleTop = activity.launchMode != ActivityInfo.LAUNCH_MULTIPLE;
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            finishFrom(0);
        }
        int found = -1;
        for (int i = 0; i < stack.size(); i++) {
            if (stack.get(i).get().getClass() == cls && !stack.get(i).get().isFinishing()) {
                found = i;
            }
        }
        boolean revealed = found >= 0 && clearTop && found < stack.size() - 1;
        if (found >= 0 && clearTop) {
            finishFrom(found + 1);
        }
        ActivityController<? extends Activity> current = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (current != null && current.get().getClass() == cls && singleTop && !current.get().isFinishing()) {
            current.newIntent(intent);
            if (revealed) {
                current.restart().resume(); // the activities above it are gone: it shows again
            }
            return;
        }
        if (current != null && !current.get().isFinishing()) {
            current.pause();
        }
        intent.setComponent(new ComponentName(app(), cls));
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        if (current != null && requestCode >= 0) {
            forResult.put(controller.get(), new Object[] {current.get(), requestIntent});
        }
        stack.add(controller);
        if (current != null && !current.get().isFinishing()) {
            current.stop();
        }
    }

    /** Activity.navigateUpTo as the system plays it: Robolectric's activity manager does nothing with it. */
    private static void catchUpNavigation() throws Exception {
        Object singleton = ReflectionHelpers.getStaticField(Class.forName("android.app.ActivityClient"), "INTERFACE_SINGLETON");
        Object known = ReflectionHelpers.getField(singleton, "mKnownInstance");
        if (known != null && Proxy.isProxyClass(known.getClass())) {
            return;
        }
        Object original = ReflectionHelpers.callInstanceMethod(singleton, "get");
        Class<?> type = Class.forName("android.app.IActivityClientController");
        ReflectionHelpers.setField(singleton, "mKnownInstance", Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> {
                    if (method.getName().equals("navigateUpTo")) {
                        ups.add(new Object[] {args[0], args[1]});
                        return true;
                    }
                    return method.invoke(original, args);
                }));
    }

    /** Finishes the activity with the token and those above its parent; the parent gets the intent. */
    private static void navigateUp(IBinder token, Intent upIntent) {
        int parent = -1;
        for (int i = 0; i < stack.size() && stack.get(i).get().getActivityToken() != token; i++) {
            if (stack.get(i).get().getClass().getName().equals(upIntent.getComponent().getClassName())) {
                parent = i;
            }
        }
        ActivityController<? extends Activity> controller = stack.get(parent);
        ActivityInfo info = app().getPackageManager().resolveActivity(upIntent, 0).activityInfo;
        if (info.launchMode == ActivityInfo.LAUNCH_MULTIPLE && (upIntent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0) {
            finishFrom(parent);
            startActivity(upIntent);
        } else {
            finishFrom(parent + 1);
            controller.restart().resume().newIntent(upIntent);
        }
    }

    /** The request code the app started the intent with; -1 when it wants no result. */
    private static int requestCode(Intent intent) {
        try {
            return ReflectionHelpers.getField(ReflectionHelpers.callInstanceMethod(shadowOf(InstrumentationRegistry.getInstrumentation()),
                    "getTargetAndRequestCodeForIntent", ClassParameter.from(Intent.class, intent)), "requestCode");
        } catch (RuntimeException e) {
            return -1; // not started by the app (an up navigation)
        }
    }

    /** Hands the result of a finished activity that was started for one to the activity that started it. */
    private static void deliverResult(Activity finished) {
        Object[] request = forResult.remove(finished);
        if (request != null && !((Activity) request[0]).isDestroyed()) {
            shadowOf((Activity) request[0]).receiveResult((Intent) request[1], shadowOf(finished).getResultCode(),
                    shadowOf(finished).getResultIntent());
        }
    }

    private static void finishFrom(int index) {
        for (int i = stack.size() - 1; i >= index; i--) {
            ActivityController<? extends Activity> controller = stack.remove(i);
            if (!controller.get().isDestroyed()) {
                controller.get().finish();
                leaving.add(controller.pause()); // it stops once the one that shows next has started
            }
        }
    }

    /** Taps the item with the title on a settings screen. */
    public static void clickPreference(PreferenceActivity activity, String title) {
        shadowOf(Looper.getMainLooper()).idle(); // the list follows the screen's items
        ListView list = activity.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (list.getAdapter().isEnabled(i) && title.equals(String.valueOf(((Preference) item).getTitle()))) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                follow();
                return;
            }
        }
        throw new AssertionError("no item " + title + " on " + activity);
    }

    /** The notification shown with the id; null when none. */
    public static Notification notification(int id) {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** Swipes the notification with the id away: it goes, and the system sends its delete intent. */
    public static void swipeAway(int id) throws PendingIntent.CanceledException {
        Notification shown = notification(id);
        ((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
        shown.deleteIntent.send();
    }

    /** Presses Home: the app's top activity is paused and stopped, and the app is in the background. */
    public static void home() {
        stack.get(stack.size() - 1).pause().stop();
        follow();
    }

    /** Presses the Back key on the top activity. */
    public static void back() {
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        follow();
    }

    /** The texts the screen shows, top to bottom. */
    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The texts a part of the screen shows, top to bottom. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Saves what the activity shows as a PNG. */
    public static void screenshot(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * The device's media store, which Robolectric lacks, as far as the app reaches it: the output
     * file of a camera intent, which the framework has scanned as the intent is sent, scans as itself.
     */
    public static class DeviceMedia extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
