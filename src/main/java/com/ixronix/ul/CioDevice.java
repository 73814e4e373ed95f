package com.ixronix.ul;

/**
 * The counter subsystem of a device, as DaqDevice.getCioDev returns it.
 */
public class CioDevice {

    private final Cio_Module mCioModule;

    CioDevice(Cio_Module cioModule) {
        mCioModule = cioModule;
    }

    public void stopBackground() throws ULException {
        mCioModule.daqDev().checkConnection();
        mCioModule.stopBackground();
    }
}
