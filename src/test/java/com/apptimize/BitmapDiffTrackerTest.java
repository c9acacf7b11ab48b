/*
 * Feeds BitmapDiffTracker a series of white bitmaps, some with single pixels recoloured, and
 * checks the rectangle it reports as changed since the previous frame.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapDiffTrackerTest {

    private static Bitmap image(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        return bitmap;
    }

    @Test
    public void reportsTheRegionThatChanged() {
        BitmapDiffTracker tracker = new BitmapDiffTracker();
        // The first frame has nothing to compare against, so its full bounds count as changed, and
        // an identical frame after it gives null.
        assertEquals(new Rect(0, 0, 8, 6), tracker.getChangedRegion(image(8, 6)));
        assertNull(tracker.getChangedRegion(image(8, 6)));

        Bitmap changed = image(8, 6);
        changed.setPixel(5, 2, Color.RED);
        // A single pixel at (5,2) gives the rectangle from 5,2 to 6,3, with right and bottom
        // exclusive.
        assertEquals(new Rect(5, 2, 6, 3), tracker.getChangedRegion(changed));
        changed.setPixel(1, 4, Color.BLUE);
        // Only the pixel changed since the last frame is reported: the red pixel was already seen.
        assertEquals(new Rect(1, 4, 2, 5), tracker.getChangedRegion(changed));

        // a new size starts over with the full bounds
        assertEquals(new Rect(0, 0, 4, 4), tracker.getChangedRegion(image(4, 4)));
    }
}
