package com.ixronix.ul;

/**
 * The status the modules build and return.
 */
class Status extends ScanStatus {
}
