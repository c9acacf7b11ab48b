package com.apptimize;

/** A page of the app's screens that view listeners are told about. */
class PageRef {
    private final Object object;

    PageRef(Object object) {
        this.object = object;
    }

    /** The page itself, such as a fragment. */
    Object getObject() {
        return object;
    }
}
