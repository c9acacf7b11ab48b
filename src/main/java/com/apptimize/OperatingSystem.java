package com.apptimize;

import android.os.Build;

/** The device's system, as the licence server is told it. */
class OperatingSystem {
    final String release = Build.VERSION.RELEASE;
    final int sdkInt = Build.VERSION.SDK_INT;
}
