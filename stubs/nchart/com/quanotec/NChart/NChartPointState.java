// Part of the chart stand-in for the native chart library: a point's coordinates.
package com.quanotec.NChart;

public class NChartPointState {
    private final double m_x, m_y, m_z;

    private NChartPointState(double x, double y, double z) { m_x = x; m_y = y; m_z = z; }

    /** x is an index along X (one column per x). */
    public static NChartPointState PointStateAlignedToXWithXY(int x, double y) { return new NChartPointState(x, y, 0); }
    /** x and z are indexes along X and Z. */
    public static NChartPointState PointStateAlignedToXZWithXYZ(int x, double y, int z) { return new NChartPointState(x, y, z); }
    public static NChartPointState PointStateWithXYZ(double x, double y, double z) { return new NChartPointState(x, y, z); }

    public double getX() { return m_x; }
    public double getY() { return m_y; }
    public double getZ() { return m_z; }
}
