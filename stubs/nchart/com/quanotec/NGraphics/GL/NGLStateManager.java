// Part of the chart stand-in for the native chart library: GL state of a render manager; keeps the viewport.
package com.quanotec.NGraphics.GL;

public class NGLStateManager {
    final int[] viewPort = new int[4];

    // No GL state is cached, so there is nothing to invalidate or rebuild.
    public void invalidateState() {}
    public void onResetContext() {}
    public void onLostContext() {}

    public void setViewPort(int x, int y, int w, int h, boolean force) {
        viewPort[0] = x; viewPort[1] = y; viewPort[2] = w; viewPort[3] = h;
    }
}
