/*
 * Keeps one Paho asynchronous MQTT client per configured connection in static maps keyed by
 * connection id, and reports each state change and each result to the JavaScript side as JSON
 * events through AppService. initConnection or initAllConnections build the clients and their
 * topic lookups from stored configuration. connect installs a callback whose connectComplete
 * subscribes every configured topic. Each arriving message goes to the panels of its exact topic
 * and of any matching wildcard topic, where it is transformed, cached and returned as target
 * nodes. publishPanelMessage turns a panel value into a payload and topic for publish, and
 * connect, subscribe, publish and disconnect only find a client after a build step has run.
 */
package snr.lab.appcore;

import android.content.Context;

import com.jayway.jsonpath.JsonPathException;

import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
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
import java.util.regex.Matcher;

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
import org.json.JSONObject;

/**
 * All members are static, so there is one shared set of clients and lookups per process and no
 * instance is ever created.
 */
public class MQTTHelper {
    static String LogTag = "SNRLab";

    ////////////// Global MQTT object for each connection ////////////////
    static HashMap<String, MqttAsyncClient> clients = new HashMap<>();
    /**
     * Connect options for each connection id, kept beside the client so connect can reuse them and
     * connectionLost can read whether automatic reconnect is on.
     */
    static HashMap<String, MqttConnectOptions> clientOpts = new HashMap<>();
    /**
     * Last known state per connection id: disconnected, connecting, connected or disconnecting.
     * subscribe, unsubscribe, publish and terminateConnection decide on this string rather than
     * asking the client, and neither reset method removes entries from it.
     */
    static HashMap<String, String> connectionStatus = new HashMap<>();

    //////////////// Global Subscription TopicPanel list ///////////////
    static HashMap<String, HashMap<String, JSONArray>> subscribeTopicLookup =
            new HashMap<>(); // Map of <topic, array<panel>>
    /**
     * Per connection id, the topic-to-panels map for publishing, filled from stored config in
     * buildMqttClient; within this class it is only stored, removed and cleared.
     */
    static HashMap<String, HashMap<String, JSONArray>> publishTopicLookup =
            new HashMap<>(); // Map of <topic, array<panel>>
    /**
     * Per connection id, the subscribed topics holding + or #; processMessageArrived tests each
     * incoming topic against these with MqttTopic.isMatched, since a plain map lookup cannot match
     * a wildcard.
     */
    static HashMap<String, HashSet<String>> wildcardTopics =
            new HashMap<>(); // set of Topic for wildcard subscription later when message arrived

