package com.apptimize;

import android.content.Context;

/** Modes for opening the SDK's shared preferences. */
final class PreferenceFlags {
    static final int MULTI_PROCESS = Context.MODE_MULTI_PROCESS;
}
