package com.apptimize;

/** Compares the identities a device's session is recorded under. */
final class DeviceId {
    private DeviceId() {
    }

    static boolean isSame(String identity, String other) {
        return ObjectUtils.equals(identity, other);
    }
}
