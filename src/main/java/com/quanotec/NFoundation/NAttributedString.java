/*
 * Java wrapper for a string with attributes, whose members except the constructor are all native.
 * It exposes the plain NString, the length, the attributes as an NArray, an attribute enumerator
 * and substrings by NRange.
 */
package com.quanotec.NFoundation;

/**
 * A string with associated attributes
 */
public class NAttributedString extends NObject {
    public NAttributedString(NObjectNonExistent t) {
        super(t);
    }

    public static native NAttributedString attributedString(NAttributedString aString);

    /**
     * Same factory as above, plus an NRange that gives a location and a length.
     */
    public static native NAttributedString attributedString(NAttributedString aString, NRange range);

    public native NString string();

    public native long length();

    public native NArray attributes();

    public native NAttributedStringEnumerator enumerateAttributes();

    public native NAttributedString attributedSubstringFromRange(NRange range);

    public native NObject copy();
    public native NObject mutableCopy();

    public native NString description();
    public native long hash();
    public native boolean isEqual(NObject object);
}
