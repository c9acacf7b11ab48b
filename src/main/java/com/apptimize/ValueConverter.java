package com.apptimize;

import org.json.JSONArray;

/** A colour value as JSON: the array of its red, green, blue and alpha, read back from the first three. */
abstract class ValueConverter<T> implements JsonConverter2<JSONArray, T> {
    protected abstract T fromRgb(int r, int g, int b);

    protected abstract int[] toRgbaArray(T value);

    @Override
    public JSONArray serialize(T value) {
        JSONArray rgba = new JSONArray();
        for (int channel : toRgbaArray(value)) {
            rgba.put(channel);
        }
        return rgba;
    }

    @Override
    public T deserialize(JSONArray rgb) {
        return fromRgb(rgb.getInt(0), rgb.getInt(1), rgb.getInt(2));
    }

    @Override
    public Class<JSONArray> getJsonClass() {
        return JSONArray.class;
    }
}
