package com.ixronix.ul;

/**
 * One element of an analog input queue: a channel with its own mode and range.
 */
public class AQueueElement {
    public int channel;
    public AiChanMode mode;
    public Range range;
}
