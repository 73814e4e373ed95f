package com.ixronix.ul;

/**
 * Receives a bulk request that the transfer thread got back from the device.
 */
interface RequestCompletion {
    void RequestCompletionRoutine(McUsbRequest request);
}
