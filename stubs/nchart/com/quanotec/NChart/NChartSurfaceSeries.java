// Part of the chart stand-in for the native chart library: a 3D surface series, coloured by a brush scale.
package com.quanotec.NChart;

public class NChartSurfaceSeries extends NChartSeries {
    NChartBrushScale scale;

    public void setScale(NChartBrushScale scale) { this.scale = scale; }
}
