package com.quanotec.NFoundation;

/**
 *  Range class.
 *  A range value object described by a location and a length.
 */
public class NRange {

    private long m_length;

    private long m_location;


    /**
     * Location comes first in the arguments, though the fields are declared with length first.
     */
    public NRange(long location, long length) {
        m_length = length;
        m_location = location;
    }

    public long location() {
        return m_location;
    }

    public long length() {
        return m_length;
    }

}
