package com.apptimize;

import java.io.IOException;

/** Storage that is held open, and locked, around each access. */
interface Storage {
    void open() throws IOException;

    void close() throws IOException;
}
