/*
 * Routes each incoming server JSON message, chosen by its type field, to the config manager,
 * results manager, command target or one of its own send helpers, and builds outgoing JSON replies
 * for the server connection. The connection opens only while the handler is not closed, not
 * disabled and not paused, and synchronized setters disconnect or reconnect as those flags change.
 * Messages sent through sendOrQueue wait in a ring buffer until a ready message from the server
 * sets the ready flag and flushes them. When the static fallThrough flag is true, most branches
 * skip their early returns and the send loops stop after their first element.
 */
package com.apptimize;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerCommandHandler {
    static final String TAG;
    final String clientId;
    final String deviceName;
    final ServerConnection connection;
    final String appKey;
    private final ConfigManager configManager;
    private final ResultsManager resultsManager;
    CacheConfig cacheConfig;
    /**
     * Holds outgoing messages until the server reports ready; the constructor creates it with size
     * 10.
     */
    private final RingBuffer<JSONObject> queue;
    CommandTarget commandTarget;
    /**
     * Set to true only by the ready branch of handleMessage and never cleared in this class, so
     * after the first ready message sendOrQueue sends directly.
     */
    private boolean ready;
    /**
     * Starts true, so start() does nothing until setPaused(false) has been called.
     */
    private boolean paused;
    private boolean disabled;
    /**
     * Once close() sets it, nothing here resets it, so start and connectIfAllowed refuse to
     * connect for the rest of the handler's life.
     */
    private boolean closed;
    public static boolean fallThrough;
    /**
     * Message keys and log texts, looked up by position and filled once in the static block.
     */
    private static final String[] STRINGS;

    /**
     * Its length of five matches the index % 5 used in decode.
     */
    private static final int[] KEY = { 121, 7, 38, 54, 47 };

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""
        };
        // Decoding runs once at class load, so every later lookup is a plain array read.
        String[] strings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            strings[index] = decode(encoded[index]);
        }
        STRINGS = strings;
        TAG = ServerCommandHandler.class.getSimpleName();
    }

    // XORs every char with a repeating five-value key
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            chars[index] = (char) (chars[index] ^ KEY[index % 5]);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }

    /**
     * The constructor registers a ConfigListener wrapping this handler with configManager and
     * hands a ConnectionCallback wrapping it to the new connection; ready starts false and paused
     * true.
     */
    public ServerCommandHandler(String clientId, String appKey, String deviceName, String serverUrl,
            ConnectionSettings settings, ConfigManager configManager, ResultsManager resultsManager,
            CacheConfig cacheConfig, boolean disabled) {
        boolean fallThrough = ServerCommandHandler.fallThrough;
        queue = new RingBuffer<>(10);
        ready = false;
        paused = true;
        closed = false;
        this.clientId = clientId;
        this.appKey = appKey;
        this.deviceName = deviceName;
        connection = new ServerConnection(serverUrl, settings, new ConnectionCallback(this), cacheConfig);
        this.configManager = configManager;
        this.resultsManager = resultsManager;
        this.cacheConfig = cacheConfig;
        this.disabled = disabled;
        configManager.addListener(new ConfigListener(this));
        // When fallThrough is set, each construction also raises the shared Logger.counter by one.
        if (fallThrough) {
            int counter = Logger.counter;
            counter++;
            Logger.counter = counter;
        }
    }

    /**
     * Uses the same three guards as connectIfAllowed; because paused starts true, a fresh handler
     * connects only once setPaused(false) has run.
     */
    public synchronized void start() {
        if (closed) {
            return;
        }
        if (disabled) {
            return;
        }
        if (paused) {
            return;
        }
        connection.connect();
    }

    private synchronized void setReady(boolean ready) {
        this.ready = ready;
    }

    private synchronized boolean isReady() {
        return ready;
    }

    public void attach(LifecycleMonitor monitor) {
        monitor.addListener(new LifecycleListener(this));
    }

    public void setCommandTarget(CommandTarget commandTarget) {
        this.commandTarget = commandTarget;
    }

    /**
     * Unlike setDisabled there is no same-value check, so each unpause call reaches
     * connectIfAllowed again, even if already connected.
     */
    synchronized void setPaused(boolean paused) {
        this.paused = paused;
        if (paused) {
            disconnect();
            if (!fallThrough) {
                return;
            }
        }
        connectIfAllowed();
    }

    /**
     * A repeated value returns early, so setting the current state neither disconnects nor
     * reconnects; enabling reconnects only when not closed and not paused.
     */
    public synchronized void setDisabled(boolean disabled) {
        if (this.disabled == disabled) {
            return;
        }
        this.disabled = disabled;
        if (disabled) {
            disconnect();
            if (!fallThrough) {
                return;
            }
        }
        connectIfAllowed();
    }

    /**
     * closed is set before disconnecting so any later start or connectIfAllowed call finds it and
     * stays disconnected.
     */
    public synchronized void close() {
        closed = true;
        disconnect();
    }

    /**
     * Not synchronized itself, but each caller here already holds the handler's lock.
     */
    private void disconnect() {
        connection.disconnect();
    }

    private synchronized void connectIfAllowed() {
        if (closed) {
            return;
        }
        if (disabled) {
            return;
        }
        if (paused) {
            return;
        }
        connection.connect();
    }

    /**
     * Compares the type against decoded strings one branch at a time; a match normally returns,
     * and a type matching nothing is logged at debug level and resets the connection. Exceptions
     * other than those caught in the config branch reach the caller, including the
     * UnsupportedOperationException from handleUnsupported.
     */
    public void handleMessage(JSONObject message, CacheConfig cacheConfig) {
        boolean fallThrough = ServerCommandHandler.fallThrough;
        String type = message.optString(STRINGS[3]);
        if (type == null) {
            Logger.warn(TAG, STRINGS[29]);
            connection.reset();
            if (!fallThrough) {
                return;
            }
        }
        // The config is refreshed even when no command target is set; only the target refresh is
        // skipped.
        if (type.equals(STRINGS[15])) {
            configManager.refresh();
            if (commandTarget == null) {
                return;
            }
            commandTarget.refresh();
            if (!fallThrough) {
                return;
            }
        }
        if (type.equals(STRINGS[13])) {
            handleServerLog(message);
            if (!fallThrough) {
                return;
            }
        }
        if (type.equals(STRINGS[32])) {
            handleUnsupported(message);
            if (!fallThrough) {
                return;
            }
        }
        if (type.equals(STRINGS[5])) {
            reloadSettings();
            if (!fallThrough) {
                return;
            }
        }
        // This type is accepted and ignored, returning even when fallThrough is set.
        if (type.equals(STRINGS[19])) {
            return;
        }
        if (type.equals(STRINGS[21])) {
            resultsManager.clear();
            if (!fallThrough) {
                return;
            }
        }
        if (type.equals(STRINGS[27])) {
            if (commandTarget == null) {
                Logger.info(TAG, STRINGS[20]);
                if (!fallThrough) {
                    return;
                }
            }
            commandTarget.applyPreview(message);
            if (!fallThrough) {
                return;
            }
        }
        if (type.equals(STRINGS[26])) {
            if (commandTarget == null) {
                Logger.info(TAG, STRINGS[28]);
                if (!fallThrough) {
                    return;
                }
            }
            commandTarget.clearPreview(message);
            if (!fallThrough) {
                return;
            }
        }
        if (type.equals(STRINGS[30])) {
            if (commandTarget == null) {
                Logger.info(TAG, STRINGS[17]);
                if (!fallThrough) {
                    return;
                }
            }
            commandTarget.highlight(message);
            if (!fallThrough) {
                return;
            }
        }
        if (type.equals(STRINGS[0])) {
            if (commandTarget == null) {
                Logger.info(TAG, STRINGS[18]);
                if (!fallThrough) {
                    return;
                }
            }
            commandTarget.select(message);
            if (!fallThrough) {
                return;
            }
        }
        if (type.equals(STRINGS[9])) {
            if (commandTarget == null) {
                Logger.info(TAG, STRINGS[2]);
                if (!fallThrough) {
                    return;
                }
            }
            commandTarget.update(message);
            commandTarget.refresh();
            if (!fallThrough) {
                return;
            }
        }
        // Ready is set before the queue is drained, so later sendOrQueue calls send directly
        // instead of adding to the drained buffer.
        if (type.equals(STRINGS[16])) {
            setReady(true);
            TestSession.begin();
            flushQueue();
            if (!fallThrough) {
                return;
            }
        }
        if (type.equals(STRINGS[1])) {
            if (commandTarget == null) {
                Logger.info(TAG, STRINGS[11]);
                if (!fallThrough) {
                    return;
                }
            }
            commandTarget.capture(message);
            if (!fallThrough) {
                return;
            }
        }
        // The preview config is applied and its filter list is sent back as tracked results under
        // ResultSource.PREVIEW, using the config manager's current device, user, app, location and
        // attribute data. Invalid configs return regardless of fallThrough; JSON errors return
        // unless it is set.
        if (type.equals(STRINGS[23])) {
            try {
                ExperimentConfig config = ExperimentConfig.fromJson(message.getJSONObject(STRINGS[4]), cacheConfig);
                configManager.applyConfig(config);
                sendRecords(config.getFilterList().stream().map(TrackedResult::new).collect(java.util.stream.Collectors.toList()),
                        new EvaluationContext(configManager.getDeviceInfo(), configManager.getUserInfo(),
                                configManager.getAppInfo(), configManager.getLocationInfo(),
                                configManager.getAttributes(), configManager.getUserId(), ResultSource.PREVIEW, -1));
                return;
            } catch (InvalidConfigException e) {
                Logger.error(TAG, STRINGS[33], e);
                return;
            } catch (JSONException e) {
                Logger.error(TAG, STRINGS[25], e);
                if (!fallThrough) {
                    return;
                }
            }
        }
        if (type.equals(STRINGS[12])) {
            sendVariableNames();
            if (!fallThrough) {
                return;
            }
        }
        // An integer field equal to 8 closes the handler for good and logs a message that carries
        // the connection version only when it differs from a fixed decoded string; any other value
        // just logs and resets the connection.
        if (type.equals(STRINGS[8])) {
            if (message.optInt(STRINGS[31]) == 8) {
                close();
                String versionSuffix = "";
                if (!STRINGS[10].equals(connection.getVersion())) {
                    versionSuffix = STRINGS[7] + connection.getVersion();
                }
                Logger.info(TAG, STRINGS[14] + versionSuffix + STRINGS[6]);
                if (!fallThrough) {
                    return;
                }
            }
            Logger.debug(TAG, STRINGS[24] + message);
            connection.reset();
            if (!fallThrough) {
                return;
            }
        }
        Logger.debug(TAG, STRINGS[22] + message);
        connection.reset();
    }

    public boolean isConnected() {
        return connection.isConnected();
    }

    /**
     * Puts the payload under one key beside a fixed type value; a JSONException is logged and the
     * message dropped, not rethrown. This path ignores the ready flag.
     */
    public void sendMessage(JSONObject message) {
        JSONObject envelope = new JSONObject();
        try {
            envelope.put(STRINGS[51], STRINGS[48]);
            envelope.put(STRINGS[49], message);
            connection.send(envelope);
        } catch (JSONException e) {
            Logger.error(TAG, STRINGS[50], e);
        }
    }

    /**
     * Before the ready message arrives, messages go to the ring buffer; afterwards they are sent
     * at once.
     */
    public void sendOrQueue(JSONObject message) {
        if (isReady()) {
            sendMessage(message);
            if (!fallThrough) {
                return;
            }
        }
        queue.add(message);
    }

    /**
     * Sends the drained messages one by one in the order drain returns them.
     */
    private void flushQueue() {
        boolean fallThrough = ServerCommandHandler.fallThrough;
        for (JSONObject message : queue.drain()) {
            sendMessage(message);
            if (fallThrough) {
                break;
            }
        }
    }

    /**
     * A missing text field is logged here and never thrown back to handleMessage.
     */
    public void handleServerLog(JSONObject message) {
        try {
            String text = message.getString(STRINGS[62]);
            Logger.verbose(TAG, STRINGS[61] + text);
        } catch (JSONException e) {
            Logger.error(TAG, STRINGS[60], e);
        }
    }

    /**
     * Always throws, so this message type ends handleMessage with an exception its caller must
     * handle.
     */
    private void handleUnsupported(JSONObject message) {
        throw new UnsupportedOperationException(STRINGS[63]);
    }

    private void reloadSettings() {
        configManager.refresh();
    }

    /**
     * Goes through sendMessage, so events bypass the ready queue; the properties map is converted
     * with the JSONObject map constructor.
     */
    public void sendEvent(String name, EventType eventType, Map<String, Object> properties) {
        try {
            JSONObject message = new JSONObject();
            message.put(STRINGS[38], STRINGS[39]);
            message.put(STRINGS[36], name);
            message.put(STRINGS[35], eventType.getKey());
            message.put(STRINGS[37], new JSONObject(properties));
            sendMessage(message);
        } catch (JSONException e) {
            Logger.warn(TAG, STRINGS[34]);
        }
    }

    /**
     * Tracking text goes through sendOrQueue and is held until the server is ready.
     */
    public void sendTrackingMessage(String text) {
        try {
            JSONObject message = new JSONObject();
            message.put(STRINGS[56], STRINGS[58]);
            message.put(STRINGS[57], text);
            sendOrQueue(message);
        } catch (JSONException e) {
            Logger.warn(TAG, STRINGS[59]);
        }
    }

    /**
     * The log entry is written right after sendOrQueue returns, whether the message was sent or
     * only queued.
     */
    public void sendTimeSync(long time) {
        try {
            JSONObject message = new JSONObject();
            message.put(STRINGS[65], STRINGS[67]);
            message.put(STRINGS[66], time);
            sendOrQueue(message);
            LogWriter.logMessage(STRINGS[68]);
        } catch (JSONException e) {
            Logger.warn(TAG, STRINGS[64]);
        }
    }

    /**
     * Results without an id are left out; the rest are wrapped in RecordJson with the shared
     * evaluation context. An empty list still sends a message with an empty array.
     */
    public void sendRecords(List<TrackedResult> results, EvaluationContext evaluationContext) {
        boolean fallThrough = ServerCommandHandler.fallThrough;
        try {
            JSONObject message = new JSONObject();
            message.put(STRINGS[46], STRINGS[47]);
            JSONArray array = new JSONArray();
            for (TrackedResult result : results) {
                Long id = result.getId();
                if (id == null && !fallThrough) {
                    continue;
                }
                array.put(new RecordJson(this, id, result, evaluationContext));
                if (fallThrough) {
                    break;
                }
            }
            message.put(STRINGS[44], array);
            sendMessage(message);
        } catch (JSONException e) {
            Logger.warn(TAG, STRINGS[45]);
        }
    }

    /**
     * Unlike most senders, this reply goes straight to connection.send, with neither the envelope
     * from sendMessage nor the ready queue.
     */
    public void sendVariableNames() {
        boolean fallThrough = ServerCommandHandler.fallThrough;
        try {
            JSONObject message = new JSONObject();
            message.put(STRINGS[43], STRINGS[41]);
            JSONArray array = new JSONArray();
            // Only names are sent, taken from the key set of the config manager's full variable
            // map.
            for (String name : configManager.getVariables(VariableFilter.all()).keySet()) {
                array.put(name);
                if (fallThrough) {
                    break;
                }
            }
            message.put(STRINGS[40], array);
            connection.send(message);
        } catch (JSONException e) {
            Logger.warn(TAG, STRINGS[42]);
        }
    }

    /**
     * Like sendVariableNames, this skips both the envelope and the ready queue.
     */
    public void sendVariables() {
        boolean fallThrough = ServerCommandHandler.fallThrough;
        try {
            JSONObject message = new JSONObject();
            message.put(STRINGS[52], STRINGS[55]);
            JSONArray array = new JSONArray();
            // Registry values are lists of variables; each entry becomes one VariableJson carrying
            // the name and value read through VariableAccessor.
            Iterator iterator = VariableRegistry.getRegistry().values().iterator();
            while (iterator.hasNext()) {
                for (ApptimizeVar variable : (List<ApptimizeVar>) iterator.next()) {
                    String name = VariableAccessor.getName(variable);
                    Object value = VariableAccessor.getValue(variable);
                    array.put(new VariableJson(this, variable, name, value));
                    if (fallThrough) {
                        break;
                    }
                }
                if (fallThrough) {
                    break;
                }
            }
            message.put(STRINGS[53], array);
            connection.send(message);
        } catch (JSONException e) {
            Logger.warn(TAG, STRINGS[54]);
        }
    }
}
