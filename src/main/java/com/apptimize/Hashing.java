package com.apptimize;

final class Hashing {
    // guard read as a loop condition; never set
    static boolean debug;

    private Hashing() {
    }

    /** A short stand-in for a name in the log. */
    static String hash(String name) {
        return name == null ? "null" : Integer.toHexString(name.hashCode());
    }

    /** The key an experiment is known by: the prefix, the optional qualifier and the name, joined. */
    static String build(String prefix, String qualifier, String name) {
        return prefix + (qualifier == null ? "" : qualifier) + name;
    }
}
