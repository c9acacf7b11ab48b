package com.apptimize;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Storage shared between processes: opening it locks its file, closing it releases the lock.
 * Threads of this process take turns first, as a file lock is held for the whole process.
 */
class FileStorage implements Storage {
    private final File file;
    private final ReentrantLock threadLock = new ReentrantLock();
    private RandomAccessFile access;
    private FileLock lock;

    FileStorage(File file) {
        this.file = file;
    }

    @Override
    public void open() throws IOException {
        threadLock.lock();
        try {
            access = new RandomAccessFile(file, "rw");
            lock = access.getChannel().lock();
        } catch (IOException e) {
            threadLock.unlock();
            throw e;
        }
    }

    @Override
    public void close() throws IOException {
        try {
            lock.release();
        } finally {
            access.close();
            threadLock.unlock();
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
