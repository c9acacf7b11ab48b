package com.apptimize;

/** Guard value read as a loop condition by JsonConverter; never set. */
final class JsonConstants {
    static int interrupted;
}
