package com.apptimize;

/** Pauses the dashboard connection while the app is in the background and resumes it in the foreground. */
class LifecycleListener {
    final ServerCommandHandler owner;

    LifecycleListener(ServerCommandHandler owner) {
        this.owner = owner;
    }

    void onForeground() {
        owner.setPaused(false);
    }

    void onBackground() {
        owner.setPaused(true);
    }
}
