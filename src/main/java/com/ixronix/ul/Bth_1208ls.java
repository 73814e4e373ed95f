/*
 * Sets up the device before it connects: the clock, the analog input module, the events it may
 * raise and three memory regions that all start at address 0 (256, 768 and 1024 bytes). Reading
 * the battery goes through query_async, so the scan thread stays off the link while that command
 * waits.
 */
package com.ixronix.ul;

import android.content.Context;

import java.nio.ByteBuffer;
import java.util.EnumSet;

/**
 * BTH-1208LS on its Bluetooth link (product id 283): 40 MHz clock, 8 single-ended or 4
 * differential 12-bit inputs, a battery read with command 0x47 (int16 millivolts).
 */
class Bth_1208ls extends BthDaqDevice {

    private static final byte CMD_BATTERY_VOLTAGE = 0x47;

    Bth_1208ls(DaqDeviceDescriptor descriptor, Context context) {
        super(descriptor, context);

        setClockFreq(40.0e6d);
        setAiModule(new Ai_Bth1208ls(this));
        setSupportedEventTypes(EnumSet.of(DaqEventType.ON_DATA_AVAILABLE,
                DaqEventType.ON_END_OF_INPUT_SCAN, DaqEventType.ON_INPUT_SCAN_ERROR));

        addMemRegion(MemoryRegion.USER, 0x00L, 0x100L, MemAccessType.READ_WRITE);
        addMemRegion(MemoryRegion.CAL, 0x00L, 0x300L, MemAccessType.READ);
        addMemRegion(MemoryRegion.SETTINGS, 0x00L, 0x400L, MemAccessType.READ);
    }

    @Override
    double readBatteryVoltage() throws ULException {
        checkConnection();
        ByteBuffer buffer = DaqDevice.createByteBuffer(2);
        // With resend command 0 there is only one attempt, so a lost reply ends in DEADDEV after
        // 1000 ms.
        ErrorInfo errInfo = query_async(CMD_BATTERY_VOLTAGE, null, buffer, null, 1000, (byte) 0);
        if (errInfo != ErrorInfo.NOERROR)
            throw new ULException(getAppContext(), errInfo);
        // Converts millivolts to volts; for example, 3700 gives 3.7.
        return buffer.getShort(0) / 1000.0;
    }
}
