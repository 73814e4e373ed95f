package com.quanotec.NFoundation;

/**
 *  Encapsulates a work that can be cancelled
 */
public interface MCancellable {
    /**
     *  Cancels the operation
     */
    void cancel();
}
