package com.ixronix.ul;

import com.ixronix.ul.debug.ULLog;

import java.nio.ByteBuffer;
import java.util.EnumSet;

/**
 * AO USB 1208HS class implementation.
 */
class Ao_Usb1208hs extends Ao_UsbModule
{
    /**
     * Using this flag to get output scan status.
     */
    private static final int UNDERRUN_BITMASK = 0x10;

    /**
     * Using this flag to get output scan status.
     */
    private static final int OUTPUTACTIVE_BITMASK = 0x08;

    /**
     * Using this flag to get output scan status.
     */
    private static final int OUTPUTDONE_BITMASK = 0x40;

    // ANALOG OUTPUT COMMADS
    private static final int CMD_AOUT = 0x18;

    // ANALOG OUTPUT SCAN COMMADS
    private static final int CMD_AOUTSTART = 0x1A;

    private static final int CMD_AOUTSTOP = 0x1B;

    private static final int CMD_AOUTSCAN_CLEARFIFO = 0x1C;

    private static final int FIFO_SIZE = 8192;

    private static final long MAX_PACER_PERIOD = 4294967295L;

    /**
     * Constructor.
     *
     * @param daqDevice
     * the daq device instance.
     * @param analogOutputCount
     * the number of analog output channels.
     */
    Ao_Usb1208hs(UsbDaqDevice daqDevice, int analogOutputCount)
    {
        super(daqDevice);
        // This is the slowest rate the pacer can reach with the largest 32-bit period. A 10 MHz
        // clock, for example, gives about 0.0023 S/s.
        double minPacerRate = daqDev().getClockFreq() / (double) MAX_PACER_PERIOD;

        EnumSet<AoScanOption> scanOptions =
                EnumSet.of(	AoScanOption.DEFAULTIO,
                            AoScanOption.CONTINUOUS,
                            AoScanOption.EXTTRIGGER,
                            AoScanOption.EXTCLOCK,
                            AoScanOption.BLOCKIO,
                            AoScanOption.SINGLEIO,
                            AoScanOption.RETRIGGER,
                            AoScanOption.NOCALIBRATEDATA);
        setScanOptions(scanOptions);

        hasPacer(true);

        setTotalNumChans(analogOutputCount);
        addChanType(0, analogOutputCount - 1, AoChanType.VOLTAGE);

        // set resolution (12-bit)
        setResolution(12);

        // set min and max pacer rate
        setMinScanRate(minPacerRate); // clock frequency / maximum pacer period
        setMaxScanRate(1000000); // 1 Mhz

        // set max throughput
        setMaxThroughput(1000000 * analogOutputCount);

        // set the maximum FIFO size
        setFifoSize(FIFO_SIZE);

        // set the sample size
        setSampleSize(Short.SIZE / Byte.SIZE);

        // set supported ranges
        addRange(Range.BIP10VOLTS);

        // set supported units
        setUnits(EnumSet.of(AoUnit.VOLTS, AoUnit.COUNTS));

        // set supported trigger types
        setTriggerTypes(EnumSet.of( TriggerType.TRIG_HIGH,
                                    TriggerType.TRIG_LOW,
                                    TriggerType.TRIG_POS_EDGE,
                                    TriggerType.TRIG_NEG_EDGE));

        // set number of cal coefficients
        setCalCoefCount(analogOutputCount);

        // set calibration coefficients start address
        setCalCoefsStartAddr(0x0000_4080);

        // These are the status bits this device reports for an output scan. The base class uses
        // them to detect underrun, activity and completion.
        setUnderrunBitMask(UNDERRUN_BITMASK);
        setOutputActiveBitMask(OUTPUTACTIVE_BITMASK);
        setOutputDoneBitMask(OUTPUTDONE_BITMASK);
    }

