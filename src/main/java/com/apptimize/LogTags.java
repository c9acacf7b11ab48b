package com.apptimize;

/** Log tags for classes that have none of their own. */
final class LogTags {
    static final String json = "JSON";

    private LogTags() {
    }
}
