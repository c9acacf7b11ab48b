/*
 * A fixed-size buffer that overwrites its oldest entry once every slot has been written. add,
 * snapshot, reset and drain all lock the instance. snapshot returns entries oldest first without
 * removing them, and drain also empties the buffer.
 */
package com.apptimize;

import java.util.ArrayList;

public class RingBuffer<T> {
    private Object[] buffer;
    /**
     * writeIndex is the slot the next add fills. full becomes true on the first wrap and stays
     * true until reset.
     */
    private int writeIndex = 0;
    private boolean full = false;

    public RingBuffer(int size) {
        this.buffer = new Object[size];
    }

    public synchronized void add(T obj) {
        this.buffer[this.writeIndex] = obj;
        this.writeIndex++;
        // After the last slot is written, writing wraps to slot 0 and the buffer counts as full.
        if (this.writeIndex == this.buffer.length) {
            this.full = true;
            this.writeIndex = 0;
        }
    }

    public synchronized ArrayList<T> snapshot() {
        int flag = BackgroundExecutor.controlFlag;
        ArrayList snapshot = new ArrayList();
        int start;
        // When the buffer is not full, slots 0 to writeIndex-1 hold everything. When it is full
        // and writeIndex is 0, the newest entry sits in the last slot, so plain array order is
        // already oldest first.
        if (!this.full || this.writeIndex == 0) {
            start = 0;
            int end = this.full ? this.buffer.length : this.writeIndex;
            while (start != end) {
                snapshot.add(this.buffer[start]);
                start++;
                if (flag != 0) {
                    break;
                }
            }
            if (flag == 0) {
                return snapshot;
            }
        }
        // oldest entries start at the write index and wrap around
        start = this.writeIndex;
        while (start != this.writeIndex - 1) {
            if (start == this.buffer.length) {
                start = 0;
                if (start == this.writeIndex - 1 && flag == 0) {
                    break;
                }
            }
            snapshot.add(this.buffer[start]);
            start++;
            if (flag != 0) {
                break;
            }
        }
        // The newest entry, just behind the write index, always comes last.
        snapshot.add(this.buffer[this.writeIndex - 1]);
        return snapshot;
    }

    private synchronized void reset() {
        // Old references stay in the array. Reads after a reset are bounded by writeIndex and
        // full, so they are never returned.
        this.writeIndex = 0;
        this.full = false;
    }

    public synchronized ArrayList<T> drain() {
        // The snapshot and the reset happen under one lock, which Java monitors allow to be
        // re-entered. No add can fall between them and be lost.
        ArrayList<T> snapshot = snapshot();
        reset();
        return snapshot;
    }
}
