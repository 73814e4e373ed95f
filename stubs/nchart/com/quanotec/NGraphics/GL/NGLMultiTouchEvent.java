// Part of the chart stand-in for the native chart library: a raw touch event carrying one NGLTouch.
package com.quanotec.NGraphics.GL;

public class NGLMultiTouchEvent extends NGLEvent {
    public final NGLTouch touch;

    private NGLMultiTouchEvent(NGLTouch touch, int count) {
        super(touch.location, touch.phase, count);
        this.touch = touch;
    }

    public static NGLMultiTouchEvent multiTouchEvent(NGLTouch touch, int count) { return new NGLMultiTouchEvent(touch, count); }
}
