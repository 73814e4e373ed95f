package com.ixronix.ul;

/**
 * Kinds of analog input channels.
 */
public enum AiChanType {
    VOLTAGE
}
