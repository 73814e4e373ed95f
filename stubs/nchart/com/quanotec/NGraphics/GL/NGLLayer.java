// Part of the chart stand-in for the native chart library: base of drawable layers; keeps its visibility.
package com.quanotec.NGraphics.GL;

import com.quanotec.NFoundation.NObject;
import com.quanotec.NFoundation.NObjectNonExistent;

public class NGLLayer extends NObject {
    private boolean m_visible = true;

    public NGLLayer(NObjectNonExistent nonExistent) { super(nonExistent); }

    public void setVisible(boolean visible) { m_visible = visible; }
    public boolean visible() { return m_visible; }
}
