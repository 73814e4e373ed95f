/*
 * Implements the analog input subsystem of a USB DAQ device with eight single-ended channels, for
 * both single reads and paced scans. The constructor records fixed capabilities, and initialize
 * loads the calibration coefficients that aIn and aInScan later look up through getCalCoefIndex.
 * aInScan sends the per-channel gain table, clears the device FIFO, hands the coefficients and
 * destination array to the shared transfer object, and only then sends the start command with a
 * 10-byte configuration. stopBackground halts host transfers and the device scan. If USB requests
 * are still pending, it polls device status and may run dummyScan to drain them while mAQueue is
 * temporarily detached.
 */
package com.ixronix.ul;

import com.ixronix.ul.debug.ULLog;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumSet;

class Ai_Usb1608fs_Plus_orig extends Ai_UsbModule
{
    /**
     * Construct a new Ai_Usb1608fs_Plus_orig object.
     *
     * @param daqDev  the DaqDevice from which the AI subsystem will be created
     */
    Ai_Usb1608fs_Plus_orig(UsbDaqDevice daqDev)
    {
        super(daqDev);

        hasPacer(true);
        setTotalNumChans(8);
        setNumChans(AiChanMode.SINGLE_ENDED, 8);
        setMaxScanRate(100000.0);
        setMaxThroughput(400000.0);
        setMaxBurstRate(100000);
        setMaxBurstThroughput(800000);
        setFifoSize(FIFO_SIZE);
        setSampleSize(2);
        // 64 slots cover every index getCalCoefIndex can produce: the largest is 8 * 5 + 7 = 47.
        setCalCoefCount(64);
        setCalCoefsStartAddr(0);
        setOverrunBitMask(OVERRUN_BITMASK);
    }

