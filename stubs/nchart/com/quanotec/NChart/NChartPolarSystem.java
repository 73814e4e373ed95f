// Part of the chart stand-in for the native chart library: the polar axes of a chart (only the radius axis is used).
package com.quanotec.NChart;

public class NChartPolarSystem {
    private final NChartValueAxis m_radiusAxis;

    NChartPolarSystem(NChartValueAxis radiusAxis) { m_radiusAxis = radiusAxis; }

    public NChartValueAxis getRadiusAxis() { return m_radiusAxis; }
}
