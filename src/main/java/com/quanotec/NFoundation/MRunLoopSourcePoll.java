package com.quanotec.NFoundation;

/**
 *  Pollable alternative stream processing model
 */
public interface MRunLoopSourcePoll extends MRunLoopSource {
    /**
     *  Polls the stream
     *  @param time time to wait until the operation returns
     *  @return result of the event or an error code
     */
    long pollEvents(long time);
    /**
     *  Callback notifying whether the runloop source has an event
     *  @param runLoopSource run loop source that has an event
     *  @param method a method that is called on the runLoopSource
     *  @param hasEvent true if the source has an event, false otherwise
     */
    void runLoopSourceHasEventCB(Object runLoopSource, String method, boolean hasEvent);
}
