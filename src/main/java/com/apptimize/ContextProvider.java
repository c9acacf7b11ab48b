package com.apptimize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;

/** Loads images by URI, from the disk cache, a data URI or a download, keeps them on disk and hands them on. */
class ContextProvider {
    private static final String DATA = "data";
    private final LoaderCallbacks callbacks;
    final Context context;
    private final ExecutorService service;
    private final LoaderOptions options;
    private final DiskCache diskCache;

    ContextProvider(LoaderCallbacks callbacks, Context context, ExecutorService service, LoaderOptions options, DiskCache diskCache) {
        this.callbacks = callbacks;
        this.context = context.getApplicationContext();
        this.service = service;
        this.options = options;
        this.diskCache = diskCache;
    }

    /** A loader for the app's context that keeps what it loads, in the cache directory, and hands it to no one. */
    static ContextProvider get(Context context) {
        File directory = new File(context.getApplicationContext().getCacheDir(), DiskCache.DIRECTORY);
        return new ContextProvider(null, context, ExecutorHolder.backgroundExecutor, new LoaderOptions(), new DiskCache(null, directory));
    }

    /** Loads the image in the background; a failure is logged. */
    void load(URI uri, int generation) {
        service.execute(() -> {
            try {
                byte[] cached = diskCache.read(uri);
                byte[] bytes = cached != null ? cached
                        : DATA.equals(uri.getScheme()) ? decodeData(uri.getSchemeSpecificPart()) : download(uri);
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (bitmap == null) {
                    throw new IOException("Not an image: " + uri);
                }
                if (cached == null) {
                    diskCache.store(uri, bytes);
                }
                if (callbacks != null) {
                    callbacks.onLoaded(uri, bitmap, generation);
                }
            } catch (IOException e) {
                Logger.warn(ImageLoader.logTag, "Could not load " + uri, e);
            }
        });
    }

    /** @return the kept image, or null when it is not kept */
    Bitmap getCachedBitmap(URI uri) {
        byte[] bytes = diskCache.read(uri);
        return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /** The base-64 data after the comma of a data URI's [type][;base64],data. */
    private static byte[] decodeData(String data) throws IOException {
        return Base64.decode(data.substring(data.indexOf(',') + 1));
    }

    /** @throws IOException when the scheme has no downloader, the server fails or the connection does */
    private byte[] download(URI uri) throws IOException {
        URLConnection connection = uri.toURL().openConnection();
        connection.setConnectTimeout(options.timeoutMillis);
        connection.setReadTimeout(options.timeoutMillis);
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }
}
