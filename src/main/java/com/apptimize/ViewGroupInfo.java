package com.apptimize;

import android.view.ViewGroup;

import org.json.JSONObject;

/** How a view group lays out and clips its children. */
final class ViewGroupInfo {
    private ViewGroupInfo() {
    }

    static JSONObject describe(ViewGroup group) {
        return new JSONObject().put("layoutMode", group.getLayoutMode()).put("clipChildren", group.getClipChildren());
    }
}
