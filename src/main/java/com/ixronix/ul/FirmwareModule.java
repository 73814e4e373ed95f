package com.ixronix.ul;

/**
 * Parts of a device that carry their own firmware version.
 */
public enum FirmwareModule {
    MAIN,
    RADIO
}
