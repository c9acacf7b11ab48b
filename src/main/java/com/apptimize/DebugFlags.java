package com.apptimize;

/** Debug switch read by CodecUtils.checkSerializable; never set. */
final class DebugFlags {
    static boolean enabled;
}
