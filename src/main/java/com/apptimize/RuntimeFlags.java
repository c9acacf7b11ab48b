package com.apptimize;

/** Guard flags read as loop and branch conditions; never set. */
final class RuntimeFlags {
    static boolean interrupted;
    static int controlFlag;
}
