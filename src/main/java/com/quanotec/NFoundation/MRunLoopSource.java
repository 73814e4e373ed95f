package com.quanotec.NFoundation;

/**
 *  Alternative stream processing model
 */
public interface MRunLoopSource {
}
