package com.apptimize;

import java.net.URI;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

/**
 * The dashboard session: the token of the preview it shows, and the images to ask the dashboard for, sent on commit;
 * the images come back as changes, which go to the image loader.
 */
class SessionTracker {
    /** the images to ask the dashboard for, in order */
    final Queue<URI> imageRequests = new ConcurrentLinkedQueue<>();
    private final ViewEventManager owner;
    private final ServerCommandHandler dashboard;
    private final RuntimeSettings settings;
    String token;

    SessionTracker(ViewEventManager owner, ServerCommandHandler dashboard, RuntimeSettings settings, ActivityTracker2 tracker) {
        this.owner = owner;
        this.dashboard = dashboard;
        this.settings = settings;
    }

    void requestImage(URI uri) {
        imageRequests.add(uri);
    }

    void setToken(String token) {
        this.token = token;
    }

    /** Sends the dashboard the image requests made since the last commit, with the token; nothing while offline. */
    void commit() {
        URI uri;
        while (dashboard != null && !settings.offline && (uri = imageRequests.poll()) != null) {
            dashboard.sendOrQueue(new JSONObject().put("image", uri.toString()).put("token", token));
        }
    }

    void applyChanges(JSONObject change) {
        owner.imageLoader.onResponse(change);
    }
}
