package com.ixronix.ul;

/**
 * Direction of a scan.
 */
public enum ScanDirection {
    INPUT,
    OUTPUT
}
