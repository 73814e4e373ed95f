package com.ixronix.ul;

/**
 * Digital I/O subsystem. No device here scans its digital lines, so both scan directions stay
 * idle.
 */
abstract class Dio_Module extends IO_Module {

    private final DioDevice mDioDevice;

    Dio_Module(DaqDevice daqDevice) {
        super(daqDevice);
        mDioDevice = new DioDevice(this);
    }

    DioDevice getDev() {
        return mDioDevice;
    }

    int getScanState(ScanDirection direction) {
        return 0;
    }

    void stopBackground(ScanDirection direction) throws ULException {
    }

    /** Puts the lines back as they were after the device lost its configuration. */
    void restore() {
    }
}
