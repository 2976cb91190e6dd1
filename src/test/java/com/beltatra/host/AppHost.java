package com.beltatra.host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.beltatra.activity.AgreementActivity;
import com.beltatra.activity.LoginActivity;
import com.beltatra.activity.MainActivity;

import com.beltatra.standin.StandInServer;

import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import vos.hs.R;

/**
 * Plays Android's part for the app under Robolectric: with the stand-in server running, it
 * creates the services the app starts and binds, launches the activities it starts (the launcher
 * first), hands results back, brings the one below to the front when the top one finishes, and
 * runs the main looper. Each activity that comes to the front is printed with the texts it shows.
 */
public final class AppHost {

    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Activity caller;
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, Activity caller, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.requestCode = requestCode;
        }
    }

    public final Application app;
    private final ShadowApplication shadowApp;
    private final PrintStream out;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<String, Boolean> created = new HashMap<>();
    private final List<Entry> stack = new ArrayList<>();
    private Activity shown;

    private AppHost(PrintStream out) {
        // Robolectric's native runtime makes its JNI class references once, on the first thread that
        // needs them but with the JNIEnv of the thread that asked last: two threads asking at once
        // (a picture decoded on a pool thread while the main thread draws) hang or abort the JVM.
        // They are made here first, on one thread.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
        StandInServer.start();
        // as the system does: an alarm fires once the looper's clock reaches it, a repeating one again at its interval
        ShadowAlarmManager.setAutoSchedule(true);
        this.out = out;
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS | PackageManager.GET_SERVICES);
            shadowApp.grantPermissions(info.requestedPermissions);
            // A bind creates the service on Android; here each service's binder is there before any bind.
            for (android.content.pm.ServiceInfo service : info.services) {
                ComponentName component = new ComponentName(app.getPackageName(), service.name);
                ServiceController<? extends Service> controller = Robolectric.buildService(classOf(component, Service.class));
                services.put(service.name, controller);
                Intent bindIntent = new Intent().setComponent(component);
                shadowApp.setComponentNameAndServiceForBindServiceForIntent(bindIntent, component, controller.get().onBind(bindIntent));
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        pump();
    }

    /** Starts the app at its launcher activity; out, when not null, gets each screen. */
    public static AppHost launch(PrintStream out) {
        AppHost host = new AppHost(out);
        host.startActivity(app(host).getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()), null, -1);
        host.pump();
        return host;
    }

    /** A fresh install, the agreement accepted and signed in: the main screen is in front. */
    public static AppHost signIn(String account) {
        AppHost host = launch(System.out);
        assertTrue(host.runUntilFront(AgreementActivity.class, 30));
        host.front().findViewById(R.id.button_ok).performClick();
        assertTrue(host.runUntilFront(LoginActivity.class, 10));
        Activity login = host.front();
        ((EditText) login.findViewById(R.id.edit_text_account)).setText(account);
        ((EditText) login.findViewById(R.id.edit_text_password)).setText("123456");
        login.findViewById(R.id.button_login).performClick();
        assertTrue(host.runUntilFront(MainActivity.class, 30));
        return host;
    }

    /** Starts the app's process with no activity: the Application and the services it starts. */
    public static AppHost start(PrintStream out) {
        return new AppHost(out);
    }

    private static Application app(AppHost host) {
        return host.app;
    }

    /** The activity in front, or null. */
    public Activity front() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** Runs the looper until the condition holds or the time (real seconds) runs out. */
    public boolean runUntil(BooleanSupplier condition, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            pump();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /** Runs the looper until an activity of this class is in front. */
    public boolean runUntilFront(Class<? extends Activity> cls, int seconds) {
        return runUntil(() -> cls.isInstance(front()), seconds);
    }

    /** Ends the run: destroys the activities and services, as a killed process would not. */
    public void close() {
        // The app's singletons outlive the run in this JVM: let the requests on their way finish.
        runUntil(() -> com.beltatra.api.ApiHelper.getInstance().pendingRequests.isEmpty(), 15);
        for (int i = stack.size() - 1; i >= 0; i--) {
            try {
                stack.get(i).controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already gone
            }
        }
        stack.clear();
        for (String name : created.keySet()) {
            try {
                services.get(name).destroy();
            } catch (RuntimeException e) {
                // already gone
            }
        }
        created.clear();
    }

    /** One step of the device: the looper advances 50 ms, then started services and activities run. */
    public void pump() {
        ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        boolean changed = true;
        while (changed) {
            changed = false;
            Intent service;
            while ((service = shadowApp.getNextStartedService()) != null) {
                startService(service);
                changed = true;
            }
            ShadowActivity.IntentForResult started;
            while ((started = shadowApp.getNextStartedActivityForResult()) != null) {
                startActivity(started.intent, front(), started.requestCode);
                changed = true;
            }
            changed |= dropFinished();
            ShadowLooper.idleMainLooper();
        }
        Activity top = front();
        if (top != null && top != shown) {
            shown = top;
            print(top);
        }
    }

    private void startService(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            return;
        }
        ServiceController<? extends Service> controller = services.get(component.getClassName());
        if (controller == null) {
            return;
        }
        // Called straight, as the system does, so that what they post runs after both have started.
        if (created.put(component.getClassName(), true) == null) {
            controller.get().onCreate();
        }
        controller.get().onStartCommand(intent, 0, 1);
    }

    private void startActivity(Intent intent, Activity caller, int requestCode) {
        ComponentName component = intent.getComponent();
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            ComponentName resolved = intent.resolveActivity(app.getPackageManager());
            if (resolved == null || !resolved.getPackageName().equals(app.getPackageName())) {
                if (out != null) {
                    out.println("(outside the app) " + intent);
                }
                return;
            }
            component = resolved;
        }
        Class<? extends Activity> cls = classOf(component, Activity.class);
        boolean single = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || launchMode(component) == ActivityInfo.LAUNCH_SINGLE_TASK;
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) {
                destroyTop();
            }
        } else if (single) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (cls.isInstance(stack.get(i).controller.get())) {
                    while (stack.size() > i + 1) {
                        destroyTop();
                    }
                    stack.get(i).controller.newIntent(intent).restart().resume();
                    return;
                }
            }
        }
        Entry below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null) {
            below.controller.pause();
        }
        intent.setComponent(component);
        Entry entry = new Entry(Robolectric.buildActivity(cls, intent), caller, requestCode);
        stack.add(entry);
        entry.controller.setup();
        if (below != null && !below.controller.get().isFinishing()) {
            below.controller.stop();
        }
    }

    private boolean dropFinished() {
        boolean dropped = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry entry = stack.get(i);
            if (entry.controller.get().isFinishing() || entry.controller.get().isDestroyed()) {
                boolean wasTop = i == stack.size() - 1;
                stack.remove(i);
                finish(entry, wasTop);
                dropped = true;
            }
        }
        return dropped;
    }

    private void destroyTop() {
        Entry entry = stack.remove(stack.size() - 1);
        entry.controller.get().finish();
        finish(entry, false);
    }

    private void finish(Entry entry, boolean bringBelow) {
        Activity activity = entry.controller.get();
        if (!activity.isDestroyed()) {
            try {
                entry.controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                entry.controller.destroy();
            }
        }
        if (entry.caller != null && entry.requestCode >= 0 && !entry.caller.isDestroyed()) {
            ShadowActivity caller = shadowOf(entry.caller);
            caller.receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        }
        if (bringBelow && !stack.isEmpty()) {
            Activity below = front();
            if (!below.isFinishing()) {
                stack.get(stack.size() - 1).controller.restart().resume();
            }
        }
    }

    private int launchMode(ComponentName component) {
        try {
            return app.getPackageManager().getActivityInfo(component, 0).launchMode;
        } catch (PackageManager.NameNotFoundException e) {
            return ActivityInfo.LAUNCH_MULTIPLE;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<? extends T> classOf(ComponentName component, Class<T> base) {
        try {
            return (Class<? extends T>) Class.forName(component.getClassName()).asSubclass(base);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts the activity shows, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text == null || text.length() == 0) {
                text = ((TextView) view).getHint();
            }
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    private void print(Activity activity) {
        if (out != null) {
            out.println("[screen] " + activity.getClass().getSimpleName() + " " + texts(activity));
        }
    }
}
