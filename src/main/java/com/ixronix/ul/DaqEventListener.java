package com.ixronix.ul;

/**
 * Receives the events enabled with DaqDevice.enableEvent, on the device's event thread. eventData
 * is the count of samples per channel moved when the event was raised.
 */
public interface DaqEventListener {
    void onDaqEvent(DaqDevice daqDevice, DaqEventType eventType, Object eventData, ErrorInfo errorInfo);
}
