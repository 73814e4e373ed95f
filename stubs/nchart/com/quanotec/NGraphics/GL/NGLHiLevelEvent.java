// Part of the chart stand-in for the native chart library: base of gesture (pan, tap, zoom) events.
package com.quanotec.NGraphics.GL;

import com.quanotec.NFoundation.NPoint;

public class NGLHiLevelEvent extends NGLEvent {
    NGLHiLevelEvent(NPoint location, int phase, int touches) { super(location, phase, touches); }
}
