package com.ixronix.ul;

/**
 * Scaling of a range: offset is its lower limit and scale its span, both in volts.
 */
class EUScale {
    double offset;
    double scale;
}
