package com.apptimize;

import java.util.Map;

/** What the SDK knows of the device for targeting: the URL templates of its properties. */
class DeviceInfo {
    private final Map<String, String> propertyTemplates;

    DeviceInfo(Map<String, String> propertyTemplates) {
        this.propertyTemplates = propertyTemplates;
    }

    Map<String, String> getPropertyTemplates() {
        return propertyTemplates;
    }
}
