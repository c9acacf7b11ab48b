/*
 * Serializes tasks across threads behind a single owner and sends chosen work to the Android main
 * thread, through one shared instance. runSerialized lets one thread own the runner at a time and
 * counts nested calls on it. Ownership is released when the outermost call ends, after any
 * deferred tasks have run. postAndWait hands work to the main looper and blocks the caller until
 * it is done; since the main thread may be waiting for ownership, it drains those tasks while it
 * waits, so neither side blocks the other.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MainThreadRunner{

    private Looper mainLooper;
    private long mainThreadId;
    private final Object lock;
    /**
     * Null when free; it is compared with primitive long ids, so the comparisons unbox and go by
     * value.
     */
    private Long ownerThreadId;
    /**
     * Nested runSerialized calls on the owning thread; ownership is released only when this drops
     * back to 0.
     */
    private int nestingDepth;
    /**
     * Each caller blocks on its own task until done is set.
     */
    private final Queue<WaitingTask> waitingTasks;
    private final Queue<Runnable> deferredTasks;
    private Runnable drainRunnable;
    // Message strings, stored XOR-encoded
    private static final String[] messages = decodeAll(new String[] {"", ""});
    static MainThreadRunner instance = new MainThreadRunner();
    static final String logTag =  MainThreadRunner.class.getSimpleName();

    private MainThreadRunner() {
        this.mainLooper = Looper.getMainLooper();
        this.mainThreadId = mainLooper.getThread().getId();
        this.lock = new Object();
        this.ownerThreadId = null;
        this.nestingDepth = 0;
        this.waitingTasks = new ConcurrentLinkedQueue<WaitingTask>();
        this.deferredTasks = new ConcurrentLinkedQueue<Runnable>();
        this.drainRunnable = new CallbackRunnable(this);
    }

    private static String[] decodeAll(String[] encoded) {
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                int mask;
                switch (position % 5) {
                    case 0:
                        mask = 77;
                        break;
                    case 1:
                        mask = 69;
                        break;
                    case 2:
                        mask = 115;
                        break;
                    case 3:
                        mask = 35;
                        break;
                    default:
                        mask = 47;
                        break;
                }
                chars[position] = (char) (chars[position] ^ mask);
            }
            decoded[index] = new String(chars).intern();
        }
        return decoded;
    }

    public static void runInBackground(Runnable task) {
        BackgroundExecutor.execute(logTag, new RunnableTask(task));
    }

    /**
     * Runs the task on the calling thread once that thread owns the runner; a nested call on the
     * owning thread runs straight away.
     */
    public static void execute(Runnable task) {
        instance.runSerialized(task);
    }

    public static void runOnMainThread(Runnable task) {
        instance.postAndWait(task);
    }

    /**
     * The task does not run now; it waits until the next outermost runSerialized call ends.
     */
    public static void enqueue(Runnable task) {
        instance.enqueueDeferred(task);
    }

    /**
     * Claims ownership, then hands it to a newly created thread before starting it, so that
     * thread, not the caller, holds the runner. An interrupt ends the caller's wait only when
     * Apptimize.flowFlag was set on entry; otherwise the wait resumes.
     */
    final void startThread(Runnable task) {
        long currentThreadId = Thread.currentThread().getId();
        boolean shouldInterrupt = Apptimize.flowFlag;

        // Wait for access with the id of the requesting thread
        synchronized (this.lock) {
            while (this.ownerThreadId != null && this.ownerThreadId != currentThreadId) {
                try {
                    this.lock.wait();
                } catch (InterruptedException e) {
                    if (shouldInterrupt) {
                        break;
                    }
                }
            }
            this.ownerThreadId = currentThreadId;
            if (this.nestingDepth > 0) {
                Logger.info(logTag, messages[1]);
            }
        }
        Thread thread = new Thread(new PostingRunnable(this, task));
        synchronized (this.lock) {
            // Set before start, so the new thread already owns the runner when its task begins.
            this.ownerThreadId = thread.getId();
        }
        thread.start();
    }

    /**
     * Each pass either claims ownership, when the runner is free or already held by this thread,
     * and runs the task, or waits on lock. Example: a nested call takes the depth from 1 to 2 and
     * back, and only the outer call, going from 1 to 0, releases. With Apptimize.flowFlag set, the
     * loop makes a single pass.
     */
    final void runSerialized(Runnable runnable) {
        long currentThreadId = Thread.currentThread().getId();
        boolean shouldInterruptWait = Apptimize.flowFlag;
        while (runnable != null) {
            boolean isOwningThread = false;
            try {
                synchronized (this.lock) {
                    if (this.ownerThreadId == null || this.ownerThreadId == currentThreadId) {
                        this.ownerThreadId = currentThreadId;
                        this.nestingDepth++;
                        isOwningThread = true;
                    }
                }
                // The owner may be blocked in postAndWait waiting for exactly these tasks, so the
                // main thread runs them on every pass.
                if (this.mainThreadId == currentThreadId) {
                    drainWaitingTasks();
                }
                if (isOwningThread) {
                    runnable.run();
                    runnable = null;
                } else {
                    synchronized (this.lock) {
                        // Wait for access, unless handling waitingTasks on Main Thread
                        if (this.ownerThreadId != null && this.ownerThreadId != currentThreadId
                                && (this.mainThreadId != currentThreadId || this.waitingTasks.isEmpty())) {
                            try {
                                this.lock.wait();
                            } catch (InterruptedException e) {
                                // Ownership is checked again on the next pass
                            }
                        }
                    }
                }
            } finally {
                if (isOwningThread) {
                    boolean outermost = false;
                    try {
                        synchronized (this.lock) {
                            outermost = (--this.nestingDepth == 0);
                        }
                        // Deferred tasks run while this thread still owns the runner; the inner
                        // finally releases ownership even if one of them throws.
                        if (outermost) {
                            drainDeferred();
                        }
                    } finally {
                        if (outermost) {
                            synchronized (this.lock) {
                                this.ownerThreadId = null;
                                this.lock.notifyAll();
                            }
                        }
                    }
                }
            }
            if (shouldInterruptWait) {
                break;
            }
        }
    }

    // Run any waiting tasks for this thread
    final void drainWaitingTasks() {
        WaitingTask task;
        do {
            // Poll under the lock so the task itself runs without it held
            synchronized (this.lock) {
                task = this.waitingTasks.poll();
            }
            if (task != null) {
                try {
                    BackgroundExecutor.execute(logTag, task.runnable);
                } finally {
                    // Set in finally and under the task's monitor, so a caller in postAndWait
                    // wakes even when the task throws.
                    synchronized (task) {
                        task.done = true;
                        task.notify();
                    }
                }
            }
        } while (task != null);
    }

    /**
     * Each deferred task goes through postAndWait, so they run on the main thread in FIFO order,
     * one after another.
     */
    private void drainDeferred() {
        Runnable task;
        do {
            // Poll under the lock so the task itself runs without it held
            synchronized (this.lock) {
                task = this.deferredTasks.poll();
            }
            if (task != null) {
                postAndWait(task);
            }
        } while (task != null);
    }

    /**
     * An interrupt ends the caller's wait with an error log, but the task stays queued for the
     * main thread.
     */
    private void postAndWait(Runnable runnable) {
        if (AppEnvironment.isMainThread()) {
            runnable.run();
        } else {
            WaitingTask task = new WaitingTask(runnable);

            // Notify all so a main thread waiting in runSerialized starts handling waiting tasks
            synchronized (this.lock) {
                this.waitingTasks.add(task);
                this.lock.notifyAll();
            }

            new Handler(this.mainLooper).post(drainRunnable);					// Drain the waiting tasks
            synchronized (task) {
                try {
                    if (!task.done) {	// Prevent missed notification
                        task.wait();							// Wait for task to complete
                    }
                } catch (InterruptedException e) {
                    Logger.error(logTag, messages[0], e);
                }
            }
        }
    }

    private void enqueueDeferred(Runnable task) {
        synchronized (this.lock) {
            this.deferredTasks.add(task);
            this.lock.notifyAll();
        }
    }
}
