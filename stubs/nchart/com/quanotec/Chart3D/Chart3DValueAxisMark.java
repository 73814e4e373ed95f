// Part of the chart stand-in for the native chart library: a mark on a value axis; its label comes from NWTooltip.
package com.quanotec.Chart3D;

import com.quanotec.NFoundation.NObjectNonExistent;
import com.quanotec.NWidgets.NWTooltip;

public class Chart3DValueAxisMark extends NWTooltip {
    private final Chart3DAxisTick m_tick = new Chart3DAxisTick();
    private double m_value;

    public Chart3DValueAxisMark() { super((NObjectNonExistent) null); }

    public Chart3DAxisTick tick() { return m_tick; }
    public double value() { return m_value; }
    public void setValue(double value) { m_value = value; }
}
