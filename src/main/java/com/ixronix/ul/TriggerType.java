package com.ixronix.ul;

/**
 * External trigger types.
 */
public enum TriggerType {
    TRIG_HIGH,
    TRIG_LOW,
    TRIG_POS_EDGE,
    TRIG_NEG_EDGE
}
