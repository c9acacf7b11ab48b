/*
 * ConverterSource that, instead of loading images, records each URI it is asked to convert and
 * returns one shared 1x1 ALPHA_8 placeholder drawable. Callers can read a copy of the recorded
 * URIs with getUris or reset them with clearUris, and access to the list is synchronized.
 * Conversions in the other direction throw UnsupportedOperationException.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

class UriDrawableCallback implements ConverterSource {

    final ImageLoader imageLoader;
    private Bitmap bitmap;
    private BitmapDrawable drawable;
    private List<URI> uris;

    UriDrawableCallback(final ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
        uris = new ArrayList<URI>();
        bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
        // imageLoader must already be assigned here, because getResources delegates to it when the
        // drawable is built.
        drawable = new BitmapDrawable(getResources(), bitmap);
    }

    public synchronized void clearUris() {
        uris.clear();
    }

    public synchronized List<URI> getUris() {
        // Returns a copy so callers can iterate without holding the lock.
        return new ArrayList<URI>(uris);
    }

    @Override
    public void putDrawable(Drawable drawable) {
        throw new UnsupportedOperationException();
    }

    @Override
    public URI drawableToUri(Drawable drawable) {
        throw new UnsupportedOperationException();
    }

    // Records the requested URI and hands back the shared placeholder drawable.
    @Override
    synchronized public Drawable uriToDrawable(URI uri) {
        // Duplicates are kept, so a URI requested twice appears twice.
        uris.add(uri);
        return drawable;
    }

    @Override
    public Resources getResources() {
        return imageLoader.getResources();
    }
}
