// Part of the chart stand-in for the native chart library: wrapper of one kind of axis tick (major, minor, tiny); tolerates a missing engine tick.
package com.quanotec.NChart;

import com.quanotec.Chart3D.Chart3DAxisTick;

public class NChartAxisTick {
    private final Chart3DAxisTick m_tick3D;

    NChartAxisTick(Chart3DAxisTick tick3D) { m_tick3D = tick3D; }

    public void setVisible(boolean visible) {
        if (m_tick3D != null)
            m_tick3D.setVisible(visible);
    }
}
