/*
 * Each timer module builds its own TmrDevice at construction, and getDev hands back that same one.
 */
package com.ixronix.ul;

/**
 * Timer subsystem.
 */
abstract class Tmr_Module extends IO_Module {

    private final TmrDevice mTmrDevice;

    Tmr_Module(DaqDevice daqDevice) {
        super(daqDevice);
        mTmrDevice = new TmrDevice(this);
    }

    TmrDevice getDev() {
        return mTmrDevice;
    }
}
