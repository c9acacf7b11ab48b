package com.apptimize;

/** A record with no values of its own kind. */
class NoOpSource extends SourceType<NoOpSource> {
    NoOpSource(Environment environment) {
        super(environment);
    }

    @Override
    protected NoOpSource self() {
        return this;
    }
}
