package com.ixronix.ul;

/**
 * Event counters of the USB-1208HS family and the USB-BTH-1208LS.
 */
class Cio_Usb1208hs extends Cio_Module {

    private final int mNumCounters;

    Cio_Usb1208hs(UsbDaqDevice daqDevice, int numCounters) {
        super(daqDevice);
        mNumCounters = numCounters;
    }
}
