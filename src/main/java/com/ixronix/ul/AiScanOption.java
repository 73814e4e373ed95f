package com.ixronix.ul;

/**
 * Options of an analog input scan.
 */
public enum AiScanOption {
    DEFAULTIO,
    SINGLEIO,
    BLOCKIO,
    BURSTIO,
    CONTINUOUS,
    EXTCLOCK,
    EXTTRIGGER,
    RETRIGGER,
    BURSTMODE,
    NOCALIBRATEDATA
}
