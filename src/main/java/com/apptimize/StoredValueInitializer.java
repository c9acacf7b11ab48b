package com.apptimize;

import android.content.SharedPreferences;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/** Makes this install's value once: the one stored, else a new random one, which is stored. Its key is hidden (empty). */
class StoredValueInitializer implements ChangeListener {
    private final AtomicReference<String> value;

    StoredValueInitializer(AtomicReference<String> value) {
        this.value = value;
    }

    @Override
    public void edit(SharedPreferences preferences, SharedPreferences.Editor editor) {
        String stored = preferences.getString("", null);
        if (stored == null) {
            stored = UUID.randomUUID().toString();
            editor.putString("", stored);
        }
        value.set(stored);
    }
}
