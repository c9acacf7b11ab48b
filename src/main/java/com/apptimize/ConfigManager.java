package com.apptimize;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** What the dashboard connection asks of the experiment controller: its attributes, its metadata and its changes. */
class ConfigManager {
    private final ExperimentController controller;
    private final DeviceInfo deviceInfo;

    ConfigManager(ExperimentController controller, DeviceInfo deviceInfo) {
        this.controller = controller;
        this.deviceInfo = deviceInfo;
    }

    /** The listener hears when the experiments are worked out again and each event and participation. */
    void addListener(ConfigListener listener) {
        controller.addListener(listener);
        controller.addObserver(listener);
    }

    void applyConfig(ExperimentConfig config) {
        controller.applyConfig(config);
    }

    /** Fetches the metadata again. */
    void refresh() {
        controller.fetchMetadata();
    }

    Map<String, Object> getDeviceInfo() {
        return controller.getDeviceAttributes();
    }

    Map<String, Object> getUserInfo() {
        return controller.getUserAttributes();
    }

    /** The attribute maps the app set. */
    List<Map<String, Object>> getAppInfo() {
        return controller.getCustomAttributeList();
    }

    /** Where the device's properties are looked up: their URL templates. */
    Map<String, String> getLocationInfo() {
        return deviceInfo.getPropertyTemplates();
    }

    AttributeSource getAttributes() {
        return controller.getPropertyProvider();
    }

    String getUserId() {
        return controller.getUserId();
    }

    /** The attributes of the filter's scopes, by name. */
    Map<String, Object> getVariables(VariableFilter filter) {
        Map<String, Object> variables = new HashMap<>();
        for (AttributeScope scope : filter.scopes) {
            variables.putAll(controller.getAttributesFiltered(scope));
        }
        return variables;
    }
}
