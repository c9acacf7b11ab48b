/*
 * Exercises four ways MainThreadRunner runs work: one task at a time across several threads, a
 * blocking hand-off to the main looper, deferral of enqueued tasks until the outermost task ends,
 * and a separate background thread. Robolectric's main looper runs posted work only when it is
 * idled, so the looper test idles it from the test thread while another thread waits. Results that
 * cross threads are carried in atomics, latches and a synchronized list.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainThreadRunnerTest {

    @Test
    public void executeRunsTasksOfSeveralThreadsOneAtATime() throws Exception {
        // inside counts the tasks running at this moment and most records the highest count seen,
        // so a value above 1 would show that two tasks overlapped.
        AtomicInteger inside = new AtomicInteger();
        AtomicInteger most = new AtomicInteger();
        AtomicInteger done = new AtomicInteger();
        List<Thread> threads = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            threads.add(new Thread(() -> {
                for (int j = 0; j < 20; j++) {
                    MainThreadRunner.execute(() -> {
                        most.accumulateAndGet(inside.incrementAndGet(), Math::max);
                        // Yielding while inside a task widens the window in which another thread's
                        // task could start.
                        Thread.yield();
                        inside.decrementAndGet();
                        done.incrementAndGet();
                    });
                }
            }));
        }
        threads.forEach(Thread::start);
        for (Thread thread : threads) {
            // The bounded join keeps a stuck runner from hanging the test, and the done count then
            // shows whether all 4 × 20 = 80 tasks ran.
            thread.join(5000);
        }
        assertEquals(80, done.get());
        assertEquals(1, most.get());
    }

    @Test
    public void runOnMainThreadRunsOnTheMainLooperAndWaits() throws Exception {
        AtomicReference<Looper> ranOn = new AtomicReference<>();
        CountDownLatch returned = new CountDownLatch(1);
        Thread caller = new Thread(() -> {
            MainThreadRunner.runOnMainThread(() -> ranOn.set(Looper.myLooper()));
            returned.countDown();
        });
        caller.start();
        // the caller waits until the main looper has run the task
        assertFalse(returned.await(200, TimeUnit.MILLISECONDS));
        // Idling the main looper in short steps lets the posted task run, and runOnMainThread then
        // returns on the caller thread.
        while (!returned.await(10, TimeUnit.MILLISECONDS)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertSame(Looper.getMainLooper(), ranOn.get());
    }

    @Test
    public void deferredTasksRunAfterTheOutermostTask() {
        List<String> order = Collections.synchronizedList(new ArrayList<>());
        MainThreadRunner.execute(() -> {
            MainThreadRunner.enqueue(() -> order.add("deferred"));
            order.add("outer");
            MainThreadRunner.execute(() -> order.add("inner"));
            order.add("outer end");
        });
        // The inner execute runs inline within the outer task, while the enqueued task waits until
        // the outermost task has finished.
        assertEquals(List.of("outer", "inner", "outer end", "deferred"), order);
    }

    @Test
    public void runInBackgroundStartsAThreadOfItsOwn() throws Exception {
        AtomicReference<Thread> ranOn = new AtomicReference<>();
        CountDownLatch ran = new CountDownLatch(1);
        MainThreadRunner.runInBackground(() -> {
            ranOn.set(Thread.currentThread());
            ran.countDown();
        });
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        // The task must not have run inline on the test thread.
        assertFalse(ranOn.get() == Thread.currentThread());
    }
}
