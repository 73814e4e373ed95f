// Part of the chart stand-in for the native chart library: a font size for chart text.
package com.quanotec.NChart;

public class NChartFont {
    final float size;

    public NChartFont(float size) { this.size = size; }
}
