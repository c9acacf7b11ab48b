package com.apptimize;

/** Something delivered about a node of a configuration. */
abstract class Event {
    abstract void dispatch(ConfigNode node);
}
