// Part of the chart stand-in for the native chart library: four margin sides of a layer.
package com.quanotec.NGraphics.GL;

public class NGLMargin {
    public final double left, right, bottom, top;

    public NGLMargin(double left, double right, double bottom, double top) {
        this.left = left; this.right = right; this.bottom = bottom; this.top = top;
    }
}
