package com.apptimize;

/** Kinds that SwitchMaps numbers for switches. */
enum Kind {
    ALPHA, CHARLIE, DELTA
}
