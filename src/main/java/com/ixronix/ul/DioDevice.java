package com.ixronix.ul;

/**
 * The digital I/O subsystem of a device, as DaqDevice.getDioDev returns it.
 */
public class DioDevice {

    private final Dio_Module mDioModule;

    DioDevice(Dio_Module dioModule) {
        mDioModule = dioModule;
    }

    public void stopBackground(ScanDirection direction) throws ULException {
        mDioModule.daqDev().checkConnection();
        mDioModule.stopBackground(direction);
    }
}
