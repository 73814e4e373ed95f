package com.ixronix.ul;

/**
 * Conditions that can switch a device off.
 */
public enum AutoShutdownCriteria {
    BLUETOOTH_CONNECTION_LOST
}
