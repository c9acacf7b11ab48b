package com.apptimize;

/** A request for a value under a name. */
abstract class NamedRequest extends BaseRequest {
    abstract String getName();

    abstract Object getValue();
}
