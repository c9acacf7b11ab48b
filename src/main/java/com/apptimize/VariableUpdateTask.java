/*
 * A Runnable holding an ApptimizeVar and a value; running it passes a VariableRunnable built from
 * itself to MainThreadRunner.execute.
 */
package com.apptimize;

final class VariableUpdateTask implements Runnable {

    final ApptimizeVar dynVar;
    final Object value;

    VariableUpdateTask(ApptimizeVar dynVar, Object value) {
        this.dynVar = dynVar;
        this.value = value;
    }

    @Override
    public void run() {
        MainThreadRunner.execute(new VariableRunnable(this));
    }
}
