package com.apptimize;

/** Supplies a value by name where an event has none of its own. */
public interface ValueLookup {
    Object lookup(String name);
}
