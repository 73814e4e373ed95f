// Part of the chart stand-in for the native chart library: a colour held as one ARGB int.
package com.quanotec.NGraphics;

public class NColor {
    private final int argb;

    public NColor(int argb) { this.argb = argb; }

    public int argb() { return argb; }
}
