package com.ixronix.ul;

import android.content.Context;

import java.util.EnumSet;

/**
 * USB-1208FS-PLUS and USB-1408FS-PLUS (product ids 232, 233): 40 MHz clock, 8 single-ended or 4
 * differential inputs. Memory is addressed per request, as on the USB-BTH-1208LS.
 */
class Usb_1208fs_Plus extends UsbDaqDevice {

    Usb_1208fs_Plus(DaqDeviceDescriptor descriptor, Context context) {
        super(descriptor, context);

        setClockFreq(40.0e6d);
        setAiModule(new Ai_Usb1208fs_Plus(this));
        setSupportedEventTypes(EnumSet.of(DaqEventType.ON_DATA_AVAILABLE,
                DaqEventType.ON_END_OF_INPUT_SCAN, DaqEventType.ON_INPUT_SCAN_ERROR));

        setMultiCmdMem(true);

        addMemRegion(MemoryRegion.USER, 0x00L, 0x100L, MemAccessType.READ_WRITE);

        addMemRegion(MemoryRegion.CAL, 0x00L, 0x300L, MemAccessType.READ);
    }
}
