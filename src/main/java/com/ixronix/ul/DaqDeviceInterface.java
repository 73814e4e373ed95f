package com.ixronix.ul;

/**
 * How a device is attached.
 */
public enum DaqDeviceInterface {
    USB,
    ETHERNET,
    BLUETOOTH
}
