package com.apptimize;

/** The licence key the app's build carries. */
class LicenseConfig {
    private String licenseKey;

    static String _access$000(LicenseConfig config) {
        return config.licenseKey;
    }

    static void _access$002(LicenseConfig config, String licenseKey) {
        config.licenseKey = licenseKey;
    }
}
