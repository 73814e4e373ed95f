/*
 * Pair of 64-bit integer coordinates, set in the constructor and never changed afterwards.
 */
package com.quanotec.NFoundation;

public class NIntPoint {

    private long m_x;

    private long m_y;


    public NIntPoint(long x, long y) {
        m_x = x;
        m_y = y;
    }

    public long x() {
        return m_x;
    }

    public long y() {
        return m_y;
    }

}
