/*
 * Keeps the latest received and the latest published message for each trigger id in memory, and
 * forwards received messages to a persistent store, optionally skipping repeats. The two in-memory
 * maps are static and are read directly by the plugin's getCachedMessages action.
 * clearCachedMessages replaces both with empty objects.
 */
package snr.plugin.mqtt;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class DataStorageHelper {

    static String LogTag = "SNRLab";

    static JSONObject latestReceivedMessages = new JSONObject();
    static JSONObject latestPublishedMessages = new JSONObject();

    public static void cacheLastReceivedMessage(String triggerId, String payload, String topic, long timestamp) {
        try {
            JSONObject messageInfo = new JSONObject();
            messageInfo.put("timestamp", timestamp);
            messageInfo.put("payload", payload);
            messageInfo.put("topic", topic);

            // Overwrites any earlier entry for the same trigger id, so only the most recent
            // message is held.
            latestReceivedMessages.put(triggerId, messageInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void persistReceivedMessage(Context context, String triggerId, String payload, boolean uniqueMessage, String topic, long timestamp) {
        MessagePersistenceHelper messagePersistence = MessagePersistenceHelper.getInstance(context);

        if (uniqueMessage) {
            JSONObject lastMessage = messagePersistence.getLastMessage(triggerId);
            String lastPayload = JSONHelper.getValue(lastMessage, "payload", "");
            String lastTopic = JSONHelper.getValue(lastMessage, "topic", "");

            // With uniqueMessage set, a message is stored only when its payload differs from the
            // last stored payload, or when there is no last message (empty payload and empty
            // topic). Example: last "on" and new "on" is skipped, while new "off" is stored. A
            // last message with an empty payload but a topic blocks a new empty payload.
            if (!lastPayload.equals(payload) || (lastPayload.equals("") && lastTopic.equals(""))) {
                messagePersistence.addMessage(triggerId, timestamp, payload, topic);
            }
        } else {
            messagePersistence.addMessage(triggerId, timestamp, payload, topic);
        }
    }

    public static JSONObject getPersistedMessages(Context context, String triggerIds, int limit) {
        JSONObject returnMessages = new JSONObject();
        MessagePersistenceHelper messagePersistence = MessagePersistenceHelper.getInstance(context);

        try {
            // Trigger ids arrive comma-separated. For "a,b" the result has one key per id, each
            // mapped to up to limit messages from the store.
            String[] triggerIdArr = triggerIds.split(",");
            for (String triggerId : triggerIdArr) {
                returnMessages.put(triggerId, messagePersistence.getMessages(triggerId, limit));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


        return returnMessages;
    }

    public static void clearPersistedMessages(Context context, String triggerId) {
        MessagePersistenceHelper messagePersistence = MessagePersistenceHelper.getInstance(context);
        messagePersistence.deleteMessagesByTriggerId(triggerId);
    }

    /**
     * Published messages keep only their timestamp, again one entry per trigger id.
     */
    public static void cachePublishedMessages(String triggerId, long timestamp) {
        try {
            JSONObject messageInfo = new JSONObject();
            messageInfo.put("timestamp", timestamp);

            latestPublishedMessages.put(triggerId, messageInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void clearCachedMessages() {
        latestReceivedMessages = new JSONObject();
        latestPublishedMessages = new JSONObject();
    }
}
