package com.ixronix.ul;

/**
 * Options of an analog output scan.
 */
public enum AoScanOption {
    DEFAULTIO,
    SINGLEIO,
    BLOCKIO,
    CONTINUOUS,
    EXTCLOCK,
    EXTTRIGGER,
    RETRIGGER,
    BURSTMODE,
    NOCALIBRATEDATA
}
