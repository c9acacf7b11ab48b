package com.apptimize;

/** The attributes targeting can test for by name. */
interface AttributeSource {
    boolean has(String name);

    Object get(String name);

    /** All the attributes it has. */
    java.util.Map<String, Object> getAttributes();
}
