// Part of the chart stand-in for the native chart library: base of the input events a chart is sent.
package com.quanotec.NGraphics.GL;

import com.quanotec.NFoundation.NPoint;

public class NGLEvent {
    public final NPoint location;
    public final int phase, touches;

    NGLEvent(NPoint location, int phase, int touches) {
        this.location = location; this.phase = phase; this.touches = touches;
    }
}
