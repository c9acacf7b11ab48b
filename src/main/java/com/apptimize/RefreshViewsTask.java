/*
 * Takes the controller's current bundles, or an empty list when there is no snapshot, and hands
 * them to a StyleLoader tagged with a new load id.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/** Loads the styles of the controller's current experiments, their images fetched first if asked. */
final class RefreshViewsTask implements Runnable {
    private final ViewEventManager owner;
    private final boolean fetch;

    RefreshViewsTask(ViewEventManager owner, boolean fetch) {
        this.owner = owner;
        this.fetch = fetch;
    }

    @Override
    public void run() {
        ExperimentSnapshot snapshot = owner.controller.getCurrentSnapshot();
        List<ExperimentBundle> styles = snapshot == null ? new ArrayList<>() : snapshot.getBundles();
        // getNextId raises the provider factory's counter, so each run's loader gets a fresh id,
        // e.g. 3 after 2.
        StyleLoader loader = new StyleLoader(owner, owner.providerFactory.getNextId(), styles);
        if (fetch) {
            owner.imageLoader.fetch(styles, loader);
        } else {
            loader.run();
        }
    }
}
