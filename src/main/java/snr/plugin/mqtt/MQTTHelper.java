/*
 * Manages MQTT broker connections, one per stored connection config identified by a connectionId,
 * using Paho async clients held in static maps. initMqttClients builds each client with its
 * connect options, panel list and topic lookups. connect, disconnect, subscribe, unsubscribe and
 * publish then act on those entries and report their outcomes as JSON updates through
 * AppService.sendUpdate. Incoming messages are matched to panels by exact topic and by wildcard
 * filter, optionally reduced by a JSON path, cached, persisted and returned as target nodes. A
 * client must be built before connect can find it, and subscribe, unsubscribe and publish only
 * reach the broker while the recorded status is "connected". resetMQTT terminates the stored
 * connections and empties the client, option, panel and topic maps so they can be rebuilt.
 */
package snr.plugin.mqtt;

import android.content.Context;

import com.jayway.jsonpath.JsonPathException;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttTopic;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static and keyed by connectionId, so every method reads and writes the same maps no
 * matter which caller invoked it.
 */
public class MQTTHelper {

    static String LogTag = "SNRLab";

    /**
     * Filled only by buildMqttClient; connect, disconnect, subscribe, unsubscribe, publish and
     * terminateConnection look the client up here and quietly skip an id that has no entry.
     */
    static HashMap<String, MqttAsyncClient> clients = new HashMap<>();
    /**
     * Kept beside the client because connect must pass the options to the broker, and
     * connectionLost reads isAutomaticReconnect from them to choose the status it reports.
     */
    static HashMap<String, MqttConnectOptions> clientOpts = new HashMap<>();
    /**
     * Panel configs per connection, read by initSubscriptions to decide which topics to subscribe
     * after each connect.
     */
    static HashMap<String, JSONArray> clientPanels = new HashMap<>();
    /**
     * Holds one of "disconnected", "connecting", "connected" or "disconnecting"; subscribe,
     * unsubscribe and publish compare it with "connected" before touching the client.
     */
    static HashMap<String, String> connectionStatus = new HashMap<>();

    /**
     * connectionId to topic filter to the panels listening on it; processMessageArrived uses the
     * inner map for exact lookups and again for the panels behind a matching wildcard filter.
     */
    static HashMap<String, HashMap<String, JSONArray>> subscribeTopicLookup = new HashMap<>();
    /**
     * Same shape as the subscribe lookup but built from the "pub" topic map; filled in
     * buildMqttClient and emptied by resetMQTT.
     */
    static HashMap<String, HashMap<String, JSONArray>> publishTopicLookup = new HashMap<>();

    /**
     * The subset of subscribe filters that contain '+' or '#', kept apart so only these need
     * MqttTopic.isMatched for each incoming topic.
     */
    static HashMap<String, HashSet<String>> wildcardTopics = new HashMap<>();

