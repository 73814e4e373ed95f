package com.ixronix.ul;

/**
 * Units of analog input data.
 */
public enum AiUnit {
    VOLTS,
    COUNTS
}
