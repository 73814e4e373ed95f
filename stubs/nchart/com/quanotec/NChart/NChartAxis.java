// Part of the chart stand-in for the native chart library: base of the chart's axes.
package com.quanotec.NChart;

public abstract class NChartAxis {
    NChart chart;

    void setChart(NChart chart) { this.chart = chart; }

    public abstract boolean isVisible();
    public abstract void setVisible(boolean visible);
}
