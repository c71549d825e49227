/*
 * Runs each plugin action end to end through HostExample against a real mosquitto broker on
 * loopback, and checks the result lines that HostExample's web view proxy records. The class
 * starts one broker for every test: openssl makes a self-signed certificate, and mosquitto gets a
 * plain listener on port and a TLS listener on tlsPort. Each test builds a fresh host, usually
 * saves config(...) and calls init through start, then sends actions with exec or call and waits
 * with line, result or await until the expected text appears in host.results. tearDown closes
 * every outside client the test opened and resets the plugin's static state through newProcess, so
 * tests share only the broker and the static ports.
 */
package snr.plugin.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each action through Cordova's PluginManager into IoTMQTTPanel, with the real service, storage
 * and a mosquitto broker on loopback. Connection c_2 points at a port where nothing listens, unless
 * a test opens a silent server socket there itself.
 */
@RunWith(RobolectricTestRunner.class)
public class IoTMQTTPanelTest {

    /**
     * Trigger ids join the connection, dashboard and panel ids of config() with colons: this is
     * panel p_1 of dashboard d_1 on connection c_1.
     */
    static final String LAMP = "c_1:d_1:p_1";
    static final String RAIN = "c_1:d_2:p_1";
    /**
     * Status numbers as HostExample prints them between the callback id and the message, checked
     * as " 9 " and " 7 " in the bound-only test.
     */
    static final int ERROR = 9;
    static final int INVALID_ACTION = 7;

    /**
     * Static, so one broker process and one set of ports serve all tests in the class; JUnit makes
     * a new instance, and so a new host, per test.
     */
    static Process broker;
    static int port;
    static int tlsPort;
    static int closedPort;
    static File certificate;

    final HostExample host = new HostExample();
    /**
     * Every MqttClient made by outsider is added here so tearDown can disconnect and close it even
     * when the test fails.
     */
    final List<MqttClient> outsiders = new ArrayList<>();

