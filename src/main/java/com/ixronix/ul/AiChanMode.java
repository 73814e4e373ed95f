package com.ixronix.ul;

/**
 * Input channel modes.
 */
public enum AiChanMode {
    SINGLE_ENDED,
    DIFFERENTIAL
}
