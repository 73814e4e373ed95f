/*
 * Stream type whose only member is a constructor that forwards to NObject.
 */
package com.quanotec.NFoundation;

public class NStream extends NObject {
    public NStream(NObjectNonExistent nonExistent) {
        super(nonExistent);
    }
}
