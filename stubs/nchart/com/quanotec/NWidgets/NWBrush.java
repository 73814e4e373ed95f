// Part of the chart stand-in for the native chart library: a widget fill, kept as an ARGB colour and an opacity.
package com.quanotec.NWidgets;

public class NWBrush {
    private final int m_color;
    private final double m_opacity;

    public NWBrush(int color, double opacity) { m_color = color; m_opacity = opacity; }

    public int color() { return m_color; }
    public double opacity() { return m_opacity; }
}
