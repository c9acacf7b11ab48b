package com.apptimize;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.net.URI;

/** The image loader's images as a ConverterSource: each drawable goes by the URI it was loaded from. */
final class BitmapTask implements ConverterSource {
    private static final String PNG_DATA = "data:image/png;base64,";
    private final ImageLoader loader;
    private final Resources resources;

    /** @param resources those of the images; null for the loader's */
    BitmapTask(ImageLoader loader, Resources resources) {
        this.loader = loader;
        this.resources = resources;
    }

    /** A drawable loaded from no URI goes by a data URI of its PNG image. */
    @Override
    public void putDrawable(Drawable drawable) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        BitmapUtils.fromDrawable(drawable).drawable.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, png);
        URI uri = URI.create(PNG_DATA + Base64.encode(png.toByteArray()));
        synchronized (loader) {
            loader.drawables.put(uri, drawable);
            loader.uriByDrawable.put(drawable, uri);
        }
    }

    @Override
    public URI drawableToUri(Drawable drawable) {
        synchronized (loader) {
            return loader.uriByDrawable.get(drawable);
        }
    }

    @Override
    public Drawable uriToDrawable(URI uri) {
        synchronized (loader) {
            return loader.drawables.get(uri);
        }
    }

    @Override
    public Resources getResources() {
        return resources != null ? resources : loader.getResources();
    }
}
