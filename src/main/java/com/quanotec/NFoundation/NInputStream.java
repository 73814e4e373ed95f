package com.quanotec.NFoundation;

/**
 * A read stream for reading bytes from.
 */
public class NInputStream extends NStream {

    public NInputStream(NObjectNonExistent t) {
        super(t);
    }

    /**
     * Creates a stream for reading data from a file
     * @param filePath path to the file
     * @return the stream to read from
     */
    public static native NInputStream inputStreamWithFile(NString filePath);

    /**
     * The delay is passed on each call here; pollReadWithReadTimeout takes none, and
     * setReadTimeout sets a stored one.
     */
    public native int pollReadWithTimeout(double delay);

    public native int pollReadWithReadTimeout();

    public native void setReadTimeout(double delay);

    public native void cancel();

    public native NData dataWithContents();

    public native long totalBytesRead();

    /**
     *  Runloop source for this stream
     *  @return run loop source with this stream
     */
    public native MRunLoopSource runLoopSource();

}
