package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.net.URI;

/** Where images come from: the drawable a URI stands for, and the URI a drawable goes by. */
interface ConverterSource {
    /** Gives the drawable a URI of its own. */
    void putDrawable(Drawable drawable);

    /** @return the drawable's URI, or null when it has none */
    URI drawableToUri(Drawable drawable);

    /** @return the drawable the URI stands for, or null when there is none */
    Drawable uriToDrawable(URI uri);

    Resources getResources();
}
