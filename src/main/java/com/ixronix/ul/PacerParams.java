package com.ixronix.ul;

/**
 * Pacer setting of the USB-7202/7204: a prescaler index and a 16-bit period.
 */
class PacerParams {
    int prescale_index;
    int period;
}
