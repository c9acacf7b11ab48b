package com.apptimize;

import java.util.List;

/** Once a load's images are in, its styles are applied on the main thread, unless a later load was started. */
final class StyleLoader implements Runnable {
    final ViewEventManager owner;
    final Integer styleVersion;
    final List<ExperimentBundle> styles;

    StyleLoader(ViewEventManager owner, Integer styleVersion, List<ExperimentBundle> styles) {
        this.owner = owner;
        this.styleVersion = styleVersion;
        this.styles = styles;
    }

    @Override
    public void run() {
        owner.threadGuard.post(new StyleApplyListener(this));
    }
}
