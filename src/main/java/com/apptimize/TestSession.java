package com.apptimize;

/** The dashboard's test session: it begins when the dashboard is ready, and the debug log is written from then on. */
final class TestSession {
    private TestSession() {
    }

    static void begin() {
        Logger.info("TestSession", "Dashboard test session began");
        LogWriter.enable();
    }
}
