package com.ixronix.ul;

/**
 * Conditions under which a device charges its battery.
 */
public enum ChargingCriteria {
    BLUETOOTH_CONNECTED
}
