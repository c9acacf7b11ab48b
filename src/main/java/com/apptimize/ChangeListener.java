package com.apptimize;

import android.content.SharedPreferences;

/** A change to the SDK's shared preferences, written into an open editor. */
interface ChangeListener {
    void edit(SharedPreferences sharedPreferences, SharedPreferences.Editor editor);
}
