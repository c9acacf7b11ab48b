/*
 * A runnable that calls saveValues on its store each time it runs.
 */
package com.apptimize;

/** Saves an ExperimentStore2's values. */
class SaveTask implements Runnable {
    private final ExperimentStore2 store;

    SaveTask(ExperimentStore2 store) {
        this.store = store;
    }

    @Override
    public void run() {
        store.saveValues();
    }
}
