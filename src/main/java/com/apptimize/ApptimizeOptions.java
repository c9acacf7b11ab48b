package com.apptimize;

import java.util.Properties;

/** How the app sets the SDK up. */
public class ApptimizeOptions {
    /** How much the SDK logs; a log level's position picks its LogLevelMap entry. */
    public enum LogLevel {
        VERBOSE, DEBUG, INFO, WARNING, ERROR, OFF
    }

    private final Properties properties = new Properties();
    private String deviceName;
    private String serverUrl;
    private String hookEngineClass;

    /** The SDK's properties; keys it does not know are refused at setup. */
    public Properties getProperties() {
        return properties;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    /** The SDK server's address; when null, the server property's. */
    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    /** The method-hooking engine's class name; when null, no method is hooked. */
    public String getHookEngineClass() {
        return hookEngineClass;
    }

    public void setHookEngineClass(String hookEngineClass) {
        this.hookEngineClass = hookEngineClass;
    }
}
