package com.ixronix.ul;

/**
 * Units of analog output data.
 */
public enum AoUnit {
    VOLTS,
    COUNTS
}
