package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A snapshot of what targeting conditions are evaluated against. */
class EvaluationContext implements ConfigProvider {
    private final AttributeSource attributeSource;
    private final Map<String, Object> attributes = new HashMap<>();
    private final Map<String, Object> deviceAttributes;
    private final Map<String, Boolean> featureFlags;
    private final Map<String, Set<String>> tagSets;
    private final Map<String, String> propertyTemplates;
    private final int port;

    /**
     * @param customAttributeList maps of custom attributes, laid over the user's attributes in order
     * @param port the value added to each property URL built from a template
     */
    EvaluationContext(AttributeSource attributeSource, Map<String, Object> userAttributes, Map<String, Object> deviceAttributes,
                      Map<String, Boolean> featureFlags, List<Map<String, Object>> customAttributeList,
                      Map<String, Set<String>> tagSets, Map<String, String> propertyTemplates, int port) {
        this.attributeSource = attributeSource;
        this.attributes.putAll(deviceAttributes);
        this.attributes.putAll(userAttributes);
        for (Map<String, Object> custom : customAttributeList) {
            this.attributes.putAll(custom);
        }
        this.deviceAttributes = deviceAttributes;
        this.featureFlags = featureFlags;
        this.tagSets = tagSets;
        this.propertyTemplates = propertyTemplates;
        this.port = port;
    }

    AttributeSource getAttributeSource() {
        return attributeSource;
    }

    /** The device's attributes, overridden by the user's and then by the custom ones. */
    Map<String, Object> getAttributes() {
        return Collections.unmodifiableMap(attributes);
    }

    Map<String, Object> getDeviceAttributes() {
        return deviceAttributes;
    }

    Map<String, Boolean> getFeatureFlags() {
        return featureFlags;
    }

    Map<String, Set<String>> getTagSets() {
        return tagSets;
    }

    /** The context holds its own configuration. */
    @Override
    public EvaluationContext getConfig() {
        return this;
    }

    Map<String, String> getPropertyTemplates() {
        return propertyTemplates;
    }

    int getPort() {
        return port;
    }

    private String userId;
    private ResultSource source;

    /**
     * A context the dashboard asked for: the same attributes, sources and templates, with no feature flags or tag
     * sets, and with the user's id and what it was made for.
     */
    EvaluationContext(Map<String, Object> deviceAttributes, Map<String, Object> userAttributes,
                      List<Map<String, Object>> customAttributeList, Map<String, String> propertyTemplates,
                      AttributeSource attributeSource, String userId, ResultSource source, int port) {
        this(attributeSource, userAttributes, deviceAttributes, Collections.emptyMap(), customAttributeList,
                Collections.emptyMap(), propertyTemplates, port);
        this.userId = userId;
        this.source = source;
    }

    /** The user's id, for a context the dashboard asked for; null otherwise. */
    String getUserId() {
        return userId;
    }

    /** What the dashboard asked for the context for; null for the SDK's own. */
    ResultSource getSource() {
        return source;
    }
}
