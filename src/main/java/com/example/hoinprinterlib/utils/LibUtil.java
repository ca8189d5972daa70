package com.example.hoinprinterlib.utils;

import android.graphics.Bitmap;

public class LibUtil {

    /**
     * The bitmap (width x height) scaled to newWidth x newHeight.
     */
    public static Bitmap setImgSize(Bitmap bitmap, int newWidth, int newHeight, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }
}
