package com.apptimize;

/** What one of the SDK's workers keeps its data in: the attribute database. */
class ExecutorHolder2 {
    private final AttributeDatabase database;

    ExecutorHolder2(AttributeDatabase database) {
        this.database = database;
    }

    AttributeDatabase getDatabase() {
        return database;
    }
}
