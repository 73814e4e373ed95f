// Part of the chart stand-in for the native chart library: a one-colour fill.
package com.quanotec.NChart;

import com.quanotec.NWidgets.NWBrush;

public class NChartSolidColorBrush extends NChartBrush {
    final int color;

    public NChartSolidColorBrush(int argb) { color = argb; }

    NWBrush getBrush3D() { return new NWBrush(color, opacity); }
}
