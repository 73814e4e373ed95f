/*
 * Records a device's product id, which of five subsystems it has and its memory regions. Library
 * code fills it through the package-private setters and the overloaded boolean methods, and
 * callers query it through the public getters.
 */
package com.ixronix.ul;

/**
 * Fixed facts about a device: its product id, which subsystems it has and its memory regions.
 */
public class DaqDeviceInfo {

    private int mProductId;
    private boolean mHasAiDev;
    private boolean mHasAoDev;
    private boolean mHasDioDev;
    private boolean mHasCioDev;
    private boolean mHasTmrDev;
    private final MemInfo mMemInfo = new MemInfo();

    /**
     * The device argument is not kept, so every value comes from the setters; a flag that was
     * never set reads false, and the product id reads 0.
     */
    DaqDeviceInfo(DaqDevice daqDevice) {
    }

    void setProductId(int productId) {
        mProductId = productId;
    }

    public int getProductId() {
        return mProductId;
    }

    void hasAiDev(boolean hasAiDev) {
        mHasAiDev = hasAiDev;
    }

    void hasAoDev(boolean hasAoDev) {
        mHasAoDev = hasAoDev;
    }

    void hasDioDev(boolean hasDioDev) {
        mHasDioDev = hasDioDev;
    }

    void hasCioDev(boolean hasCioDev) {
        mHasCioDev = hasCioDev;
    }

    void hasTmrDev(boolean hasTmrDev) {
        mHasTmrDev = hasTmrDev;
    }

    public boolean hasAiDev() {
        return mHasAiDev;
    }

    public boolean hasAoDev() {
        return mHasAoDev;
    }

    public boolean hasDioDev() {
        return mHasDioDev;
    }

    public boolean hasCioDev() {
        return mHasCioDev;
    }

    public boolean hasTmrDev() {
        return mHasTmrDev;
    }

    /**
     * Returns the live MemInfo rather than a copy, so regions added through it are seen by every
     * later caller.
     */
    MemInfo getMemInfo() {
        return mMemInfo;
    }
}
