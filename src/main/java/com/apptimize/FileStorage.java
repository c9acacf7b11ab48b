package com.apptimize;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;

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

    @Override
    public String read() throws IOException {
        byte[] data = new byte[(int) access.length()];
        access.seek(0);
        access.readFully(data);
        return new String(data, StandardCharsets.UTF_8);
    }

    @Override
    public void write(String records) throws IOException {
        access.setLength(0);
        access.write(records.getBytes(StandardCharsets.UTF_8));
    }
}
