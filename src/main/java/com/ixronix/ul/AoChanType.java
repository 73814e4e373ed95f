package com.ixronix.ul;

/**
 * Kinds of analog output channels.
 */
public enum AoChanType {
    VOLTAGE
}
