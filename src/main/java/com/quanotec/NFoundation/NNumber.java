package com.quanotec.NFoundation;

/**
 * NNumber encapsulates a scalar value.
 */
public class NNumber extends NObject {

    // Types of the encapsulated value, as returned by type()
    //        0- bool, 1- int, 2- long long, 3- float, 4- double, 5- unsigned int, 6- unsigned long long
    public static final int Bool = 0;
    /**
     * These must match the codes type() returns, so renumbering them breaks callers that switch on
     * them.
     */
    public static final int Int = 1;
    public static final int LongLong = 2;
    public static final int Float = 3;
    public static final int Double = 4;
    public static final int UInt = 5;
    public static final int ULongLong = 6;

    public NNumber(NObjectNonExistent t) {
        super(t);
    }

    public static native NNumber numberWithBool(boolean x);

    public static native NNumber numberWithInt(int x);
    public static native NNumber numberWithInt64(long x);
    /**
     * Java has no unsigned types, so the bits pass through signed: an argument of -1 carries
     * 4294967295.
     */
    public static native NNumber numberWithUInt(int x);
    public static native NNumber numberWithUInt64(long x);
    public static native NNumber numberWithDouble(double value);
    public static native NNumber numberWithFloat(float value);
    public static native NNumber numberWithInteger(long value);

    /**
     * Check these before picking an accessor, because a 32-bit accessor cannot hold a value that
     * needs 64 bits.
     */
    public native boolean fitsInt();
    public native boolean fitsUInt();
    public native boolean isFloatType();
    public native boolean isIntegerType();

    public native double doubleValue();
    public native float floatValue();
    public native long integerValue();
    public native int intValue();
    public native long int64Value();
    /**
     * Unsigned results also come back signed; for example, 4294967295 reads as -1 here.
     */
    public native int uintValue();
    public native long uint64Value();

    public native boolean boolValue();

    // One of the type constants above
    public native int type();

    public native NString stringValue();

    /**
     * Compares two scalar objects.
     * @param number Number to compare with
     * @return result of the comparison
     */
    public native long compare(NNumber number);
    public native NString description();
    public native NObject copy();
    public native long hash();

    public native boolean isEqual(NObject object);

    public native NObject mutableCopy();

    /**
     *  Removes any cached Number objects
     */
    public static native void cleanNNumberCache();

    /**
     * Static accessors for true, false and zero.
     */
    public static native NNumber numberTrue();
    public static native NNumber numberFalse();
    public static native NNumber zero();
}
