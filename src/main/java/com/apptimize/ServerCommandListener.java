/*
 * Hands each dashboard command to the ViewEventManager it was built with: refresh and clearPreview
 * both call refreshAll, update passes its message to applyPatch, and highlight, select and capture
 * ignore their messages and only call flushPending.
 */
package com.apptimize;

import org.json.JSONObject;

/** The dashboard's commands to the followed views: a preview's config, its images, refreshes and session commits. */
final class ServerCommandListener implements CommandTarget {
    private final ViewEventManager owner;

    ServerCommandListener(ViewEventManager owner) {
        this.owner = owner;
    }

    @Override
    public void refresh() {
        owner.refreshAll();
    }

    @Override
    public void applyPreview(JSONObject message) {
        // The config is not applied here; it is posted through the thread guard, which later calls
        // back with an activity to apply it to.
        owner.threadGuard.post(activity -> owner.applyConfig(activity, message));
    }

    @Override
    public void clearPreview(JSONObject message) {
        owner.refreshAll();
    }

    @Override
    public void highlight(JSONObject message) {
        owner.flushPending();
    }

    @Override
    public void select(JSONObject message) {
        owner.flushPending();
    }

    @Override
    public void update(JSONObject message) {
        owner.applyPatch(message);
    }

    @Override
    public void capture(JSONObject message) {
        owner.flushPending();
    }
}
