package com.ixronix.ul;

/**
 * Start address, size in bytes and access of one memory region.
 */
class MemRegionInfo {
    MemAccessType mAccessType;
    long mAddress;
    long mSize;

    MemRegionInfo(long address, long size, MemAccessType accessType) {
        mAddress = address;
        mSize = size;
        mAccessType = accessType;
    }
}
