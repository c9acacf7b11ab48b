package com.apptimize;

/** How the SDK connects to the dashboard: the protocol version it announces and how long an opening may take. */
class ConnectionSettings {
    /** sent with each opening; "" when there is none */
    final String version;
    final int connectTimeoutMillis;

    ConnectionSettings(String version, int connectTimeoutMillis) {
        this.version = version;
        this.connectTimeoutMillis = connectTimeoutMillis;
    }
}