    /**
     * Reads one connection config, builds its client and options, and registers them plus its
     * panels and topic lookups under the connectionId; when autoConnect is set it connects
     * straight away.
     */
    private static void buildMqttClient(Context context, JSONObject connection) {

        // Get general connection details
        String connectionId = JSONHelper.getValue(connection, "connectionId", "");
        String protocol = JSONHelper.getValue(connection, "connectionType", "tcp");
        String connectionString = JSONHelper.getValue(connection, "host", "");
        // The port and optional subDir are appended to the host, e.g. host "h", port 9001 and
        // subDir "/mqtt" give "h:9001/mqtt".
        connectionString += ":" + JSONHelper.getValue(connection, "port", 1883);
        connectionString += JSONHelper.getValue(connection, "subDir", "");
        // The random fallback is generated on every call, because Java evaluates the argument
        // before getValue decides whether a stored clientId exists.
        String clientId = JSONHelper.getValue(connection, "clientId", getRandomString(10));
        int keepAlive = JSONHelper.getValue(connection, "keepAlive", 60);
        boolean cleanSession = JSONHelper.getValue(connection, "cleanSession", true);
        int timeout = JSONHelper.getValue(connection, "connectionTimeout", 30);
        String username = JSONHelper.getValue(connection, "username", "");
        String password = JSONHelper.getValue(connection, "password", "");
        JSONObject lwt = JSONHelper.getValue(connection, "willMessage", new JSONObject());
        String lwTopic = JSONHelper.getValue(lwt, "topic", "");
        String lwPayload = JSONHelper.getValue(lwt, "payload", "");
        int lwQos = JSONHelper.getValue(lwt, "qos", 0);
        boolean lwRetained = JSONHelper.getValue(lwt, "retain", false);
        String caPath = JSONHelper.getValue(connection, "caPath", "");
        String version = JSONHelper.getValue(connection, "version", "3.1.1");
        // The same flag turns on Paho's automatic reconnect and triggers the immediate connect at
        // the end of this method.
        boolean autoConnect = JSONHelper.getValue(connection, "autoConnect", false);

        // In-flight QoS state lives only in memory, so it does not survive the process ending.
        MemoryPersistence persistence = new MemoryPersistence();

        final MqttConnectOptions options = new MqttConnectOptions();
        JSONArray panelList = ConfigStorageHelper.getConnectionPanels(context, connectionId);

        HashMap<String, JSONArray> subscriptions = ConfigStorageHelper.getConnectionTopicMap(context, connectionId, "sub");
        HashMap<String, JSONArray> publishings = ConfigStorageHelper.getConnectionTopicMap(context, connectionId, "pub");
        HashSet<String> wildcards = new HashSet<>();
        // A filter counts as a wildcard if '+' or '#' appears anywhere in it, e.g. "home/+/temp"
        // or "sensors/#".
        for (String topic: subscriptions.keySet()) {
            // Wildcard check
            if ((topic.indexOf('+') >= 0) || (topic.indexOf('#') >= 0)) {
                wildcards.add(topic);
            }
        }

        String brokerUrl = protocol + "://" + connectionString;

        try {
            // If the constructor throws, the catch below only prints the trace and none of the
            // maps gets an entry, so later calls for this id find no client.
            MqttAsyncClient client = new MqttAsyncClient(brokerUrl, clientId, persistence);

            options.setCleanSession(cleanSession);
            options.setKeepAliveInterval(keepAlive);
            options.setConnectionTimeout(timeout);
            options.setAutomaticReconnect(autoConnect);

            // SSL Options
            if(protocol.equalsIgnoreCase("ssl") || protocol.equalsIgnoreCase("wss")) {
                if(!caPath.equalsIgnoreCase("")) {
                    options.setSocketFactory(getSocketFactory(caPath));
                }
            }

            //Last Will Message
            if (!lwTopic.equals("") && !lwTopic.equals("null") && !lwPayload.equals("null") && lwQos > -1) {
                options.setWill(lwTopic, lwPayload.getBytes(), lwQos, lwRetained);
            }

            // A password is only applied together with a username; an empty password is still set
            // as an empty char array.
            if (!username.equals("") && !username.equals("null")) {
                options.setUserName(username);
                if (!password.equals("null")) {
                    options.setPassword(password.toCharArray());
                }
            }

            // Registration happens only after the options are complete, so connect never sees a
            // half-configured entry.
            clients.put(connectionId, client);
            clientOpts.put(connectionId, options);
            clientPanels.put(connectionId, panelList);

            // Every built connection starts as "disconnected", which makes it show up in
            // getAllConnectionStatus before any connect.
            connectionStatus.put(connectionId, "disconnected");

            subscribeTopicLookup.put(connectionId, subscriptions);
            publishTopicLookup.put(connectionId, publishings);
            wildcardTopics.put(connectionId, wildcards);

            // Runs after the maps are filled because connect reads the client and options back
            // from them.
            if (autoConnect) {
                MQTTHelper.connect(context, connectionId);
            }
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a TLS socket factory that trusts only the one X.509 certificate read from caPath, and
     * returns null if reading or setting it up fails.
     */
    private static SSLSocketFactory getSocketFactory(final String caPath) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(caPath);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Certificate ca = cf.generateCertificate(fis);
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null input creates an empty keystore, into which the single CA entry is
            // added under the alias "ca".
            ks.load(null, null);
            ks.setCertificateEntry("ca", ca);

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);

            SSLContext ctx = SSLContext.getInstance("TLS");
            // No key managers are given, so the connection presents no client certificate; only
            // server verification against the CA is configured.
            ctx.init(null, tmf.getTrustManagers(), new SecureRandom());

            return ctx.getSocketFactory();
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only after an exception; the null is handed on to setSocketFactory in
        // buildMqttClient.
        return null;
    }

