package com.apptimize;

/** The case of StateFileStore.log's switch for each log level, by position: 1 verbose to 5 error, 0 none. */
final class LogLevelMap {
    static final int[] byOrdinal = {1, 2, 3, 4, 5, 0};

    private LogLevelMap() {
    }
}
