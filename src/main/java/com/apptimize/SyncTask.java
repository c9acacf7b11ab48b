package com.apptimize;

import android.os.Handler;
import android.os.Looper;

/** Uploads the results, then tells the processed listeners on the main thread. */
class SyncTask implements Runnable {
    final ExperimentController controller;

    SyncTask(ExperimentController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.sendRequest();
        new Handler(Looper.getMainLooper()).post(new ExperimentsNotifier(this));
    }
}
