package com.apptimize;

import android.os.Handler;
import android.os.Looper;

/** The plain preprocessor: runs the next step on the thread asked for, with nothing to prepare. */
class ConfigSource implements TaskDispatcher {
    ConfigSource(DeviceInfo deviceInfo) {
    }

    @Override
    public void executeOnMain(ConfigBase configBase, Runnable mainTask) {
        new Handler(Looper.getMainLooper()).post(mainTask);
    }

    @Override
    public void executeOnBackground(ConfigBase configBase, Runnable runnable) {
        ExecutorHolder.backgroundExecutor.execute(runnable);
    }
}
