package com.ixronix.ul;

import android.content.Context;

import java.util.EnumSet;

/**
 * USB-1208HS, -2AO and -4AO (product ids 196, 197, 198): 40 MHz clock, 13-bit inputs, 2 or 4 outputs on
 * the AO models, 2 counters. Calibration coefficients at 0x4000 (inputs) and 0x4080 (outputs).
 */
class Usb_1208hs extends UsbDaqDevice {

    Usb_1208hs(DaqDeviceDescriptor descriptor, Context context) {
        super(descriptor, context);

        setClockFreq(40.0e6d);
        setAiModule(new Ai_Usb1208hs(this));
        if (getProductId() == 197 || getProductId() == 198)
            setAoModule(new Ao_Usb1208hs(this, getProductId() == 197 ? 2 : 4));
        setCioModule(new Cio_Usb1208hs(this, 2));
        setSupportedEventTypes(EnumSet.of(DaqEventType.ON_DATA_AVAILABLE,
                DaqEventType.ON_END_OF_INPUT_SCAN, DaqEventType.ON_INPUT_SCAN_ERROR));
        if (hasAoDev())
            setSupportedEventTypes(EnumSet.of(DaqEventType.ON_END_OF_OUTPUT_SCAN, DaqEventType.ON_OUTPUT_SCAN_ERROR));

        addMemRegion(MemoryRegion.CAL, 0x4000L, 0x100L, MemAccessType.READ);
    }
}
