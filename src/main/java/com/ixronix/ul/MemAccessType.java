package com.ixronix.ul;

/**
 * Access allowed to a memory region.
 */
public enum MemAccessType {
    READ,
    WRITE,
    READ_WRITE
}
