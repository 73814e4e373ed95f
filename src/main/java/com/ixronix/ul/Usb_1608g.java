package com.ixronix.ul;

import android.content.Context;

import java.util.EnumSet;

/**
 * USB-1608G, -1608GX and -1608GX-2AO (product ids 272-274 and 308-310): 64 MHz clock, 16-bit inputs,
 * 2 outputs on the -2AO model. Calibration data at 0x7000.
 */
class Usb_1608g extends UsbDaqDevice {

    Usb_1608g(DaqDeviceDescriptor descriptor, Context context) {
        super(descriptor, context);

        setClockFreq(64.0e6d);
        setAiModule(new Ai_Usb1608g(this));
        if (getProductId() == 274 || getProductId() == 310)
            setAoModule(new Ao_Usb1608g(this, 2));
        setSupportedEventTypes(EnumSet.of(DaqEventType.ON_DATA_AVAILABLE,
                DaqEventType.ON_END_OF_INPUT_SCAN, DaqEventType.ON_INPUT_SCAN_ERROR));
        if (hasAoDev())
            setSupportedEventTypes(EnumSet.of(DaqEventType.ON_END_OF_OUTPUT_SCAN, DaqEventType.ON_OUTPUT_SCAN_ERROR));

        addMemRegion(MemoryRegion.CAL, 0x7000L, 0x100L, MemAccessType.READ);
    }
}
