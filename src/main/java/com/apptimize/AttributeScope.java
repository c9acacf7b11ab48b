package com.apptimize;

/** Whose attributes a kind of attribute describes. */
enum AttributeScope {
    USER, DEVICE
}
