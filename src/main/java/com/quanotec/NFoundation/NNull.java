/*
 * Native-backed null placeholder that is obtained through theNull() and has its own native hash
 * and isEqual.
 */
package com.quanotec.NFoundation;

/**
 * NNULL reflects a null value.
 */
public class NNull extends NObject {
    public NNull(NObjectNonExistent t) {
        super(t);
    }

    public static native NNull theNull();

    public native long hash();

    public native boolean isEqual(NObject object);
}
