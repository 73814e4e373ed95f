/*
 * Width and height pair of 64-bit integers, set in the constructor and never changed afterwards.
 */
package com.quanotec.NFoundation;

public class NIntSize {

    private long m_w;

    private long m_h;


    public NIntSize(long w, long h) {
        m_w = w;
        m_h = h;
    }

    public long width() {
        return m_w;
    }

    public long height() {
        return m_h;
    }

}
