/*
 * Foreground service that keeps the MQTT clients alive and pushes updates to the web layer through
 * a callback held in a static field. Creating the service posts the persistent notification and
 * initializes the clients. Each start, bind or rebind copies the plugin's current callback, and
 * unbinding clears it, which makes sendUpdate send nothing.
 */
package snr.plugin.mqtt;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;

public class AppService extends Service {

    String LogTag = "SNRLab";

    private IBinder mBinder = new AppServiceBinder();

    /**
     * Static so sendUpdate works without a service instance. It is null while no client is bound,
     * or until the plugin's init has set its own callback.
     */
    static CallbackContext cordovaCallbackContext;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(LogTag, "-------- AppService onCreate");
        // start notification
        startForeground(1, NotificationHelper.buildServiceNotification(this));

        MQTTHelper.initMqttClients(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(LogTag, "-------- AppService onStartCommand, StartId: " + startId);
        cordovaCallbackContext = IoTMQTTPanel.cordovaCallbackContext;

        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again and reinitializes the MQTT clients.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(LogTag, "-------- AppService onDestroy");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(LogTag, "-------- AppService onBind");
        cordovaCallbackContext = IoTMQTTPanel.cordovaCallbackContext;

        return this.mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.i(LogTag, "-------- AppService onRebind");
        cordovaCallbackContext = IoTMQTTPanel.cordovaCallbackContext;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(LogTag, "-------- AppService onUnbind");
        cordovaCallbackContext = null;

        // Returning true makes the system call onRebind instead of onBind on a later bind, so the
        // callback is refreshed there as well.
        return true;
    }

    public void appServiceTest() {
        JSONHelper json = new JSONHelper();
        json.put("call", "appServiceTest");

        sendUpdate(json.getJSON());
    }

    public static void sendUpdate(JSONObject json) {
        if (cordovaCallbackContext != null) {
            PluginResult res = new PluginResult(PluginResult.Status.OK, json);
            // Keeping the callback lets the same JavaScript callback receive repeated updates
            // instead of being used up by the first result.
            res.setKeepCallback(true);
            cordovaCallbackContext.sendPluginResult(res);
        }
    }

    /**
     * Returned from onBind so a client in the same process can cast the binder and reach this
     * service instance directly.
     */
    class AppServiceBinder extends Binder {
        public AppService getService() {
            return AppService.this;
        }
    }

}
