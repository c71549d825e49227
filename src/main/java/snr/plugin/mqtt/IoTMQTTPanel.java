/*
 * Cordova plugin that routes JavaScript calls by action name to the MQTT, storage and sharing
 * helpers and binds to AppService. init must run first: it stores the long-lived callback in a
 * static field, starts and binds the service, and pushes the saved config and app info. Most
 * actions run on Cordova's thread pool and answer once through their own callback. connect,
 * disconnect, subscribe, unsubscribe, publish and appServiceTest run on the calling thread and are
 * refused with a bind error until the service connection is established.
 */
package snr.plugin.mqtt;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IoTMQTTPanel extends CordovaPlugin {

    String LogTag = "SNRLab";
    /**
     * Static and public so AppService can copy it on start and bind. Only init sets it.
     */
    public static CallbackContext cordovaCallbackContext;

    /**
     * Set when the binding completes. onServiceDisconnected leaves it as it is and resets only
     * isBound.
     */
    AppService appService;
    /**
     * Becomes true asynchronously after bindService in init, so gated actions called right after
     * init can still get the serviceNotBound error.
     */
    boolean isBound = false;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        Log.i(LogTag, "-------- CordovaPlugin initilize");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinds only once a binding has delivered the service; until then appService is null.
        if (appService != null) {
            cordova.getActivity().unbindService(mConnection);
        }
        Log.i(LogTag, "-------- CordovaPlugin onDestroy");
    }

    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        Log.i(LogTag, "Execute --> " + action);

        final Activity context = this.cordova.getActivity();

        if (action.equals("init")) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    // Stored before the service is started, so AppService's onStartCommand and
                    // onBind find the callback when they copy it.
                    cordovaCallbackContext = callbackContext;

                    Intent intent = new Intent(context, AppService.class);
                    // startService keeps the service running after unbinding. bindService with
                    // BIND_AUTO_CREATE creates the service if needed and delivers the binder to
                    // mConnection.
                    context.startService(intent);
                    context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

                    JSONHelper json = new JSONHelper();
                    json.put("call", "init");
                    // fetchConfig gives the saved config string, or "{}" when none can be read.
                    json.put("config", ConfigStorageHelper.fetchConfig(context));
                    json.put("appInfo", AppInfoHelper.getAppInfo(context));

                    // Sent with keepCallback through the static callback, so the JavaScript init
                    // callback stays open for later pushes from the service.
                    sendUpdate(json.getJSON());
                }
            });
            return true;

        } else if (action.equals("restartService")) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    // Same reset sequence as HandleConfigUpdate, but no stored messages are
                    // deleted.
                    MQTTHelper.resetMQTT(context);
                    DataStorageHelper.clearCachedMessages();
                    ConfigStorageHelper.clearCachedConfig(context);
                    MQTTHelper.initMqttClients(context);
                    sendSuccessResponse(callbackContext, "restartService");
                }
            });
            return true;

        } else if (action.equals("terminateApp")) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    MQTTHelper.resetMQTT(context);
                    if (appService != null) {
                        // Removes the foreground notification before stopping the service. The
                        // activity is then finished and the process exits.
                        appService.stopForeground(true);
                        appService.stopSelf();
                    }
                    context.finish();
                    System.exit(0);
                    sendSuccessResponse(callbackContext, "terminateApp");
                }
            });
            return true;

        } else if (action.equals("saveConfig")) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    try {
                        // args[0] is the whole config string. The reply carries saveConfig's
                        // status message through success, even when saving failed.
                        String response = ConfigStorageHelper.saveConfig(context, args.getString(0));
                        JSONHelper json = new JSONHelper();
                        json.put("call", "saveConfig");
                        json.put("response", response);
                        callbackContext.success(json.getJSON());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callbackContext.error(e.getMessage());
                    }
                }
            });
            return true;
        } else if (action.equals("getConfig")) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    JSONHelper json = new JSONHelper();
                    json.put("call", "getConfig");
                    json.put("config", ConfigStorageHelper.fetchConfig(context));
                    callbackContext.success(json.getJSON());
                }
            });
            return true;


        } else if (action.equals("handleConfigUpdate")) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    try {
                        JSONHelper json = new JSONHelper();
                        json.put("call", "handleConfigUpdate");
                        json.put(
                                "response",
                                HandleConfigUpdate.handleConfigUpdate(
                                        context, args.getString(0), args.getString(1), args.getString(2), args.getString(3)
                                )
                        );
                        callbackContext.success(json.getJSON());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callbackContext.error(e.getMessage());
                    }
                }
            });
            return true;
        } else if (action.equals("getCachedMessages")) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    JSONHelper json = new JSONHelper();
                    json.put("call", "getCachedMessages");
                    json.put("latestPublishedMessages", DataStorageHelper.latestPublishedMessages);
                    json.put("latestReceivedMessages", DataStorageHelper.latestReceivedMessages);
                    callbackContext.success(json.getJSON());
                }
            });
            return true;

        } else if (action.equals("getPersistedMessages")) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    try {
                        JSONHelper json = new JSONHelper();
                        json.put("call", "getPersistedMessages");
                        // args[0] is a comma-separated list of trigger ids and args[1] is the
                        // message limit per id.
                        json.put("triggerId", args.getString(0));
                        json.put("messages", DataStorageHelper.getPersistedMessages(context, args.getString(0), args.getInt(1)));
                        callbackContext.success(json.getJSON());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callbackContext.error(e.getMessage());
                    }
                }
            });
            return true;

        } else if (action.equals("clearPersistedMessages")) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    try {
                        DataStorageHelper.clearPersistedMessages(context, args.getString(0));
                        JSONHelper json = new JSONHelper();
                        json.put("call", "clearPersistedMessages");
                        callbackContext.success(json.getJSON());

                    } catch (JSONException e) {
                        e.printStackTrace();
                        callbackContext.error(e.getMessage());
                    }

                }
            });
            return true;

        } else if (action.equals("getConnectionStatus")) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    JSONHelper json = new JSONHelper();
                    json.put("call", "getConnectionStatus");
                    json.put("connectionStatus", MQTTHelper.getAllConnectionStatus(context));
                    callbackContext.success(json.getJSON());
                }
            });
            return true;

        } else if (action.equals("connect")) {
            // Runs on the calling thread rather than the pool. args[0] is passed through
            // unchanged.
            if (isBound) {
                MQTTHelper.connect(context, args.getString(0));
                sendSuccessResponse(callbackContext, "connect");
            } else {
                sendBindError(callbackContext);
            }
            return true;

        } else if (action.equals("disconnect")) {
            if (isBound) {
                MQTTHelper.disconnect(context, args.getString(0));
                sendSuccessResponse(callbackContext, "disconnect");
            } else {
                sendBindError(callbackContext);
            }
            return true;

        } else if (action.equals("subscribe")) {
            if (isBound) {
                MQTTHelper.subscribe(context, args.getString(0), args.getString(1), args.getInt(2), args.getString(3));
                sendSuccessResponse(callbackContext, "subscribe");
            } else {
                sendBindError(callbackContext);
            }
            return true;

        } else if (action.equals("unsubscribe")) {
            if (isBound) {
                MQTTHelper.unsubscribe(context, args.getString(0), args.getString(1), args.getString(2));
                sendSuccessResponse(callbackContext, "unsubscribe");
            } else {
                sendBindError(callbackContext);
            }
            return true;

        } else if (action.equals("publish")) {
            if (isBound) {
                // Seven arguments are passed in order. args[3] is read as an int and args[4] and
                // args[5] as booleans, so a value of the wrong type makes execute throw
                // JSONException before any reply is sent.
                MQTTHelper.publish(context, args.getString(0), args.getString(1), args.getString(2), args.getInt(3), args.getBoolean(4), args.getBoolean(5), args.getString(6));
                sendSuccessResponse(callbackContext, "publish");
            } else {
                sendBindError(callbackContext);
            }
            return true;

        } else if (action.equals("appServiceTest")) {
            if (isBound) {
                // The only action that calls the bound service directly. It pushes a test update
                // through the service's static callback.
                appService.appServiceTest();
                sendSuccessResponse(callbackContext, "appServiceTest");
            } else {
                sendBindError(callbackContext);
            }
            return true;


        } else if (action.equals("shareContent")) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    try {
                        // No reply is sent, either on success or when a JSONException is printed.
                        ShareContent.shareContent(context, args.getString(0), args.getString(1));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            return true;
        }

        // Returning false tells Cordova that this plugin does not handle the action.
        return false;
    }

    private void sendSuccessResponse(CallbackContext callbackContext, String callName) {
        JSONHelper json = new JSONHelper();
        json.put("call", callName);
        callbackContext.success(json.getJSON());
    }

    /**
     * Errors use call "exceptionHandling" with the fixed tag "serviceNotBound", which the web side
     * can match on.
     */
    private void sendBindError(CallbackContext callbackContext) {
        JSONHelper json = new JSONHelper();
        json.put("call", "exceptionHandling");
        json.put("exceptionTag", "serviceNotBound");
        json.put("exception", "Service is not binded yet");
        callbackContext.error(json.getJSON());
    }

    /**
     * Receives the binder from bindService. The cast works because AppService.onBind returns its
     * own AppServiceBinder.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            AppService.AppServiceBinder serviceBinder = (AppService.AppServiceBinder) binder;
            appService = serviceBinder.getService();
            isBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The system calls this when the service's process is lost unexpectedly, not on a
            // normal unbind.
            isBound = false;
        }
    };

    /**
     * Works the same way as AppService.sendUpdate, and sends nothing until init has set the
     * callback.
     */
    private void sendUpdate(JSONObject json) {
        if (cordovaCallbackContext != null) {
            PluginResult res = new PluginResult(PluginResult.Status.OK, json);
            res.setKeepCallback(true);
            cordovaCallbackContext.sendPluginResult(res);
        }
    }

}
