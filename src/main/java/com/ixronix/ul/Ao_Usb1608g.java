package com.ixronix.ul;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;
import java.util.EnumSet;

/**
 * AO USB 1608G class implementation.
 */
class Ao_Usb1608g extends Ao_Usb1208hs
{
    private static final int FIFO_SIZE = 4096;

    // EEPROM
    private static final int CAL_DATE_SIZE = 12;  // bytes

    private static final int CAL_POINT_COUNT = 2; // low and high end of range

    private static final float MIN_SLOPE = 0.9f;

    private static final float MAX_SLOPE = 1.2f;

    private static final int MIN_OFFSET = -10000;

    private static final int MAX_OFFSET = 10000;

    /**
     * Constructor.
     *
     * @param daqDevice
     * the daq device instance.
     * @param analogOutputCount
     * the number of analog output channels.
     */
    Ao_Usb1608g(UsbDaqDevice daqDevice, int analogOutputCount)
    {
        // Scan, trigger and status handling come from the USB-1208HS class. This constructor
        // overrides only the 16-bit resolution, the 500 kHz rate, the FIFO size and the
        // calibration addresses. The minimum rate set by the superclass is kept.
        super(daqDevice, analogOutputCount);

        // set resolution
        setResolution(16);

        // set max pacer rate
        setMaxScanRate(500000);     // 500 kHz

        // set max throughput
        setMaxThroughput(500000 * analogOutputCount);

        // set the maximum FIFO size
        setFifoSize(FIFO_SIZE);

        // set number of cal coefficients
        setCalCoefCount(analogOutputCount);

        setCalCoefsStartAddr(0x0000_7080);

        setCalDateAddr(0x0000_70A4);
    }

    /* (non-Javadoc)
     * @see com.ixronix.ul.Ao_UsbModule#calibrate()
     */
    @Override
    void calibrate() throws ULException
    {
        // Calibration drives the DACs and runs an analog input scan, so it is refused while a scan
        // is running.
        if (daqDev().isScanRunning())
            throw new ULException(getAppContext(), ErrorInfo.ALREADYACTIVE);

        try
        {
            // Channels are calibrated in order, and the date is stored only after every channel
            // succeeds.
            for (int chan = 0; chan < getTotalNumChans(); ++chan)
                calDac(chan);

            storeCalDate();
        }
        catch (ULException e)
        {
            // On any failure the A/D leaves calibration mode and output calibration is switched
            // back on before the exception propagates.
            daqDev().getAiModule().enableCalMode(false);
            disableAOutCal(false);
            throw e;
        }
    }

