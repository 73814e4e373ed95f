/*
 * Base class for all N types, holding one long handle, m_nObject, that is read through nObject().
 * The no-argument constructor sets it to zero, the NObjectNonExistent constructor leaves it at
 * Java's default of zero, and the long constructor passes it to native initWithNObject.
 */
package com.quanotec.NFoundation;

import android.content.Context;

/**
 * NObject is a base class for NTypes.
 */
public class NObject {

    static {
        // Runs when the class is first initialized, so initIDs has run before any NObject or
        // subclass is constructed.
        initIDs();
    }

    private long m_nObject;

    public long nObject() {
        return m_nObject;
    }

    public NObject() {
        m_nObject = 0;
    }

    public NObject(NObjectNonExistent nonExistent) {}

    public NObject(long nObject) {
        initWithNObject(nObject);
    }

    protected native void initWithNObject(long nObject);

    private static native void initIDs();

    public static native void setContext(Context context);

    public static native NObject objectWithJObject(Object jObjValue);
    public native Object jObject();


    public native NString description();

    public native long hash();

    public native boolean isEqual(NObject object);

    public native boolean isSameObject(NObject object);

    public native NObject copy();

    public native NObject mutableCopy();

    public native void cleanNObject();

    @Override
    protected native void finalize();
}
