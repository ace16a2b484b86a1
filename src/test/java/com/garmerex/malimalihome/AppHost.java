package com.garmerex.malimalihome;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.startup.AppInitializer;

import com.garmerex.malimalihome.host.CameraStandIn;
import com.garmerex.malimalihome.host.PhotoPickerStandIn;
import com.garmerex.malimalihome.host.ShadowCameraVideoEncoder;
import com.garmerex.malimalihome.host.WechatStandIn;
import com.garmerex.malimalihome.host.WhatsAppStandIn;

import org.apache.cordova.PluginManager;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * The JavaScript side under Robolectric: launches MainActivity as a phone would, then calls plugins
 * through Cordova's bridge as cordova.js does (PluginManager.exec) and reads back every
 * PluginResult from the bridge's queue (gap_poll).
 */
public class AppHost {

    /** One PluginResult as the bridge hands it to JavaScript. */
    public static class Result {
        public final String callbackId;
        public final int status;
        public final boolean keepCallback;
        public final Object message;

        Result(String callbackId, int status, boolean keepCallback, Object message) {
            this.callbackId = callbackId;
            this.status = status;
            this.keepCallback = keepCallback;
            this.message = message;
        }

        public boolean ok() {
            return status == 1;
        }

        public String toJson() {
            try {
                return new JSONObject().put("callbackId", callbackId).put("status", status)
                        .put("message", message == null ? JSONObject.NULL : message)
                        .put("keepCallback", keepCallback).toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public String toString() {
            return toJson();
        }
    }

    /** A screen of the app brought up by the host, the screen that started it (none for another app), and how. */
    private record Screen(ActivityController<? extends Activity> controller, Activity caller, IntentForResult request) {
    }

    private final ActivityController<MainActivity> controller;
    private final WebView webView;
    private final WebChromeClient chrome;
    private final String secret;
    private final Map<String, List<Result>> results = new LinkedHashMap<>();
    private final List<Result> arrived = new ArrayList<>();
    private int calls;
    private long lastStep = System.nanoTime();
    private Consumer<Result> onResult = result -> { };
    /** The screens brought up as the phone does. */
    private final List<Screen> screens = new ArrayList<>();
    private Consumer<Intent> onScreen;

    private AppHost(ActivityController<MainActivity> controller) {
        this.controller = controller;
        // CordovaActivity gives its web view the id 100
        webView = controller.get().findViewById(100);
        chrome = shadowOf(webView).getWebChromeClient();
        // bridge mode 0: results stay queued until polled
        secret = prompt("", "gap_init:0");
    }

    /**
     * Starts the app as a phone does: the install-time INTERNET permission and the ones its user
     * allowed, the phone's camera, the manifest's content providers (androidx.startup's
     * initializers, Facebook's SDK) first, then MainActivity. AppInitializer keeps what it ran in a
     * static, which a new process would not have.
     */
    public static AppHost start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        CameraStandIn.install(app);
        ShadowCameraVideoEncoder.install(app);
        WechatStandIn.install(app);
        WhatsAppStandIn.install(app);
        // the display's frames come with the clock, as time passes, not ahead of it
        ShadowChoreographer.setPaused(true);
        try {
            Field instance = AppInitializer.class.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
            for (ProviderInfo provider : app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                app.getContentResolver().acquireContentProviderClient(provider.authority).close();
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return new AppHost(Robolectric.buildActivity(MainActivity.class).setup());
    }

    public MainActivity activity() {
        return controller.get();
    }

    public PluginManager pluginManager() {
        return ((SystemWebView) webView).getCordovaWebView().getPluginManager();
    }

    /** Presses back in MainActivity, then lets what it sends arrive. */
    public List<Result> back() {
        int from = arrived.size();
        controller.get().onBackPressed();
        settle();
        return new ArrayList<>(arrived.subList(from, arrived.size()));
    }

    /** Calls a plugin as cordova.js does and returns the results of that call so far. */
    public List<Result> exec(String service, String action, String argsJson) {
        String callbackId = service + (++calls);
        pluginManager().exec(service, action, callbackId, argsJson == null ? "[]" : argsJson);
        settle();
        return results(callbackId);
    }

    /** The id the next exec gives its call. */
    public String nextCallbackId(String service) {
        return service + (calls + 1);
    }

    /** Tells each result as it arrives. */
    public void onResult(Consumer<Result> listener) {
        onResult = listener;
    }

    /**
     * From now on, as the phone does, brings up each screen of the app that is started, with its
     * caller, and hands the result of a finished one back to its caller; WeChat (WechatStandIn) and
     * the photo picker (PhotoPickerStandIn) answer what is started for them; tells each started intent.
     */
    public void bringUpScreens(Consumer<Intent> listener) {
        onScreen = listener;
    }

    public List<Result> results(String callbackId) {
        List<Result> list = results.get(callbackId);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    /** Every result that arrived, in order. */
    public List<Result> arrived() {
        return new ArrayList<>(arrived);
    }

    /**
     * Runs the main looper and the app's threads until results stop coming for a while, or for 3 s
     * of a steady stream (e.g. metering), which goes on arriving at the next turns.
     */
    public void settle() {
        long deadline = System.currentTimeMillis() + 3000;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 400 && System.currentTimeMillis() < deadline) {
            if (step()) {
                quietSince = System.currentTimeMillis();
            }
        }
    }

    /** Runs the app until the results of a call satisfy the condition, or the time is up. */
    public List<Result> waitFor(String callbackId, Predicate<List<Result>> until, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!until.test(results(callbackId)) && System.currentTimeMillis() < deadline) {
            step();
        }
        return results(callbackId);
    }

    /**
     * One turn: the main looper's clock moves on by the real time that went by and what is due runs,
     * then the queue is read. True when results came.
     */
    public boolean step() {
        long now = System.nanoTime();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - lastStep));
        lastStep = now;
        boolean any = poll() | screens();
        if (!any) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return any;
    }

