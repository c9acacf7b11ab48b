package com.apptimize;

/** Hears what a dashboard socket does: it opened, a text came, it closed or could not open. */
interface ServerClient {
    void onOpen(ServerConnection socket);

    void onText(ServerConnection socket, String text);

    void onClose(ServerConnection socket, String reason);
}
