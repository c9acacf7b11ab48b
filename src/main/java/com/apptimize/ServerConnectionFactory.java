package com.apptimize;

import android.util.Pair;

import java.net.URI;
import java.util.List;

/** Makes the socket for each opening of the dashboard connection. */
interface ServerConnectionFactory {
    ServerConnection create(URI uri, ConnectionConfig config, List<Pair<String, String>> headers);
}
