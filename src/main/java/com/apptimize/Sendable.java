package com.apptimize;

import org.json.JSONObject;

/** A read of the stored event records: the last one, their count; complete() ends it, close() releases it. */
interface Sendable {
    JSONObject readJson();

    int count();

    void complete();

    void close();
}
