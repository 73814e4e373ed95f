/*
 * Native-backed key-to-object dictionary, built from one object and key, from two NArrays, or from
 * a Java object. It is read through keys, values, typed getters and enumerators, and copied or
 * converted back to a Java object.
 */
package com.quanotec.NFoundation;

/**
 * NDictionary manages associations of destination objects with keys.
 */
public class NDictionary extends NObject {
    public NDictionary(NObjectNonExistent t) {
        super(t);
    }

    public static native NDictionary dictionaryWithObjectForKey(NObject object, NObject key);

    public static native NDictionary dictionaryWithObjectsForKeys(NArray objects, NArray keys);

    public static native NDictionary dictionaryWithJDictionary(Object dic);

    public native long count();

    public native NArray allKeys();

    public native NArray allValues();

    public native NObject objectForKey(NObject key);

    /**
     * The typed getters differ in Java return type: intForKey yields a 32-bit int, while
     * integerForKey and int64ForKey both yield a 64-bit long.
     */
    public native NString stringForKey(NObject key);
    public native boolean boolForKey(NObject key);
    public native int intForKey(NObject key);
    public native long integerForKey(NObject key);
    public native long int64ForKey(NObject key);

    /**
     * Keys and objects are both enumerated with an NDictionaryEnumerator, which extends
     * NEnumerator.
     */
    public native NDictionaryEnumerator keyEnumerator();
    public native NDictionaryEnumerator objectEnumerator();

    public native NObject copy();

    public native NObject mutableCopy();

    public native Object jObject();

    public native NString description();
    public native long hash();
    public native boolean isEqual(NObject object);
}
