// Part of the chart stand-in for the native chart library: base of the fills of series, tooltips and marks.
package com.quanotec.NChart;

import com.quanotec.NWidgets.NWBrush;

public abstract class NChartBrush {
    double opacity = 1;

    public void setOpacity(double opacity) { this.opacity = opacity; }

    /** The engine-side copy of this fill. */
    abstract NWBrush getBrush3D();
}
