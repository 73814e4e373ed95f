// Part of the chart stand-in for the native chart library: base of series; holds the points pulled on the chart's last updateData().
package com.quanotec.NChart;

public abstract class NChartSeries {
    public int tag;
    NChartBrush brush;
    private NChartSeriesDataSource m_dataSource;
    NChartPoint[] points = new NChartPoint[0];

    public void setBrush(NChartBrush brush) { this.brush = brush; }
    public void setDataSource(NChartSeriesDataSource dataSource) { m_dataSource = dataSource; }
    public NChartSeriesDataSource getDataSource() { return m_dataSource; }
    public NChartPoint[] getPoints() { return points.clone(); }
}
