package ru.beldavo.rtuprototype;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obvovio.mayakmobile.demo.R;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import androidx.test.platform.app.InstrumentationRegistry;

import ru.beldavo.rtuprototype.auth.OneAccountCreateActivity;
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
    /** Started services that run. */
    public static final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    /** Intents for other apps' activities (dialer, pickers). */
    public static final List<Intent> external = new ArrayList<>();

    private Device() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the server program (once per JVM) with its first state, and clears what a former test left. */
    public static void boot() throws Exception {
        StubServer.reset();
        stack.clear();
        services.clear();
        external.clear();
    }

    /** Sends the launcher intent of the manifest, as the home screen does. */
    public static Activity launch() {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        app().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        follow();
        return top();
    }

    /** From a fresh install: the launcher, then the login screen filled in and sent; returns the main screen. */
    public static PhoneActivity login(String login, String password) {
        launch();
        Activity screen = runUntilTop(OneAccountCreateActivity.class);
        ((EditText) screen.findViewById(R.id.edUserName)).setText(login);
        ((EditText) screen.findViewById(R.id.edNewPassword)).setText(password);
        screen.findViewById(R.id.btOk).performClick();
        return runUntilTop(PhoneActivity.class);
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
        shadowOf(Looper.getMainLooper()).idleFor(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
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
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                stopService(name);
            }
        }
        while ((intent = shadow.getNextStartedActivity()) != null) {
            startActivity(intent);
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            if (controller.get().isFinishing() || controller.get().isDestroyed()) {
                boolean wasTop = i == stack.size() - 1;
                stack.remove(i);
                if (!controller.get().isDestroyed()) {
                    controller.pause().stop().destroy();
                }
                if (wasTop && !stack.isEmpty()) {
                    stack.get(stack.size() - 1).restart().start().resume();
                }
            }
        }
    }

    private static void startService(Intent intent) {
        ResolveInfo info = app().getPackageManager().resolveService(intent, 0);
        if (info == null) {
            return;
        }
        ComponentName name = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
        Service bound = boundInstance(name);
        if (bound != null) {
            // bound for real by Robolectric: the started copy is the same instance
            bound.onStartCommand(intent, 0, 1);
            return;
        }
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass(info.serviceInfo.name), intent).create();
            services.put(name, controller);
        }
        controller.withIntent(intent).startCommand(0, 1);
    }

    /** The instance Robolectric made when the app bound this service, if it is bound. */
    private static Service boundInstance(ComponentName name) {
        Object real = ReflectionHelpers.getField(shadowOf(InstrumentationRegistry.getInstrumentation()), "realBoundServices");
        Map<ComponentName, Object> records = ReflectionHelpers.getField(real, "records");
        Object record = records.get(name);
        if (record != null && ReflectionHelpers.getField(record, "service") == null) {
            shadowOf(Looper.getMainLooper()).idle(); // its creation is posted
        }
        return record == null ? null : (Service) ReflectionHelpers.getField(record, "service");
    }

    private static void stopService(ComponentName name) {
        ServiceController<? extends Service> controller = name == null ? null : services.remove(name);
        if (controller != null) {
            controller.destroy();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static void startActivity(Intent intent) {
        ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
        if (info == null || !app().getPackageName().equals(info.activityInfo.packageName)) {
            external.add(intent);
            return;
        }
        ActivityInfo activity = info.activityInfo;
        Class<? extends Activity> cls;
        try {
            cls = (Class<? extends Activity>) Class.forName(activity.name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                || activity.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK;
        boolean singleTop = activity.launchMode != ActivityInfo.LAUNCH_MULTIPLE
                || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            finishFrom(0);
        }
        int found = -1;
        for (int i = 0; i < stack.size(); i++) {
            if (stack.get(i).get().getClass() == cls && !stack.get(i).get().isFinishing()) {
                found = i;
            }
        }
        if (found >= 0 && clearTop) {
            finishFrom(found + 1);
        }
        ActivityController<? extends Activity> current = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (current != null && current.get().getClass() == cls && singleTop && !current.get().isFinishing()) {
            current.newIntent(intent);
            return;
        }
        if (current != null && !current.get().isFinishing()) {
            current.pause();
        }
        intent.setComponent(new ComponentName(app(), cls));
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        stack.add(controller);
        if (current != null && !current.get().isFinishing()) {
            current.stop();
        }
    }

    private static void finishFrom(int index) {
        for (int i = stack.size() - 1; i >= index; i--) {
            ActivityController<? extends Activity> controller = stack.remove(i);
            if (!controller.get().isDestroyed()) {
                controller.get().finish();
                controller.pause().stop().destroy();
            }
        }
    }

    /** The texts the screen shows, top to bottom. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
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
}
