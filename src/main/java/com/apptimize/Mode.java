package com.apptimize;

/** Modes that SwitchMaps numbers for switches. */
enum Mode {
    ALPHA, CHARLIE, DELTA, ECHO
}
