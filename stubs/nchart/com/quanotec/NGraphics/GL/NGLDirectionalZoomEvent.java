// Part of the chart stand-in for the native chart library: a pinch-zoom gesture.
package com.quanotec.NGraphics.GL;

import com.quanotec.NFoundation.NPoint;

public class NGLDirectionalZoomEvent extends NGLHiLevelEvent {
    public final float scale, velocity, angle;

    private NGLDirectionalZoomEvent(NPoint loc, int phase, int touches, float scale, float velocity, float angle) {
        super(loc, phase, touches);
        this.scale = scale; this.velocity = velocity; this.angle = angle;
    }

    public static NGLDirectionalZoomEvent directionalZoomEvent(NPoint loc, int phase, int touches, float scale, float velocity, float angle) {
        return new NGLDirectionalZoomEvent(loc, phase, touches, scale, velocity, angle);
    }
}
