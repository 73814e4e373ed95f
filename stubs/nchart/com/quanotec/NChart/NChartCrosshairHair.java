// Part of the chart stand-in for the native chart library: one line (X or Y) of a crosshair.
package com.quanotec.NChart;

public class NChartCrosshairHair {
    int color;
    private double m_value;
    boolean draggable = true;
    private NChartTooltip m_tooltip;

    public void setColor(int color) { this.color = color; }
    public double getValue() { return m_value; }
    public void setValue(double value) { m_value = value; }
    public void setDraggable(boolean draggable) { this.draggable = draggable; }
    public NChartTooltip getTooltip() { return m_tooltip; }
    public void setTooltip(NChartTooltip tooltip) { m_tooltip = tooltip; }
}
