package com.apptimize;

import android.app.Activity;

/** Work for the app's screens, done on the main thread with the current activity. */
interface ActivityLifecycleCallback {
    void onActivity(Activity activity);
}
