package snr.plugin.mqtt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * Example host, a stand-in for the Cordova app that loads the plugin. Under Robolectric it does
 * the host's part and no more: the activity starts and binds AppService as Android would, the real
 * Cordova PluginManager hands each call to IoTMQTTPanel, and a CordovaWebView prints every result
 * it is sent. Run it with: mvn test -Dtest=HostExample -Dcalls=FILE [-Dsettle=MILLISECONDS]
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    public static final String SERVICE = "IoTMQTTPanel";

    /** The app's activity. Services run on the main looper, as the system would run them. */
    public static class HostActivity extends AppCompatActivity {
        ServiceController<AppService> service;

        @Override
        public ComponentName startService(Intent intent) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (service == null) {
                    // Kept before create(), which idles the main looper and so runs the binding.
                    service = Robolectric.buildService(AppService.class, intent);
                    service.create();
                }
                service.startCommand(0, 1);
            });
            return intent.getComponent();
        }

        @Override
        public boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            new Handler(Looper.getMainLooper()).post(
                    () -> connection.onServiceConnected(intent.getComponent(), service.get().onBind(intent)));
            return true;
        }

        @Override
        public void startActivity(Intent intent) {
            System.out.println("activity: " + describe(intent));
            super.startActivity(intent);
        }
    }

    /** Each PluginResult as "callbackId status message", in the order they were sent. */
    public final List<String> results = Collections.synchronizedList(new ArrayList<>());
    public HostActivity activity;
    public PluginManager plugins;
    private int callCount;
    /** Notifications already printed; one posted again under the same id is a new object. */
    private final Set<Notification> printedNotifications = new HashSet<>();

    public void start() {
        activity = Robolectric.buildActivity(HostActivity.class).get();
        // The app's launcher activity, which the plugin's notifications open.
        ComponentName launcher = new ComponentName(activity, HostActivity.class);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        CordovaWebView webView = (CordovaWebView) Proxy.newProxyInstance(
                CordovaWebView.class.getClassLoader(), new Class<?>[]{CordovaWebView.class}, (proxy, method, args) -> {
                    if (method.getName().equals("sendPluginResult")) {
                        PluginResult result = (PluginResult) args[0];
                        String line = args[1] + " " + result.getStatus() + " " + result.getMessage();
                        System.out.println(line);
                        results.add(line);
                    }
                    return null;
                });
        plugins = new PluginManager(webView, new CordovaInterfaceImpl(activity),
                Collections.singletonList(new PluginEntry(SERVICE, IoTMQTTPanel.class.getName(), false)));
    }

    /** Sends one call as the web page would and returns its callback id. */
    public String exec(String action, JSONArray args) {
        String callbackId = SERVICE + (++callCount);
        plugins.exec(SERVICE, action, callbackId, args.toString());
        return callbackId;
    }

    /** Keeps the main looper running for the given time, printing each notification posted. */
    public void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            for (Notification posted : notifications()) {
                if (printedNotifications.add(posted)) {
                    System.out.println("notification: " + posted.extras.get(Notification.EXTRA_TITLE) + " | "
                            + posted.extras.get(Notification.EXTRA_TEXT));
                }
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /** The notifications the app shows now, in no particular order. */
    public List<Notification> notifications() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    /** Runs until no result has arrived for the given quiet time. */
    public void runUntilQuiet(long quietMillis) throws InterruptedException {
        int seen;
        do {
            seen = results.size();
            run(quietMillis);
        } while (results.size() != seen);
    }

    static String describe(Intent intent) {
        StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                text.append(' ').append(key).append('=')
                        .append(value instanceof Intent ? "[" + describe((Intent) value) + "]" : value);
            }
        }
        return text.toString();
    }

    @Test
    public void runCalls() throws Exception {
        start();
        JSONArray calls = new JSONArray(new String(Files.readAllBytes(Paths.get(System.getProperty("calls")))));
        for (int i = 0; i < calls.length(); i++) {
            exec(calls.getJSONArray(i).getString(0), calls.getJSONArray(i).getJSONArray(1));
            runUntilQuiet(500);
        }
        run(Long.getLong("settle", 5000));
    }
}