    private boolean poll() {
        boolean any = false;
        String more = "*";
        while (more.endsWith("*")) {
            more = prompt("0", "gap_poll:" + secret);
            if (more == null || more.isEmpty()) {
                break;
            }
            int i = 0;
            while (i < more.length() && more.charAt(i) != '*') {
                int space = more.indexOf(' ', i);
                int len = Integer.parseInt(more.substring(i, space));
                add(decode(more.substring(space + 1, space + 1 + len)));
                i = space + 1 + len;
                any = true;
            }
        }
        return any;
    }

    private void add(Result result) {
        results.computeIfAbsent(result.callbackId, k -> new ArrayList<>()).add(result);
        arrived.add(result);
        onResult.accept(result);
    }

    /** Brings up the screens of the app started since the last turn; hands back finished ones' results. */
    private boolean screens() {
        if (onScreen == null) {
            return false;
        }
        boolean any = false;
        IntentForResult started;
        while ((started = shadowOf(activity()).getNextStartedActivityForResult()) != null) {
            any = true;
            onScreen.accept(started.intent);
            ComponentName screen = started.intent.getComponent();
            if (screen != null && screen.getPackageName().equals(WechatStandIn.PACKAGE)) {
                WechatStandIn.answer(activity(), started.intent);
            }
            if (MediaStore.ACTION_PICK_IMAGES.equals(started.intent.getAction())) {
                PhotoPickerStandIn.answer(top(), started);
            }
            if (screen != null && screen.getPackageName().equals(activity().getPackageName())) {
                // the caller is the screen on top, as it is for a tap that starts another
                bringUp(started, top());
            }
        }
        for (Screen screen : new ArrayList<>(screens)) {
            Activity finished = screen.controller().get();
            if (finished.isFinishing()) {
                screens.remove(screen);
                screen.controller().pause().stop().destroy();
                if (screen.caller() != null && screen.request().requestCode >= 0) {
                    shadowOf(screen.caller()).receiveResult(screen.request().intent,
                            shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
                }
                any = true;
            }
        }
        return any;
    }

    /** A screen of the app comes up; MainActivity, single on top, gets the intent as a new one. */
    private void bringUp(IntentForResult started, Activity caller) {
        ComponentName screen = started.intent.getComponent();
        if (screen.getClassName().equals(MainActivity.class.getName())) {
            controller.newIntent(started.intent);
            return;
        }
        try {
            ActivityController<? extends Activity> brought = Robolectric.buildActivity(
                    Class.forName(screen.getClassName()).asSubclass(Activity.class), started.intent);
            if (caller != null) {
                shadowOf(brought.get()).setCallingActivity(caller.getComponentName());
            }
            screens.add(new Screen(brought, caller, started));
            brought.setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The screen on top: the last one brought up that is still there, else MainActivity. */
    public Activity top() {
        return screens.isEmpty() ? activity() : screens.get(screens.size() - 1).controller().get();
    }

    /** Another app or the system starts a screen of the app (a shared file, an opened notification). */
    public void launch(Intent intent) {
        if (intent.getComponent() == null) {
            ActivityInfo found = activity().getPackageManager().resolveActivity(intent, 0).activityInfo;
            intent.setComponent(new ComponentName(found.packageName, found.name));
        }
        bringUp(new IntentForResult(intent, -1), null);
        settle();
    }

    /** Another app or the system sends a broadcast (the push service's opened notification). */
    public void broadcast(Intent intent) {
        activity().getApplication().sendBroadcast(intent);
        settle();
    }

    /**
     * The user's finger on the view (or, for a tap, the menu item) with that id of the screen on top:
     * a tap, or a press held until release.
     */
    public void touch(String kind, String id) {
        Activity screen = top();
        int number = screen.getResources().getIdentifier(id, "id", screen.getPackageName());
        View view = screen.findViewById(number);
        if (view == null) {
            if (!kind.equals("tap") || !shadowOf(screen).clickMenuItem(number)) {
                throw new IllegalArgumentException("no view " + id + " in " + screen.getLocalClassName());
            }
        } else if (kind.equals("tap")) {
            view.performClick();
        } else {
            long now = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(now, now,
                    kind.equals("press") ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 1, 1, 0));
        }
        settle();
    }

    /** A message of NativeToJsMessageQueue: (S|F)(keep)(status) callbackId payload. */
    private static Result decode(String msg) {
        boolean keep = msg.charAt(1) == '1';
        int space = msg.indexOf(' ');
        int status = Integer.parseInt(msg.substring(2, space));
        int next = msg.indexOf(' ', space + 1);
        String callbackId = msg.substring(space + 1, next);
        return new Result(callbackId, status, keep, payload(msg.substring(next + 1)));
    }

    private static Object payload(String p) {
        char type = p.isEmpty() ? 'N' : p.charAt(0);
        try {
            switch (type) {
                case 's':
                    return p.substring(1);
                case 'n':
                    return Double.valueOf(p.substring(1));
                case 't':
                    return true;
                case 'f':
                    return false;
                case 'N':
                    return null;
                case '{':
                case '[':
                    return new JSONTokener(p).nextValue();
                default:
                    return p;
            }
        } catch (JSONException e) {
            return p;
        }
    }

    private String prompt(String message, String defaultValue) {
        JsPromptResult r = new JsPromptResult(res -> { });
        chrome.onJsPrompt(webView, "https://localhost/", message, defaultValue, r);
        return r.getStringResult();
    }
}
