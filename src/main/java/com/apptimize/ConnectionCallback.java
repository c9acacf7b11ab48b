package com.apptimize;

import org.json.JSONObject;

/** Tells the dashboard handler what its connection does: once open, the variables and a time sync go out; each message is handled. */
class ConnectionCallback {
    final ServerCommandHandler owner;

    ConnectionCallback(ServerCommandHandler owner) {
        this.owner = owner;
    }

    void onOpen() {
        owner.sendVariables();
        owner.sendTimeSync(System.currentTimeMillis());
    }

    void onMessage(JSONObject message) {
        owner.handleMessage(message, owner.cacheConfig);
    }
}
