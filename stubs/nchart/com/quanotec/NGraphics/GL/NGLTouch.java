// Part of the chart stand-in for the native chart library: one finger's location and phase, updated in place.
package com.quanotec.NGraphics.GL;

import com.quanotec.NFoundation.NPoint;

public class NGLTouch {
    NPoint location;
    int phase;

    public static NGLTouch touch(NPoint location, int phase) {
        NGLTouch t = new NGLTouch();
        t.location = location; t.phase = phase;
        return t;
    }

    public void setLocation(NPoint location) { this.location = location; }
    public void setPhase(int phase) { this.phase = phase; }
}
