/*
 * Maps each memory region to its start address, size and access; adding a region again replaces
 * its earlier entry.
 */
package com.ixronix.ul;

import java.util.Collection;
import java.util.EnumMap;

/**
 * The memory regions a device declares.
 */
class MemInfo {

    private final EnumMap<MemoryRegion, MemRegionInfo> mRegions = new EnumMap<>(MemoryRegion.class);

    void addMemRegion(MemoryRegion region, long address, long size, MemAccessType accessType) {
        mRegions.put(region, new MemRegionInfo(address, size, accessType));
    }

    Collection<MemoryRegion> getMemRegions() {
        // A live view of the keys in MemoryRegion order; getMemRegionInfo returns null for a
        // region that was never added.
        return mRegions.keySet();
    }

    MemRegionInfo getMemRegionInfo(MemoryRegion region) {
        return mRegions.get(region);
    }
}
