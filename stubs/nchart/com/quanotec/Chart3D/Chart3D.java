// Part of the chart stand-in for the native chart library: the engine side of one chart; keeps its frame, draws nothing.
package com.quanotec.Chart3D;

import com.quanotec.NFoundation.NRect;
import com.quanotec.NGraphics.GL.NGLEvent;
import com.quanotec.NGraphics.GL.NGLRenderManager;

public class Chart3D {
    private final NGLRenderManager m_renderManager;
    private NRect m_frame = new NRect(0, 0, 0, 0);

    private Chart3D(NGLRenderManager renderManager) { m_renderManager = renderManager; }

    public static Chart3D chart3D(NGLRenderManager renderManager) { return new Chart3D(renderManager); }

    public void setFrame(NRect frame) { m_frame = frame; }

    public void initGL() {} // no GL resources: nothing is drawn

    /** Angle of the finger pair from horizontal (0..pi/2): 2 horizontal near 0, 3 vertical near pi/2, else 1 proportional. */
    public int zoomDirectionForAngle(float angle) {
        if (angle < Math.PI / 8)
            return 2;
        return angle > 3 * Math.PI / 8 ? 3 : 1;
    }

    public void dispatchEvent(NGLEvent event) {} // gestures would move the plot; there is none to move

    public boolean isInWheelMode() { return false; }
}
