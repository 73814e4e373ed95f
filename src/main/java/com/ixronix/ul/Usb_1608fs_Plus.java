/*
 * Configures the shared USB device base for this model: its clock, its input module and the three
 * input-scan events, then two regions that both begin at address 0: 256 writable USER bytes and
 * 768 read-only CAL bytes.
 */
package com.ixronix.ul;

import android.content.Context;

import java.util.EnumSet;

/**
 * USB-1608FS-PLUS (product id 234): 40 MHz clock, 8 single-ended 16-bit inputs. Memory is addressed
 * per request.
 */
class Usb_1608fs_Plus extends UsbDaqDevice {

    Usb_1608fs_Plus(DaqDeviceDescriptor descriptor, Context context) {
        super(descriptor, context);

        setClockFreq(40.0e6d);
        setAiModule(new Ai_Usb1608fs_Plus(this));
        setSupportedEventTypes(EnumSet.of(DaqEventType.ON_DATA_AVAILABLE,
                DaqEventType.ON_END_OF_INPUT_SCAN, DaqEventType.ON_INPUT_SCAN_ERROR));

        setMultiCmdMem(true);

        addMemRegion(MemoryRegion.USER, 0x00L, 0x100L, MemAccessType.READ_WRITE);

        addMemRegion(MemoryRegion.CAL, 0x00L, 0x300L, MemAccessType.READ);
    }
}
