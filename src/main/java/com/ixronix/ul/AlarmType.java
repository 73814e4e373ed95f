package com.ixronix.ul;

/**
 * Conditions that drive an analog output to its alarm value.
 */
public enum AlarmType {
    BLUETOOTH_CONNECTION
}
