/*
 * Supplies a string by giving a fresh shared reference to a ValueSetterTask run through TaskQueue,
 * then returning what that reference holds.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class BlockingStringSupplier implements ServiceProvider<String> {
    @Override
    public String get() {
        AtomicReference<String> ref = new AtomicReference<>(null);
        TaskQueue.execute(new ValueSetterTask(this, ref));
        // This is null unless the task stored a value before execute returned.
        return ref.get();
    }
}
