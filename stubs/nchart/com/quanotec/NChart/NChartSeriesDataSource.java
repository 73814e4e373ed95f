// Part of the chart stand-in for the native chart library: where a series pulls its points from.
package com.quanotec.NChart;

import android.graphics.Bitmap;

public interface NChartSeriesDataSource {
    NChartPoint[] points(NChartSeries series);
    NChartPoint[] extraPoints(NChartSeries series);
    String name(NChartSeries series);
    Bitmap image(NChartSeries series);
}
