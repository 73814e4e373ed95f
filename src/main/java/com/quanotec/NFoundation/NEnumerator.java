/*
 * Base enumerator with a native nextObject, extended by the dictionary and attributed-string
 * enumerators.
 */
package com.quanotec.NFoundation;

/**
 * NEnumerator is current enumerator.
 */
public class NEnumerator extends NObject {
    public NEnumerator(NObjectNonExistent t) {
        super(t);
    }

    public native NObject nextObject();
}
