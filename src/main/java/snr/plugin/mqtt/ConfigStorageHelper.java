/*
 * Stores the whole panel configuration as one JSON string in a private app file and answers
 * queries about connections, their panels and the MQTT topics those panels use. Two in-memory
 * string caches sit in front of the file: fetchConfigCache mirrors the file, and cachedConfig is
 * filled from it on demand and is the one the lookups read. Each lookup parses the cached string
 * afresh, so the objects it returns and annotates never change the cached text. The string "{}"
 * marks "not loaded" for both caches.
 */
package snr.plugin.mqtt;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigStorageHelper {

    static String LogTag = "SNRLab";
    /**
     * Read through getCachedConfig by all lookups. clearCachedConfig resets it to "{}" so the next
     * lookup reloads through fetchConfig.
     */
    private static String cachedConfig = "{}";
    /**
     * Mirrors the file contents. It is updated on each successful save and each successful read,
     * and is never reset in this class.
     */
    private static String fetchConfigCache = "{}";

    /**
     * MODE_PRIVATE replaces any previous file contents. The cache is updated only after the write
     * succeeds, so a failed write leaves the earlier cache in place. Instead of throwing, it
     * returns a status message: success, "File not found" when the file cannot be opened, or the
     * default failure text for other I/O errors.
     */
    public static String saveConfig(Context context, String config) {
        String message = "Failed to save config";
        FileOutputStream outputStream = null;
        try {
            outputStream = context.openFileOutput("IoTMqttPanelConfig.txt", Context.MODE_PRIVATE);
            outputStream.write(config.getBytes());
            fetchConfigCache = config;
            message = "Config successfully saved";
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            message = "File not found";
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return message;
    }

    /**
     * Returns the cache when it holds anything other than "{}", and otherwise reads the file. A
     * config saved as exactly "{}" therefore causes a file read on every call. On a missing or
     * unreadable file it returns "{}" without caching it.
     */
    public static String fetchConfig(Context context) {
        String config = "";

        if (fetchConfigCache.equals("{}")) {
            try {
                FileInputStream configFile = context.openFileInput("IoTMqttPanelConfig.txt");
                InputStreamReader inputStreamReader = new InputStreamReader(configFile);
                char[] inputBuffer = new char[100];
                int charRead;
                String str = "";
                // Reads in 100-character chunks and appends each chunk. read returns -1 at end of
                // stream, which ends the loop.
                while ((charRead = inputStreamReader.read(inputBuffer)) > 0) {
                    str += String.copyValueOf(inputBuffer, 0, charRead);
                }
                config = str;
                inputStreamReader.close();
                fetchConfigCache = config;

            } catch (IOException e) {
                e.printStackTrace();
                config = "{}";
            }
        } else {
            config = fetchConfigCache;
        }

        return config;
    }

    /**
     * Loads through fetchConfig only while the cache is "{}". After clearCachedConfig, the next
     * call refreshes from fetchConfigCache or, if that is empty, from the file.
     */
    public static String getCachedConfig(Context context) {
        String returnedData = cachedConfig;

        if (returnedData.equals("{}")) {
            returnedData = ConfigStorageHelper.fetchConfig(context);
            cachedConfig = returnedData;
        }

        return returnedData;
    }

    public static void clearCachedConfig(Context context) {
        cachedConfig = "{}";
    }

    /**
     * Returns an empty array when the config cannot be parsed or has no "connections" array.
     */
    public static JSONArray getConnectionList(Context context) {
        JSONArray connectionList = new JSONArray();
        String configStr = ConfigStorageHelper.getCachedConfig(context);

        try {
            JSONObject config = new JSONObject(configStr);
            connectionList = config.getJSONArray("connections");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return connectionList;
    }

    /**
     * Returns the first connection whose "connectionId" matches, or an empty object when none
     * does. An entry without "connectionId" throws and ends the search, so entries after it are
     * never examined.
     */
    public static JSONObject getConnection(Context context, String connectionId) {
        JSONObject selectedConnection = new JSONObject();
        JSONArray connectionList = ConfigStorageHelper.getConnectionList(context);

        try {
            for (int i = 0; i < connectionList.length(); i++) {
                JSONObject connection = connectionList.getJSONObject(i);
                if (connection.getString("connectionId").equals(connectionId)) {
                    selectedConnection = connection;
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return selectedConnection;
    }

    /**
     * Flattens every dashboard's panels into one list and copies onto each panel the connection
     * name and the dashboard's id, name and prefix topic, so later steps need only the panel. A
     * missing "dashboards", "panels", "connectionName" or "dashboardId" throws, and the panels
     * collected so far are returned. For an unknown id, the empty connection gives an empty list.
     */
    public static JSONArray getConnectionPanels(Context context, String connectionId) {
        JSONArray panelList = new JSONArray();
        JSONObject connection = ConfigStorageHelper.getConnection(context, connectionId);

        try {
            JSONArray dashboards = connection.getJSONArray("dashboards");
            for (int i = 0; i < dashboards.length(); i++) {
                JSONObject dashboard = dashboards.getJSONObject(i);
                JSONArray panels = dashboard.getJSONArray("panels");
                for (int k = 0; k < panels.length(); k++) {
                    JSONObject panel = panels.getJSONObject(k);
                    panel.put("connectionName", connection.getString("connectionName"));
                    panel.put("dashboardId", dashboard.getString("dashboardId"));
                    panel.put("dashboardName", JSONHelper.getValue(dashboard, "dashboardName", ""));
                    panel.put("dashboardPrefixTopic", JSONHelper.getValue(dashboard, "dashboardPrefixTopic", ""));

                    panelList.put(panel);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return panelList;
    }

    /**
     * Groups the connection's panels by the full MQTT topic each one uses in the given direction.
     * "sub" selects panels of type sub or pubsub, and "pub" selects pub or pubsub; any other type
     * gives an empty map. Each entry carries comboItemIndex: -1 for a plain panel, or the item's
     * position for a combo item. Panels that share one topic end up in the same array.
     */
    public static HashMap<String, JSONArray> getConnectionTopicMap(Context context, String connectionId, String type) {
        HashMap<String, JSONArray> topicMap = new HashMap<String, JSONArray>();

        JSONArray panelList = ConfigStorageHelper.getConnectionPanels(context, connectionId);

        try {
            for (int i = 0; i < panelList.length(); i++) {
                JSONObject panel = panelList.getJSONObject(i);
                String panelMQTTType = JSONHelper.getValue(panel, "mqttType", "");
                if ((type.equals("sub") && (panelMQTTType.equals("sub") || panelMQTTType.equals("pubsub")))
                        || (type.equals("pub") && (panelMQTTType.equals("pub") || panelMQTTType.equals("pubsub")))
                ) {
                    String dashboardPrefixTopic = "";
                    // When the panel opts out, the prefix stays empty and the topic is used
                    // exactly as written.
                    boolean disableDashboardPrefix = JSONHelper.getValue(panel, "disableDashboardPrefix", false);
                    if (!disableDashboardPrefix) {
                        dashboardPrefixTopic = JSONHelper.getValue(panel, "dashboardPrefixTopic", "");
                    }


                    JSONArray comboItemList = JSONHelper.getValue(panel, "comboItemList", new JSONArray());
                    // A plain panel maps to one topic. For "sub", a non-empty
                    // seperateSubscribeTopic replaces topic. Example: prefix "home/", topic
                    // "lamp/set" and seperateSubscribeTopic "lamp/state" give the key
                    // "home/lamp/state" for sub but "home/lamp/set" for pub.
                    if (comboItemList.length() == 0) { // panels without comboItemList
                        String topic = JSONHelper.getValue(panel, "topic", "");
                        if (type.equals("sub")) {
                            String seperateSubscribeTopic = JSONHelper.getValue(panel, "seperateSubscribeTopic", "");
                            if (!seperateSubscribeTopic.equals("")) {
                                topic = seperateSubscribeTopic;
                            }
                        }
                        String finalTopic = dashboardPrefixTopic + topic;
                        panel.put("comboItemIndex", -1);

                        if (topicMap.get(finalTopic) != null) {
                            topicMap.get(finalTopic).put(panel);
                        } else {
                            JSONArray newPanelList = new JSONArray();
                            newPanelList.put(panel);
                            topicMap.put(finalTopic, newPanelList);
                        }
                    } else {
                        // Each combo item gets its own copy of the panel, rebuilt from this
                        // string. Setting comboItemIndex on one copy therefore leaves the copies
                        // already in the map unchanged.
                        String panelStr = panel.toString();
                        for (int k = 0; k < comboItemList.length(); k++) {
                            JSONObject comboItem = comboItemList.getJSONObject(k);
                            String topic = JSONHelper.getValue(comboItem, "topic", "");
                            if (type.equals("sub")) {
                                String seperateSubscribeTopic = JSONHelper.getValue(comboItem, "seperateSubscribeTopic", "");
                                if (!seperateSubscribeTopic.equals("")) {
                                    topic = seperateSubscribeTopic;
                                }
                            }
                            String finalTopic = dashboardPrefixTopic + topic;
                            JSONObject newPanel = new JSONObject(panelStr);
                            newPanel.put("comboItemIndex", k);

                            if (topicMap.get(finalTopic) != null) {
                                topicMap.get(finalTopic).put(newPanel);
                            } else {
                                JSONArray newPanelList = new JSONArray();
                                newPanelList.put(newPanel);
                                topicMap.put(finalTopic, newPanelList);
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return topicMap;
    }
}
