package com.ixronix.ul;

/**
 * One calibration pair: corrected = raw * slope + offset.
 */
class CalCoef {
    double slope = 1.0;
    double offset = 0.0;
}
