package com.ixronix.ul;

import android.content.Context;

import java.util.EnumSet;

/**
 * USB-7204 (product id 240): 12 MHz clock with a prescaler, 8 single-ended or 4 differential inputs.
 */
class Usb_7204 extends UsbDaqDevice {

    Usb_7204(DaqDeviceDescriptor descriptor, Context context) {
        super(descriptor, context);

        setClockFreq(12.0e6d);
        setAiModule(new Ai_Usb7204(this));
        setSupportedEventTypes(EnumSet.of(DaqEventType.ON_DATA_AVAILABLE,
                DaqEventType.ON_END_OF_INPUT_SCAN, DaqEventType.ON_INPUT_SCAN_ERROR));

        addMemRegion(MemoryRegion.CAL, 0x00L, 0x200L, MemAccessType.READ);
    }
}
