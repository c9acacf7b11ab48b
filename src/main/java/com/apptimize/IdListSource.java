package com.apptimize;

/** A record of experiment ids. */
class IdListSource extends IdListSourceType<IdListSource> {
    IdListSource(Environment environment) {
        super(environment);
    }

    @Override
    protected IdListSource self() {
        return this;
    }
}
