// Part of the chart stand-in for the native chart library: one data point of a series.
package com.quanotec.NChart;

public class NChartPoint {
    private final NChartPointState m_state;
    private final NChartSeries m_series;

    public NChartPoint(NChartPointState state, NChartSeries series) { m_state = state; m_series = series; }

    public NChartPointState getState() { return m_state; }
    public NChartSeries getSeries() { return m_series; }
}
