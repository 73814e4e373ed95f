// Part of the chart stand-in for the native chart library: an immutable rectangle (origin and size).
package com.quanotec.NFoundation;

public class NRect {
    private final double m_x, m_y, m_w, m_h;

    public NRect(double x, double y, double w, double h) { m_x = x; m_y = y; m_w = w; m_h = h; }

    public double x() { return m_x; }
    public double y() { return m_y; }
    public double width() { return m_w; }
    public double height() { return m_h; }
}
