package com.ixronix.ul;

/**
 * Digital I/O of the USB-BTH-1208LS.
 */
class Dio_UsbBth1208ls extends Dio_Module {

    Dio_UsbBth1208ls(UsbDaqDevice daqDevice) {
        super(daqDevice);
    }
}
