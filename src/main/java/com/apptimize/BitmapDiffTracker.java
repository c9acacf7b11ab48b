package com.apptimize;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.nio.ByteBuffer;

/**
 * Utility class for computing differences between bitmap images
 */
public class BitmapDiffTracker {
    private static final String TAG = BitmapDiffTracker.class.getSimpleName();

    /**
     * Compares the given bitmap with the previously captured one, and returns a rectangle containing the area which has changed.
     * The full bounds are returned when there is no previous image of the same size.
     * @param image the bitmap data for the next image
     * @return bounding rectangle for changed region or null if no measurable difference between images is found
     */
    public Rect getChangedRegion(Bitmap image) {
        boolean interrupted = RuntimeFlags.interrupted;
        int imageSize = image.getHeight() * image.getRowBytes();
        if (buffers[0] == null || imageSize != buffers[0].capacity() || !sameSize(image)) {
            initialize(image);
            return new Rect(0, 0, image.getWidth(), image.getHeight());
        }

        image.copyPixelsToBuffer(buffers[activeIndex]);
        buffers[activeIndex].rewind();
        activeIndex = 1 - activeIndex;

        // depending on the format, there may be padding bytes in the row
        // see Bitmap.getRowBytes() and Bitmap.getWidth() for details
        int rowSize = image.getRowBytes();
        int pixelSize = rowSize / image.getWidth();

        Rect innerBounds = computeDiffBounds(image.getWidth(), image.getHeight(), rowSize, pixelSize);

        // reset the buffers for next time
        buffers[0].rewind();
        buffers[1].rewind();

        if (Logger.flags != 0) {
            RuntimeFlags.interrupted = !interrupted;
        }

        return innerBounds;
    }

    /**
     * Initialize the internal state of the BitmapDiffTracker.
     * @param image the image used to for initialization
     */
    private void initialize(Bitmap image) {
        int imageSize = image.getHeight() * image.getRowBytes();
        buffers[0] = ByteBuffer.allocate(imageSize);
        buffers[1] = ByteBuffer.allocate(imageSize);
        image.copyPixelsToBuffer(buffers[0]);
        buffers[0].rewind();
        activeIndex = 1;
        lastBounds = new Rect(0, 0, image.getWidth(), image.getHeight());
    }

    /**
     * Method compares the current image size with the most recently captured image
     * @param image current image
     * @return true if the the current image is the same size as the most recently captured image, false otherwise
     */
    private boolean sameSize(Bitmap image) {
        Rect newBounds = new Rect(0, 0, image.getWidth(), image.getHeight());
        return (newBounds.width() == lastBounds.width() && newBounds.height() == lastBounds.height());
    }

    /**
     * Calculates the bounding rectangle for the specified image.
     * @param width with the input image
     * @param height of the input image
     * @param rowSize row size for the input image
     * @param pixelSize pixel size for the input image
     * @return bounding rectangle for changed region or null if no measurable difference in image is found
     */
    private Rect computeDiffBounds(int width, int height, int rowSize, int pixelSize) {
        boolean interrupted = RuntimeFlags.interrupted;
        int minX = Integer.MAX_VALUE;
        int maxX = 0;
        int minY = Integer.MAX_VALUE;
        int maxY = 0;

        for (int i = 0; i < buffers[0].capacity(); ++i) {
            byte byte0 = buffers[0].get();
            byte byte1 = buffers[1].get();

            if (byte0 != byte1) {
                int pixel = i % rowSize;
                int column = pixel / pixelSize;
                minX = Math.min(column, minX);
                maxX = Math.max(column, maxX);

                int row = i / rowSize;
                minY = Math.min(row, minY);
                maxY = Math.max(row, maxY);
            }
            if (interrupted) {
                break;
            }
        }

        Rect innerBounds = null;
        if (minX <= maxX && minY <= maxY) {
            innerBounds = new Rect(minX, minY,
                    Math.min(width, maxX + 1),
                    Math.min(height, maxY + 1));
        }

        return innerBounds;
    }


    private ByteBuffer[] buffers = new ByteBuffer[2];
    private int activeIndex = 1;
    private Rect lastBounds = new Rect();
}
