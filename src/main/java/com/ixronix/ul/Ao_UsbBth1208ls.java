package com.ixronix.ul;

import java.nio.ByteBuffer;
import java.util.EnumSet;

/**
 * AO USB BTH 1208LS class implementation.
 */
class Ao_UsbBth1208ls extends Ao_UsbModule
{
    // ANALOG OUTPUT COMMADS
    private static final int CMD_AOUT = 0x18;

    /**
     * Each alarm record is 5 bytes: an enable flag byte, then the normal and alarm outputs as
     * 2-byte counts. Channel 0's record starts at 3 and channel 1's at 8, directly after it.
     */
    private static final byte AOUT_ALARM_SETTINGS_SIZE = 5;

    private static final byte AOUT0_ALARM_SETTINGS_ADDR = 3;

    private static final byte AOUT1_ALARM_SETTINGS_ADDR = 8;

    /**
     * Constructor.
     *
     * @param daqDevice
     * the daq device instance.
     * @param analogOutputCount
     * the number of analog output channels.
     */
    Ao_UsbBth1208ls(UsbDaqDevice daqDevice, int analogOutputCount)
    {
        super(daqDevice);

        // This device has no pacer and no calibration coefficients, and it supports only the 0-2.5
        // V range.
        hasPacer(false);

        setTotalNumChans(analogOutputCount);
        addChanType(0, analogOutputCount - 1, AoChanType.VOLTAGE);

        // set resolution
        setResolution(12);

        // set the sample size
        setSampleSize(Short.SIZE / Byte.SIZE);

        // set the single ranges
        addRange(Range.UNI2PT5VOLTS);

        // set the units
        setUnits(EnumSet.of(AoUnit.VOLTS, AoUnit.COUNTS));

        // set supported trigger types
        setTriggerTypes(EnumSet.noneOf(TriggerType.class));

        setCalCoefCount(0);
    }

    /* (non-Javadoc)
     * @see com.ixronix.ul.Ao_UsbModule#initialize()
     */
	@Override
	void initialize()
	{
	}

	/* (non-Javadoc)
     * @see com.ixronix.ul.Ao_UsbModule#aOut(int, com.ixronix.ul.Range, com.ixronix.ul.AoUnit, double)
     */
    @Override
    void aOut(int channel, Range range, AoUnit unit, double dataValue) throws ULException
    {
        final ErrorInfo eInfo = ErrorInfo.NOERROR;

        check_AOut_Args(channel, range, unit, dataValue);

        int sdata = (int)calData(channel, range, dataValue, unit);

        //Send data
        final ErrorInfo errorInfo = daqDev().send(CMD_AOUT, sdata, channel, null, 0, 1000);

        if (errorInfo != ErrorInfo.NOERROR)
            throw new ULException(getAppContext(), errorInfo);
    }

    /* (non-Javadoc)
     * @see com.ixronix.ul.Ao_UsbModule#enableAlarm(int, com.ixronix.ul.AlarmType, com.ixronix.ul.AoAlarmSettings)
     */
    @Override
    void enableAlarm(int alarmChannel, AlarmType alarmType, AoAlarmSettings alarmSettings) throws ULException
    {
        // The connection is checked before any argument check or EEPROM access.
        daqDev().checkConnection();

        check_EnableAlarm_Args(alarmChannel, alarmType, alarmSettings, Range.UNI2PT5VOLTS);

        // Only the Bluetooth connection alarm is supported; any other type is rejected after the
        // argument checks.
        if (alarmType != AlarmType.BLUETOOTH_CONNECTION)
            throw new ULException(getAppContext(), ErrorInfo.BADALARMTYPE);

        // write settings to the device
        ByteBuffer buffer = DaqDevice.createByteBuffer(AOUT_ALARM_SETTINGS_SIZE);

        // write the alarm enable flag
        buffer.put((byte)1);

        // write normal state output
        double normalStateOutput = alarmSettings.normalStateOutput;
        double alarmStateOutput = alarmSettings.alarmStateOutput;

        // Outputs are stored as counts on the 0-2.5 V range, not in volts.
        normalStateOutput = fromEngUnits(normalStateOutput, Range.UNI2PT5VOLTS);
        alarmStateOutput = fromEngUnits(alarmStateOutput, Range.UNI2PT5VOLTS);

        buffer.putShort((short)normalStateOutput);

        // write alarm state output
        buffer.putShort((short)alarmStateOutput);

        // write settings to memory
        byte addr = AOUT0_ALARM_SETTINGS_ADDR;

        // Any channel other than 1 uses channel 0's address.
        if (alarmChannel == 1)
            addr = AOUT1_ALARM_SETTINGS_ADDR;

        // position() is 5 here, so the whole record is written.
        daqDev().memWrite(MemoryType.EEPROM, MemoryRegion.SETTINGS, addr, buffer, buffer.position());
    }

