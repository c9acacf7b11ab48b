package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** The custom attribute maps targeting lays over the user's attributes, in order. */
class AttributeList {
    private final List<Map<String, Object>> maps = new CopyOnWriteArrayList<>();

    List<Map<String, Object>> getAttributeMaps() {
        return maps;
    }
}
