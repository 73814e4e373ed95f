package com.quanotec.NFoundation;

/**
 * NAttributedStringEnumerator is current attribute string enumerator.
 */
public class NAttributedStringEnumerator extends NEnumerator {
    public NAttributedStringEnumerator(NObjectNonExistent t) {
        super(t);
    }

    /**
     * Redeclares nextObject so this class gets its own native binding.
     */
    public native NObject nextObject();
}
