package com.ixronix.ul;

/**
 * Regions of device memory.
 */
public enum MemoryRegion {
    CAL,
    USER,
    SETTINGS
}
