package com.apptimize;

/** Guard value read as a loop and branch condition; never set. */
final class CodecFlags {
    static int controlValue;
}