    /**
     * Builds an unconnected client and its options from one connection config object and registers
     * them, with its subscribe and publish topic maps and its wildcard set, under its connection
     * id, replacing any earlier entries for that id. The client is connected at once only when
     * autoConnect is true, which also turns on Paho automatic reconnect. An MqttException while
     * creating the client is only printed, and the maps then keep whatever they held before.
     */
    private static void buildMqttClient(Context mContext, JSONObject connection) {
        String connectionId = JSONHelper.get(connection, "connectionId", "");

        String connectionType = JSONHelper.get(connection, "connectionType", "tcp");
        String host = JSONHelper.get(connection, "host", "");
        int port = JSONHelper.get(connection, "port", 1883);
        String uri = host + ":" + port;

        // getRandomString runs for every call as the fallback argument, even when the config
        // already holds a clientId.
        String clientId = JSONHelper.get(connection, "clientId", getRandomString(10));
        int keepAlive = JSONHelper.get(connection, "keepAlive", 60);
        boolean cleanSession = JSONHelper.get(connection, "cleanSession", true);
        int connectionTimeout = JSONHelper.get(connection, "connectionTimeout", 30);
        String username = JSONHelper.get(connection, "username", "");
        String password = JSONHelper.get(connection, "password", "");
        boolean enableWillMessage = JSONHelper.get(connection, "enableWillMessage", false);
        String willTopic = JSONHelper.get(connection, "willTopic", "");
        String willPayload = JSONHelper.get(connection, "willPayload", "");
        int willQos = JSONHelper.get(connection, "willQoS", 0);
        boolean willRetain = JSONHelper.get(connection, "willRetain", false);
        boolean disableHostnameCheck = JSONHelper.get(connection, "disableHostnameCheck", false);
        String caCertFilename = JSONHelper.get(connection, "caCertificateFileName", "");
        String clientCertFilename = JSONHelper.get(connection, "clientCertificateFileName", "");
        String clientKeyFilename = JSONHelper.get(connection, "clientKeyFileName", "");
        String sslPassword = JSONHelper.get(connection, "sslClientPassword", "");
        String mqttVersion = JSONHelper.get(connection, "version", "3.1.1");
        // This one flag drives both Paho automatic reconnect and the immediate connect at the end
        // of this method.
        boolean autoReconnect = JSONHelper.get(connection, "autoConnect", false);

        // In-flight QoS 1 and 2 message state is held in memory only, so it does not survive the
        // process.
        MemoryPersistence persistence = new MemoryPersistence();
        MqttConnectOptions opt = new MqttConnectOptions();

        HashMap<String, JSONArray> subscribeTopicMap =
                ConfigStorageHelper.getConnectionTopicMap(mContext, connectionId, "sub");

        HashMap<String, JSONArray> publishTopicMap =
                ConfigStorageHelper.getConnectionTopicMap(mContext, connectionId, "pub");

        // Collects subscribe topics containing + or #; for example sensors/+/temp and home/# are
        // kept, while sensors/1/temp is not.
        HashSet<String> tmpWildcardTopics = new HashSet<String>();
        for (String _topic: subscribeTopicMap.keySet()) {
            if ( (_topic.indexOf('+') >= 0) || (_topic.indexOf('#') >= 0) )
                tmpWildcardTopics.add(_topic);
        }

        try {
            MqttAsyncClient client = new MqttAsyncClient(connectionType + "://" + uri,
                    clientId, persistence);

            opt.setCleanSession(cleanSession);
            opt.setKeepAliveInterval(keepAlive);
            opt.setConnectionTimeout(connectionTimeout);
            opt.setAutomaticReconnect(autoReconnect);

            // A socket factory trusting only the stored CA certificate is set only for ssl or wss
            // when that certificate file exists; in every other case Paho keeps its own socket
            // handling.
            if ((connectionType.equalsIgnoreCase("ssl") || connectionType.equalsIgnoreCase("wss"))
                    && ContentManager.fileExists(mContext, caCertFilename)) {
                opt.setSocketFactory(getSocketFactory(mContext, caCertFilename));
                // Hostname verification stays on unless the config sets disableHostnameCheck.
                opt.setHttpsHostnameVerificationEnabled(!disableHostnameCheck);
            }

            // A will message is set only when it is enabled and has a topic; its payload is
            // encoded with the platform default charset.
            if (enableWillMessage && (! willTopic.equals(""))) {
                opt.setWill(willTopic, willPayload.getBytes(), willQos, willRetain);
            }

            // A password is sent only together with a non-empty username, and an empty password is
            // left unset.
            if (!username.equals("")) {
                opt.setUserName(username);
                if (!password.equals("")) {
                    opt.setPassword(password.toCharArray());
                }
            }

            // append or replace the mqtt client
            clients.put(connectionId, client);
            clientOpts.put(connectionId, opt);
            // Each freshly built client starts as disconnected, overwriting any status left by an
            // earlier build of the same id.
            connectionStatus.put(connectionId, "disconnected");
            subscribeTopicLookup.put(connectionId, subscribeTopicMap);
            publishTopicLookup.put(connectionId, publishTopicMap);
            wildcardTopics.put(connectionId, tmpWildcardTopics);

            // connect runs only after every map is filled, because it reads this id back from
            // clients and clientOpts.
            if (autoReconnect) {
                connect(mContext, connectionId);
            }

        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads one X.509 certificate from the app's private file store into an empty in-memory key
     * store and builds a TLS context whose trust managers accept server chains anchored in that
     * certificate. No key managers are passed, so no client certificate is offered. Any failure is
     * printed and null is returned to the caller.
     */
    private static SSLSocketFactory getSocketFactory(Context mContext, String caCertFilename) {
        // Trust only the X.509 CA certificate stored in the given app file

        SSLSocketFactory sslSocketFactory = null;
        FileInputStream inputStream = null;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            inputStream = mContext.openFileInput(caCertFilename);
            Certificate ca = cf.generateCertificate(inputStream);

            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty key store, so the CA entry added next is its only
            // trust anchor.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, tmf.getTrustManagers(), new SecureRandom());

            sslSocketFactory = sslContext.getSocketFactory();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The stream is closed on success and on failure, including when certificate parsing
            // throws.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return sslSocketFactory;
    }

    /**
     * Emits onConnecting, then either reports connectFailure with clientAlreadyConnected when the
     * client is already connected, or installs the callback and starts an asynchronous connect
     * with the stored options. Results arrive later on Paho threads: onSuccess sends
     * connectSuccess, and connectComplete sends onConnect and runs initSubscriptions. When no
     * client is registered for the id, nothing follows the onConnecting event and the status stays
     * connecting.
     */
    public static void connect(final Context mContext, final String connectionId){
        ////////////////////////////////////////
        //        INITIAL PHASE               //
        ////////////////////////////////////////

        connectionStatus.put(connectionId, "connecting");
        JSONObject response = new JSONObject();
        JSONHelper.put(response, "event", "onConnecting");
        JSONHelper.put(response, "connectionId", connectionId);
        JSONHelper.put(response, "connectionStatus", "connecting");
        AppService.triggerJSEvent(response);

        MqttAsyncClient client = clients.get(connectionId);
        final MqttConnectOptions options = clientOpts.get(connectionId);

        if (client != null){
            try {
                // The status is put back to connected here because it was set to connecting just
                // above.
                if (client.isConnected()) {
                    // Java Script Response
                    connectionStatus.put(connectionId, "connected");
                    response = new JSONObject();
                    JSONHelper.put(response, "event", "connectFailure");
                    JSONHelper.put(response, "connectionId", connectionId);
                    JSONHelper.put(response, "connectionStatus", "connected");
                    JSONHelper.put(response, "exception", "clientAlreadyConnected");
                    JSONHelper.put(response, "errorMessage", "Client already connected");
                    AppService.triggerJSEvent(response);

                } else {

                    ////////////////////////////////////////
                    //    ATTACH CALLBACK FUNCTION        //
                    ////////////////////////////////////////

                    client.setCallback(new MqttCallbackExtended() {
                        // Runs after the first connect and after every automatic reconnect, so
                        // subscriptions are sent again after each reconnect, which matters when a
                        // clean session drops them at the broker.
                        @Override
                        public void connectComplete(boolean reconnect, String serverURI) {
                            connectionStatus.put(connectionId, "connected");

                            JSONObject response = new JSONObject();
                            JSONHelper.put(response, "event", "onConnect");
                            JSONHelper.put(response, "connectionId", connectionId);
                            JSONHelper.put(response, "connectionStatus", "connected");
                            JSONHelper.put(response, "reconnect", reconnect);
                            AppService.triggerJSEvent(response);

                            // The status must already read connected before this call, because
                            // subscribe sends subscribeFailure for any other status.
                            MQTTHelper.initSubscriptions(mContext, connectionId);

                        }

                        @Override
                        public void connectionLost(Throwable cause) {
                            String status = "disconnected";
                            // With automatic reconnect on, Paho keeps retrying, so the status is
                            // reported as connecting rather than disconnected.
                            if (clientOpts.get(connectionId).isAutomaticReconnect()) {
                                status = "connecting";
                            }
                            connectionStatus.put(connectionId, status);
                            // A system notification for the lost connection may be posted here,
                            // before the JavaScript event is sent.
                            MQTTHelper.processConnectionLost(mContext, connectionId, cause.getMessage());

                            JSONObject response = new JSONObject();
                            JSONHelper.put(response, "event", "onDisconnect");
                            JSONHelper.put(response, "connectionId", connectionId);
                            JSONHelper.put(response, "connectionStatus", status);
                            JSONHelper.put(response, "exception", cause.toString());
                            JSONHelper.put(response, "errorMessage", cause.getMessage());
                            AppService.triggerJSEvent(response);

                        }

                        @Override
                        public void messageArrived(String topic, MqttMessage message) throws Exception {

                            // One arrival time is taken per message and passed to every matched
                            // panel, so all of them cache and persist the same timestamp.
                            long ts = Calendar.getInstance().getTimeInMillis();

                            JSONObject response = new JSONObject();
                            JSONHelper.put(response, "event", "onMessageArive");
                            JSONHelper.put(response, "connectionId", connectionId);
                            JSONHelper.put(response, "topic", topic);
                            JSONHelper.put(response, "payload", message);
                            JSONHelper.put(response, "qos", message.getQos());
                            JSONHelper.put(response, "retained", message.isRetained());
                            JSONHelper.put(response, "duplicate", message.isDuplicate());
                            JSONHelper.put(response, "timestamp", ts);
                            // Panel processing runs on the callback thread before the event is
                            // sent, so the event carries the per-panel results as an array of
                            // targetId and message pairs.
                            JSONHelper.put(response, "targetNodes",
                                    MQTTHelper.processMessageArrived(mContext, connectionId, topic, message, ts));

                            AppService.triggerJSEvent(response);

                        }

                        @Override
                        public void deliveryComplete(IMqttDeliveryToken token) {
                            try {
                                JSONObject response = new JSONObject();
                                JSONHelper.put(response, "event", "onMessageDelivered");
                                JSONHelper.put(response, "connectionId", connectionId);
                                // Only the first topic of the delivery token is reported.
                                JSONHelper.put(response, "topic", token.getTopics()[0]);
                                JSONHelper.put(response, "payload", token.getMessage());
                                AppService.triggerJSEvent(response);
                                token.waitForCompletion();
                            } catch (MqttException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    ////////////////////////////////////////
                    //          DO CONNECT NOW            //
                    ////////////////////////////////////////

                    client.connect(options, null, new IMqttActionListener() {
                        // This listener reports only the outcome of this one connect call; later
                        // automatic reconnects report through connectComplete instead.
                        @Override
                        public void onSuccess(IMqttToken asyncActionToken) {
                            connectionStatus.put(connectionId, "connected");

                            JSONObject response = new JSONObject();
                            JSONHelper.put(response, "event", "connectSuccess");
                            JSONHelper.put(response, "connectionId", connectionId);
                            JSONHelper.put(response, "connectionStatus", "connected");
                            AppService.triggerJSEvent(response);

                        }

                        @Override
                        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                            // A failed attempt always ends as disconnected, even with automatic
                            // reconnect enabled.
                            connectionStatus.put(connectionId, "disconnected");

                            JSONObject response = new JSONObject();
                            JSONHelper.put(response, "event", "connectFailure");
                            JSONHelper.put(response, "connectionId", connectionId);
                            JSONHelper.put(response, "connectionStatus", "disconnected");
                            JSONHelper.put(response, "exception", exception.toString());
                            JSONHelper.put(response, "errorMessage", exception.getMessage());
                            AppService.triggerJSEvent(response);

                        }
                    });
                }

            } catch (MqttException e){
                e.printStackTrace();
            }
        }

    }

    /**
     * Emits onDisconnecting, then reports disconnectFailure with clientNotConnected if the client
     * is not connected, else asks Paho to disconnect and reports the result from the listener.
     * When no client is registered for the id, the status stays disconnecting and no further event
     * follows.
     */
    public static void disconnect(final Context mContext, final String connectionId){
        MqttAsyncClient client = clients.get(connectionId);

        connectionStatus.put(connectionId, "disconnecting");
        JSONObject response = new JSONObject();
        JSONHelper.put(response, "event", "onDisconnecting");
        JSONHelper.put(response, "connectionId", connectionId);
        JSONHelper.put(response, "connectionStatus", "disconnecting");
        AppService.triggerJSEvent(response);

        if (client != null){
            try {
                if (! client.isConnected()) {
                    // Java Script Response
                    connectionStatus.put(connectionId, "disconnected");
                    response = new JSONObject();
                    JSONHelper.put(response, "event", "disconnectFailure");
                    JSONHelper.put(response, "connectionId", connectionId);
                    JSONHelper.put(response, "connectionStatus", "disconnected");
                    JSONHelper.put(response, "exception", "clientNotConnected");
                    JSONHelper.put(response, "errorMessage", "Client not connected");
                    AppService.triggerJSEvent(response);


                } else {
                    // The first argument gives Paho 4 milliseconds to finish outstanding work
                    // before the disconnect.
                    client.disconnect(4L, null, new IMqttActionListener() {
                        @Override
                        public void onSuccess(IMqttToken asyncActionToken) {
                            // A disconnect asked for here does not reach connectionLost, so this
                            // listener is where the status becomes disconnected.
                            connectionStatus.put(connectionId, "disconnected");

                            try {
                                JSONObject response = new JSONObject();
                                JSONHelper.put(response, "event", "onDisconnect");
                                JSONHelper.put(response, "connectionId", connectionId);
                                JSONHelper.put(response, "connectionStatus", "disconnected");
                                AppService.triggerJSEvent(response);

                                asyncActionToken.waitForCompletion();

                            } catch (MqttException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                            // A failed disconnect leaves the link up, so the status returns to
                            // connected.
                            connectionStatus.put(connectionId, "connected");

                            try {
                                JSONObject response = new JSONObject();
                                JSONHelper.put(response, "event", "disconnectFailure");
                                JSONHelper.put(response, "connectionId", connectionId);
                                JSONHelper.put(response, "connectionStatus", "connected");
                                JSONHelper.put(response, "exception", exception.toString());
                                JSONHelper.put(response, "errorMessage", exception.getMessage());
                                AppService.triggerJSEvent(response);

                                asyncActionToken.waitForCompletion();

                            } catch (MqttException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

            } catch (MqttException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Subscribes one topic at the given QoS only while the stored status is connected, echoing the
     * topic and the caller's triggerId in the success or failure event so the JavaScript side can
     * pair the reply with its request. Otherwise a subscribeFailure with clientNotConnected is
     * sent at once. initSubscriptions calls this once per panel, so a topic shared by three panels
     * is subscribed three times, each with its own triggerId.
     */
    public static void subscribe(final Context mContext, final String connectionId,
                                 final String topic, int qos, final String triggerId){
        MqttAsyncClient client = clients.get(connectionId);

        try {
            // The branch below tests the status again, so a connected status with no registered
            // client sends no event at all.
            if ((client != null) && connectionStatus.get(connectionId).equals("connected")) {

                client.subscribe(topic, qos, null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        JSONObject response = new JSONObject();
                        JSONHelper.put(response, "event", "subscribeSuccess");
                        JSONHelper.put(response, "connectionId", connectionId);
                        JSONHelper.put(response, "topic", topic);
                        JSONHelper.put(response, "triggerId", triggerId);
                        AppService.triggerJSEvent(response);
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        JSONObject response = new JSONObject();
                        JSONHelper.put(response, "event", "subscribeFailure");
                        JSONHelper.put(response, "connectionId", connectionId);
                        JSONHelper.put(response, "topic", topic);
                        JSONHelper.put(response, "triggerId", triggerId);
                        JSONHelper.put(response, "exception", exception.toString());
                        JSONHelper.put(response, "errorMessage", exception.getMessage());
                        AppService.triggerJSEvent(response);
                    }
                });

            } else if (!connectionStatus.get(connectionId).equals("connected")) {
                JSONObject response = new JSONObject();
                JSONHelper.put(response, "event", "subscribeFailure");
                JSONHelper.put(response, "connectionId", connectionId);
                JSONHelper.put(response, "topic", topic);
                JSONHelper.put(response, "triggerId", triggerId);
                JSONHelper.put(response, "exception", "clientNotConnected");
                JSONHelper.put(response, "errorMessage", "Client not connected");
                AppService.triggerJSEvent(response);
            }

        } catch (MqttException e){
            e.printStackTrace();
        }
    }

    /**
     * Same status rule and event pairing as subscribe: the broker is asked to unsubscribe only
     * while the status is connected, and the topic and triggerId come back in unsubscribeSuccess
     * or unsubscribeFailure.
     */
    public static void unsubscribe(final Context mContext, final String connectionId,
                                   final String topic, final String triggerId){
        MqttAsyncClient client = clients.get(connectionId);

        try {
            if ((client != null) && connectionStatus.get(connectionId).equals("connected")) {

                client.unsubscribe(topic, null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        try {
                            JSONObject response = new JSONObject();
                            JSONHelper.put(response, "event", "unsubscribeSuccess");
                            JSONHelper.put(response, "connectionId", connectionId);
                            JSONHelper.put(response, "topic", topic);
                            JSONHelper.put(response, "triggerId", triggerId);
                            AppService.triggerJSEvent(response);

                            asyncActionToken.waitForCompletion();

                        } catch (MqttException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        try {
                            JSONObject response = new JSONObject();
                            JSONHelper.put(response, "event", "unsubscribeFailure");
                            JSONHelper.put(response, "connectionId", connectionId);
                            JSONHelper.put(response, "topic", topic);
                            JSONHelper.put(response, "triggerId", triggerId);
                            JSONHelper.put(response, "exception", exception.toString());
                            JSONHelper.put(response, "errorMessage", exception.getMessage());
                            AppService.triggerJSEvent(response);

                            asyncActionToken.waitForCompletion();

                        } catch (MqttException e) {
                            e.printStackTrace();
                        }
                    }
                });

            } else if (!connectionStatus.get(connectionId).equals("connected")) {
                JSONObject response = new JSONObject();
                JSONHelper.put(response, "event", "unsubscribeFailure");
                JSONHelper.put(response, "connectionId", connectionId);
                JSONHelper.put(response, "topic", topic);
                JSONHelper.put(response, "triggerId", triggerId);
                JSONHelper.put(response, "exception", "clientNotConnected");
                JSONHelper.put(response, "errorMessage", "Client not connected");

                AppService.triggerJSEvent(response);
            }
        } catch (MqttException e){
            e.printStackTrace();
        }
    }

    /**
     * Builds a message and publishes it only while the status is connected, echoing topic and
     * triggerId in publishSuccess or publishFailure. On success the triggerId, topic and time are
     * cached through DataStorageHelper before the event is sent.
     */
    public static void publish(Context mContext, final String connectionId, final String topic,
                               String payload, int qos, boolean retained, boolean skipPayload,
                               final String triggerId){
        MqttAsyncClient client = clients.get(connectionId);
        MqttMessage message = new MqttMessage();
        // With skipPayload the message keeps an empty payload, and a zero-length retained message
        // is how MQTT clears the broker's retained message for a topic.
        if (! skipPayload) {
            // The text is encoded with the platform default charset.
            message.setPayload(payload.getBytes());
        }
        message.setQos(qos);
        message.setRetained(retained);

        try {
            if ((client != null) && connectionStatus.get(connectionId).equals("connected")) {

                client.publish(topic, message, null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken iMqttToken) {
                        long ts = Calendar.getInstance().getTimeInMillis();
                        JSONObject response = new JSONObject();
                        JSONHelper.put(response, "event", "publishSuccess");
                        JSONHelper.put(response, "connectionId", connectionId);
                        JSONHelper.put(response, "topic", topic);
                        JSONHelper.put(response, "triggerId", triggerId);
                        JSONHelper.put(response, "timestamp", ts);

                        // The cache entry and the publishSuccess event share one timestamp.
                        DataStorageHelper.cachePublishedMessages(triggerId, ts, topic);
                        AppService.triggerJSEvent(response);
                    }

                    @Override
                    public void onFailure(IMqttToken iMqttToken, Throwable exception) {
                        JSONObject response = new JSONObject();
                        JSONHelper.put(response, "event", "publishFailure");
                        JSONHelper.put(response, "connectionId", connectionId);
                        JSONHelper.put(response, "topic", topic);
                        JSONHelper.put(response, "triggerId", triggerId);
                        JSONHelper.put(response, "exception", exception.toString());
                        JSONHelper.put(response, "errorMessage", exception.getMessage());
                        AppService.triggerJSEvent(response);
                    }
                });

            } else if (!connectionStatus.get(connectionId).equals("connected")) {
                JSONObject response = new JSONObject();
                JSONHelper.put(response, "event", "publishFailure");
                JSONHelper.put(response, "connectionId", connectionId);
                JSONHelper.put(response, "topic", topic);
                JSONHelper.put(response, "triggerId", triggerId);
                JSONHelper.put(response, "exception", "clientNotConnected");
                JSONHelper.put(response, "errorMessage", "Client not connected");
                AppService.triggerJSEvent(response);
            }

        } catch (MqttException e){
            e.printStackTrace();
        }
    }

    /**
     * Stops and closes the client of one id without sending JavaScript events and without changing
     * its stored status. A closed Paho client cannot connect again, so a new client has to be
     * built through initConnection before this id is used again.
     */
    public static void terminateConnection(Context mContext, final String connectionId){
        MqttAsyncClient client = clients.get(connectionId);

        if (client != null){
            try {
                // The disconnect is awaited only when the status says "connected". Otherwise
                // the client is shut down at once, ending a connect in progress, so close() can
                // follow.
                if (connectionStatus.get(connectionId).equals("connected")) {
                    client.disconnect().waitForCompletion();
                } else {
                    // Zero quiesce time, zero disconnect timeout and false for the disconnect
                    // packet, so nothing is sent to the broker.
                    client.disconnectForcibly(0, 0, false);
                }
                // close runs only after one of the disconnects above, since Paho refuses to close
                // a client that is still connected.
                client.close();

            } catch (MqttException e){
                e.printStackTrace();
            }

        }
    }

    /**
     * An empty id acts as a match-all filter in initConnection, so every stored connection gets a
     * client.
     */
    public static void initAllConnections(Context mContext){
        initConnection(mContext, "");
    }

    /**
     * Builds clients for stored connections whose id equals the given one, or for all of them when
     * the id is empty. An old client for the same id is replaced in the maps but not closed here;
     * resetConnection does the closing.
     */
    public static void initConnection(Context mContext, String connectionId){
        JSONArray connectionList =
                ConfigStorageHelper.getConnectionList(mContext, null);

        JSONObject connection;
        String _connectionId;

        for (int i = 0; i < connectionList.length(); i++) {
            connection = JSONHelper.get(connectionList, i, null);
            _connectionId = JSONHelper.get(connection, "connectionId", "");

            // For example with connectionId conn_12 only the entry whose id is conn_12 is built,
            // while an empty id builds every non-null entry.
            if ((connection != null) && (connectionId.equals("") || connectionId.equals(_connectionId)))
            {
                buildMqttClient(mContext, connection);
            }
        }
    }

    /**
     * Closes the client and drops every per-id entry except the status, which keeps its last value
     * for getAllConnectionStatus.
     */
    public static void resetConnection(Context mContext, final String connectionId){
        terminateConnection(mContext, connectionId);

        clients.remove(connectionId);
        clientOpts.remove(connectionId);
        subscribeTopicLookup.remove(connectionId);
        publishTopicLookup.remove(connectionId);
        wildcardTopics.remove(connectionId);
    }

    /**
     * Closes clients only for ids found in the stored connection list, skipping entries without an
     * id, and then clears every map except connectionStatus for all ids.
     */
    public static void  resetAllConnections(Context mContext){
        JSONArray connectionList =
                ConfigStorageHelper.getConnectionList(mContext, null);

        JSONObject connection;
        String connectionId;

        for (int i = 0; i < connectionList.length(); i++) {
            connection = JSONHelper.get(connectionList, i, new JSONObject());
            connectionId = JSONHelper.get(connection, "connectionId", "");

            if (connectionId.equals("")){
                continue;
            }
            terminateConnection(mContext, connectionId);
        }

        clients.clear();
        clientOpts.clear();
        subscribeTopicLookup.clear();
        publishTopicLookup.clear();
        wildcardTopics.clear();
    }

    /**
     * Copies the status map into a JSON object keyed by connection id, such as conn_1 mapped to
     * connected; ids whose clients were reset still appear with their last status.
     */
    public static JSONObject getAllConnectionStatus(Context mContext){
        JSONObject result = new JSONObject();
        for(Map.Entry<String, String> entry : connectionStatus.entrySet()) {
            JSONHelper.put(result, entry.getKey(), entry.getValue());
        }
        return result;
    }

    /**
     * Subscribes every topic of the connection's subscribe map once per panel listed under it,
     * using that panel's qos and triggerId. It relies on buildMqttClient having stored a lookup
     * map for the id.
     */
    public static void initSubscriptions(Context mContext, String connectionId){

        JSONArray tmpListPanels;
        JSONObject tmpPanel;

        HashMap<String, JSONArray> topicLookup = subscribeTopicLookup.get(connectionId);
        for(Map.Entry<String, JSONArray> entry : topicLookup.entrySet()) {
            String topic = entry.getKey();
            tmpListPanels = entry.getValue();

            for (int i = 0; i < tmpListPanels.length(); i++) {
                tmpPanel = JSONHelper.get(tmpListPanels, i, new JSONObject());
                MQTTHelper.subscribe(mContext, connectionId, topic,
                        JSONHelper.get(tmpPanel, "qos", 0),
                        JSONHelper.get(tmpPanel, "triggerId", ""));
            }
        }
    }

    //////////// Called when message arrived to all corresponding panels ///////////////

    private static JSONArray processMessageArrived(Context mContext, final String connectionId, final String topic,
                                                   MqttMessage message, long arrivedTimestamp){

        // Collects one target node per panel that processed the message: first the panels under
        // the exact topic, then the panels under each stored wildcard topic that matches. For
        // topic home/kitchen/temp, panels under that exact key run in step 1 and panels under
        // home/# or home/+/temp in step 2. A panel listed under both the exact topic and a
        // matching wildcard, or under two matching wildcards, is processed once per listing.
        JSONArray targetNodes = new JSONArray();
        JSONObject targetNode;

        //// STEP 1: Search exact corresponding panels
        HashMap<String, JSONArray> topicLookup =
                subscribeTopicLookup.get(connectionId);

        JSONArray listPanels = topicLookup.get(topic);
        if (listPanels != null) {
            JSONObject panel;

            int nPanels = listPanels.length();
            for (int i = 0; i < nPanels; i++){
                panel = JSONHelper.get(listPanels, i, new JSONObject());
                // A panel whose processing failed returns null and is left out of the result.
                targetNode = MQTTHelper.processMessageArrivedForPanel(mContext, panel, message, topic, arrivedTimestamp);
                if (targetNode != null) {
                    targetNodes.put(targetNode);
                }
            }
        }

        //// STEP 2: Search corresponding panels based on wild cards
        HashSet<String> wcTopics = wildcardTopics.get(connectionId);
        for (String wcTopic : wcTopics) {
            // isMatched takes the filter first and the concrete topic second.
            if (MqttTopic.isMatched(wcTopic, topic)) {
                listPanels = topicLookup.get(wcTopic);
                if (listPanels != null) {

                    JSONObject panel;

                    int nPanels = listPanels.length();
                    for (int i = 0; i < nPanels; i++) {
                        panel = JSONHelper.get(listPanels, i, new JSONObject());
                        targetNode = MQTTHelper.processMessageArrivedForPanel(mContext, panel, message, topic, arrivedTimestamp);
                        if (targetNode != null) {
                            targetNodes.put(targetNode);
                        }
                    }
                }
            }
        }

        // An empty array means no panel matched or every matched panel failed.
        return targetNodes;
    }

    //////////// Called when message arrived to a corresponding panel ///////////////

    private static JSONObject processMessageArrivedForPanel (Context mContext, JSONObject panel, MqttMessage message,
                                                             String topic, long arrivedTimestamp){
        // Transforms the payload for one panel and stores it. The JSON path, JSON flag and factor
        // come from the panel, or from the selected combo item when comboItemIndex is zero or
        // more; the value is then extracted by path, scaled, notified, cached and persisted when
        // asked. A bad number or JSON path is reported as an exceptionHandling event and null is
        // returned, so the caller drops this panel.
        boolean isJSON;
        double messageFactor;
        // MqttMessage.toString gives the payload bytes as text.
        String messagePayload = message.toString();
        String jsonPath;
        // -1 means no combo item is chosen; an index of 0 or more reads the settings from that
        // entry of comboItemList.
        int comboItemIndex = JSONHelper.get(panel, "comboItemIndex", -1);
        String triggerId = JSONHelper.get(panel, "triggerId", "");

        if (comboItemIndex < 0) {
            jsonPath = JSONHelper.get(panel, "jsonPath", "");
            isJSON = JSONHelper.get(panel, "isJSONPayload", false);
            messageFactor = JSONHelper.get(panel, "messageFactor", 0.0);

        } else {
            JSONArray comboItemList = JSONHelper.get(panel, "comboItemList", new JSONArray());
            JSONObject comboItem = JSONHelper.get(comboItemList, comboItemIndex, new JSONObject());
            jsonPath = JSONHelper.get(comboItem, "jsonPath", "");
            isJSON = JSONHelper.get(comboItem, "isJSONPayload", false);
            messageFactor = JSONHelper.get(comboItem, "messageFactor", 0.0);
        }

        try {
            // The path is applied only when the payload is marked as JSON and a path is given; a
            // JsonPathException from it is handled below.
            if (isJSON && ! jsonPath.isEmpty()) {
                messagePayload = JSONHelper.parseJSONPath(messagePayload, jsonPath);
            }

            // A factor of 0 or 1 leaves the text as it is; any other factor multiplies it as a
            // number, rounding to 8 places to hide binary floating error. For example factor 10
            // and payload 2.5 give 25.0, shown as 25 once the trailing .0 is cut. A non-numeric
            // payload throws NumberFormatException.
            if ((messageFactor != 0.0) && (messageFactor != 1.0)) {
                String _tmpPayload = String.valueOf(
                        BigDecimal.valueOf(messageFactor * (Double.parseDouble(messagePayload)))
                        .setScale(8, RoundingMode.HALF_UP).doubleValue());
                messagePayload = _tmpPayload;
                if (_tmpPayload.endsWith(".0")) {
                    messagePayload = _tmpPayload.substring(0, _tmpPayload.length()-2);
                }
            }

            // The notification, the cache and the persisted record all receive the transformed
            // value, not the raw payload.
            NotificationHelper.dispatchPanelNotification(mContext, panel, messagePayload, triggerId);

            DataStorageHelper.cacheLastReceivedMessage(triggerId, messagePayload, topic, arrivedTimestamp);

            // Persisting happens only when the panel keeps a positive history size, and the
            // retained flag is stored with each record.
            int maxPersistence = JSONHelper.get(panel, "maxPersistence", 0);
            if (maxPersistence > 0){
                DataStorageHelper.persistReceivedMessage(mContext, triggerId, messagePayload,
                        message.isRetained(), topic, arrivedTimestamp);
            }

            JSONObject targetNode = new JSONObject();
            JSONHelper.put(targetNode, "targetId", triggerId);
            JSONHelper.put(targetNode, "message", messagePayload);
            return targetNode;

        } catch (NumberFormatException e){
            // The event carries the raw payload rather than the partly transformed one, together
            // with the factor that failed.
            JSONObject response = new JSONObject();
            JSONHelper.put(response, "event", "exceptionHandling");
            JSONHelper.put(response, "payload", message.toString());
            JSONHelper.put(response, "messageFactor", messageFactor);
            JSONHelper.put(response, "triggerId", triggerId);
            JSONHelper.put(response, "exception", "numberFormatException");
            JSONHelper.put(response, "errorMessage", e.toString());
            AppService.triggerJSEvent(response);

        } catch (JsonPathException e){
            // Here the failing JSON path is reported instead of the factor.
            JSONObject response = new JSONObject();
            JSONHelper.put(response, "event", "exceptionHandling");
            JSONHelper.put(response, "payload", message.toString());
            JSONHelper.put(response, "jsonPath", jsonPath);
            JSONHelper.put(response, "triggerId", triggerId);
            JSONHelper.put(response, "exception", "jsonPathException");
            JSONHelper.put(response, "errorMessage", e.toString());
            AppService.triggerJSEvent(response);
        }

        return null;
    }

    /**
     * Posts a system notification for a lost connection when its stored config enables
     * notifyOnDisconnect, passing the connection name and the error message followed by the local
     * time.
     */
    private static void processConnectionLost(Context mContext, String connectionId, String exceptionMessage) {
        JSONArray connectionList = ConfigStorageHelper.getConnectionList(mContext, connectionId);
        // Only the first entry of the list returned for this id is read.
        JSONObject connection = JSONHelper.get(connectionList, 0, new JSONObject());

        if (JSONHelper.get(connection, "notifyOnDisconnect", false)) {
            String connectionName = JSONHelper.get(connection, "connectionName", "");
            // Day-month-year and 24-hour time in the device locale.
            String ts = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault())
                    .format(Calendar.getInstance().getTimeInMillis());
            // For an id such as conn_5 the part after the underscore is 5, which is parsed and
            // offset by a constant; an id without an underscore makes split return one element,
            // the index throws and this value stays.
            int notificationId = -98913001;
            try{
                // The id comes from the numeric part after the first underscore of the connection
                // id, so distinct numbers give distinct notifications. A missing or non-numeric
                // part keeps the fixed fallback id above.
                notificationId = Integer.parseInt(connectionId.split("_")[1]) - 10031989;
            }catch (NumberFormatException | ArrayIndexOutOfBoundsException ignored){}

            NotificationHelper.dispatchGenericNotification(mContext, notificationId, connectionName, exceptionMessage + " " + ts, null);
        }
    }

    /**
     * Looks up the connection, dashboard and panel by id, turns the panel value into the outgoing
     * payload and topic, and hands them to publish with a triggerId of
     * connectionId:dashboardId:panelId. Returns null once publish has been called, whatever
     * happens later. It returns Failed to publish when any lookup misses, Failed to parse number
     * when the value cannot be divided by the factor, and the exception message for any other
     * error.
     */
    public static String publishPanelMessage(Context mContext, String connectionId, String dashboardId,
                                             String panelId, String payload, boolean skipPayload,
                                             String replaceJsonEnvelope) {
        JSONObject connection = ConfigStorageHelper.connectionMap.get(connectionId);
        JSONObject dashboard = ConfigStorageHelper.dashboardMap.get(dashboardId);
        JSONObject panel = ConfigStorageHelper.panelMap.get(panelId);
        String errMsg = "Failed to publish";
        if ((connection != null) && (dashboard != null) && (panel != null)) {
            errMsg = "Failed to parse number";
            try {

                double messageFactor = JSONHelper.get(panel, "messageFactor", 0.0);
                String topic;
                boolean panelDisableDashboardPrefix;
                boolean isJSON = JSONHelper.get(panel, "isJSONPayload", false);
                String jsonEnvelope = JSONHelper.get(panel, "jsonEnvelope", "");
                String defaultMessage = payload;

                // The factor is undone here by division, the inverse of the multiplication done on
                // arrival. For example factor 0.1 and value 23.5 give a quotient that rounding to
                // 8 places brings to 235.0, sent as 235.
                if ((messageFactor != 0.0) && (messageFactor != 1.0)) {
                    String _tmpPayload = String.valueOf(
                            (BigDecimal.valueOf ((Double.parseDouble(payload)/messageFactor))
                                            .setScale(8, RoundingMode.HALF_UP).doubleValue()));
                    if (_tmpPayload.endsWith(".0")) {
                        defaultMessage = _tmpPayload.substring(0, _tmpPayload.length() - 2);
                    } else {
                        defaultMessage = _tmpPayload;
                    }
                }

                // The envelope is used only for JSON panels with a non-empty template.
                // Placeholders are replaced in the order shown, so a value inserted earlier that
                // itself contains a later placeholder such as <panel> is replaced as well.
                if (isJSON && (! jsonEnvelope.equals(""))) {

                    String clientId = JSONHelper.get(connection, "clientId", "");
                    String connectionName = JSONHelper.get(connection, "connectionName", "");
                    String dashboardName = JSONHelper.get(dashboard, "dashboardName", "");
                    String panelName = JSONHelper.get(panel, "panelName", "");
                    // Local year-month-day, a literal T, then hour, minute and second, with no
                    // zone offset.
                    String ts = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
                            .format(Calendar.getInstance().getTimeInMillis());

                    // placeholder values are inserted literally
                    defaultMessage = jsonEnvelope
                            .replaceAll("<payload>", Matcher.quoteReplacement(defaultMessage))
                            .replaceAll("<client-id>", Matcher.quoteReplacement(clientId))
                            .replaceAll("<timestamp>", Matcher.quoteReplacement(ts))
                            .replaceAll("<connection>", Matcher.quoteReplacement(connectionName))
                            .replaceAll("<dashboard>", Matcher.quoteReplacement(dashboardName))
                            .replaceAll("<panel>", Matcher.quoteReplacement(panelName));

                    // Extra replacements come from the replaceJsonEnvelope argument as an array of
                    // objects with replaceKey and replaceValue, applied in array order after the
                    // built-in placeholders. String.replaceAll reads the key as a regular
                    // expression and the value as a replacement string, so $ and backslash in the
                    // value take their regex meaning. For example key <room> with value kitchen
                    // turns <room> into kitchen wherever it occurs.
                    JSONArray replaceEnvelope = JSONHelper.parseJSONArray(replaceJsonEnvelope, new JSONArray());
                    JSONObject replaceObj;
                    for (int i=0; i<replaceEnvelope.length(); i++) {
                        replaceObj = JSONHelper.get(replaceEnvelope, i, new JSONObject());
                        String replaceKey = JSONHelper.get(replaceObj, "replaceKey", "");
                        String replaceValue = JSONHelper.get(replaceObj, "replaceValue", "");
                        if (! replaceKey.equals("")) {
                            defaultMessage = defaultMessage.replaceAll(replaceKey, replaceValue);
                        }
                    }
                }

                // The dashboard prefix goes in front unless the panel disables it; for example
                // prefix home/ and topic light give home/light.
                topic = JSONHelper.get(panel, "topic", "");
                panelDisableDashboardPrefix = JSONHelper.get(panel, "disableDashboardPrefix", false);
                if (! panelDisableDashboardPrefix) {
                    topic = JSONHelper.get(dashboard, "dashboardPrefixTopic", "") + topic;
                }
                MQTTHelper.publish(mContext, connectionId, topic, defaultMessage, JSONHelper.get(panel, "qos", 0),
                        JSONHelper.get(panel, "retain", false), skipPayload, (connectionId + ":" + dashboardId + ":" + panelId));
                // Success here means only that publish was called; the broker's answer arrives
                // later as a publishSuccess or publishFailure event.
                errMsg = null;
            } catch (NumberFormatException e) {
            } catch (Exception e) {
                errMsg = e.getMessage();
            }
        }
        return errMsg;
    }

    /**
     * Returns n characters drawn independently from 62 letters and digits, and an empty string for
     * n of 0. Math.random is below 1, so the index always stays between 0 and 61.
     */
    public static String getRandomString(int n) {
        String AlphaNumericString = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

        StringBuilder sb = new StringBuilder(n);

        for (int i = 0; i < n; i++) {
            int index = (int)(AlphaNumericString.length() * Math.random());
            sb.append(AlphaNumericString.charAt(index));
        }
        return sb.toString();
    }

}
