/*
 * Java wrapper for an array type, with no fields of its own: every member except the constructor
 * is native. Static factories build an NArray from nothing, from one NObject, from another NArray,
 * from a Java list or from a Java Object[]. Instance methods count, search, copy and enumerate it,
 * or convert it back to Java objects.
 */
package com.quanotec.NFoundation;

/**
 *  NArray holds a set of objects.
 */
public class NArray extends NObject {
    /**
     * Passes the NObjectNonExistent marker up to NObject, whose matching constructor has an empty
     * body, so the Java side does not set the handle.
     */
    public NArray(NObjectNonExistent t) {
        super(t);
    }

    public static native NArray array();

    public static native NArray arrayWithObject(NObject object);

    public static native NArray arrayWithArray(NArray array);

    public static native NArray arrayWithJList(Object list);

    public static native NArray arrayWithJObjectArray(Object[] objectArray);

    public native long count();

    public native NObject objectAtIndex(long index);

    public native NObject objectAtIndexNR(long index);

    public native long indexOfObject(NObject object);

    public native long indexOfObjectInRange(NObject object, NRange range);

    public native boolean containsObject(NObject object);

    public native NObject copy();
    public native NObject mutableCopy();
    public native NEnumerator objectEnumerator();
    public native NString componentsJoinedByString(NString separator);

    public native Object[] jObjectArray();

    public native Object jObject();

    public native NString description();
    public native long hash();
    public native boolean isEqual(NObject object);

    public native NString stringAtIndex(long index);

    public native NObject firstObject();

    public native NObject lastObject();

}
