package com.apptimize;

/** Sets the app's own id for the user, once the SDK is set up. */
class IdUpdateRunnable implements Runnable {
    final ExperimentIdRunnable owner;

    IdUpdateRunnable(ExperimentIdRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        VariantFactory core = Apptimize.core;
        if (core == null) {
            Logger.warn(Apptimize.logTag, "Not set up");
            return;
        }
        core.setUserId(owner.id);
    }
}
