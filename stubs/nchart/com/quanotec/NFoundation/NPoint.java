// Part of the chart stand-in for the native chart library: an immutable 2D point.
package com.quanotec.NFoundation;

public class NPoint {
    private final double m_x, m_y;

    public NPoint(double x, double y) { m_x = x; m_y = y; }

    public double x() { return m_x; }
    public double y() { return m_y; }
}
