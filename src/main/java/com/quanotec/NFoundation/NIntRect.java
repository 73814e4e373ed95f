/*
 * Rectangle of 64-bit integer origin and size, fixed at construction and read through getters.
 */
package com.quanotec.NFoundation;

public class NIntRect {

    private long m_x;
    private long m_y;
    private long m_width;
    private long m_height;

    /**
     * Stores each value as given, so a negative width or height is accepted without any check.
     */
    public NIntRect(long x, long y, long width,long height) {
        m_x = x;
        m_y = y;
        m_width = width;
        m_height = height;
    }

    public long x() {
        return m_x;
    }

    public long y() {
        return m_y;
    }

    public long width() {
        return m_width;
    }

    public long height() {
        return m_height;
    }

}
