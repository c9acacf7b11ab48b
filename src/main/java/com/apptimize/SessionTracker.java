package com.apptimize;

import java.net.URI;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/** The dashboard session: it asks the dashboard for images, which come back through ImageLoader.onResponse. */
class SessionTracker {
    /** the images to ask the dashboard for, in order */
    final Queue<URI> imageRequests = new ConcurrentLinkedQueue<>();

    void requestImage(URI uri) {
        imageRequests.add(uri);
    }
}