    /* (non-Javadoc)
     * @see com.ixronix.ul.Ao_UsbModule#initialize()
     */
    @Override
    void initialize()
    {
        // load device mDacCoefficient array values can be used to compute data values
        try
        {
            loadDacCoefficients();
        }
        catch(ULException e)
        {
            // A failure to load the DAC coefficients is only printed; initialize itself never
            // throws.
            e.printStackTrace();
        }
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
     * @see com.ixronix.ul.Ao_UsbModule#aOutScan(int, int, com.ixronix.ul.Range, int, double, java.util.EnumSet, com.ixronix.ul.AoUnit, double[][])
     */
    @Override
    double aOutScan(int lowChan, int highChan, Range range, int numPoints, double rate, EnumSet<AoScanOption> options, AoUnit unit, double[][] dataBuffers) throws ULException
    {
        ErrorInfo eInfo = ErrorInfo.NOERROR;
        if (!daqDev().isFpgaLoaded(eInfo))
        {
            // set eInfo to NOFPGA only if isFpgaLoaded did not just set it to something else.
            if (eInfo == ErrorInfo.NOERROR)
                eInfo = ErrorInfo.NOFPGA;
            throw new ULException(getAppContext(), eInfo);
        }

        setTransferMode(options, rate);

        // Channels are contiguous, so lowChan 0 to highChan 1 gives 2.
        final int numChans = highChan - lowChan + 1;
        final int stageSize = calcStageSize(rate, numChans, numPoints);
        CalCoef[] calCoefs = getScanCalCoefs(lowChan, highChan, range, options, unit);

        // create and initialize the configuration info array, sent with the start command
        ByteBuffer infoArray = scanConfigArray(lowChan, highChan, numPoints, rate, options);

        // clear the FIFO on the device
        ErrorInfo errInfo = daqDev().send(CMD_AOUTSCAN_CLEARFIFO, 0, 0, null, 0, 1000);

        // Transfers are set up only after the FIFO clear succeeds. The start command goes last, so
        // the output transfers are already initialized when the device starts.
        if (errInfo == ErrorInfo.NOERROR)
        {
            // don't clear the transfer errors until the FIFO is cleared
            mTransferErrInfo = ErrorInfo.NOERROR;

            // setup transfers
            daqDev().mTransferOut.setScanInfo(numChans, numPoints, getSampleSize(), getResolution(),
                                                            options, calCoefs, unit, dataBuffers);
            daqDev().mTransferOut.initializeTransfers(stageSize);

            // send start scan command
            errInfo = daqDev().send(CMD_AOUTSTART, 0, 0, infoArray.array(), infoArray.limit(), 1000);
        }

        // If either the FIFO clear or the start command fails, the scan is stopped before throwing
        // so no transfers keep running.
        if (errInfo != ErrorInfo.NOERROR)
        {
            stopBackground();
            throw new ULException(getAppContext(), errInfo);
        }

        // mark the scan as running
        setScanState(1);
        // The scan is marked running, and status polling begins, only after the device has
        // accepted the start command.
        startStatusTimer();

        // This is the rate that calcPacerPeriod stored while building the config array.
        return actualScanRate();
    }

    /* (non-Javadoc)
     * @see com.ixronix.ul.Ao_UsbModule#stopBackground()
     */
    @Override
    void stopBackground() throws ULException
    {
        ErrorInfo eInfo = ErrorInfo.NOERROR;

        // The status timer is cancelled first so it stops polling while the scan is torn down.
        if (mStatusTimer != null)
            mStatusTimer.cancel();

        // stop resubmitting requests
        daqDev().mTransferOut.stopResubmitingRequests();

        // Without a loaded FPGA no stop command is sent, but base-class cleanup still runs before
        // the exception.
        if (!daqDev().isFpgaLoaded(eInfo))
        {
            // set eInfo to NOFPGA only if isFpgaLoaded did not just set it to something else.
            if (eInfo == ErrorInfo.NOERROR)
                eInfo = ErrorInfo.NOFPGA;
            super.stopBackground();
            throw new ULException(getAppContext(), eInfo);
        }

        // send the stop command
        ErrorInfo errInfo = daqDev().send(CMD_AOUTSTOP, 0, 0, null, 0, 1000);
        ULLog.d("-----", "NumOfRequestPending = " + daqDev().mTransferOut.getNumberOfRequestsPending());
        // flush the FIFO
        if (daqDev().mTransferOut.getNumberOfRequestsPending() > 0)
        {
            // Repeats the FIFO clear about once a millisecond until no output request is pending.
            // It stops early if a clear command fails, so a failing device does not keep the loop
            // running.
            while ((daqDev().mTransferOut.getNumberOfRequestsPending() > 0) && (errInfo == ErrorInfo.NOERROR))
            {
                try
                {
                    Thread.sleep(1);
                } catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                ULLog.d("2-----", "NumOfRequestPending = " + daqDev().mTransferOut.getNumberOfRequestsPending());

                // clear the the FIFO on the device
                errInfo = daqDev().send(CMD_AOUTSCAN_CLEARFIFO, 0, 0, null, 0, 1000);
            }
        }

        // Base-class cleanup runs on this path and on the FPGA failure path above.
        super.stopBackground();
    }

    /* (non-Javadoc)
     * @see com.ixronix.ul.Ao_UsbModule#setTrigger(int, com.ixronix.ul.TriggerType, double, double, com.ixronix.ul.ThresholdUnit, long)
     */
    @Override
    synchronized void setTrigger(int trigChan, TriggerType type, double lowThreshold, double highThreshold, ThresholdUnit unit, long reserved) throws ULException
    {
        // Output scans share the analog input module's trigger settings, so the trigger is
        // configured there.
        daqDev().getAiModule().setTrigger(trigChan, type, lowThreshold, highThreshold, unit, reserved);
    }

    /**
     * CreateS and initializes the configuration info array.
     * @param lowChan
     * the starting channel for the scan.
     * @param highChan
     * the ending channel for the scan.
     * @param numPoints
     * the sample count per channel.
     * @param rate
     * the scan rate in samples per second.
     * @param options
     * the #AOutScanOption flags corresponding to the scan characteristics.
     */
    ByteBuffer scanConfigArray(int lowChan, int highChan, int numPoints, double rate, EnumSet<AoScanOption> options)
    {
        final ByteBuffer scanConfig = DaqDevice.createByteBuffer(13);

        int samplesPerChan = numPoints;
        long period = calcPacerPeriod(rate, options);
        byte optioncode = getOptionsCode(lowChan, highChan, options);
        int retrigcount = 0;

        // The retrigger count is sent only with RETRIGGER; otherwise it stays 0.
        if (options.contains(AoScanOption.RETRIGGER))
            retrigcount = getRetrigCount();

        // set the count as 0 if continuous scan
        if (options.contains(AoScanOption.CONTINUOUS))
            samplesPerChan = 0;

        // Layout of the 13-byte block: bytes 0-3 hold the sample count per channel, 4-7 the
        // retrigger count, 8-11 the pacer period and 12 the option code. Absolute puts leave the
        // position at 0, and the caller sends limit() bytes.
        scanConfig.putInt(0, samplesPerChan);
        scanConfig.putInt(4, retrigcount);
        // The cast keeps the low 32 bits, so the largest period, 4294967295, still goes out as the
        // four bytes 0xFFFFFFFF.
        scanConfig.putInt(8, (int)period);
        scanConfig.put(12, optioncode);

        return scanConfig;
    }

    /**
     * Calculates the period parameter to set the pacer rate.
     * @param rate
     * the scan rate in samples per second.
     * @param options
     * the #AOutScanOption flags corresponding to the desired scan characteristics.
     * @return
     * the rate paramater that sets the pacer rate.
     */
    long calcPacerPeriod(double rate, EnumSet<AoScanOption> options)
    {
        long period;

        // check if external rate is applied
        if (!options.contains(AoScanOption.EXTCLOCK))
        {
            double frequency = daqDev().getClockFreq();
            // Worked example: with a 10 MHz clock and 3 kHz requested, 10000000 / 3000 truncates
            // to 3333, the next step makes it 3332, and the actual rate is 10000000 / 3333, about
            // 3000.3 Hz.
            period = (long)(frequency / rate);

            // the pacer divides the clock by period + 1
            if (period > 0)
                --period;

            // Clamping bounds the slowest internal-clock rate at clock / (MAX_PACER_PERIOD + 1).
            if (period > MAX_PACER_PERIOD)
                period = MAX_PACER_PERIOD;

            double actualrate = frequency / (1 + period);
            setActualScanRate(actualrate);
        }
        else
        {
            // With an external clock the pacer period is unused and is sent as 0. The requested
            // rate is reported back unchanged as the actual rate.
            period = 0x00;
            setActualScanRate(rate);
        }

        return period;
    }

    /**
     * Gets the options code for the scan.
     * The enabled channel bitmask, with bit 4 set for external trigger,
     * bits 4 and 5 set for retrigger mode and bit 0 set for burst mode.
     *
     * @param lowChan
     * the starting channel for the scan.
     * @param highChan
     * the ending channel for the scan.
     * @param options
     * the #AOutScanOption flags corresponding to the desired scan characteristics.
     * @return
     * the options code in a single byte.
     */
    byte getOptionsCode(int lowChan, int highChan, EnumSet<AoScanOption> options)
    {
        byte chanmask = getChannelMask(lowChan, highChan);
        byte optcode = chanmask;

        // RETRIGGER sets bits 5 and 4 and takes precedence over EXTTRIGGER, which sets bit 4
        // alone. For example, channels 0-1 with RETRIGGER give 0x03 | 0x30 = 0x33.
        if (options.contains(AoScanOption.RETRIGGER))
            optcode |= 0x20 | 0x10;
        else if (options.contains(AoScanOption.EXTTRIGGER))
            optcode |= 0x10;

        if (options.contains(AoScanOption.BURSTMODE))
            optcode |= 0x1;

        return optcode;
    }

    /**
     * Gets the enabled channel bitmask.
     * bit set : enabled
     * bit clear : disabled.
     *
     * @param lowChan
     * the starting channel for the scan.
     * @param highChan
     * the ending channel for the scan.
     * @return
     * the channel bitmask.
     */
    byte getChannelMask(int lowChan, int highChan)
    {
        byte chanmask = 0x00;

        for (int chan = lowChan; chan <= highChan; ++chan)
        {
            // Channel n sets bit n, so lowChan 0 to highChan 1 gives 0x03.
            byte bitSet = (byte)(0x1 << chan);
            chanmask |= bitSet;
        }

        return chanmask;
    }

    /* (non-Javadoc)
     * @see com.ixronix.ul.Ao_UsbModule#getCalCoefIndex(int, com.ixronix.ul.Range)
     */
    @Override
    int getCalCoefIndex(int channel, Range range) throws ULException
    {
        // check for valid arguments
        check_GetCalCoefIndex_Args(channel, range);

        // There is one coefficient pair per channel and a single range, so the index is the
        // channel number.
        int index = 0;
        index = channel;

        return index;
    }
}
