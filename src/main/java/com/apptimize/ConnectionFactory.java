/*
 * Builds a DefaultServerConnection from a URI, a connection config and header pairs; the owning
 * ServerClient is stored but not used in create.
 */
package com.apptimize;

import android.util.Pair;

import java.net.URI;
import java.util.List;

class ConnectionFactory implements ServerConnectionFactory
{
    final ServerClient owner;

    ConnectionFactory( ServerClient serverClient )
    {
        owner = serverClient;
    }

    public ServerConnection create( URI uri, ConnectionConfig config, List<Pair<String, String>> headers )
    {
        return new DefaultServerConnection( uri, config, headers );
    }
}