    @BeforeClass
    public static void startBroker() throws Exception {
        // Each port is taken from a socket that freePort closes again, so nothing holds closedPort
        // unless a test binds it.
        port = freePort();
        tlsPort = freePort();
        closedPort = freePort();
        File dir = Files.createTempDirectory("broker").toFile();
        certificate = new File(dir, "ca.pem");
        File key = new File(dir, "key.pem");
        new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "1",
                "-subj", "/CN=127.0.0.1", "-addext", "subjectAltName=IP:127.0.0.1",
                "-keyout", key.getPath(), "-out", certificate.getPath()).inheritIO().start().waitFor();
        // mosquitto started as root reads its files as the user mosquitto.
        dir.setExecutable(true, false);
        // The key is made readable by every user as well, for the same reason as the directory
        // above.
        key.setReadable(true, false);
        File conf = new File(dir, "mosquitto.conf");
        // certfile and keyfile come after the second listener line, so TLS applies to tlsPort,
        // while port stays plain TCP for outsiders and for c_1 by default.
        Files.write(conf.toPath(), ("allow_anonymous true\nlistener " + port + " 127.0.0.1\nlistener " + tlsPort
                + " 127.0.0.1\ncertfile " + certificate + "\nkeyfile " + key + "\n").getBytes());
        // Broker output goes to a log file in the temp directory.
        broker = new ProcessBuilder("mosquitto", "-c", conf.getPath()).redirectErrorStream(true)
                .redirectOutput(new File(dir, "mosquitto.log")).start();
        // Waits until both listeners accept a TCP connection; a refused connect returns null,
        // which tells await to retry until its ten-second limit.
        for (int listening : new int[]{port, tlsPort}) {
            await(() -> {
                try (Socket socket = new Socket("127.0.0.1", listening)) {
                    return true;
                } catch (Exception e) {
                    return null;
                }
            });
        }
    }

    @AfterClass
    public static void stopBroker() {
        broker.destroy();
    }

    @After
    public void tearDown() throws Exception {
        // A forced disconnect with 100 ms quiesce and timeout keeps teardown short; close runs for
        // every client, connected or not.
        for (MqttClient client : outsiders) {
            if (client.isConnected()) {
                client.disconnectForcibly(100, 100);
            }
            client.close();
        }
        // Uses host.activity, so each test must have called host.start, directly or through start.
        newProcess();
    }

    /** The plugin keeps its state in statics; clear them as a new app process would start. */
    void newProcess() throws Exception {
        // MQTT clients are reset first, while the caches still hold them; the later steps only
        // clear maps and fields.
        MQTTHelper.resetMQTT(host.activity);
        MQTTHelper.connectionStatus.clear();
        ConfigStorageHelper.clearCachedConfig(host.activity);
        DataStorageHelper.clearCachedMessages();
        IoTMQTTPanel.cordovaCallbackContext = null;
        AppService.cordovaCallbackContext = null;
        // These two fields are set through reflection because no method shown here clears them.
        setStatic(ConfigStorageHelper.class, "fetchConfigCache", "{}");
        setStatic(MessagePersistenceHelper.class, "staticInstance", null);
    }

    /**
     * Passing null as the target means this works only on static fields.
     */
    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static int freePort() throws Exception {
        // Port 0 lets the system choose an unused port; the socket is closed on return and only
        // its number is kept.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** c_1 takes the extra fields after its defaults; c_2 has no broker. */
    static String config(String connectionOne) {
        // Written with single quotes for readability and turned into double quotes at the end.
        // With connectionOne empty, c_1 subscribes to six topics: home/lamp, home/climate/state,
        // any/+ (prefix disabled), home/fan and home/pump/state from the two combo items, and
        // garden/rain; p_5 is publish-only and adds none.
        return ("{'connections':[{'connectionId':'c_1','connectionName':'Broker one','host':'127.0.0.1','port':" + port
                + ",'clientId':'plugin-c1','notifyOnDisconnect':true,'username':'user','password':'secret',"
                + "'willMessage':{'topic':'will/c_1','payload':'gone','qos':1}" + connectionOne + ",'dashboards':["
                + "{'dashboardId':'d_1','dashboardName':'Home','dashboardPrefixTopic':'home/','panels':["
                + "{'panelId':'p_1','panelName':'Lamp','mqttType':'pubsub','topic':'lamp','maxPersistence':3,'enableNotification':true},"
                + "{'panelId':'p_2','panelName':'Climate','mqttType':'sub','topic':'climate','seperateSubscribeTopic':'climate/state',"
                + "'isJSONPayload':true,'jsonPath':'$.temp','maxPersistence':3},"
                + "{'panelId':'p_3','panelName':'Any','mqttType':'sub','topic':'any/+','disableDashboardPrefix':true},"
                + "{'panelId':'p_4','panelName':'Switches','mqttType':'sub','topic':'','comboItemList':[{'topic':'fan','label':'Fan'},"
                + "{'topic':'pump','seperateSubscribeTopic':'pump/state','isJSONPayload':true,'jsonPath':'$.on'}]},"
                + "{'panelId':'p_5','panelName':'Button','mqttType':'pub','topic':'button'}]},"
                + "{'dashboardId':'d_2','dashboardName':'Garden','dashboardPrefixTopic':'garden/','panels':["
                + "{'panelId':'p_1','panelName':'Rain','mqttType':'sub','topic':'rain','maxPersistence':3}]}]},"
                + "{'connectionId':'c_2','connectionName':'Broker two','host':'127.0.0.1','port':" + closedPort
                + ",'dashboards':[]}]}").replace('\'', '"');
    }

    /**
     * Polls every 10 ms for up to ten seconds; null means not yet, and any other value ends the
     * wait and is returned. After the deadline a null value fails the test with "timed out".
     */
    static <T> T await(Callable<T> check) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        T value;
        while ((value = check.call()) == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertNotNull("timed out", value);
        return value;
    }

    /** Runs the main looper until a result line contains the text; returns that line. */
    String line(String text) throws Exception {
        // host.run(0) still idles the main looper once and sleeps 10 ms, because its loop body
        // runs before the time check.
        return await(() -> {
            host.run(0);
            // Streaming over a synchronized list is not atomic, so the lock keeps HostExample's
            // proxy from adding a line mid-scan.
            synchronized (host.results) {
                return host.results.stream().filter(l -> l.contains(text)).findFirst().orElse(null);
            }
        });
    }

    /** The message of the first result line that contains the text. */
    JSONObject result(String text) throws Exception {
        String line = line(text);
        // A line is "callbackId status message". For "IoTMQTTPanel3 9 {...}" the second space
        // comes after the status, and the JSON starts right after it.
        return new JSONObject(line.substring(line.indexOf(' ', line.indexOf(' ') + 1) + 1));
    }

    long count(String text) {
        synchronized (host.results) {
            return host.results.stream().filter(l -> l.contains(text)).count();
        }
    }

    String exec(String action, Object... args) {
        // The arguments keep their order in the JSONArray that PluginManager receives; the
        // callback id is returned so the reply can be found.
        return host.exec(action, new JSONArray(Arrays.asList(args)));
    }

    /** The reply to one call, as its own callback id receives it. */
    JSONObject call(String action, Object... args) throws Exception {
        // The trailing space pins the match to this exact callback id, so "IoTMQTTPanel1 " can't
        // match a line of IoTMQTTPanel12.
        return result(exec(action, args) + " ");
    }

    void start(String config) throws Exception {
        // saveConfig is callback 1 and init is callback 2 in every test that uses this method.
        host.start();
        call("saveConfig", config);
        call("init");
        // Drains the start and bind that HostActivity posts to the main looper, so the service is
        // bound before the test's next call.
        host.run(0);
    }

    void connect() throws Exception {
        call("connect", "c_1");
        // Six is the number of subscriptions the default config(...) gives c_1, as listed in
        // config.
        await(() -> count("subscribeSuccess") == 6 ? true : null);
    }

    MqttClient outsider(String clientId) throws Exception {
        // MemoryPersistence keeps the outside client's state off disk.
        MqttClient client = new MqttClient("tcp://127.0.0.1:" + port, clientId, new MemoryPersistence());
        client.connect();
        outsiders.add(client);
        return client;
    }

    /** Publishes from another client and returns the onMessageArive event that it caused. */
    JSONObject receive(String topic, String payload, boolean retained) throws Exception {
        // A generated client id avoids taking over any named client; QoS 1 makes the broker
        // deliver the message.
        outsider(MqttClient.generateClientId()).publish(topic, payload.getBytes(), 1, retained);
        // The search text reproduces the escaping in the printed JSON: "home/lamp" appears as
        // home\/lamp and quotes in the payload as \". The first matching line is returned, so the
        // same topic and payload sent twice both map to the first event.
        return result("\"topic\":\"" + topic.replace("/", "\\/") + "\",\"payload\":\"" + payload.replace("\"", "\\\"") + "\"");
    }

    JSONArray persisted(String triggerId) throws Exception {
        // A limit of 10 is above every panel's maxPersistence of 3, so this returns all stored
        // messages of the trigger.
        return call("getPersistedMessages", triggerId, 10).getJSONObject("messages").getJSONArray(triggerId);
    }

    List<String> notificationTitles() {
        List<String> titles = new ArrayList<>();
        for (Notification notification : host.notifications()) {
            titles.add(notification.extras.getString(Notification.EXTRA_TITLE));
        }
        return titles;
    }

    @Test
    public void initRepliesWithConfigAndAppInfoAndStartsTheService() throws Exception {
        start(config(""));
        JSONObject reply = result("\"call\":\"init\"");
        // The init reply carries the config exactly as saved, character for character.
        assertEquals(config(""), reply.getString("config"));
        assertEquals("snr.plugin.mqtt", reply.getJSONObject("appInfo").getString("packageName"));
        // Before any panel message only the service's own notification exists.
        assertEquals(Collections.singletonList("IoTMQTTPanel Service"), notificationTitles());
        assertNotNull(host.notifications().get(0).getSmallIcon());
    }

    @Test
    public void saveConfigWritesTheFile() throws Exception {
        host.start();
        assertEquals("Config successfully saved", call("saveConfig", "{\"connections\":[]}").getString("response"));
        byte[] stored = new byte[100];
        // One read into 100 bytes is enough for the 18-byte config saved above.
        int length = host.activity.openFileInput("IoTMqttPanelConfig.txt").read(stored);
        assertEquals("{\"connections\":[]}", new String(stored, 0, length));
    }

    @Test
    public void getConfigReadsTheStoredConfigInANewProcess() throws Exception {
        host.start();
        call("saveConfig", config(""));
        // Clearing the caches means getConfig can only answer from the stored file.
        newProcess();
        assertEquals(config(""), call("getConfig").getString("config"));
    }

    // Also autoConnect at build time
    @Test
    public void restartServiceRebuildsClientsFromTheStoredConfig() throws Exception {
        start(config(""));
        // A socket bound to closedPort accepts c_2's TCP link but never answers, so its client
        // keeps waiting for the broker's reply.
        try (ServerSocket silent = new ServerSocket(closedPort, 1, InetAddress.getByName("127.0.0.1"))) {
            call("connect", "c_2");
            Socket link = silent.accept();
            // The timeout turns a link that is never released into a failed read after five
            // seconds instead of a hung test.
            link.setSoTimeout(5000);
            call("restartService");
            // The client still waiting for its CONNACK lets go of the link.
            while (link.getInputStream().read() != -1) {
            }
        }
        // The stored config now has autoConnect on c_1, so the restart alone must connect it, with
        // no connect call.
        call("saveConfig", config(",'autoConnect':true"));
        assertEquals("restartService", call("restartService").getString("call"));
        line("\"call\":\"onConnect\"");
        assertEquals("connected", call("getConnectionStatus").getJSONObject("connectionStatus").getString("c_1"));
    }

    @Test
    public void handleConfigUpdateDeletesThePanelsMessages() throws Exception {
        start(config(""));
        connect();
        receive("home/lamp", "on", false);
        receive("garden/rain", "wet", false);
        // Deleting panel p_1 of d_1 removes the lamp messages and leaves the garden dashboard's
        // rain message alone.
        assertEquals("success", call("handleConfigUpdate", "deletePanel", "c_1", "d_1", "p_1").getString("response"));
        assertEquals(0, persisted(LAMP).length());
        assertEquals(1, persisted(RAIN).length());
    }

    @Test
    public void handleConfigUpdateDeletesByEventScope() throws Exception {
        start(config(""));
        connect();
        receive("home/lamp", "on", false);
        receive("garden/rain", "wet", false);
        // Adding a panel deletes nothing, while editing d_2 clears only that dashboard and
        // deleting c_1 clears all of its panels.
        call("handleConfigUpdate", "addPanel", "c_1", "d_1", "p_1");
        assertEquals(1, persisted(LAMP).length());
        call("handleConfigUpdate", "editDashboard", "c_1", "d_2", "");
        assertEquals(1, persisted(LAMP).length());
        assertEquals(0, persisted(RAIN).length());
        call("handleConfigUpdate", "deleteConnection", "c_1", "", "");
        assertEquals(0, persisted(LAMP).length());
    }

    @Test
    public void getCachedMessagesHoldsTheLatestPublishedAndReceived() throws Exception {
        start(config(""));
        connect();
        // After the topic and payload come the QoS, the retain flag, a flag that sends an empty
        // payload instead (see the publish test) and the trigger id. Lamp is a pubsub panel, so
        // the message also returns through its own subscription.
        call("publish", "c_1", "home/lamp", "off", 0, false, false, LAMP);
        line("publishSuccess");
        line("\"parsedMessage\":\"off\"");
        JSONObject cached = call("getCachedMessages");
        assertTrue(cached.getJSONObject("latestPublishedMessages").has(LAMP));
        assertEquals("off", cached.getJSONObject("latestReceivedMessages").getJSONObject(LAMP).getString("payload"));
    }

    // The limit also trims what is stored
    @Test
    public void getPersistedMessagesReturnsNewestFirstWithinTheLimit() throws Exception {
        start(config(""));
        connect();
        // Three messages reach the lamp panel, which stores up to three.
        for (String payload : new String[]{"one", "two", "three"}) {
            receive("home/lamp", payload, false);
        }
        // The ids are joined by a comma; with a limit of 2 the lamp gives its two newest, and
        // RAIN, which got nothing, gives an empty array.
        JSONObject messages = call("getPersistedMessages", LAMP + "," + RAIN, 2).getJSONObject("messages");
        assertEquals("three", messages.getJSONArray(LAMP).getJSONObject(0).getString("payload"));
        assertEquals("two", messages.getJSONArray(LAMP).getJSONObject(1).getString("payload"));
        assertEquals(2, messages.getJSONArray(LAMP).length());
        assertEquals(0, messages.getJSONArray(RAIN).length());
        // Read again with a limit of 10, only two remain, so the earlier call removed the oldest.
        assertEquals(2, persisted(LAMP).length());
    }

    @Test
    public void clearPersistedMessagesDeletesByPrefix() throws Exception {
        start(config(""));
        connect();
        receive("home/lamp", "on", false);
        receive("home/climate/state", "{\"temp\":20}", false);
        receive("garden/rain", "dry", false);
        // The prefix "c_1:d_1" covers p_1 and p_2 of that dashboard but not c_1:d_2:p_1.
        assertEquals("clearPersistedMessages", call("clearPersistedMessages", "c_1:d_1").getString("call"));
        assertEquals(0, persisted(LAMP).length());
        assertEquals(0, persisted("c_1:d_1:p_2").length());
        assertEquals(1, persisted(RAIN).length());
    }

    @Test
    public void getConnectionStatusListsEveryConnection() throws Exception {
        start(config(""));
        connect();
        JSONObject status = call("getConnectionStatus").getJSONObject("connectionStatus");
        assertEquals("connected", status.getString("c_1"));
        // c_2 was never connected and still gets a status entry.
        assertEquals("disconnected", status.getString("c_2"));
    }

    // The topic map decides the subscriptions
    @Test
    public void connectSubscribesEverySubscribingPanel() throws Exception {
        start(config(""));
        assertEquals("connect", call("connect", "c_1").getString("call"));
        line("\"call\":\"onConnect\"");
        String[][] expected = {{"home/lamp", LAMP}, {"home/climate/state", "c_1:d_1:p_2"}, {"any/+", "c_1:d_1:p_3"},
                {"home/fan", "c_1:d_1:p_4:0"}, {"home/pump/state", "c_1:d_1:p_4:1"}, {"garden/rain", RAIN}};
        for (String[] subscription : expected) {
            line("\"topic\":\"" + subscription[0].replace("/", "\\/") + "\",\"triggerId\":\"" + subscription[1] + "\"");
        }
        assertEquals(6, count("subscribeSuccess"));
        // No keep-alive is set in the config, so this checks the value the plugin puts on c_1's
        // options.
        assertEquals(60, MQTTHelper.clientOpts.get("c_1").getKeepAliveInterval());
    }

    @Test
    public void sslTrustsTheConfiguredCaFileOnly() throws Exception {
        String ssl = ",'connectionType':'ssl','port':" + tlsPort;
        // With caPath the plugin trusts the self-signed certificate; the second run, without it,
        // must fail the handshake.
        start(config(ssl + ",'caPath':'" + certificate + "'"));
        call("connect", "c_1");
        line("\"call\":\"onConnect\"");
        // Clears the first run's clients and caches before start builds a new host for the second
        // config.
        newProcess();
        start(config(ssl));
        call("connect", "c_1");
        line("\"call\":\"connectFailure\"");
    }

    @Test
    public void disconnectClosesTheLink() throws Exception {
        start(config(""));
        connect();
        assertEquals("disconnect", call("disconnect", "c_1").getString("call"));
        line("\"call\":\"onDisconnect\",\"connectionId\":\"c_1\",\"connectionStatus\":\"disconnected\"");
        assertEquals("disconnected", call("getConnectionStatus").getJSONObject("connectionStatus").getString("c_1"));
    }

    @Test
    public void subscribeReceivesTheTopic() throws Exception {
        start(config(""));
        connect();
        assertEquals("subscribe", call("subscribe", "c_1", "extra/topic", 1, "t_x").getString("call"));
        line("\"triggerId\":\"t_x\"");
        JSONObject event = receive("extra/topic", "hello", false);
        assertEquals("extra/topic", event.getString("topic"));
        // The topic belongs to no panel, so the event reaches the page with no target nodes.
        assertEquals(0, event.getJSONArray("targetNodes").length());
    }

    @Test
    public void unsubscribeStopsTheTopic() throws Exception {
        start(config(""));
        connect();
        assertEquals("unsubscribe", call("unsubscribe", "c_1", "home/lamp", LAMP).getString("call"));
        line("unsubscribeSuccess");
        MqttClient sender = outsider("sender");
        sender.publish("home/lamp", "unheard".getBytes(), 1, false);
        // Sent after "unheard" on the same connection; once the marker arrives, "unheard" should
        // have arrived too if the unsubscribe had not worked.
        sender.publish("home/fan", "marker".getBytes(), 1, false);
        line("marker");
        assertEquals(0, count("unheard"));
    }

    @Test
    public void publishSendsWithQosAndRetainOrClearsWithoutPayload() throws Exception {
        start(config(""));
        connect();
        // Published with QoS 1 and retain set, so a client that subscribes later still gets it.
        assertEquals("publish", call("publish", "c_1", "home/button", "pressed", 1, true, false, "c_1:d_1:p_5").getString("call"));
        assertEquals(1, result("publishSuccess").getInt("qos"));
        List<String> heard = Collections.synchronizedList(new ArrayList<>());
        IMqttMessageListener listener = (topic, message) -> heard.add(message + (message.isRetained() ? " retained" : ""));
        outsider("listener-1").subscribe("home/button", listener);
        await(() -> heard.isEmpty() ? null : true);
        assertEquals("pressed retained", heard.get(0));

        // The clear flag is set, so "ignored" is not sent; the empty retained publish reaches
        // listener-1 as "" and removes the retained message.
        call("publish", "c_1", "home/button", "ignored", 1, true, true, "c_1:d_1:p_5");
        await(() -> heard.size() == 2 ? true : null);
        assertEquals("", heard.get(1));
        outsider("listener-2").subscribe("home/button", listener);
        outsider("listener-3").subscribe("home/fan", listener);
        outsider("sender").publish("home/fan", "marker".getBytes(), 1, false);
        // listener-2 subscribed after the clear and should get no retained copy; the marker on
        // home/fan, heard only through listener-3, makes a third entry and shows that nothing came
        // before it.
        await(() -> heard.size() == 3 ? true : null);
        assertEquals("marker", heard.get(2));
    }

    @Test
    public void arrivingMessageIsCachedPersistedAndPushed() throws Exception {
        start(config(""));
        connect();
        JSONObject event = receive("home/lamp", "bright", false);
        assertEquals(LAMP, event.getJSONArray("targetNodes").getJSONObject(0).getString("targetId"));
        assertEquals("bright", persisted(LAMP).getJSONObject(0).getString("payload"));
        assertEquals("bright", call("getCachedMessages").getJSONObject("latestReceivedMessages")
                .getJSONObject(LAMP).getString("payload"));
        // Panel notifications stay off for this package.
        assertEquals(Collections.singletonList("IoTMQTTPanel Service"), notificationTitles());
    }

    @Test
    public void wildcardAndComboPanelsGetTheirMessages() throws Exception {
        start(config(""));
        connect();
        JSONObject wildcard = receive("any/thing", "w", false).getJSONArray("targetNodes").getJSONObject(0);
        assertEquals("c_1:d_1:p_3", wildcard.getString("targetId"));
        // The pump is combo item 1 of p_4, so its trigger id ends in ":1", and $.on turns
        // {"on":true} into the string "true".
        JSONObject combo = receive("home/pump/state", "{\"on\":true}", false).getJSONArray("targetNodes").getJSONObject(0);
        assertEquals("c_1:d_1:p_4:1", combo.getString("targetId"));
        assertEquals("true", combo.getString("parsedMessage"));
    }

    @Test
    public void jsonPathExtractsOrReportsAnException() throws Exception {
        start(config(""));
        connect();
        JSONObject node = receive("home/climate/state", "{\"temp\":21}", false).getJSONArray("targetNodes").getJSONObject(0);
        assertEquals("21", node.getString("parsedMessage"));
        // {"hum":3} has no $.temp, so no panel is targeted and a separate jsonPathException event
        // names the panel.
        assertEquals(0, receive("home/climate/state", "{\"hum\":3}", false).getJSONArray("targetNodes").length());
        JSONObject exception = result("jsonPathException");
        assertEquals("c_1:d_1:p_2", exception.getString("targetNode"));
        // Only one of the two climate payloads is stored.
        assertEquals(1, persisted("c_1:d_1:p_2").length());
    }

    @Test
    public void retainedRepeatsArePersistedOnceAndPanelsWithoutMaxPersistenceNever() throws Exception {
        start(config(""));
        connect();
        try {
            // The message is retained on the broker, so re-subscribing delivers it again with the
            // retained flag.
            receive("home/lamp", "kept", true);
            call("subscribe", "c_1", "home/lamp", 0, LAMP);
            // The subscription's QoS 0 caps delivery of the QoS 1 message at 0.
            line("\"payload\":\"kept\",\"qos\":0,\"retained\":true");
            outsider("sender").publish("home/lamp", "kept".getBytes(), 0, false);
            // Three "kept" events: the first publish, the retained repeat and the plain publish.
            // Only the first and the plain one are stored, so the lamp holds two.
            await(() -> count("\"payload\":\"kept\"") == 3 ? true : null);
            receive("any/one", "not kept", false);
            assertEquals(2, persisted(LAMP).length());
            assertEquals(0, persisted("c_1:d_1:p_3").length());
        } finally {
            // The broker is shared, so the retained message is removed to keep it out of later
            // tests' subscriptions.
            outsider("cleaner").publish("home/lamp", new byte[0], 1, true);
        }
    }

    @Test
    public void lostLinkIsPushedAndNotifiedWithTheConnectionName() throws Exception {
        start(config(""));
        connect();
        List<String> wills = Collections.synchronizedList(new ArrayList<>());
        outsider("will-listener").subscribe("will/c_1", (topic, message) -> wills.add(message.toString()));
        // Connecting with c_1's client id makes the broker drop the plugin's session, which the
        // plugin sees as a lost link; the broker then publishes c_1's will, since there was no
        // normal disconnect.
        outsider("plugin-c1");
        assertEquals("disconnected", result("\"call\":\"onDisconnect\"").getString("connectionStatus"));
        // notifyOnDisconnect is set on c_1, and the notification uses its connectionName.
        assertTrue(notificationTitles().contains("Broker one"));
        await(() -> wills.isEmpty() ? null : true);
        assertEquals("gone", wills.get(0));
    }

    @Test
    public void appServiceTestPushesOnTheInitCallback() throws Exception {
        start(config(""));
        assertEquals("appServiceTest", call("appServiceTest").getString("call"));
        // IoTMQTTPanel2 is init's callback in start, so the service's push arrives there besides
        // the action's own reply.
        line("IoTMQTTPanel2 1 {\"call\":\"appServiceTest\"}");
    }

    @Test
    public void shareContentOpensTheShareSheet() throws Exception {
        host.start();
        exec("shareContent", "Subject", "Body");
        // Returns null until the chooser is started, which lets await poll for it.
        Intent chooser = await(() -> shadowOf(host.activity).getNextStartedActivity());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Subject", chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Subject", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Body", send.getStringExtra(Intent.EXTRA_TEXT));
        // Sharing sends no plugin result at all.
        assertTrue(host.results.isEmpty());
    }

    @Test
    public void terminateAppResetsStopsFinishesAndExits() throws Exception {
        start(config(""));
        connect();
        Integer[] exitStatus = {null};
        // Every other permission check is allowed; only System.exit is refused, after its status
        // is recorded, so the test JVM keeps running.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                throw new SecurityException("exit refused in tests");
            }
        });
        try {
            exec("terminateApp");
            // Waits until the exit call has been reached, then checks the status was 0.
            assertEquals(0, (int) await(() -> exitStatus[0]));
        } finally {
            // Removed even when the wait fails, so later tests can exit normally.
            System.setSecurityManager(null);
        }
        assertTrue(MQTTHelper.clients.isEmpty());
        assertTrue(shadowOf(host.activity.service.get()).isStoppedBySelf());
        assertTrue(host.activity.isFinishing());
    }

    // Also an unknown action
    @Test
    public void boundOnlyActionsNeedTheServiceAndUnknownActionsAreRefused() throws Exception {
        // No init, so the service is never started or bound.
        host.start();
        String[] actions = {"connect", "disconnect", "subscribe", "unsubscribe", "publish", "appServiceTest"};
        for (String action : actions) {
            String line = line(exec(action, "c_1") + " ");
            // Each of the six actions fails with status 9 and the serviceNotBound tag instead of
            // reaching MQTT.
            assertTrue(line, line.contains(" " + ERROR + " ") && line.contains("\"exceptionTag\":\"serviceNotBound\""));
        }
        assertTrue(line(exec("noSuchAction") + " ").contains(" " + INVALID_ACTION + " "));
    }

    @Test
    public void connectingWhereNothingListensFails() throws Exception {
        start(config(""));
        // Nothing listens on closedPort in this test, so the attempt is refused.
        call("connect", "c_2");
        assertEquals("disconnected", result("connectFailure").getString("connectionStatus"));
        assertEquals("disconnected", call("getConnectionStatus").getJSONObject("connectionStatus").getString("c_2"));
    }

    @Test
    public void publishAndSubscribeNeedAConnectedClient() throws Exception {
        start(config(""));
        // No connect call before these three, so each one meets c_1's unconnected client.
        call("publish", "c_1", "home/lamp", "x", 0, false, false, LAMP);
        call("subscribe", "c_1", "home/lamp", 0, LAMP);
        call("unsubscribe", "c_1", "home/lamp", LAMP);
        for (String failure : new String[]{"publishFailure", "subscribeFailure", "unsubscribeFailure"}) {
            assertEquals("clientNotConnected", result(failure).getString("exception"));
        }
        // After init a client object for c_1 exists, yet none of the calls above connected it.
        assertFalse(MQTTHelper.clients.get("c_1").isConnected());
    }
}
