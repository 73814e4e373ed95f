// Part of the chart stand-in for the native chart library: a placed widget layer keeping its margin, padding and frame.
package com.quanotec.NWidgets;

import com.quanotec.NFoundation.NDictionary;
import com.quanotec.NFoundation.NMutableDictionary;
import com.quanotec.NFoundation.NObjectNonExistent;
import com.quanotec.NFoundation.NRect;
import com.quanotec.NGraphics.GL.NGLHiLevelEvent;
import com.quanotec.NGraphics.GL.NGLLayer;
import com.quanotec.NGraphics.GL.NGLMargin;

public class NWPlaced extends NGLLayer {
    private NGLMargin m_margin = new NGLMargin(0, 0, 0, 0), m_padding = new NGLMargin(0, 0, 0, 0);

    public NWPlaced(NObjectNonExistent nonExistent) { super(nonExistent); }

    public NGLMargin margin() { return m_margin; }
    public void setMarginDouble(double left, double right, double bottom, double top) { m_margin = new NGLMargin(left, right, bottom, top); }
    public NGLMargin padding() { return m_padding; }
    public void setPaddingDouble(double left, double right, double bottom, double top) { m_padding = new NGLMargin(left, right, bottom, top); }
    // Nothing is laid out and no chart attaches itself to a stand-in widget: empty frame, no delegate.
    public NRect frame() { return new NRect(0, 0, 0, 0); }
    public MWChartSettingsDelegate delegateChartSettings() { return null; }

    // Base hooks that placed widgets override; the base layer has nothing to save, pull or handle.
    public void serializeToDict(NMutableDictionary dict) {}
    public void deserializeFromDict(NDictionary dict) {}
    public void updateData() {}
    public void handleHiLevelEvent(NGLHiLevelEvent event) {}
}
