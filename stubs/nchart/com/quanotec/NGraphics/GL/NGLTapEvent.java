// Part of the chart stand-in for the native chart library: a tap gesture.
package com.quanotec.NGraphics.GL;

import com.quanotec.NFoundation.NPoint;

public class NGLTapEvent extends NGLHiLevelEvent {
    public boolean shouldPickColor;

    private NGLTapEvent(NPoint loc, int phase, int touches) { super(loc, phase, touches); }

    public static NGLTapEvent tapEvent(NPoint loc, int phase, int touches) { return new NGLTapEvent(loc, phase, touches); }

    public void setShouldPickColor(boolean pick) { shouldPickColor = pick; }
}
