/*
 * Wraps another ValueHolder as a JSONArray-typed holder. The constructor registers the first
 * decoded string and JSONArray.class with the parent. toJson then extends the parent's JSON with
 * the delegate's own JSON, nested under the second decoded key. Both keys are decoded once in the
 * static initializer, before any instance exists.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArrayFieldAdapter extends ValueHolder<JSONArray> {

    private static final String[] decodedStrings;
    private ValueHolder<?> delegate;

    static {
        String[] strings = {"", ""};
        for (int index = 0; index < strings.length; index++) {
            strings[index] = decode(strings[index]);
        }
        decodedStrings = strings;
    }

    /**
     * XORs each character with a key picked by index modulo 5, so the five keys repeat; for
     * example, index 7 gives 7 % 5 = 2 and uses key 24. The result is interned.
     */
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 122;
                    break;
                case 1:
                    key = 99;
                    break;
                case 2:
                    key = 24;
                    break;
                case 3:
                    key = 2;
                    break;
                default:
                    key = 20;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    public ArrayFieldAdapter(ValueHolder<?> delegate) {
        super(decodedStrings[0], JSONArray.class);
        this.delegate = delegate;
    }

    @Override
    public JSONObject toJson(String deviceId) throws JSONException {
        JSONObject json = super.toJson(deviceId);
        json.put(decodedStrings[1], delegate.toJson(deviceId));
        return json;
    }
}
