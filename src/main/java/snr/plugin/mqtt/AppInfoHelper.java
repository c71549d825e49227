/*
 * Builds a JSON description of the running app for the web layer: its package name, platform SDK
 * level and two feature flags. Both flags are decided by comparing the package name with the same
 * two fixed package strings.
 */
package snr.plugin.mqtt;

import android.content.Context;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInfoHelper {

    static  String LogTag = "SNRLab";

    /**
     * A JSONException from any put is printed, and the object is returned with whatever keys were
     * already added.
     */
    public static JSONObject getAppInfo(Context context) {
        JSONObject json = new JSONObject();
        try {
            json.put("packageName", AppInfoHelper.getAppPackageName(context));
            json.put("sdkVersion", Build.VERSION.SDK_INT);
            json.put("allowNotification", AppInfoHelper.allowNotification(context));
            json.put("allowExportPanelData", AppInfoHelper.allowExportPanelData(context));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    public static String getAppPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * Returns true only when the package name exactly equals one of two fixed strings. Any other
     * build, including other suffixes of the same base name, gets false.
     */
    public static boolean allowNotification(Context context) {
        if (AppInfoHelper.getAppPackageName(context).equals("snr.lab.iotmqttpanel.prod.pro")
                || AppInfoHelper.getAppPackageName(context).equals("snr.lab.iotmqttpanel.dev")
        ) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean allowExportPanelData(Context context) {
        if (AppInfoHelper.getAppPackageName(context).equals("snr.lab.iotmqttpanel.prod.pro")
                || AppInfoHelper.getAppPackageName(context).equals("snr.lab.iotmqttpanel.dev")
        ) {
            return true;
        } else {
            return false;
        }
    }
}
