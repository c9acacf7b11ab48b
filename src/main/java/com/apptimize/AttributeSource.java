package com.apptimize;

/** The attributes targeting can test for by name. */
interface AttributeSource {
    boolean has(String name);

    Object get(String name);
}
