/*
 * Looks up the licence key in the app's manifest meta-data, passes any key it finds to the given
 * config, and returns that same config.
 */
package com.apptimize;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/** Reads the licence key from the app's manifest meta-data. */
final class ConfigLoader {
    static final String LICENSE_KEY = "license_key";

    private ConfigLoader() {
    }

    static LicenseConfig load(Context context, LicenseConfig config) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // If there is no meta-data bundle or no key, the config is returned untouched.
            if (metaData != null && metaData.getString(LICENSE_KEY) != null) {
                LicenseConfig._access$002(config, metaData.getString(LICENSE_KEY));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.warn(Apptimize.logTag, "No application info", e);
        }
        return config;
    }
}
