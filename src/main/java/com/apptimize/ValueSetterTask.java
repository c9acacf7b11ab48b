package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/** Gives the caller the user id the SDK has, or null before it is set up. */
class ValueSetterTask implements Runnable {
    final BlockingStringSupplier owner;
    private final AtomicReference<String> result;

    ValueSetterTask(BlockingStringSupplier owner, AtomicReference<String> result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public void run() {
        VariantFactory core = Apptimize.core; result.set(core == null ? null : core.getUserId());
    }
}
