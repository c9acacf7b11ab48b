package com.apptimize;

/** Something an experiment asks of the app. */
abstract class BaseRequest {
    /** What is recorded when the request shows in the app: the request itself. */
    Object getEvent() {
        return this;
    }
}
