// Part of the chart stand-in for the native chart library: gives widgets the chart's render manager.
package com.quanotec.NWidgets;

import com.quanotec.NGraphics.GL.NGLRenderManager;

public interface MWChartSettingsDelegate {
    NGLRenderManager chartSettingsRenderManager();
}