    @Override
    void initialize()
    {
        try
        {
            // A load failure is only printed, so initialize still returns normally.
            loadAdcCoefficients();
        }
        catch (ULException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Perform analog input
     *
     * @param channel  the input channel number
     * @param chanMode the input channel mode
     * @param range the gain range for the board
     * @param unit the units of the returned value
     *
     * @return the input value in the units requested
     *
     * @throws ULException
     */
    @Override
    public synchronized double aIn(final int channel, final AiChanMode chanMode, final Range range, final AiUnit unit)
            throws ULException
    {
        byte rangeCode;

        ErrorInfo errInfo = ErrorInfo.NOERROR;
        double data = 0.0;

        ErrorInfo queryInfo;

        ByteBuffer buf;

        // Valid channels are 0 to getNumChans(chanMode) - 1, which is 0 to 7 for SINGLE_ENDED.
        if ((channel < 0) || (channel >= getNumChans(chanMode)))
        {
            throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);
        }

        // An unsupported range throws BADRANGE here, before any USB traffic.
        rangeCode = (byte) mapRangeCode(range);

        if (errInfo == ErrorInfo.NOERROR)
        {
            buf = DaqDevice.createByteBuffer(2);

            // The channel goes in the value field and the range code in the index field; the
            // device returns one 2-byte sample within a 1000 ms timeout.
            queryInfo = daqDev().query(CMD_AIN, channel, rangeCode, buf.array(),
                    buf.limit(), 1000);

            // If the query fails, an exception is thrown.
            if (queryInfo == ErrorInfo.NOERROR)
            {
                // Masking turns the signed short into an unsigned count from 0 to 65535, so a raw
                // 0x8000 becomes 32768 rather than -32768.
                long rawData = (buf.getShort() & 0xffff);
                data = calData(channel, chanMode, range, rawData, unit);
            }
            else
            {
                throw new ULException(getAppContext(), queryInfo);
            }
        }

        return data;
    }

    @Override
    public synchronized double aInScan(final int lowChan, final int highChan,
                                       final AiChanMode chanMode,
                                       final Range range,
                                       final int samplesPerChan,
                                       final double rate, EnumSet<AiScanOption> scanOptions,
                                       AiUnit unit,
                                       double[][] data) throws ULException
    {
        byte rangeCode;
        int chanCount;
        byte chanMask = 0;

        long period;

        ErrorInfo errInfo = ErrorInfo.NOERROR;

        ByteBuffer scanCfg;

        setScanState(1);
        // The transfer mode chosen here from the options and rate is read back later to set the
        // xferMode bit.
        setTransferMode(scanOptions, rate);

        /* Determine the channel count. */
        chanCount = highChan - lowChan + 1;

        /* Configure the gain ranges */
        byte[] gainArray = new byte[getNumChans(chanMode)];
        // The table has one entry per device channel, and channels outside lowChan..highChan keep
        // code 0. The bounds are not checked, so highChan must be below getNumChans(chanMode) or
        // the array write throws.
        for (int chan = lowChan; chan <= highChan; chan++)
        {
            rangeCode = (byte) mapRangeCode(range);
            gainArray[chan] = rangeCode;
        }
        errInfo = daqDev().send(CMD_AINCONFIG, 0, 0, gainArray,
                gainArray.length, 1000);

        if (errInfo != ErrorInfo.NOERROR)
        {
            throw new ULException(getAppContext(), errInfo);
        }

        // Layout: bytes 0-3 are samples per channel, 4-7 the pacer period, byte 8 the channel mask
        // and byte 9 the option bits.
        scanCfg = DaqDevice.createByteBuffer(10);

        for (int chan = lowChan; chan <= highChan; chan++)
        {
            // Each scanned channel sets its own bit; for example, lowChan 2 to highChan 4 gives
            // 0x1C.
            chanMask |= (byte) (0x01 << chan);
        }
        if (errInfo != ErrorInfo.NOERROR)
        {
            throw new ULException(getAppContext(), errInfo);
        }

        int stageSize = calcStageSize(rate, chanCount, samplesPerChan);
        /*
         * Begin the scan. Convert the scan options to meet device specific
         * requirements.
         */
        if (!scanOptions.contains(AiScanOption.EXTCLOCK))
        {

            // Internal pacer: if the clock were 40e6 Hz and rate 30000, then 40e6/30000 = 1333.33
            // truncates to 1333, minus one is 1332, and the actual rate is 40e6/1333 ≈ 30007.5 Hz.
            double clockFreq = daqDev().getClockFreq();
            /*
             * Calculate timer0 period [counts] = Tclock [Hz] / sampling
             * frequency [Hz].
             */
            period = (long) (clockFreq / rate);

            // This guard keeps a rate above the clock frequency from yielding a period of -1.
            if (period > 0)
            {
                /* Subtract 1 count */
                period--;
            }

            /* Period must fit in 32 bits */
            if (period > 0xffffffffL)
            {
                period = 0xffffffffL;
            }

            // The reported rate is derived from the period actually sent, so it reflects
            // truncation rather than the requested rate.
            double actualrate = clockFreq / (period + 1);

            setActualScanRate(actualrate);
        }
        else
        {
            // With an external clock the period field is unused, so it is sent as 0 and the
            // requested rate is reported unchanged.
            period = 0;
            setActualScanRate(rate);
        }



        byte xferMode = (byte) (getTransferMode() == TransferMode.BLOCKIO ? 0
                : 1);

        byte scanMode = 0;

        byte pacerMode = 0;

        // scanMode and pacerMode are both zero, so only bit 0 (clear for BLOCKIO, set otherwise)
        // can be set.
        byte options = (byte) (xferMode | scanMode | pacerMode);

        scanCfg.putInt(0, samplesPerChan);
        // The int cast keeps the low 32 bits, so the clamped 0xffffffff goes out as all ones.
        scanCfg.putInt(4, (int) period);

        scanCfg.put(8, chanMask);
        scanCfg.put(9, options);

        LongRef pipeStatus = new LongRef();
        daqDev().getPipeStatus(daqDev().getBulkInEndpoint(), pipeStatus);
        // The FIFO is cleared before the transfer object is armed, so the scan starts empty.
        errInfo = daqDev().send(CMD_AINSCAN_CLEARFIFO, 0, 0, null, 0, 1000);
        if (errInfo != ErrorInfo.NOERROR)
        {
            throw new ULException(getAppContext(), errInfo);
        }

        CalCoef[] tempCalCoef = new CalCoef[chanCount];
        for (int i = 0; i < chanCount; i++)
        {
            // The coefficients are stored in scan order, so entry i belongs to channel lowChan +
            // i.
            tempCalCoef[i] = mCalCoefs.get(getCalCoefIndex(lowChan + i, chanMode, range));
        }



        /* configure background transfer process */
        daqDev().mTransferIn.setScanInfo(chanCount,
                samplesPerChan, getSampleSize(), getResolution(), scanOptions,
                getTransferMode(), tempCalCoef, unit, data);

        // Transfers are set up and started before CMD_AINSCAN_START, so requests are already
        // waiting when the device begins sending data.
        daqDev().mTransferIn.initializeTransfers(stageSize);
        //Start acquisition
        errInfo = daqDev().send(CMD_AINSCAN_START, 0, 0, scanCfg.array(),
                scanCfg.limit(), 1000);
        if (errInfo != ErrorInfo.NOERROR)
        {
            throw new ULException(getAppContext(), errInfo);
        }
        return actualScanRate();
    }

    /**
     * Runs a one-channel scan with one sample per pending transfer request, so those requests
     * complete. It returns 0 on success and 1 if the start command fails; mAQueue is restored on
     * both paths.
     */
    int dummyScan(int numPoints){
        ULLog.d("########", "dummyScan <----");
        ArrayList<AQueueElement> tempAQueue = mAQueue;
        mAQueue = null;
        byte chanMask;
        long period;

        ErrorInfo errInfo = ErrorInfo.NOERROR;

        ByteBuffer scanCfg = DaqDevice.createByteBuffer(10);

        chanMask = (byte) (0x01 << 0);

        double clockFreq = daqDev().getClockFreq();
        // A fixed 50 kHz internal pacer on channel 0, whatever rate the stopped scan used.
        double maxRate = 50000;
        /*
         * Calculate timer0 period [counts] = Tclock [Hz] / sampling frequency
         * [Hz].
         */
        period = (long) (clockFreq / maxRate);

        if (period > 0)
        {
            /* Subtract 1 count */
            period--;
        }

        /* Period must fit in 32 bits */
        if (period > 0xffffffffL)
        {
            period = 0xffffffffL;
        }


        // Non-block transfer mode, the same bit aInScan sets when the mode is not BLOCKIO.
        byte xferMode = 1;
        byte scanMode = 0;
        byte pacerMode = 0;

        byte options = (byte) (xferMode | scanMode | pacerMode);

        scanCfg.putInt(0, numPoints);
        scanCfg.putInt(4, (int) period);

        scanCfg.put(8, chanMask);
        scanCfg.put(9, options);
        ULLog.d("before", "NumOfRequestPending = "+ daqDev().mTransferIn.getNumberOfRequestsPending());

        daqDev().send(CMD_AINSCAN_CLEARFIFO, 0, 0, null, 0, 1000);
        // The sample count is re-read after the FIFO clear, so it matches the requests still
        // outstanding at that moment.
        if(numPoints != daqDev().mTransferIn.getNumberOfRequestsPending()){
            numPoints = daqDev().mTransferIn.getNumberOfRequestsPending();
            scanCfg.putInt(0, numPoints);
            ULLog.d("!!!!!", "numPoints = "+numPoints );
            ULLog.d("!!!!!", "NumOfRequestPending = "+ daqDev().mTransferIn.getNumberOfRequestsPending());
        }
        // Completed requests must not be resubmitted, or the pending count could not fall to zero.
        daqDev().mTransferIn.stopResubmission();
        errInfo = daqDev().send(CMD_AINSCAN_START, 0, 0, scanCfg.array(),
                scanCfg.limit(), 1000);

        if(errInfo != ErrorInfo.NOERROR){
            mAQueue = tempAQueue;
            return 1;
        }

        ULLog.d("-----", "numPoints = "+numPoints );
        // Waits, yielding the thread, until every pending request has been filled.
        while(daqDev().mTransferIn.getNumberOfRequestsPending() > 0){
            Thread.yield();
        }


        // Command 0x12 is the same stop-scan command stopBackground sends.
        daqDev().send(0x12, 0, 0, null, 0, 1000);

        mAQueue = tempAQueue;

        ULLog.d("########", "dummyScan --->");
        return 0;
    }
    /**
     * Map the range to the range code for this device.
     *
     * @param range the range
     * @return the range code
     */
    private int mapRangeCode(final Range range) throws ULException
    {
        // Only four ranges are accepted, mapped to codes 0, 1, 3 and 5; any other range throws
        // BADRANGE.
        int rangeCode = 0;

        switch (range)
        {

            case BIP10VOLTS:
                rangeCode = 0;
                break;
            case BIP5VOLTS:
                rangeCode = 1;
                break;
            case BIP2VOLTS:
                rangeCode = 3;
                break;
            case BIP1VOLTS:
                rangeCode = 5;
                break;

                default:
                /* Range is not supported */
                throw new ULException(getAppContext(), ErrorInfo.BADRANGE);

        }

        return rangeCode;
    }

    @Override
    int getCalCoefIndex(int channel, AiChanMode chanMode, Range range)
            throws ULException
    {
        int gainIndex = 0;
        switch (range)
        {
            case BIP10VOLTS:
                gainIndex = 0;
                break;
            case BIP5VOLTS:
                gainIndex = 1;
                break;
            case BIP2VOLTS:
                gainIndex = 3;
                break;
            case BIP1VOLTS:
                gainIndex = 5;
                break;
            default:
                throw new ULException(getAppContext(), ErrorInfo.BADRANGE);
        }

        // The coefficients are grouped by gain, then by channel: channel 3 at BIP2VOLTS with 8
        // channels gives 8 * 3 + 3 = 27.
        int calCoefIndex = getNumChans(chanMode) * gainIndex + channel;

        return calCoefIndex;
    }

    @Override
    void stopBackground() throws ULException
    {
        // Host-side transfers are stopped before the device is told to stop scanning.
        daqDev().mTransferIn.stopTransfer();
        //Stop scanning
        daqDev().send(0x12, 0, 0, null, 0, 1000);
        ULLog.d("-----", "NumOfRequestPending = "+ daqDev().mTransferIn.getNumberOfRequestsPending());
        // The recovery steps run only while transfer requests remain outstanding after the stop.
        if(daqDev().mTransferIn.getNumberOfRequestsPending() > 0) {

            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            short status;
            ByteBuffer buf = DaqDevice.createByteBuffer(2);

            // Reads the 2-byte status word, using the same code as CMD_STATUS.
            daqDev().query(0x44, 0, 0, buf.array(), buf.limit(), 1000);

            status = buf.getShort();
            ((Buffer) buf).rewind();
            ULLog.d("$$$$$ -> 1 ", "status = "+status);
            // While the status word equals 2, the loop keeps querying, then pauses 2 ms once it
            // changes.
            if(status == 2){
                while (status==2){
                    daqDev().query(0x44, 0, 0, buf.array(), buf.limit(), 1000);
                    status = (buf.getShort());
                    ((Buffer) buf).rewind();
                    Thread.yield();
                }
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Requests still pending after the status wait are drained by a dummy scan.
            if(daqDev().mTransferIn.getNumberOfRequestsPending() > 0) {
                ULLog.d("2-----", "NumOfRequestPending = "+ daqDev().mTransferIn.getNumberOfRequestsPending());
                int dummyResult = dummyScan(daqDev().mTransferIn.getNumberOfRequestsPending());
                if(dummyResult != 0){
                     ErrorInfo errorInfo = ErrorInfo.DEADDEV;
                }
            }
        }
        // The base class's stop runs last, after the device and the transfer requests have been
        // settled.
        super.stopBackground();
    }

    @SuppressWarnings("unused")
    private static final int
            CMD_AIN = 0x10,
            CMD_AINSCAN_START = 0x11,
            CMD_AINCONFIG = 0x14,
            CMD_AINSCAN_CLEARFIFO = 0x15,
            CMD_STATUS = 0x44;

    /**
     * FIFO_SIZE is 12 * 1024 = 12288. OVERRUN_BITMASK selects bit 2, which is passed to
     * setOverrunBitMask.
     */
    private static final int
            FIFO_SIZE = 12 * 1024,

    OVERRUN_BITMASK = 0x04;

}
