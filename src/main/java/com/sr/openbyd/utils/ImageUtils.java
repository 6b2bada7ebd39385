/*
 * Turns a bitmap into PNG bytes at a square targetSize by targetSize, stretching if needed rather
 * than keeping aspect ratio. On any exception it logs the error and returns an empty array.
 */
package com.sr.openbyd.utils;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayOutputStream;

public final class ImageUtils {
    public static final ImageUtils INSTANCE = new ImageUtils();
    private static final String TAG = "ImageUtils";

    private ImageUtils() {
    }

    public final byte[] compressBitmapToPng(Bitmap bitmap, int targetSize) {
        try {
            Bitmap finalBitmap;
            if (bitmap.getWidth() == targetSize && bitmap.getHeight() == targetSize) {
                finalBitmap = bitmap;
            } else {
                finalBitmap = Bitmap.createScaledBitmap(bitmap, targetSize, targetSize, true);
            }

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            
            // Only the scaled copy is recycled; the caller's bitmap stays usable.
            if (finalBitmap != bitmap) {
                finalBitmap.recycle();
            }
            return stream.toByteArray();
        } catch (Exception e) {
            Log.e(TAG, "Failed to compress bitmap to PNG", e);
            return new byte[0];
        }
    }
}
