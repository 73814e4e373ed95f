package com.ixronix.ul;

/**
 * Units of trigger thresholds. No device here uses thresholds, so callers pass null.
 */
public enum ThresholdUnit {
}