    /**
     * Calibrates a single DAC.
     *
     * @param chan
     * the desired DAC.
     */
    void calDac(int chan) throws ULException
    {
        ErrorInfo eInfo = ErrorInfo.NOERROR;
        int sCount = 100;
        final double[][] dataBuffer = new double[1][sCount];
        double rate = 10000;
        EnumSet<AiScanOption> options = EnumSet.of(AiScanOption.DEFAULTIO );
        // The two calibration points sit near the low and high ends of the 16-bit count range.
        double[] s_desired = {500, 65000};
        double[] s_avgerage = new double[CAL_POINT_COUNT];
        double s_sum_desired = 0;
        double s_sum_avg = 0;
        double s_average_sqr = 0;
        double m_slope = 0;
        double m;
        double b;
        float mValue;
        float bValue;

        // disable the output calibration and put the A/D in calibration mode
        disableAOutCal(true);
        // Output calibration is switched off first so raw counts reach the DAC, then the A/D
        // enters calibration mode to read them back.
        daqDev().getAiModule().enableCalMode(true);

        // calibration mux input that reads back this DAC
        int calinchan = chan + 9;

        // set the channel of the mux that inputs the calibration source
        daqDev().setCalOutput(calinchan);

        // get the scan average for each cal point
        int i;

        for (i = 0; i < CAL_POINT_COUNT; ++i)
        {
            aOut(chan, Range.BIP10VOLTS, AoUnit.COUNTS, s_desired[i]);

            // kill a bit of time
            try { Thread.sleep(500);} catch (InterruptedException e) { e.printStackTrace();}

            // start scan
            daqDev().getAiModule().check_AInScan_Args(0, 0, AiChanMode.SINGLE_ENDED,
            	    				Range.BIP10VOLTS, sCount, rate, options, dataBuffer);

            // Takes 100 samples at 10 kHz, about 10 ms of data, for each calibration point.
            daqDev().getAiModule().aInScan(0, 0, AiChanMode.SINGLE_ENDED,
	    			Range.BIP10VOLTS, sCount, rate, options, AiUnit.COUNTS, dataBuffer);

            // wait for the scan to complete
            Status scanStatus;

            // Polls until the scan leaves the running state (status 1). The scan is then stopped
            // and its error checked before averaging.
            do
            {
                scanStatus = daqDev().getAiModule().getStatus();
            } while (scanStatus.currentStatus == 1);

            daqDev().getAiModule().stopBackground();

            if (scanStatus.errorInfo != ErrorInfo.NOERROR)
                throw new ULException(getAppContext(), scanStatus.errorInfo);

            // average the values
            s_avgerage[i] = 0;

            for (int j = 0; j < sCount; ++j)
                s_avgerage[i] += dataBuffer[0][j];

            s_avgerage[i] /= sCount;
        }

        // now compute the coeffs
        for (i = 0; i < CAL_POINT_COUNT; ++i)
        {
            s_sum_desired += s_desired[i];
            s_sum_avg += s_avgerage[i];
            s_average_sqr += (s_avgerage[i] * s_avgerage[i]);
            m_slope += (s_avgerage[i] * s_desired[i]);
        }

        // This is a least-squares line mapping measured averages to desired counts. Averages of
        // 510 and 65010 against 500 and 65000 give a slope of about 1 and an offset of about -10.
        m = (CAL_POINT_COUNT * m_slope - s_sum_avg * s_sum_desired) / (CAL_POINT_COUNT * s_average_sqr - s_sum_avg * s_sum_avg);
        b = (s_sum_desired - m * s_sum_avg) / CAL_POINT_COUNT;

        // perform a sanity test
        if (m < MIN_SLOPE)
            eInfo = ErrorInfo.MINSLOPEVALREACHED;
        else if (m > MAX_SLOPE)
            eInfo = ErrorInfo.MAXSLOPEVALREACHED;

        // The slope must lie in 0.9-1.2 and the offset within ±10000 counts. The offset test runs
        // second, so when both fail the offset error is reported.
        if (b < MIN_OFFSET)
            eInfo = ErrorInfo.MINOFFSETVALREACHED;
        else if (b > MAX_OFFSET)
            eInfo = ErrorInfo.MAXOFFSETVALREACHED;

        if (eInfo != ErrorInfo.NOERROR)
            throw new ULException(getAppContext(),eInfo);

        // send calibration constants to the device
        mValue = (float)m;
        bValue = (float)b;

        // Coefficients are written only when both tests pass.
        storeCalCoefs(chan, null, mValue, bValue);

        // reload the calibration coefficients
        reloadCalCoefs();

        // disable the A/D calibration mode and auto calibration
        daqDev().getAiModule().enableCalMode(false);
        disableAOutCal(false);
    }

    /**
     * Store the calibration coefficients in the onboard EEPROM.
     *
     * @param chan
     * the calibrated channel.
     * @param range
     * the calibrated range.
     * @param slope
     * the slope coefficient.
     * @param offset
     * the offset coefficient.
     */
    void storeCalCoefs(int chan, Range range, float slope, float offset) throws ULException
    {
        // On this device the index equals the channel, so channel n's pair lands at the start
        // address + 8n. Channel 1, for example, lands at 0x7088.
        int index = getCalCoefIndex(chan, range);

        // write the access code
        int code = daqDev().getMemUnlockCode();
        ByteBuffer codeBuffer = DaqDevice.createByteBuffer(Short.SIZE / Byte.SIZE);
        codeBuffer.putShort((short)code);

        int memUnlockAddr = daqDev().getMemUnlockAddr();
        // Writing the unlock code opens the EEPROM calibration region, and the zero written at the
        // end locks it again.
        daqDev().memWrite(MemoryType.EEPROM, MemoryRegion.CAL, memUnlockAddr, codeBuffer, codeBuffer.capacity());

        // write the coefficients
        ByteBuffer calBuffer = DaqDevice.createByteBuffer(2 * (Float.SIZE / Byte.SIZE));
        // The slope comes first, then the offset, 4 bytes each.
        calBuffer.putFloat(slope);
        calBuffer.putFloat(offset);

        int addr = getCalCoefsStartAddr() + index * (2 * (Float.SIZE / Byte.SIZE));
        daqDev().memWrite(MemoryType.EEPROM, MemoryRegion.CAL, addr, calBuffer, calBuffer.capacity());

        // lockout the calibration memory
        ByteBuffer lockBuffer = DaqDevice.createByteBuffer(Short.SIZE / Byte.SIZE);
        lockBuffer.putShort((short)0);

        daqDev().memWrite(MemoryType.EEPROM, MemoryRegion.CAL, memUnlockAddr, lockBuffer, lockBuffer.capacity());
    }

