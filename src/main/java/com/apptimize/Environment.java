package com.apptimize;

/** The kind of an event record, by where it comes from. */
enum Environment {
    EXTERNAL, ID_LIST, NO_OP, IDENTITY, IDENTITY_CHANGE, QUOTA, GAP, BATCH
}
