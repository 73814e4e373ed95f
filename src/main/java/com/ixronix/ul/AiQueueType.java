package com.ixronix.ul;

/**
 * What an analog input queue element may set.
 */
public enum AiQueueType {
    CHANNEL,
    GAIN
}
