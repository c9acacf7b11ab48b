package com.apptimize;

import org.json.JSONObject;

/** What the dashboard's commands act on: the app's views, for previews, highlights, selections and captures. */
interface CommandTarget {
    void refresh();

    void applyPreview(JSONObject message);

    void clearPreview(JSONObject message);

    void highlight(JSONObject message);

    void select(JSONObject message);

    void update(JSONObject message);

    void capture(JSONObject message);
}
