/*
 * Posts the licence key, the package name, the OS release and the SDK level as JSON to the
 * server's verify path. It sets the shared flag to whether the reply status was HTTP 200. A failed
 * request is only logged and leaves the flag unchanged.
 */
package com.apptimize;

import android.content.Context;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/** Asks the licence server whether the licence key is valid; the answer is yes only when the server says 200. */
class KeyVerificationTask implements Runnable {
    private final String licenseKey;
    private final OperatingSystem system;
    private final Context context;
    private final CacheConfig config;
    private final AtomicBoolean result;

    KeyVerificationTask(String licenseKey, OperatingSystem system, Context context, CacheConfig config, AtomicBoolean result) {
        this.licenseKey = licenseKey;
        this.system = system;
        this.context = context;
        this.config = config;
        this.result = result;
    }

    @Override
    public void run() {
        // A null config and a config without a server URL are handled the same way: a warning, no
        // request, and no change to the flag.
        String server = config == null ? null : config.licenseServerUrl;
        if (server == null) {
            Logger.warn(Apptimize.logTag, "No licence server");
            return;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(server + "/verify").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            JSONObject body = new JSONObject().put("key", licenseKey).put("package", context.getPackageName())
                    .put("release", system.release).put("sdk", system.sdkInt);
            // try-with-resources closes the body stream before the response code is read.
            // getResponseCode then completes the request and waits for the status.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Any other status, such as 401 or 500, sets false rather than leaving the flag alone.
            result.set(connection.getResponseCode() == HttpURLConnection.HTTP_OK);
        } catch (Exception e) {
            Logger.warn(Apptimize.logTag, "Licence server cannot be asked", e);
        }
    }
}
