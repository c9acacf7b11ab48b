/*
 * Converts between org.json trees and plain Java collections in both directions. unwrapValue turns
 * JSONArray into List, JSONObject into Map, Integer into Long and JSONObject.NULL into null, and
 * it recurses through toList and toUntypedMap for nested values. wrapValue goes the other way,
 * turning any Collection into a JSONArray and any Map into a JSONObject, also recursively.
 * jsonEquals unwraps both sides before comparing, so Integer 5 and Long 5 both reach the
 * comparison as Long 5.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonConverter {
    private static final String nullKeyMessage = "";

    public static Object unwrapValue(Object value) {
        if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        }

        if (value instanceof JSONObject) {
            return toUntypedMap((JSONObject) value);
        }

        // Widening lets numbers parsed as Integer compare equal to Long values; for example,
        // Integer 7 becomes 7L.
        if (value instanceof Integer) {
            return (long) (Integer) value;
        }

        // In org.json, NULL.equals is true for both the NULL sentinel and a Java null, so either
        // one maps to null here.
        if (JSONObject.NULL.equals(value)) {
            return null;
        }
        return value;
    }

    public static List<Object> toList(JSONArray jsonArray) {
        // If the shared flag is non-zero on entry, only the first element is converted and the
        // list is returned with one entry.
        int isInterrupted = JsonConstants.interrupted;
        List<Object> list = new ArrayList();
        int i = 0;
        while (i < jsonArray.length()) {
            list.add(unwrapValue(jsonArray.get(i)));
            i++;
            if (isInterrupted != 0) {
                return list;
            }
        }
        return list;
    }

    public static Map<Object, Object> toUntypedMap(JSONObject jsonObject) {
        int isInterrupted = JsonConstants.interrupted;
        Map<Object, Object> map = new HashMap();
        Iterator it = jsonObject.keys();
        // The loop repeats only while the flag read on entry is zero; when it is non-zero, one key
        // is handled and the method returns.
        do {
            if (!it.hasNext()) {
                return map;
            }
            String key = (String) it.next();
            if (key != null || isInterrupted != 0) {
                if (jsonObject.get(key) != null || isInterrupted != 0) {
                    map.put(key, unwrapValue(jsonObject.get(key)));
                }
            }
        } while (isInterrupted == 0);
        return map;
    }

    public static Map<String, Object> toStringMap(JSONObject jsonObject) {
        return toTypedMap(jsonObject, Object.class);
    }

    /**
     * Values that are not instances of cls are silently dropped, so with Integer.class a string
     * value is left out. Kept values are not unwrapped. toStringMap passes Object.class, which
     * keeps every value, JSONObject.NULL included.
     */
    public static <T> Map<String, T> toTypedMap(JSONObject jsonObject, Class<T> cls) {
        int isInterrupted = JsonConstants.interrupted;
        Map<String, T> map = new HashMap();
        Iterator it = jsonObject.keys();
        do {
            if (!it.hasNext()) {
                return map;
            }
            String key = (String) it.next();
            Object obj = jsonObject.get(key);
            if (cls.isInstance(obj)) {
                map.put(key, cls.cast(obj));
            }
        } while (isInterrupted == 0);
        return map;
    }

    /**
     * A missing key gives a new empty map; a key whose value is not an object makes getJSONObject
     * throw JSONException.
     */
    public static <T> Map<String, T> getTypedMap(String key, JSONObject source, Class<T> cls) {
        if (source.has(key)) {
            return toTypedMap(source.getJSONObject(key), cls);
        }
        return new HashMap();
    }

    public static JSONObject toJsonObject(Map<?, ?> map) {
        int isInterrupted = JsonConstants.interrupted;
        JSONObject result = new JSONObject();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // The cast means a non-String key throws ClassCastException, while a null key gets an
            // explicit NullPointerException.
            String key = (String) entry.getKey();
            if (key == null) {
                throw new NullPointerException(nullKeyMessage);
            }
            result.put(key, wrapValue(entry.getValue()));
            if (isInterrupted != 0) {
                return result;
            }
        }
        return result;
    }

    public static JSONArray toJsonArray(Collection<Object> collection) {
        int isInterrupted = JsonConstants.interrupted;
        JSONArray jsonArray = new JSONArray();
        for (Object memberValue : collection) {
            jsonArray.put(wrapValue(memberValue));
            if (isInterrupted != 0) {
                return jsonArray;
            }
        }
        return jsonArray;
    }

    /**
     * Any value that is neither a Collection nor a Map is passed through unchanged for the JSON
     * container to store.
     */
    private static Object wrapValue(Object value) {
        if (value instanceof Collection) {
            return toJsonArray((Collection) value);
        }
        if (value instanceof Map) {
            return toJsonObject((Map) value);
        }
        return value;
    }

    public static boolean jsonEquals(Object o1, Object o2) {
        return StyleVersionChecker.equal(unwrapValue(o1), unwrapValue(o2));
    }
}
