package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/** Registers the provider's variable, or finds the one already registered under its name, for the caller. */
class FetchVarTask implements Runnable {
    final ApptimizeVarProvider owner;
    private final AtomicReference<ApptimizeVar> result;

    FetchVarTask(ApptimizeVarProvider owner, AtomicReference<ApptimizeVar> result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public void run() {
        result.set(VariableRegistry.register(owner.apptimizeVar));
    }
}
