/*
 * Base of every subsystem module. It keeps the owning device, a scan state that other threads can
 * read, and figures that subclasses set and read: resolution, sample size, calibration addresses
 * and count, and the actual scan rate. initialize and reconfigure do nothing here, so a subclass
 * acts only where it overrides them. readCalCoefs reads a block of the device's EEPROM CAL region
 * through DaqDevice.memRead and splits it into slope and offset pairs.
 */
package com.ixronix.ul;

import android.content.Context;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Base of the subsystem modules of a device. Scan state 1 means a background scan runs, 0 idle.
 */
abstract class IO_Module {

    /**
     * Package-visible so that subclasses can reach the device directly as well as through daqDev.
     */
    DaqDevice mDaqDevice;

    /**
     * volatile so that a state written by one thread is seen by another thread calling
     * getScanState, without a lock.
     */
    private volatile int mScanState = 0;

    int mResolution;
    int mSampleSize;
    int mCalCoefCount;
    int mCalCoefsStartAddr;
    int mCalDateAddr;
    /**
     * 0.0 until setActualScanRate is called.
     */
    double mActualScanRate;

    IO_Module(DaqDevice daqDevice) {
        mDaqDevice = daqDevice;
    }

    DaqDevice daqDev() {
        return mDaqDevice;
    }

    Context getAppContext() {
        return mDaqDevice.getAppContext();
    }

    int getScanState() {
        return mScanState;
    }

    void setScanState(int scanState) {
        mScanState = scanState;
    }

    /** Runs once the device is connected. */
    void initialize() {
    }

    /** Runs when the device's I/O layout changes. */
    void reconfigure() {
    }

    /**
     * Reads count calibration coefficients, 8 bytes each (slope and offset as little-endian
     * floats), from the CAL region.
     */
    ArrayList<CalCoef> readCalCoefs(int startAddress, int count) throws ULException {
        // Example: a count of 4 asks for 32 bytes and yields 4 coefficients; a count of 0 asks for
        // 0 bytes and returns an empty list.
        int size = 8 * count;
        ByteBuffer buffer = DaqDevice.createByteBuffer(size);
        mDaqDevice.memRead(MemoryType.EEPROM, MemoryRegion.CAL, startAddress, buffer, size);
        // Puts the position back to 0 so the floats are read from the start of the buffer,
        // wherever memRead left the position.
        buffer.rewind();
        ArrayList<CalCoef> calCoefs = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            CalCoef calCoef = new CalCoef();
            calCoef.slope = buffer.getFloat();
            calCoef.offset = buffer.getFloat();
            calCoefs.add(calCoef);
        }
        return calCoefs;
    }

    void setResolution(int resolution) {
        mResolution = resolution;
    }

    int getResolution() {
        return mResolution;
    }

    void setSampleSize(int size) {
        mSampleSize = size;
    }

    int getSampleSize() {
        return mSampleSize;
    }

    void setCalCoefsStartAddr(int address) {
        mCalCoefsStartAddr = address;
    }

    int getCalCoefsStartAddr() {
        return mCalCoefsStartAddr;
    }

    void setCalDateAddr(int address) {
        mCalDateAddr = address;
    }

    int getCalDateAddr() {
        return mCalDateAddr;
    }

    void setCalCoefCount(int count) {
        mCalCoefCount = count;
    }

    int getCalCoefCount() {
        return mCalCoefCount;
    }

    void setActualScanRate(double rate) {
        mActualScanRate = rate;
    }

    double actualScanRate() {
        return mActualScanRate;
    }
}
