/*
 * Native object with native retainTarget and releaseTarget calls; its constructor just forwards to
 * NObject.
 */
package com.quanotec.NFoundation;

public class NSelectorBase extends NObject {
    public NSelectorBase(NObjectNonExistent nonExistent) {
        super(nonExistent);
    }
    public native void retainTarget ();
    public native void releaseTarget ();
}
