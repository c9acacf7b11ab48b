package com.apptimize;

import android.graphics.Bitmap;

import java.net.URI;
import java.util.concurrent.Executor;

/** Hands the images a ContextProvider loads to the image loader. */
final class LoaderCallbacks {
    private final ImageLoader loader;
    private final Executor executor;

    /** @param executor where the images are handed over; null for the loading thread */
    LoaderCallbacks(ImageLoader loader, Executor executor) {
        this.loader = loader;
        this.executor = executor;
    }

    void onLoaded(URI uri, Bitmap bitmap, int generation) {
        Runnable delivery = () -> loader.onBitmapDecoded(uri, bitmap, generation);
        if (executor == null) {
            delivery.run();
        } else {
            executor.execute(delivery);
        }
    }
}
