package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/** An image value: a drawable as a bitmap. */
final class BitmapOwner {
    final BitmapDrawable drawable;

    BitmapOwner(BitmapDrawable drawable) {
        this.drawable = drawable;
    }

    /** The image for the given resources, or the drawable itself when they are null. */
    Drawable toDrawable(Resources resources) {
        return resources == null ? drawable : new BitmapDrawable(resources, drawable.getBitmap());
    }
}
