/*
 * Runnable built from a raw native pointer; run executes in native code.
 */
package com.quanotec.NFoundation;

public class NSelectorRunnable extends NObject implements Runnable {
    public NSelectorRunnable(long ptr) {
        super(ptr);
    }
    @Override
    public native void run();
}
