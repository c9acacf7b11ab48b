package com.apptimize;

import java.util.concurrent.locks.ReentrantLock;

/** Storage within this process: opening it takes a lock that closing it releases. */
class MemoryStorage implements Storage {
    private final ReentrantLock lock = new ReentrantLock();

    @Override
    public void open() {
        lock.lock();
    }

    @Override
    public void close() {
        lock.unlock();
    }

    private String records = "";

    @Override
    public String read() {
        return records;
    }

    @Override
    public void write(String records) {
        this.records = records;
    }
}