    /* (non-Javadoc)
     * @see com.ixronix.ul.Ao_UsbModule#disableAlarm(int, com.ixronix.ul.AlarmType)
     */
    @Override
    void disableAlarm(int alarmChannel, AlarmType alarmType) throws ULException
    {
        daqDev().checkConnection();

        check_GetAlarmSettings_Args(alarmChannel, alarmType);

        if (alarmType != AlarmType.BLUETOOTH_CONNECTION)
            throw new ULException(getAppContext(), ErrorInfo.BADALARMTYPE);

        // write settings to the device
        ByteBuffer buffer = DaqDevice.createByteBuffer(AOUT_ALARM_SETTINGS_SIZE);

        // write the alarm disable flag
        buffer.put((byte)0);

        // write settings to memory
        byte addr = AOUT0_ALARM_SETTINGS_ADDR;

        if (alarmChannel == 1)
            addr = AOUT1_ALARM_SETTINGS_ADDR;

        // position() is 1 here, so only the flag byte is written and the stored output values are
        // kept for a later enable.
        daqDev().memWrite(MemoryType.EEPROM, MemoryRegion.SETTINGS, addr, buffer, buffer.position());
    }

    /* (non-Javadoc)
     * @see com.ixronix.ul.Ao_UsbModule#getAlarmSettings(int, com.ixronix.ul.AlarmType)
     */
    @Override
    AoAlarmSettings getAlarmSettings(int alarmChannel, AlarmType alarmType) throws ULException
    {
        daqDev().checkConnection();

        check_GetAlarmSettings_Args(alarmChannel, alarmType);

        if (alarmType != AlarmType.BLUETOOTH_CONNECTION)
            throw new ULException(getAppContext(), ErrorInfo.BADALARMTYPE);

        // create an alarm settings object
        AoAlarmSettings alarmSettings = new AoAlarmSettings();

        ByteBuffer buffer = DaqDevice.createByteBuffer(AOUT_ALARM_SETTINGS_SIZE);

        byte addr = AOUT0_ALARM_SETTINGS_ADDR;

        if (alarmChannel == 1)
            addr = AOUT1_ALARM_SETTINGS_ADDR;

        daqDev().memRead(MemoryType.EEPROM, MemoryRegion.SETTINGS, addr, buffer, buffer.capacity());

        // get the normal state output setting
        double value = buffer.getShort(1);

        // get the alarm state output setting
        double value2 = buffer.getShort(3);

        // The shorts are read at absolute offsets 1 and 3, past the flag byte, then converted back
        // to volts.
        value = toEngUnits((long)value, Range.UNI2PT5VOLTS);
        value2 = toEngUnits((long)value2, Range.UNI2PT5VOLTS);

        alarmSettings.normalStateOutput = value;
        alarmSettings.alarmStateOutput = value2;

        return alarmSettings;
    }

    /* (non-Javadoc)
     * @see com.ixronix.ul.Ao_UsbModule#isAlarmEnabled(int, com.ixronix.ul.AlarmType)
     */
    @Override
    boolean isAlarmEnabled(int alarmChannel, AlarmType alarmType) throws ULException
    {
        boolean enabled = true;

        daqDev().checkConnection();

        check_GetAlarmSettings_Args(alarmChannel, alarmType);

        if (alarmType != AlarmType.BLUETOOTH_CONNECTION)
            throw new ULException(getAppContext(), ErrorInfo.BADALARMTYPE);

        ByteBuffer buffer = DaqDevice.createByteBuffer(1);

        byte addr = AOUT0_ALARM_SETTINGS_ADDR;

        if (alarmChannel == 1)
            addr = AOUT1_ALARM_SETTINGS_ADDR;

        daqDev().memRead(MemoryType.EEPROM, MemoryRegion.SETTINGS, addr, buffer, buffer.capacity());

        // Any nonzero flag counts as enabled.
        if (buffer.get(0) == 0)
            enabled = false;

        return enabled;
    }
}
