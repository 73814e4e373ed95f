// Part of the chart stand-in for the native chart library: fills picked by value: brushes[i] below values[i], the last one above all values.
package com.quanotec.NChart;

public class NChartBrushScale {
    final NChartBrush[] brushes;
    final Number[] values;

    public NChartBrushScale(NChartBrush[] brushes, Number[] values) { this.brushes = brushes; this.values = values; }
}