    /**
     * Store the current date in the onboard EEPROM.
     */
    void storeCalDate() throws ULException
    {
        //	unlock the calibration memory for writing
        int code = daqDev().getMemUnlockCode();
        ByteBuffer codeBuffer = DaqDevice.createByteBuffer(Short.SIZE / Byte.SIZE);
        codeBuffer.putShort((short)code);

        int memUnlockAddr = daqDev().getMemUnlockAddr();
        daqDev().memWrite(MemoryType.EEPROM, MemoryRegion.CAL, memUnlockAddr, codeBuffer, codeBuffer.capacity());

        // set the calibration date to now
        Date currentDate = new Date();

        ByteBuffer dateBuffer = ByteBuffer.allocate(CAL_DATE_SIZE);
        dateBuffer.order(ByteOrder.BIG_ENDIAN);

        int addr = getCalDateAddr();

        // The date is stored as six big-endian shorts in 12 bytes: year, month 1-12, day, hour,
        // minute, second. Date counts years from 1900 and months from 0, hence the adjustments
        // here.
        dateBuffer.putShort((short)(currentDate.getYear() + 1900));
        dateBuffer.putShort((short)(currentDate.getMonth() + 1));
        dateBuffer.putShort((short)currentDate.getDate());
        dateBuffer.putShort((short)currentDate.getHours());
        dateBuffer.putShort((short)currentDate.getMinutes());
        dateBuffer.putShort((short)currentDate.getSeconds());

        daqDev().memWrite(MemoryType.EEPROM, MemoryRegion.CAL, addr, dateBuffer, dateBuffer.capacity());

        // lockout the calibration memory
        ByteBuffer lockBuffer = DaqDevice.createByteBuffer(Short.SIZE / Byte.SIZE);
        lockBuffer.putShort((short)0);

        daqDev().memWrite(MemoryType.EEPROM, MemoryRegion.CAL, memUnlockAddr, lockBuffer, lockBuffer.capacity());
    }

    /* (non-Javadoc)
     * @see com.ixronix.ul.Ao_UsbModule#getCalDate()
     */
    @Override
    Date getCalDate() throws ULException
    {
        // read the date data from EEPROM
        ByteBuffer dateBuffer = ByteBuffer.allocate(CAL_DATE_SIZE);
        dateBuffer.order(ByteOrder.BIG_ENDIAN);

        int addr = getCalDateAddr();
        daqDev().memRead(MemoryType.EEPROM, MemoryRegion.CAL, addr, dateBuffer, dateBuffer.capacity());

        ((Buffer) dateBuffer).rewind();

        // The year is read unsigned and the other fields as signed shorts. The relative reads
        // start at byte 0 after the rewind and reverse the layout written by storeCalDate.
        int year = dateBuffer.getShort() & 0xFFFF;
        int month = dateBuffer.getShort();
        int day = dateBuffer.getShort();
        int hour = dateBuffer.getShort();
        int min = dateBuffer.getShort();
        int sec = dateBuffer.getShort();

        // An unset or corrupt record is rejected with BADCALDATE rather than turned into a Date.
        if (!Utility.isCalDateValid(year, month, day, hour, min, sec))
            throw new ULException(getAppContext(), ErrorInfo.BADCALDATE);

        Date date = new Date(year - 1900, month - 1, day, hour, min, sec);
        return date;
    }

    /**
     * Reloads the the calibration coefficients for all channels.
     * Called by calDac after the new coefficients are stored.
     */
    void reloadCalCoefs() throws ULException
    {
        loadDacCoefficients(); // reload calibration coefficients used for converting data values to counts
    }
}
