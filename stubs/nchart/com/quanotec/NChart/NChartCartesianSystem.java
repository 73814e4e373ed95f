// Part of the chart stand-in for the native chart library: the X/Y/Z axes, grids, margin and crosshairs of a chart.
package com.quanotec.NChart;

import java.util.ArrayList;

public class NChartCartesianSystem {
    private final NChartValueAxis m_xAxis, m_yAxis, m_zAxis;
    private final NChartGrid m_xAlongY = new NChartGrid(), m_yAlongX = new NChartGrid();
    final ArrayList<NChartCrosshair> crosshairs = new ArrayList<>();
    NChartMargin margin = new NChartMargin(0, 0, 0, 0);
    boolean borderVisible = true;

    NChartCartesianSystem(NChartValueAxis x, NChartValueAxis y, NChartValueAxis z) { m_xAxis = x; m_yAxis = y; m_zAxis = z; }

    public void setMargin(NChartMargin margin) { this.margin = margin; }
    public NChartValueAxis getXAxis() { return m_xAxis; }
    public NChartValueAxis getYAxis() { return m_yAxis; }
    public NChartValueAxis getZAxis() { return m_zAxis; }
    public NChartGrid getXAlongY() { return m_xAlongY; }
    public NChartGrid getYAlongX() { return m_yAlongX; }
    public void setBorderVisible(boolean visible) { borderVisible = visible; }

    /** A crosshair is shown once; adding it again changes nothing. */
    public void addCrosshair(NChartCrosshair crosshair) {
        if (crosshair != null && !crosshairs.contains(crosshair))
            crosshairs.add(crosshair);
    }
    public void removeCrosshair(NChartCrosshair crosshair) { crosshairs.remove(crosshair); }
    public void removeAllCrosshairs() { crosshairs.clear(); }
    /** The crosshairs on show, in the order added. */
    public NChartCrosshair[] getCrosshairs() { return crosshairs.toArray(new NChartCrosshair[0]); }
}
