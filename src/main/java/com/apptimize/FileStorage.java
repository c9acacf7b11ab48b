package com.apptimize;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

/** Storage shared between processes: opening it locks its file, closing it releases the lock. */
class FileStorage implements Storage {
    private final File file;
    private RandomAccessFile access;
    private FileLock lock;

    FileStorage(File file) {
        this.file = file;
    }

    @Override
    public void open() throws IOException {
        access = new RandomAccessFile(file, "rw");
        lock = access.getChannel().lock();
    }

    @Override
    public void close() throws IOException {
        try {
            lock.release();
        } finally {
            access.close();
        }
    }
}
