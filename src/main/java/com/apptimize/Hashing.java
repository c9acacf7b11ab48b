package com.apptimize;

final class Hashing {
    // guard read as a loop condition; never set
    static boolean debug;

    private Hashing() {
    }
}
