// Part of the chart stand-in for the native chart library: a dash pattern (on/off lengths) and its phase.
package com.quanotec.NChart;

public class NChartLineDash {
    final float[] pattern;
    final float phase;

    public NChartLineDash(float[] pattern, float phase) { this.pattern = pattern; this.phase = phase; }

    /** The engine takes the dash as it is. */
    NChartLineDash lineDash3D() { return this; }
}
