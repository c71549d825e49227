/*
 * Handles an edit or delete in the configuration. It stops MQTT, drops the in-memory message and
 * config caches, deletes stored messages for the affected item, and then initializes the clients
 * again. Because the config cache is cleared before initMqttClients, any config read through
 * getCachedConfig afterwards is reloaded from the saved copy.
 */
package snr.plugin.mqtt;

import android.content.Context;
import android.util.Log;

public class HandleConfigUpdate {

    static String LogTag = "SNRLab";

    public static String handleConfigUpdate(Context context, String evtName, String latestConnectionId, String latestDashboardId, String latestPanelId) {
        String message = "success";

        Log.i(LogTag, "Handle " + evtName + " --> " + latestConnectionId + ":" + latestDashboardId + ":" + latestPanelId);

        MQTTHelper.resetMQTT(context);
        DataStorageHelper.clearCachedMessages();
        ConfigStorageHelper.clearCachedConfig(context);

        // Ids are joined with colons down to the depth of the changed item. For example,
        // connection "c1" gives "c1:", dashboard "d1" gives "c1:d1", and panel "p1" gives
        // "c1:d1:p1". Any other event name deletes nothing.
        if (evtName.equals("deleteConnection") || evtName.equals("editConnection")) {
            MessagePersistenceHelper messagePersistence = MessagePersistenceHelper.getInstance(context);
            messagePersistence.deleteMessagesByTriggerId(latestConnectionId + ":");
        } else if (evtName.equals("deleteDashboard") || evtName.equals("editDashboard")) {
            MessagePersistenceHelper messagePersistence = MessagePersistenceHelper.getInstance(context);
            messagePersistence.deleteMessagesByTriggerId(latestConnectionId + ":" + latestDashboardId);

        } else if (evtName.equals("deletePanel") || evtName.equals("editPanel")) {
            MessagePersistenceHelper messagePersistence = MessagePersistenceHelper.getInstance(context);
            messagePersistence.deleteMessagesByTriggerId(latestConnectionId + ":" + latestDashboardId + ":" + latestPanelId);
        }

        MQTTHelper.initMqttClients(context);

        return message;
    }

}
