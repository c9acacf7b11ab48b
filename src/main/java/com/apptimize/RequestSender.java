/*
 * Batches result uploads on a single scheduler thread: scheduleSend and sendSoon queue
 * controller.sendRequest, and upload builds the JSON body and POSTs it to the server's /results
 * path. setController must be called first, because scheduling is skipped while the controller is
 * null. stop ends all further scheduling.
 */
package com.apptimize;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/** Uploads the results to the SDK server, soon after they change. */
class RequestSender {
    /**
     * The delay used when the runtime settings give no upload interval.
     */
    private static final long SEND_DELAY_MS = 30000;
    private final CacheConfig configuration;
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private ExperimentController controller;
    /**
     * The last scheduled send; a later schedule call cancels it if it is still waiting.
     */
    private ScheduledFuture<?> pending;
    private boolean stopped;

    RequestSender(CacheConfig configuration) {
        this.configuration = configuration;
    }

    void setController(ExperimentController controller) {
        this.controller = controller;
    }

    /** Sends after the upload interval, with what has changed by then. */
    void scheduleSend() {
        // uploadIntervalMs may be null, and null falls back to the 30 s default.
        Long interval = configuration.getRuntime().uploadIntervalMs;
        schedule(interval == null ? SEND_DELAY_MS : interval);
    }

    void sendSoon() {
        schedule(0);
    }

    private synchronized void schedule(long delayMs) {
        // A delayed request made while a send still waits is dropped, so repeated changes collapse
        // into one upload; a zero-delay request is not blocked by it and replaces the waiting
        // send.
        if (stopped || controller == null || (pending != null && !pending.isDone() && delayMs > 0)) {
            return;
        }
        if (pending != null) {
            // Passing false lets an upload that is already running finish.
            pending.cancel(false);
        }
        pending = scheduler.schedule(controller::sendRequest, delayMs, TimeUnit.MILLISECONDS);
    }

    synchronized void stop() {
        stopped = true;
        // shutdownNow interrupts a running send and discards queued ones; later schedule calls
        // return early on stopped, so nothing is submitted to the shut-down scheduler.
        scheduler.shutdownNow();
    }

    /** @return the answered connection, whose headers the event log reads; null if the upload failed */
    HttpURLConnection upload(List<Experiment> experiments, ExperimentState state, ReportStats stats, Map<String, Object> userAttributes,
                             Map<String, Object> deviceAttributes, long sequence, List<Map<String, Object>> records,
                             ExperimentSnapshot snapshot) {
        String server = configuration.serverUrl;
        if (server == null) {
            Logger.warn(ExperimentStore.tag, "No server to send results to");
            return null;
        }
        JSONArray ids = new JSONArray();
        for (Experiment experiment : experiments) {
            ids.put(experiment.getId());
        }
        JSONArray recordArray = new JSONArray();
        for (Map<String, Object> record : records) {
            recordArray.put(JsonConverter.toJsonObject(record));
        }
        JSONObject body = new JSONObject()
                .put("experiments", ids)
                .put("activeIds", new JSONArray(state.getActiveExperimentIds()))
                .put("metrics", JsonConverter.toJsonObject(stats.getMetrics()))
                .put("participations", new JSONArray(stats.getParticipations()))
                .put("userAttributes", JsonConverter.toJsonObject(userAttributes))
                .put("deviceAttributes", JsonConverter.toJsonObject(deviceAttributes))
                .put("sequence", sequence)
                .put("records", recordArray);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(server + "/results").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // Closing the stream finishes the body before getResponseCode reads the answer.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // Any status outside 200-299 counts as a failure: integer division turns 404 into 4
            // and 503 into 5, not 2.
            if (code / 100 != 2) {
                Logger.warn(ExperimentStore.tag, "Results upload answered " + code);
                return null;
            }
            return connection;
        } catch (IOException e) {
            Logger.warn(ExperimentStore.tag, "Results cannot be sent", e);
            return null;
        }
    }
}
