// Part of the chart stand-in for the native chart library: one kind of tick (major, minor, tiny) of an axis.
package com.quanotec.Chart3D;

public class Chart3DAxisTick {
    private boolean m_visible = true;

    public void setVisible(boolean visible) { m_visible = visible; }
}
