// Part of the chart stand-in for the native chart library: a pan gesture.
package com.quanotec.NGraphics.GL;

import com.quanotec.NFoundation.NPoint;

public class NGLPanEvent extends NGLHiLevelEvent {
    public final NPoint translation, velocity;

    private NGLPanEvent(NPoint loc, int phase, int touches, NPoint translation, NPoint velocity) {
        super(loc, phase, touches);
        this.translation = translation; this.velocity = velocity;
    }

    public static NGLPanEvent panEvent(NPoint loc, int phase, int touches, NPoint translation, NPoint velocity) {
        return new NGLPanEvent(loc, phase, touches, translation, velocity);
    }
}
