/*
 * Each counter module creates and owns one CioDevice that forwards stop requests to it; the base
 * stop only marks the scan idle.
 */
package com.ixronix.ul;

/**
 * Counter subsystem.
 */
abstract class Cio_Module extends IO_Module {

    private final CioDevice mCioDevice;

    Cio_Module(DaqDevice daqDevice) {
        super(daqDevice);
        mCioDevice = new CioDevice(this);
    }

    CioDevice getDev() {
        return mCioDevice;
    }

    void stopBackground() throws ULException {
        setScanState(0);
    }
}
