package com.apptimize;

/** Log tags for classes that have none of their own. */
final class LogTags {
    static final String json = "JSON";

    private LogTags() {
    }

    /** A module of view properties: it has none to register. */
    static void install(HookList hooks, android.content.res.Resources resources, ImageLoader images) {
    }
}
