package com.apptimize;

/** A record that names an identity. */
abstract class FluentBase<S extends FluentBase<S>> extends SourceType<S> {
    FluentBase(Environment environment) {
        super(environment);
    }

    S setIdentity(String identity) {
        return put("identity", identity);
    }
}
