package com.quanotec.NFoundation;

/**
 *  NMutableData is a byte buffer in memory.
 */
public class NMutableData extends NData {

    public NMutableData(NObjectNonExistent t) {
        super(t);
    }

    public static native NMutableData mutableData();

    /**
     * Takes a length, unlike the capacity factory below.
     */
    public static native NMutableData mutableDataWithLength(long length);

    public static native NMutableData mutableDataWithCapacity(long capacity);

    public native void setLength(long length);

    /**
     * Redeclared here, since setLength and the append and delete methods change this value.
     */
    public native long length();
    /**
     *  Sets data.
     *  @param data Data to be set
     */
    public native void setData(NData data);
    public native void setOnlyGrow();

    public native void appendByte(int value);
    public native void appendData(NData appendData);
    public native void deleteBytesInRange(NRange range);
}
