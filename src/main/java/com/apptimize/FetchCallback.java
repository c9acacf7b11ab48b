package com.apptimize;

/** Runs when the images another process asked the loader for are in. */
final class FetchCallback implements Runnable {
    private final ImageLoader loader;

    FetchCallback(ImageLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        synchronized (loader) {
            Logger.debug(ImageLoader.logTag, "Images fetched for another process; " + loader.drawables.size() + " held");
        }
    }
}
