/*
 * Stand-in for PanoramaGL's image: wraps a bitmap.
 */
package com.panoramagl;

import android.graphics.Bitmap;

public class PLImage {

    private final Bitmap bitmap;

    private PLImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static PLImage imageWithBitmap(Bitmap bitmap) {
        return new PLImage(bitmap);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
