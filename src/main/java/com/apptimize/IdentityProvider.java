/*
 * Holds the device id for this install.
 */
package com.apptimize;

import java.util.UUID;

/** This install's device id. */
class IdentityProvider {
    private final String deviceId;

    IdentityProvider(String deviceId) {
        // A null id is replaced by a random UUID string, so getDeviceId never returns null.
        this.deviceId = deviceId != null ? deviceId : UUID.randomUUID().toString();
    }

    String getDeviceId() {
        return deviceId;
    }
}
