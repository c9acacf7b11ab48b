package com.apptimize;

/** A page of the app's screens that view listeners are told about. */
class PageRef {
}
