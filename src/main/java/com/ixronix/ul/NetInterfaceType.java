package com.ixronix.ul;

/**
 * Host network interfaces used to reach an Ethernet device.
 */
public enum NetInterfaceType {
    ETHERNET,
    WIFI,
    MOBILE
}
