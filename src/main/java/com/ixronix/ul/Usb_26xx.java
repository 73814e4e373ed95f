package com.ixronix.ul;

import android.content.Context;

import java.util.EnumSet;

/**
 * USB-2623, -2627, -2633, -2637 and their -MR models (product ids 280, 281, 288-290, 292-294): 64 MHz
 * clock, 16 or 64 single-ended 16-bit inputs. Calibration data at 0x7500.
 */
class Usb_26xx extends UsbDaqDevice {

    Usb_26xx(DaqDeviceDescriptor descriptor, Context context) {
        super(descriptor, context);

        setClockFreq(64.0e6d);
        setAiModule(new Ai_Usb26xx(this));
        setSupportedEventTypes(EnumSet.of(DaqEventType.ON_DATA_AVAILABLE,
                DaqEventType.ON_END_OF_INPUT_SCAN, DaqEventType.ON_INPUT_SCAN_ERROR));

        addMemRegion(MemoryRegion.CAL, 0x7500L, 0x100L, MemAccessType.READ);
    }
}
