/*
 * Hands the USB device base its clock, this model's input module and the three input-scan events,
 * then one read-only CAL region of 0x200 (512) bytes from address 0.
 */
package com.ixronix.ul;

import android.content.Context;

import java.util.EnumSet;

/**
 * USB-7202 (product id 242): 12 MHz clock with a prescaler, 8 single-ended 16-bit inputs.
 */
class Usb_7202 extends UsbDaqDevice {

    Usb_7202(DaqDeviceDescriptor descriptor, Context context) {
        super(descriptor, context);

        setClockFreq(12.0e6d);
        setAiModule(new Ai_Usb7202(this));
        setSupportedEventTypes(EnumSet.of(DaqEventType.ON_DATA_AVAILABLE,
                DaqEventType.ON_END_OF_INPUT_SCAN, DaqEventType.ON_INPUT_SCAN_ERROR));

        addMemRegion(MemoryRegion.CAL, 0x00L, 0x200L, MemAccessType.READ);
    }
}
