/*
 * Mutable NArray whose added operations are all native: factories for empty, copied or
 * single-object arrays, plus adding, inserting, removing, exchanging and replacing objects.
 */
package com.quanotec.NFoundation;

/**
 *  NMutableArray holds a set of objects.
 */
public class NMutableArray extends NArray {
    public NMutableArray(NObjectNonExistent t) {
        super(t);
    }

    public static native NMutableArray mutableArray();
    public static native NMutableArray mutableArrayWithArray(NArray array);
    public static native NMutableArray mutableArrayWithObject(NObject object);

    public native void addObject(NObject object);

    /**
     * Takes the object first and the index second, the reverse of replaceObjectAtIndexWithObject
     * below, so swapped arguments are easy to miss.
     */
    public native void insertObjectAtIndex(NObject object, long inIndex);

    public native void removeLastObject();
    public native void removeFirstObject();
    public native void removeAllObjects();
    public native void removeObjectAtIndex(long index);
    public native void removeObject(NObject object);
    /**
     * The parameter is called index but is an NRange, a location and a length.
     */
    public native void removeObjectsInRange(NRange index);

    public native void addObjectsFromArray(NArray array);

    public native void exchangeObjectsWithIndexes(long idx1, long idx2);

    public native void replaceObjectAtIndexWithObject(long index, NObject object);

    public native NEnumerator objectEnumerator();
}
