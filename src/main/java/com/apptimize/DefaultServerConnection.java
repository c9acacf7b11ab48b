/*
 * Opens the dashboard socket with the Java-WebSocket client, sending the given headers and using
 * the settings' connect timeout. Its open, text and close events go to the config's ServerClient,
 * naming this connection, while errors are only logged.
 */
package com.apptimize;

import android.util.Pair;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

/** A dashboard socket over Java-WebSocket; it reports what it does to the client its config names. */
class DefaultServerConnection extends ServerConnection {
    private final WebSocketClient client;

    DefaultServerConnection(URI uri, ConnectionConfig config, List<Pair<String, String>> headers) {
        super(config.settings);
        // Headers go into a map, so of two with the same name only the last is sent.
        Map<String, String> fields = new HashMap<>();
        for (Pair<String, String> header : headers) {
            fields.put(header.first, header.second);
        }
        ServerClient owner = config.client;
        client = new WebSocketClient(uri, new Draft_6455(), fields, config.settings.connectTimeoutMillis) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                owner.onOpen(DefaultServerConnection.this);
            }

            @Override
            public void onMessage(String text) {
                owner.onText(DefaultServerConnection.this, text);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                // Only the reason reaches the owner; the close code and whether the server closed
                // are dropped.
                owner.onClose(DefaultServerConnection.this, reason);
            }

            @Override
            public void onError(Exception e) {
                Logger.debug(TAG, "Dashboard socket error", e);
            }
        };
    }

    @Override
    void connect() {
        // connect() returns at once; the socket opens on the client's own thread and onOpen
        // reports it.
        client.connect();
    }

    @Override
    void disconnect() {
        client.close();
    }

    @Override
    void send(JSONObject message) {
        // A message sent while the socket is not open is dropped without notice.
        if (client.isOpen()) {
            client.send(message.toString());
        }
    }

    @Override
    boolean isConnected() {
        return client.isOpen();
    }
}
