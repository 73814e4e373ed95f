// Part of the chart stand-in for the native chart library: wrapper of an axis' engine-side position.
package com.quanotec.NChart;

import com.quanotec.NFoundation.NObject;

public class NChartAxisPositionCoord {
    private final NObject m_position3D;

    NChartAxisPositionCoord(NObject position3D) { m_position3D = position3D; }
}
