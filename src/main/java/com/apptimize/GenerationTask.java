package com.apptimize;

import java.util.List;

/** Runs the callbacks of a generation of image loads, once all its images are in. */
final class GenerationTask implements Runnable {
    private final ImageLoader loader;
    private final int generation;

    GenerationTask(ImageLoader loader, int generation) {
        this.loader = loader;
        this.generation = generation;
    }

    @Override
    public void run() {
        List<Runnable> callbacks = loader.pendingCallbacks.remove(generation);
        if (callbacks != null) {
            for (Runnable callback : callbacks) {
                callback.run();
            }
        }
    }
}