    /**
     * Installs the per-connection callbacks and starts an asynchronous connect; results arrive
     * later on Paho's threads as onConnect or connectFailure updates.
     */
    public static void connect(final Context context, final String connectionId) {

        // Set before the client lookup, so an id with no built client is still recorded as
        // "connecting".
        connectionStatus.put(connectionId, "connecting");

        MqttAsyncClient client = clients.get(connectionId);
        final MqttConnectOptions options = clientOpts.get(connectionId);

        if (client != null) {
            try {
                // The callback has to be in place before connect so that connectComplete, message
                // and delivery events of this connection are not missed.
                client.setCallback(new MqttCallbackExtended() {

                    @Override
                    public void connectComplete(boolean reconnect, String serverURI) {

                        // Status must be "connected" before initSubscriptions runs, since
                        // subscribe refuses with clientNotConnected otherwise.
                        connectionStatus.put(connectionId, "connected");

                        JSONHelper helper = new JSONHelper();
                        helper.put("call", "onConnect");
                        helper.put("connectionId", connectionId);
                        helper.put("connectionStatus", "connected");
                        helper.put("reconnect", reconnect);
                        
                        AppService.sendUpdate(helper.getJSON());
                        
                        // Runs on every successful connection, including automatic reconnects, so
                        // panel subscriptions are restored each time.
                        initSubscriptions(context, connectionId);
                    }

                    @Override
                    public void connectionLost(Throwable exception) {

                        // With automatic reconnect Paho keeps retrying, so the connection is
                        // reported as "connecting" rather than "disconnected".
                        final String state = clientOpts.get(connectionId).isAutomaticReconnect() ? "connecting" : "disconnected";

                        connectionStatus.put(connectionId, state);
                        // Sends the optional disconnect notification before the onDisconnect
                        // update is built.
                        processConnectionLost(context, connectionId, exception.getMessage());

                        JSONHelper helper = new JSONHelper();
                        helper.put("call", "onDisconnect");
                        helper.put("connectionId", connectionId);
                        helper.put("connectionStatus", state);
                        helper.put("exception", exception.toString());
                        helper.put("errorMessage", exception.getMessage());
                        
                        AppService.sendUpdate(helper.getJSON());
                    }

                    @Override
                    public void messageArrived(String topic, MqttMessage payload) throws Exception {
                        // One timestamp is used both in the update and for the caching done in
                        // processMessageArrived, so they agree exactly.
                        long timestamp = Calendar.getInstance().getTimeInMillis();

                        JSONHelper helper = new JSONHelper();
                        helper.put("call", "onMessageArive");
                        helper.put("connectionId", connectionId);
                        helper.put("topic", topic);
                        helper.put("payload", payload);
                        helper.put("qos", payload.getQos());
                        helper.put("retained", payload.isRetained());
                        helper.put("duplicate", payload.isDuplicate());
                        helper.put("timestamp", timestamp + "");
                        // Each entry pairs a panel trigger id with the message text it should
                        // show; panels whose JSON path failed add nothing.
                        helper.put("targetNodes", processMessageArrived(context, connectionId, topic, payload, timestamp));
                        
                        AppService.sendUpdate(helper.getJSON());
                    }

                    @Override
                    public void deliveryComplete(IMqttDeliveryToken token) {
                        try {
                           
                        	JSONHelper helper = new JSONHelper();
                            helper.put("call", "onMessageDelivered");
                            helper.put("connectionId", connectionId);
                            // Only the first topic of the delivery token is reported.
                            helper.put("topic", token.getTopics()[0]);
                            helper.put("payload", token.getMessage());
                            
                            AppService.sendUpdate(helper.getJSON());

                            // Wait for notification to produce
                            token.waitForCompletion();
                        } catch (MqttException e) {
                            e.printStackTrace();
                        }
                    }
                });

                // onSuccess fires for this one connect attempt only; it sets the status again but
                // does not start subscriptions, which connectComplete handles.
                client.connect(options, null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {

                        connectionStatus.put(connectionId, "connected");

                        JSONHelper helper = new JSONHelper();
                        helper.put("call", "onConnect");
                        helper.put("connectionId", connectionId);
                        helper.put("connectionStatus", "connected");
                        
                        AppService.sendUpdate(helper.getJSON());
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {

                        // A failed first attempt always ends as "disconnected", whatever the
                        // reconnect option says.
                        connectionStatus.put(connectionId, "disconnected");

                        JSONHelper helper = new JSONHelper();
                        helper.put("call", "connectFailure");
                        helper.put("connectionId", connectionId);
                        helper.put("connectionStatus", "disconnected");
                        helper.put("exception", exception.toString());
                        helper.put("errorMessage", exception.getMessage());

                        AppService.sendUpdate(helper.getJSON());
                    }
                });
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Disconnects gracefully when connected; when the client is not connected it only records
     * "disconnected" and sends the update itself.
     */
    public static void disconnect(final Context context, final String connectionId) {
        MqttAsyncClient client = clients.get(connectionId);

        // Set before the lookup, so an unknown id is left as "disconnecting" because no branch
        // below runs.
        connectionStatus.put(connectionId, "disconnecting");

        if (client != null) {
            try {
                if (!client.isConnected()) {
                    connectionStatus.put(connectionId, "disconnected");

                    JSONHelper helper = new JSONHelper();
                    helper.put("call", "onDisconnect");
                    helper.put("connectionId", connectionId);
                    helper.put("connectionStatus", "disconnected");

                    AppService.sendUpdate(helper.getJSON());
                } else {
                    // The 4 ms quiesce timeout gives outstanding work very little time before the
                    // disconnect proceeds.
                    client.disconnect(4L, null, new IMqttActionListener() {
                        @Override
                        public void onSuccess(IMqttToken asyncActionToken) {

                            connectionStatus.put(connectionId, "disconnected");

                            try {
                                JSONHelper helper = new JSONHelper();
                                helper.put("call", "onDisconnect");
                                helper.put("connectionId", connectionId);
                                helper.put("connectionStatus", "disconnected");

                                AppService.sendUpdate(helper.getJSON());


                                // Wait for notification to produce
                                asyncActionToken.waitForCompletion();
                            } catch (MqttException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {

                            // A failed disconnect leaves the connection in place, so the status
                            // returns to "connected".
                            connectionStatus.put(connectionId, "connected");

                            try {
                                JSONHelper helper = new JSONHelper();
                                helper.put("call", "disconnectFailure");
                                helper.put("connectionId", connectionId);
                                helper.put("connectionStatus", "connected");
                                helper.put("exception", exception.toString());
                                helper.put("errorMessage", exception.getMessage());

                                AppService.sendUpdate(helper.getJSON());

                                // Wait for notification to produce
                                asyncActionToken.waitForCompletion();
                            } catch (MqttException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Subscribes one topic filter and reports subscribeSuccess or subscribeFailure tagged with
     * triggerId so the caller can match the answer to its panel.
     */
    public static void subscribe(final Context context, final String connectionId, final String topic,
                                 int qos, final String triggerId) throws JSONException {
        final MqttAsyncClient client = clients.get(connectionId);

        try {
            // Any status other than "connected" skips the client and goes to the failure update
            // below.
            if (client != null && connectionStatus.get(connectionId).equals("connected")) {
                client.subscribe(topic, qos, null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {

                        JSONHelper helper = new JSONHelper();
                        helper.put("call", "subscribeSuccess");
                        helper.put("connectionId", connectionId);
                        helper.put("topic", topic);
                        helper.put("triggerId", triggerId);

                        AppService.sendUpdate(helper.getJSON());
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    	
                        JSONHelper helper = new JSONHelper();
                        helper.put("call", "subscribeFailure");
                        helper.put("connectionId", connectionId);
                        helper.put("topic", topic);
                        helper.put("triggerId", triggerId);
                        helper.put("exception", exception.toString());
                        helper.put("errorMessage", exception.getMessage());

                        AppService.sendUpdate(helper.getJSON());
                    }
                });
            } else if (!connectionStatus.get(connectionId).equals("connected")) {
            	
            	// Nothing is sent to the broker here; the failure is reported locally with the
            	// fixed exception tag "clientNotConnected".
            	JSONHelper helper = new JSONHelper();
                helper.put("call", "subscribeFailure");
                helper.put("connectionId", connectionId);
                helper.put("topic", topic);
                helper.put("triggerId", triggerId);
                helper.put("exception", "clientNotConnected");
                helper.put("errorMessage", "Client not connected");
                
                AppService.sendUpdate(helper.getJSON());
            }
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors subscribe for removing a filter, with unsubscribeSuccess or unsubscribeFailure
     * updates carrying the same triggerId.
     */
    public static void unsubscribe(final Context context, final String connectionId, final String topic,
                                   final String triggerId) throws JSONException {
        final MqttAsyncClient client = clients.get(connectionId);

        try {
            if (client != null && connectionStatus.get(connectionId).equals("connected")) {
                client.unsubscribe(topic, null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        try {
                            JSONHelper helper = new JSONHelper();
                            helper.put("call", "unsubscribeSuccess");
                            helper.put("connectionId", connectionId);
                            helper.put("topic", topic);
                            helper.put("triggerId", triggerId);
                            
                            AppService.sendUpdate(helper.getJSON());

                            // Wait for notification to produce
                            asyncActionToken.waitForCompletion();
                        } catch (MqttException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        try {
                            JSONHelper helper = new JSONHelper();
                            helper.put("call", "unsubscribeFailure");
                            helper.put("connectionId", connectionId);
                            helper.put("topic", topic);
                            helper.put("triggerId", triggerId);
                            helper.put("exception", exception.toString());
                            helper.put("errorMessage", exception.getMessage());
                            
                            AppService.sendUpdate(helper.getJSON());

                            // Wait for notification to produce
                            asyncActionToken.waitForCompletion();
                        } catch (MqttException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else if (!connectionStatus.get(connectionId).equals("connected")) {
            	
            	JSONHelper helper = new JSONHelper();
                helper.put("call", "unsubscribeFailure");
                helper.put("connectionId", connectionId);
                helper.put("topic", topic);
                helper.put("triggerId", triggerId);
                helper.put("exception", "clientNotConnected");
                helper.put("errorMessage", "Client not connected");
                
                AppService.sendUpdate(helper.getJSON());
            }
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /**
     * Publishes one message and reports publishSuccess, with the send time cached under triggerId,
     * or publishFailure.
     */
    public static void publish(final Context context, final String connectionId, final String topic,
                               String payload, int qos, boolean retained, boolean omitPayload,
                               final String triggerId) throws JSONException {
        final MqttAsyncClient client = clients.get(connectionId);
        final MqttMessage payloadMessage = new MqttMessage();

        // With omitPayload the message keeps Paho's zero-length payload, and the payload argument
        // is not read at all.
        if (!omitPayload){
            payloadMessage.setPayload(payload.getBytes());
        }
        
        payloadMessage.setQos(qos);
        payloadMessage.setRetained(retained);

        try {
            if (client != null && connectionStatus.get(connectionId).equals("connected")) {
                client.publish(topic, payloadMessage, null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {

                        long timestamp = Calendar.getInstance().getTimeInMillis();

                        JSONHelper helper = new JSONHelper();
                        helper.put("call", "publishSuccess");
                        helper.put("connectionId", connectionId);
                        helper.put("topic", topic);
                        helper.put("triggerId", triggerId);
                        helper.put("isPayloadDuplicate", payloadMessage.isDuplicate());
                        helper.put("qos", payloadMessage.getQos());
                        helper.put("timestamp", timestamp + "");

                        // The publish time is cached under the trigger id only once the broker
                        // action succeeded.
                        DataStorageHelper.cachePublishedMessages(triggerId, timestamp);
                        
                        AppService.sendUpdate(helper.getJSON());
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    	
                    	JSONHelper helper = new JSONHelper();
                        helper.put("call", "publishFailure");
                        helper.put("connectionId", connectionId);
                        helper.put("topic", topic);
                        helper.put("triggerId", triggerId);
                        helper.put("exception", exception.toString());
                        helper.put("errorMessage", exception.getMessage());

                        AppService.sendUpdate(helper.getJSON());
                    }
                });
            } else if (!connectionStatus.get(connectionId).equals("connected")) {
            	
            	JSONHelper helper = new JSONHelper();
                helper.put("call", "publishFailure");
                helper.put("connectionId", connectionId);
                helper.put("topic", topic);
                helper.put("triggerId", triggerId);
                helper.put("exception", "clientNotConnected");
                helper.put("errorMessage", "Client not connected");
                
                AppService.sendUpdate(helper.getJSON());
            }
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shuts a client down synchronously and closes it, without touching any map; resetMQTT clears
     * the maps afterwards.
     */
    public static void terminateConnection(final Context context, final String connectionId) {
        MqttAsyncClient client = clients.get(connectionId);

        if (client != null) {
            try {
                if (client.isConnected()) {
                    // Blocks the calling thread until the disconnect finishes, which lets close()
                    // run on a disconnected client.
                    client.disconnect().waitForCompletion();
                } else {
                    // Ends a connect still in progress, which close() would refuse.
                    client.disconnectForcibly(0, 0, false);
                }

                // After close() this client object cannot be reused, so a rebuild through
                // buildMqttClient is needed before reconnecting.
                client.close();
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a client for each stored connection in list order; a JSONException on one entry stops
     * the loop, leaving the earlier ones built.
     */
    public static void initMqttClients(Context context) {
        JSONArray connectionList = ConfigStorageHelper.getConnectionList(context);

        try {
            for (int i = 0; i < connectionList.length(); i++) {
                buildMqttClient(context, connectionList.getJSONObject(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Terminates each stored connection and then drops all client state so initMqttClients can
     * start fresh.
     */
    public static void resetMQTT(Context context) {
        JSONArray connectionList = ConfigStorageHelper.getConnectionList(context);

        try {
            try {
                for (int i = 0; i < connectionList.length(); i++) {
                    JSONObject connection = connectionList.getJSONObject(i);

                    String connectionId = JSONHelper.getValue(connection, "connectionId", "");

                    terminateConnection(context, connectionId);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } finally {
            // Done in finally so the maps are emptied even if the loop is cut short by an
            // exception.
            clients.clear();
            clientOpts.clear();
            clientPanels.clear();

            subscribeTopicLookup.clear();
            publishTopicLookup.clear();
            wildcardTopics.clear();
        }
    }

    /**
     * Returns a new object mapping each connectionId to its current status text; later status
     * changes do not alter it.
     */
    public static JSONObject getAllConnectionStatus(Context context) {
        JSONObject status = new JSONObject();

        try {
            for (Map.Entry<String, String> entry : connectionStatus.entrySet()) {
                status.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return status;
    }

    /**
     * Subscribes the topics of every panel of type "sub" or "pubsub"; a combo panel subscribes one
     * topic per list item.
     */
    public static void initSubscriptions(Context context, String connectionId) {
        JSONArray panelList = clientPanels.get(connectionId);

        try {
            for (int i = 0; i < panelList.length(); i++) {
                JSONObject panel = panelList.getJSONObject(i);
                String mqttType = JSONHelper.getValue(panel, "mqttType", "");

                if (mqttType.equals("sub") || mqttType.equals("pubsub")) {
                    String prefix;
                    // disableDashboardPrefix wins over any stored prefix; otherwise the prefix is
                    // glued directly before the topic, e.g. "home/" and "temp" give "home/temp".
                    if (JSONHelper.getValue(panel, "disableDashboardPrefix", false)) {
                        prefix = "";
                    } else {
                        prefix = JSONHelper.getValue(panel, "dashboardPrefixTopic", "");
                    }
                    int qos = JSONHelper.getValue(panel, "qos", 0);
                    // Trigger ids take the form connectionId:dashboardId:panelId, e.g. "c:d:p",
                    // the same form processMessageArrivedForPanel rebuilds for incoming messages.
                    String rootTriggerId = connectionId + ":" + JSONHelper.getValue(panel, "dashboardId", "") +
                            ":" + JSONHelper.getValue(panel, "panelId", "");

                    JSONArray comboList = JSONHelper.getValue(panel, "comboItemList", new JSONArray());

                    // Without combo items the panel itself carries the topic and gets a single
                    // subscription.
                    if (comboList.length() == 0) {
                        String topic = JSONHelper.getValue(panel, "topic", "");
                        String subTopic = JSONHelper.getValue(panel, "seperateSubscribeTopic", "");

                        // A separate subscribe topic, if set, replaces the panel topic for
                        // subscribing.
                        if (subTopic.equals("")) {
                            subTopic = topic;
                        }

                        String fullTopic = prefix + subTopic;

                        subscribe(context, connectionId, fullTopic, qos, rootTriggerId);
                    } else {
                        for (int j = 0; j < comboList.length(); j++) {
                            JSONObject topicObject = comboList.getJSONObject(j);

                            String topic = JSONHelper.getValue(topicObject, "topic", "");
                            String subTopic = JSONHelper.getValue(topicObject, "seperateSubscribeTopic", "");

                            if (subTopic.equals("")) {
                                subTopic = topic;
                            }

                            String fullTopic = prefix + subTopic;
                            // The item index is appended, e.g. item 2 gives "c:d:p:2", matching a
                            // panel whose comboItemIndex is 2.
                            String fullTriggerId = rootTriggerId + ":" + j;

                            subscribe(context, connectionId, fullTopic, qos, fullTriggerId);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects the panels that listen on the arrived topic, first through the exact-topic lookup
     * and then through each matching wildcard filter, and returns one target node per panel that
     * processed the message.
     */
    private static JSONArray processMessageArrived(Context context, String connectionId, String topic,
                                              MqttMessage payload, long timestamp) {
        JSONArray targetNodes = new JSONArray();

        try {
            // The arrived topic is used as a key, so only filters spelled exactly like it match
            // here; wildcard filters are handled in the loop below.
            JSONArray panels = subscribeTopicLookup.get(connectionId).get(topic);

            if(panels != null) {
                for (int i = 0; i < panels.length(); i++) {
                    JSONObject panel = panels.getJSONObject(i);

                    // Writes the id into the stored panel object itself, which
                    // processMessageArrivedForPanel needs to build the trigger id.
                    panel.put("connectionId", connectionId);

                    JSONObject highlightNode = processMessageArrivedForPanel(context, panel, payload, topic, timestamp);

                    if (highlightNode != null) {
                        targetNodes.put(highlightNode);
                    }
                }
            }

            // A message matching several wildcard filters is handed to the panels of each of them,
            // e.g. "home/a/temp" reaches panels on both "home/+/temp" and "home/#".
            for (String subscribedTopic : wildcardTopics.get(connectionId)) {
                if (MqttTopic.isMatched(subscribedTopic, topic)) {
                    JSONArray wildcardPanels = subscribeTopicLookup.get(connectionId).get(subscribedTopic);

                    if (wildcardPanels != null) {
                        for (int i = 0; i < wildcardPanels.length(); i++) {
                            JSONObject panel = wildcardPanels.getJSONObject(i);

                            panel.put("connectionId", connectionId);

                            JSONObject highlightNode = processMessageArrivedForPanel(context, panel, payload, topic, timestamp);

                            if (highlightNode != null) {
                                targetNodes.put(highlightNode);
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return targetNodes;
    }

    /**
     * Builds the trigger id for one panel, optionally extracts a value by JSON path, caches,
     * persists and notifies, and returns {targetId, parsedMessage}, or null when the JSON path
     * fails.
     */
    private static JSONObject processMessageArrivedForPanel(Context context, JSONObject panel, MqttMessage payload,
                                                          String topic, long timestamp) {
        String panelId = JSONHelper.getValue(panel, "panelId", "");
        String dashboardId = JSONHelper.getValue(panel, "dashboardId", "");
        String connectionId = JSONHelper.getValue(panel, "connectionId", "");

        // The default of -1 marks a plain panel; an index of 0 or more selects a combo item whose
        // jsonPath and isJSONPayload settings apply instead.
        int selectedIndex = JSONHelper.getValue(panel, "comboItemIndex", -1);

        String triggerId = connectionId + ":" + dashboardId + ":" + panelId;

        String jsonPath;
        boolean isJson;

        if (selectedIndex < 0) {
            jsonPath = JSONHelper.getValue(panel, "jsonPath", "");
            isJson = JSONHelper.getValue(panel, "isJSONPayload", false);
        } else {
            triggerId += ":" + selectedIndex;

            JSONObject combo = JSONHelper.getValue(JSONHelper.getValue(panel, "comboItemList", new JSONArray()),
                    selectedIndex, new JSONObject());

            jsonPath = JSONHelper.getValue(combo, "jsonPath", "");
            isJson = JSONHelper.getValue(combo, "isJSONPayload", false);
        }

        // The raw payload text is used unless a JSON path is configured below.
        String message = payload.toString();

        JSONObject result = null;

        try {
            result = new JSONObject();

            // Extraction only happens when the payload is flagged as JSON and a path is present;
            // otherwise the full text passes through.
            if (isJson && !jsonPath.isEmpty()) {
                message = JSONHelper.parseJSONPath(message, jsonPath);
            }

            // Caching and persistence come after parsing, so a failed JSON path leaves no cache
            // entry, stored message or notification.
            DataStorageHelper.cacheLastReceivedMessage(triggerId, message, topic, timestamp);

            // Messages are only stored permanently when the panel asks for a positive
            // maxPersistence.
            if (JSONHelper.getValue(panel, "maxPersistence", 0) > 0) {
                DataStorageHelper.persistReceivedMessage(context, triggerId, message, payload.isRetained(), topic, timestamp);
            }

            NotificationHelper.dispatchPanelNotification(context, panel, message);

            try {
                result.put("targetId", triggerId);
                result.put("parsedMessage", message);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (JsonPathException e) {
            // A JSON path failure yields null, so processMessageArrived adds no target node for
            // this panel; the failure is reported as an exceptionHandling update instead.
            result = null;
            
            JSONHelper helper = new JSONHelper();
            helper.put("call", "exceptionHandling");
            helper.put("payload", payload);
            helper.put("jsonPath", jsonPath);
            helper.put("targetNode", triggerId);
            helper.put("exceptionTag", "jsonPathException");
            helper.put("exception", e.toString());

            AppService.sendUpdate(helper.getJSON());
        }

        return result;
    }

    /**
     * Shows a disconnect notification when the stored connection has notifyOnDisconnect enabled;
     * the text is the loss message followed by the local time as dd-MM-yyyy HH:mm:ss.
     */
    private static void processConnectionLost(Context context, String connectionId, String message) {
        JSONObject connection = ConfigStorageHelper.getConnection(context, connectionId);
        boolean isEnabled = JSONHelper.getValue(connection, "notifyOnDisconnect", false);

        if (isEnabled) {
            String connectionName = JSONHelper.getValue(connection, "connectionName", "");
            String date = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault()).
                    format(Calendar.getInstance().getTimeInMillis());

            // The id comes from the numeric text after the first "_" in the connection id, shifted
            // by a fixed offset. If that text is missing or not numeric, the fixed fallback id is
            // used.
            int notificationId = -98913001;
            try {
                notificationId = Integer.parseInt(connectionId.split("_")[1]) - 10031989;
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                // We can ignore an id without a number after its "_"
            }

            // A null loss message is concatenated as the text "null" before the date.
            NotificationHelper.dispatchGenericNotification(context, notificationId, connectionName, message + " " + date);
        }
    }

    /**
     * Builds a string of length characters, each drawn from the 62 letters and digits.
     */
    private static String getRandomString(int length) {
        String pattern = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder builder = new StringBuilder(length);

        for (int i = 0; i < length; i++) {
            // Math.random() is below 1, so the index stays within 0 to 61; e.g. 0.5 gives index
            // 31, which is 'f'.
            builder.append(pattern.charAt((int) (pattern.length() * Math.random())));
        }

        return builder.toString();
    }
}
