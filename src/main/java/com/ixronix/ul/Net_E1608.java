package com.ixronix.ul;

import android.content.Context;

import java.util.EnumSet;

/**
 * E-1608 (product id 303) on Ethernet: 80 MHz clock, 8 single-ended or 4 differential 16-bit
 * inputs. Memory commands (parameters: address u16, then count u16 or the data): 0x30 read CAL,
 * 0x32/0x33 read/write USER, 0x34/0x35 read/write SETTINGS, 0x36 read the configuration area,
 * where the 8-character serial number sits at 0.
 */
class Net_E1608 extends NetDaqDevice {

    private static final byte CMD_MEM_CAL_R = 0x30;
    private static final byte CMD_MEM_USER_R = 0x32;
    private static final byte CMD_MEM_USER_W = 0x33;
    private static final byte CMD_MEM_SETTINGS_R = 0x34;
    private static final byte CMD_MEM_SETTINGS_W = 0x35;
    private static final byte CMD_MEM_CONFIGS_R = 0x36;

    Net_E1608(DaqDeviceDescriptor descriptor, Context context) {
        super(descriptor, context);

        setCmd_Mem_Cal_R(CMD_MEM_CAL_R);
        setCmd_Mem_User_R(CMD_MEM_USER_R);
        setCmd_Mem_User_W(CMD_MEM_USER_W);
        setCmd_Mem_Settings_R(CMD_MEM_SETTINGS_R);
        setCmd_Mem_Settings_W(CMD_MEM_SETTINGS_W);
        setCmd_Mem_Configs_R(CMD_MEM_CONFIGS_R);
        setSerialNumAddr(0);

        setClockFreq(80.0e6d);
        setAiModule(new Ai_E1608(this));
        setSupportedEventTypes(EnumSet.of(DaqEventType.ON_DATA_AVAILABLE,
                DaqEventType.ON_END_OF_INPUT_SCAN, DaqEventType.ON_INPUT_SCAN_ERROR));

        addMemRegion(MemoryRegion.CAL, 0x000L, 0x100L, MemAccessType.READ);
        addMemRegion(MemoryRegion.USER, 0x000L, 0x400L, MemAccessType.READ_WRITE);
        addMemRegion(MemoryRegion.SETTINGS, 0x00L, 0x20L, MemAccessType.READ_WRITE);
    }
}
