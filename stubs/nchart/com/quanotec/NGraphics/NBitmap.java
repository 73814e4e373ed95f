// Part of the chart stand-in for the native chart library: holds the Android bitmap it was made from.
package com.quanotec.NGraphics;

import android.graphics.Bitmap;

public class NBitmap {
    private final Bitmap bitmap;

    public NBitmap(Bitmap bitmap) { this.bitmap = bitmap; }
}
