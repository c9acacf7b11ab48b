package com.apptimize;

/** What a dashboard socket opens with: the client it reports to and the connection's settings. */
final class ConnectionConfig {
    final ServerClient client;
    final ConnectionSettings settings;

    ConnectionConfig(ServerClient client, ConnectionSettings settings) {
        this.client = client;
        this.settings = settings;
    }
}
