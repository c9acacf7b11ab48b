/*
 * Turns any drawable into a bitmap-backed image: bitmap drawables are wrapped as they are, and
 * others are drawn once at their own size.
 */
package com.apptimize;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/** Draws drawables as bitmaps. */
final class BitmapUtils {
    private BitmapUtils() {
    }

    /** @throws DrawableLoadException when the drawable has no size to draw it at */
    static BitmapOwner fromDrawable(Drawable drawable) {
        // The drawable is wrapped as is, and its bitmap is not redrawn.
        if (drawable instanceof BitmapDrawable) {
            return new BitmapOwner((BitmapDrawable) drawable);
        }
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // A drawable with no intrinsic size reports -1, so both -1 and 0 end here.
        if (width <= 0 || height <= 0) {
            throw new DrawableLoadException("No size to draw " + drawable + " at");
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The drawable's own bounds are saved and restored after drawing, so it still shows as
        // before wherever else it is used.
        Rect bounds = drawable.copyBounds();
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        drawable.setBounds(bounds);
        return new BitmapOwner(new BitmapDrawable(null, bitmap));
    }
}
