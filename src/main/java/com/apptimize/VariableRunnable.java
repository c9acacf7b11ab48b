package com.apptimize;

/** Gives a dynamic variable its new value. */
class VariableRunnable implements Runnable {
    final VariableUpdateTask owner;

    VariableRunnable(VariableUpdateTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.dynVar.value = owner.value;
    }
}
