/*
 * Adds a native perform call to NSelectorBase and keeps no Java state.
 */
package com.quanotec.NFoundation;

public class NSelector extends NSelectorBase {
    public NSelector(NObjectNonExistent nonExistent) {
        super(nonExistent);
    }
    public native void perform ();
}
