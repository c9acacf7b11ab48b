package com.apptimize;

/** A record whose payload holds the common fields and its values only. */
abstract class SourceType<S extends SourceType<S>> extends EventRecord<S, ConfigFlags> {
    SourceType(Environment environment) {
        super(environment);
    }

    @Override
    ConfigFlags getFlags() {
        return new NoOpPayload(this);
    }
}
