// Part of the chart stand-in for the native chart library: a crosshair: an X and a Y hair sharing thickness, dash and delegate.
package com.quanotec.NChart;

public class NChartCrosshair {
    private final NChartCrosshairHair m_xHair = new NChartCrosshairHair(), m_yHair = new NChartCrosshairHair();
    float thickness = 1;
    NChartLineDash lineDash;
    NChartCrosshairDelegate delegate;

    public NChartCrosshairHair getXHair() { return m_xHair; }
    public NChartCrosshairHair getYHair() { return m_yHair; }
    public void setThickness(float thickness) { this.thickness = thickness; }
    public void setLineDash(NChartLineDash lineDash) { this.lineDash = lineDash; }
    public void setDelegate(NChartCrosshairDelegate delegate) { this.delegate = delegate; }
}
