/*
 * Native-backed data buffer, built from a Java byte array, a hex NString, a file path or an
 * NInputStream. It can be read back as hex, int[] or byte[], sliced or searched by NRange.
 */
package com.quanotec.NFoundation;

/**
 * A buffer of data.
 */
public class NData extends NObject {
    public NData(NObjectNonExistent t) {
        super(t);
    }

    public static native NData dataWithByteArray(byte[] bytes);

    public static native NData dataWithHexString(NString hexString);

    public static native NData dataWithContentsOfFile(NString path);

    public static native NData dataWithContentsOfStream(NInputStream stream);

    public native NString hexString();

    public native long length();

    public native int[] jIntArray();
    public native byte[] jByteArray();

    public native NData subdataWithRange(NRange range);

    /**
     * The mask is passed to native code as a plain long, and searchRange is an NRange location and
     * length pair.
     */
    public native NRange rangeOfData(NData dataToFind, long mask, NRange searchRange);

    public native NObject copy();
    public native NObject mutableCopy();

    public native NString description();
    public native long hash();
}
