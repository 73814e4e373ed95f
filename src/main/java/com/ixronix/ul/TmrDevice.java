package com.ixronix.ul;

/**
 * The timer subsystem of a device, as DaqDevice.getTmrDev returns it. No device here has one.
 */
public class TmrDevice {

    private final Tmr_Module mTmrModule;

    TmrDevice(Tmr_Module tmrModule) {
        mTmrModule = tmrModule;
    }
}
