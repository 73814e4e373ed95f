package com.quanotec.NFoundation;

/**
 * Enumerates a dictionary.
 * NDictionaryEnumerator is the current key or object enumerator.
 */
public class NDictionaryEnumerator extends NEnumerator {
    public NDictionaryEnumerator(NObjectNonExistent t) {
        super(t);
    }

    /**
     * Redeclares nextObject with this class's own native binding.
     */
    public native NObject nextObject();
}
