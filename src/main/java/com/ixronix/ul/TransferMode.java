package com.ixronix.ul;

/**
 * How a USB scan moves its data: one scan per packet, or full packets.
 */
enum TransferMode {
    SINGLEIO,
    BLOCKIO
}
