package com.ixronix.ul;

/**
 * Events a device can raise.
 */
public enum DaqEventType {
    ON_DATA_AVAILABLE,
    ON_END_OF_INPUT_SCAN,
    ON_INPUT_SCAN_ERROR,
    ON_END_OF_OUTPUT_SCAN,
    ON_OUTPUT_SCAN_ERROR
}
