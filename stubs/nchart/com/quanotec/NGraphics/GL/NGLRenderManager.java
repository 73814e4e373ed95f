// Part of the chart stand-in for the native chart library: render manager that keeps render requests and screen size but draws nothing.
package com.quanotec.NGraphics.GL;

import com.quanotec.NFoundation.NRect;

public class NGLRenderManager {
    private final NGLStateManager m_stateManager = new NGLStateManager();
    private Object m_renderTarget;
    private String m_renderMethod;
    NRect screenRect = new NRect(0, 0, 0, 0);

    /** Keeps who asks to be told when a frame is wanted; null unregisters. */
    public void requestRenderingCB(Object target, String method, boolean ignored) {
        m_renderTarget = target;
        m_renderMethod = method;
    }

    public void cleanup() { requestRenderingCB(null, null, false); }

    // Nothing is drawn: a frame finishes at once and never asks for another, and render requests leave nothing pending.
    public boolean renderFrame() { return false; }
    public void setNeedsRender() {}

    public void performMainThreadTick() {}

    public NGLStateManager stateManager() { return m_stateManager; }

    public NRect deviceScreenRect() { return screenRect; }
}
