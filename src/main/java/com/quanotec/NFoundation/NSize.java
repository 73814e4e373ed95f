/*
 * Width and height pair of doubles, set only by the constructor.
 */
package com.quanotec.NFoundation;

public class NSize {

    private double m_w;
    private double m_h;

    public NSize(double w, double h) {
        m_w = w;
        m_h = h;
    }

    public double width()   { return m_w; }
    public double height()  { return m_h; }
}
