package com.ixronix.ul;

/**
 * Kinds of device memory.
 */
public enum MemoryType {
    EEPROM,
    FLASH
}
