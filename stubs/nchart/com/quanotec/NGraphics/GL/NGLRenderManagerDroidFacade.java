// Part of the chart stand-in for the native chart library: owns one render manager and gives it the screen size.
package com.quanotec.NGraphics.GL;

import com.quanotec.NFoundation.NRect;

public class NGLRenderManagerDroidFacade {
    private final NGLRenderManager m_renderManager = new NGLRenderManager();
    public NGLRenderManagerDroidFacade(int kind, float scale) {}

    public NGLRenderManager renderManager() { return m_renderManager; }

    /** Keeps the view's pixel size as the device screen rect; the logical size (pixels / scale) is not needed. */
    public void setScreenDim(int w, int h, int logicalW, int logicalH) {
        m_renderManager.screenRect = new NRect(0, 0, w, h);
    }
}
