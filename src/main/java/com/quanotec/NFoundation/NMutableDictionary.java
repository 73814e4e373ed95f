/*
 * Mutable NDictionary, whose added members are native factories and native methods that add, set
 * and remove entries.
 */
package com.quanotec.NFoundation;

/**
 * NMutableDictionary is mutable dictionary.
 */
public class NMutableDictionary extends NDictionary {

    public NMutableDictionary(NObjectNonExistent t) {
        super(t);
    }

    public static native NMutableDictionary mutableDictionary();

    public static native NMutableDictionary mutableDictionaryWithObjectForKey(NObject object, NObject key);

    public static native NMutableDictionary mutableDictionaryWithCapacity(long capacity);

    public native void addEntriesFromDictionary(NDictionary otherDictionary);

    public native void removeAllObjects();

    public native void removeObjectForKey(NObject key);

    /**
     * Every setter here takes the value first and the key second, including setBoolForKey and
     * setIntegerForKey.
     */
    public native void setObjectForKey(NObject object, NObject key);

    public native void setValueForKey(NObject value, NObject key);

    public native void setBoolForKey(boolean value, NObject key);

    public native void setIntegerForKey(long value, NObject key);
}
