package com.apptimize;

import android.util.Pair;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's WebSocket connection to the dashboard. Each opening takes a new socket from the factory; what the socket
 * reports reaches the callback on the main thread, and only while it is still the connection's socket.
 */
class ServerConnection implements ServerClient {
    static final String TAG = "ServerConnection";
    private final ConnectionSettings settings;
    private final ServerConnectionFactory factory = new ConnectionFactory(this);
    private final List<Pair<String, String>> headers = new ArrayList<>();
    private URI uri;
    private ConnectionCallback callback;
    private CacheConfig cacheConfig;
    private ServerConnection socket;

    /** @param serverUrl the dashboard's address, such as ws://host:port; nothing connects while it is null */
    ServerConnection(String serverUrl, ConnectionSettings settings, ConnectionCallback callback, CacheConfig cacheConfig) {
        this(settings);
        this.uri = serverUrl == null ? null : URI.create(serverUrl);
        this.callback = callback;
        this.cacheConfig = cacheConfig;
        String[][] fields = {{"App-Key", callback.owner.appKey}, {"Client-Id", callback.owner.clientId},
                {"Device-Name", callback.owner.deviceName}, {"Protocol-Version", settings.version}};
        for (String[] field : fields) {
            if (field[1] != null) {
                headers.add(new Pair<>(field[0], field[1]));
            }
        }
    }

    /** A socket, which overrides what it does. */
    ServerConnection(ConnectionSettings settings) {
        this.settings = settings;
    }

    synchronized void connect() {
        if (socket != null) {
            return;
        }
        if (uri == null) {
            Logger.warn(TAG, "No dashboard address to connect to");
            return;
        }
        socket = factory.create(uri, new ConnectionConfig(this, settings), headers);
        socket.connect();
    }

    synchronized void disconnect() {
        if (socket != null) {
            socket.disconnect();
            socket = null;
        }
    }

    /** Drops the socket and opens a new one; a connection that is not open or opening stays so. */
    synchronized void reset() {
        if (socket != null) {
            disconnect();
            connect();
        }
    }

    /** Sends the message if the socket is open; otherwise it is dropped. */
    synchronized void send(JSONObject message) {
        if (socket != null) {
            socket.send(message);
        }
    }

    synchronized boolean isConnected() {
        return socket != null && socket.isConnected();
    }

    String getVersion() {
        return settings.version;
    }

    @Override
    public void onOpen(ServerConnection from) {
        onMain(from, () -> callback.onOpen());
    }

    @Override
    public void onText(ServerConnection from, String text) {
        onMain(from, () -> {
            try {
                callback.onMessage(new JSONObject(text));
            } catch (JSONException e) {
                Logger.warn(TAG, "Unreadable dashboard message: " + text);
                reset();
            }
        });
    }

    @Override
    public void onClose(ServerConnection from, String reason) {
        onMain(from, () -> {
            Logger.warn(TAG, "Dashboard connection closed: " + reason);
            synchronized (this) {
                socket = null;
            }
        });
    }

    private void onMain(ServerConnection from, Runnable task) {
        cacheConfig.getScheduler().createTask(() -> {
            synchronized (this) {
                if (from != socket) {
                    return;
                }
            }
            task.run();
        }).schedule(0);
    }
}
