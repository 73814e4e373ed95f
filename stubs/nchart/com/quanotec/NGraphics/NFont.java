// Part of the chart stand-in for the native chart library: a font, of which only the size is kept.
package com.quanotec.NGraphics;

public class NFont {
    private final float size;

    public NFont(float size) { this.size = size; }

    public float size() { return size; }
}
