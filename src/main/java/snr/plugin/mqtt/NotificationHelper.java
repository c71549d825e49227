/*
 * Posts the app's Android notifications: a quiet notification for the background service, and
 * sound alerts driven by panel configurations when a payload arrives. dispatchPanelNotification
 * reads the enable flag from the panel itself, or from the combo item its index selects. It then
 * builds a title, derives a numeric id from the panel, dashboard and connection ids, and passes
 * these to dispatchGenericNotification. On API 26 and later, each builder first registers its
 * channel, doing so again on every call. Tapping either notification opens the app's launch
 * activity.
 */
package snr.plugin.mqtt;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationHelper {

  static String LogTag = "SNRLab";

  /**
   * Builds the notification without posting it, so the caller decides how it is shown.
   */
  public static Notification buildServiceNotification(Context _context) {

    String packageName = _context.getPackageName();
    // With a fixed request code and FLAG_UPDATE_CURRENT, every call reuses one PendingIntent.
    PendingIntent pendingIntent = PendingIntent.getActivity
        (
        _context,
        -10031989,
        _context.getPackageManager().getLaunchIntentForPackage(packageName),
        PendingIntent.FLAG_UPDATE_CURRENT
    );

    // Channels exist only from API 26 on, so older versions get an empty channel id, which the
    // compat builder does not use.
    String channelId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
        createServiceChannel(_context,"iot-mqtt-panel-service","IoTMQTTPanel Service"): "";

    return new NotificationCompat.Builder(_context,channelId)
        .setContentTitle("IoTMQTTPanel Service")
        .setContentText("IoTMQTTPanel is running in background")
        .setSmallIcon(android.R.drawable.ic_popup_reminder)
        .setContentIntent(pendingIntent)
        .build();
  }

  @TargetApi(Build.VERSION_CODES.O)
  private static synchronized String createServiceChannel(final Context _context, final String channelId, final String appName) {

    // This guard repeats the caller's check, so NotificationChannel is never touched below API 26,
    // even if the method is called directly.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager notificationManager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);

      // LOW importance keeps the service notification silent.
      NotificationChannel channel = new NotificationChannel(
          channelId,
          appName,
          NotificationManager.IMPORTANCE_LOW);

      if (notificationManager != null) {
        notificationManager.createNotificationChannel(channel);
      }
      return channelId;
    }
    return "";
  }

  public static void dispatchGenericNotification(Context _context, int _id, String _title, String _body) {

    String packageName = _context.getPackageName();

    // Using _id as the request code gives each notification id its own PendingIntent.
    PendingIntent pendingIntent = PendingIntent.getActivity
        (
            _context,
            _id,
            _context.getPackageManager().getLaunchIntentForPackage(packageName),
            PendingIntent.FLAG_UPDATE_CURRENT
        );

    String channelId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? createGenericNotificationChannel(_context,"iot-mqtt-panel-alert","IoTMQTTPanel"): "";

    Notification notification = new NotificationCompat.Builder(_context,channelId)
        .setContentTitle(_title)
        .setContentText(_body)
        .setSmallIcon(android.R.drawable.ic_popup_reminder)
        .setContentIntent(pendingIntent)
        .setDefaults(NotificationCompat.DEFAULT_SOUND)
        .setAutoCancel(true)
        .build();

    // Posting with an id that is already shown replaces that notification, so each panel or combo
    // item keeps one visible alert.
    NotificationManagerCompat.from(_context).notify(_id,notification);
  }

  @TargetApi(Build.VERSION_CODES.O)
  private static synchronized String createGenericNotificationChannel(final Context _context, final String channelId, final String appName) {

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager notificationManager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);

      // DEFAULT importance lets the channel play sound, matching DEFAULT_SOUND on versions without
      // channels.
      NotificationChannel channel = new NotificationChannel(
          channelId,
          appName,
          NotificationManager.IMPORTANCE_DEFAULT);

      if (notificationManager != null) {
        notificationManager.createNotificationChannel(channel);
      }
      return channelId;
    }
    return "";
  }

  public static void dispatchPanelNotification(Context _context, JSONObject _panelConfig, String _payload) {

    //skip if notifications are not allowed
    if(AppInfoHelper.allowNotification(_context))
    {

      // notification configuration
      boolean enableNotification = false;
      String title = "";
      // The raw payload becomes the body text unchanged.
      String content = _payload;

      // When the key is absent, the default -1 means the panel has no combo item.
      int comboItemIndex = JSONHelper.getValue(_panelConfig,"comboItemIndex",-1);

      //comboItem
      JSONObject comboItem = new JSONObject();

      //without a combo item index the panel itself holds the notification config
      if (comboItemIndex<0){
       enableNotification = JSONHelper.getValue(_panelConfig, "enableNotification", false);
      }
      else {

        // retrieve comboItemList
        JSONArray comboItemList = JSONHelper.getValue(_panelConfig,"comboItemList",new JSONArray());

        //retrieve current comboItem configuration
        comboItem = JSONHelper.getValue(comboItemList,comboItemIndex,new JSONObject());
        // A missing list or an out-of-range index yields an empty object, so enableNotification
        // stays false and nothing is posted.
        enableNotification = JSONHelper.getValue(comboItem,"enableNotification",false);

      }

      // dismiss if not enabled
      if(enableNotification) {

        // panel information
        String panelId = JSONHelper.getValue(_panelConfig, "panelId", "");
        String panelName = JSONHelper.getValue(_panelConfig, "panelName", "");

        // dashboard information
        String dashboardId = JSONHelper.getValue(_panelConfig, "dashboardId", "");
        String dashboardName = JSONHelper.getValue(_panelConfig, "dashboardName", "");

        // connection information
        String connectionId = JSONHelper.getValue(_panelConfig, "connectionId", "");
        // Missing ids default to "", which sends generatePanelNotificationId to its fallback id.
        String connectionName = JSONHelper.getValue(_panelConfig, "connectionName", "");

        // set notification title
        title = ((comboItemIndex >= 0) ? panelName + " " + JSONHelper.getValue(comboItem, "label", "") : panelName);

        // NOTIFICATION ID
        int notificationId = generatePanelNotificationId(panelId, dashboardId, connectionId, comboItemIndex);

        // DISPATCH NOTIFICATION
        dispatchGenericNotification(_context, notificationId, title, content);
      }
    }
  }

  /**
   * Example: "panel_3", "dashboard_2", "connection_1" with combo index 4 gives -10031989 - 4000000
   * - 30000 - 200 - 4 = -14062193. With index -1 the last step adds 1, giving -14062188. Ids stay
   * distinct only while the dashboard and connection numbers are below 99 and the combo index is
   * below 100.
   */
  private static int generatePanelNotificationId(String _panelId, String _dashboardId, String _connectionId, int _comboItemIndex){
    try{
      // The number is the text between the first and second "_", so "panel_3_x" also yields 3.
      int panelIntId = Integer.parseInt((_panelId.split("_"))[1]);
      int dashboardIntId = Integer.parseInt((_dashboardId.split("_"))[1]);
      int connectionIntId = Integer.parseInt((_connectionId.split("_"))[1]);
      int notificationId = -10031989;
      notificationId -= (panelIntId + 1)*1000000;
      notificationId -= (dashboardIntId + 1)*10000;
      notificationId -= (connectionIntId + 1)*100;
      notificationId -= _comboItemIndex;
      return notificationId;
    }catch (NumberFormatException | ArrayIndexOutOfBoundsException e)
    {
      // Any id without a number after its first "_" maps to this fixed id, so all such panels
      // share, and replace, a single notification.
      return -98913001;
    }
  }
}
