// Part of the chart stand-in for the native chart library: a line series.
package com.quanotec.NChart;

public class NChartLineSeries extends NChartSeries {
    float lineThickness = 1;

    public void setLineThickness(float thickness) { lineThickness = thickness; }
}
