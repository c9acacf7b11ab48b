/*
 * A JSONObject that is filled on construction with three integer entries, 0, 4 and 8, under keys
 * from the static table; a JSONException from put is logged rather than thrown.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

final class DefaultJsonObject extends JSONObject {

    private static final String[] keys;

    DefaultJsonObject() {
        try {
            put(keys[3], 0);
            put(keys[2], 4);
            put(keys[0], 8);
        } catch (JSONException e) {
            Logger.error(LogTags.json, keys[1], e);
        }
    }

    static {
        String[] tmp = new String[4];
        keys = tmp;
        tmp[0] = "";
        tmp[1] = "";
        tmp[2] = "";
        tmp[3] = "";
    }
}
