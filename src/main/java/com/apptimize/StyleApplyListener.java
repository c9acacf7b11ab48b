/*
 * On each activity callback, checks with StyleVersionChecker whether the loader's style version
 * should replace the one in the owner's provider factory. If it should, the loader's styles are
 * installed on that factory and the factory is handed to each of the owner's state consumers.
 */
package com.apptimize;

import android.app.Activity;

import java.util.Iterator;

class StyleApplyListener implements ActivityLifecycleCallback {
    final StyleLoader styleLoader;

    StyleApplyListener(StyleLoader styleLoader) {
        this.styleLoader = styleLoader;
    }

    @Override
    public void onActivity(Activity activity) {
        boolean controlFlag = ActivityTracker2.controlFlag;
        if (StyleVersionChecker.shouldApply(this.styleLoader.owner.providerFactory.getVersion(), this.styleLoader.styleVersion)) {
            // The styles are set before any consumer is updated, so every consumer receives a
            // factory that already holds the new styles.
            this.styleLoader.owner.providerFactory.setStyles(this.styleLoader.styles);
            Iterator iter = this.styleLoader.owner.getAllStates().iterator();
            while (iter.hasNext()) {
                StyleConsumer consumer = (StyleConsumer) iter.next();
                consumer.setProvider(this.styleLoader.owner.providerFactory);
                // When the flag is true, only the first consumer gets the provider.
                if (controlFlag) {
                    break;
                }
            }
        }
    }
}
