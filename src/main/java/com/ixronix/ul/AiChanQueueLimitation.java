package com.ixronix.ul;

/**
 * Rules a device puts on the channels of an analog input queue.
 */
public enum AiChanQueueLimitation {
    UNIQUE,
    ASCENDING
}
