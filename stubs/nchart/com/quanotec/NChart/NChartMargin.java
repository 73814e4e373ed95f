// Part of the chart stand-in for the native chart library: four margin sides, in the library's left, right, bottom, top order.
package com.quanotec.NChart;

public class NChartMargin {
    public final float left, right, bottom, top;

    public NChartMargin(float left, float right, float bottom, float top) {
        this.left = left; this.right = right; this.bottom = bottom; this.top = top;
    }
}
