/*
 * Static native helpers for property lists. The write methods take an NObject and a path or
 * NMutableData and return an int, and the read methods turn NData or a file into an NObject.
 */
package com.quanotec.NFoundation;

public class NPropertyList extends NObject {
    public NPropertyList(NObjectNonExistent t) {
        super(t);
    }

    public static native int writePropertyListToFile(NObject propertyList, NString path);

    public static native int writePropertyListToData(NObject propertyList, NMutableData data);

    public static native NObject propertyListWithData(NData data);

    public static native NObject propertyListWithFile(NString path);

    public static native NData dataWithPropertyList(NObject propertyList);
}
