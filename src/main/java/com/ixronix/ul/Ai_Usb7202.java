/*
 * Configures and runs analog input scans for an 8-channel, single-ended, 16-bit device on top of
 * the Ai_Usb7000 base. The constructor declares capabilities, ranges and the calibration layout,
 * and the overrides turn scan settings into device bytes. aLoadQueue checks a user channel queue
 * and stores it in mAQueue, which scanConfigArray and loadQueue then read to get the channel span
 * and each channel's range code. getOptionsCode also sets mBurstIOMode, which checkScanStatus
 * reads, so status handling follows the most recent options code. The internal pacer output flag
 * shapes the option bits, the sync mode byte and argument checking.
 */
package com.ixronix.ul;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumSet;

class Ai_Usb7202
    extends Ai_Usb7000
{
    // Command codes
    private final static int CMD_LOAD_QUEUE = 0x13;
    private final static int CMD_SETSYNC = 0x43;

    /**
     * 64 * 1024 = 65536, passed to setFifoSize in the constructor.
     */
    private final static int FIFO_SIZE = 64 * 1024;
    // Burst mode support
    private boolean mBurstIOMode;
    /**
     * Read by getOptionsCode, setSync and check_AInScan_Args, so changing it alters all three.
     */
    protected boolean mEnableInternalPacerOutput;

    Ai_Usb7202(UsbDaqDevice dev)
    {
        super(dev);

        EnumSet<AiScanOption> options =
            EnumSet.of(AiScanOption.DEFAULTIO,
                AiScanOption.CONTINUOUS,
                AiScanOption.EXTTRIGGER,
                AiScanOption.EXTCLOCK,
                AiScanOption.BLOCKIO,
                AiScanOption.SINGLEIO,
                AiScanOption.BLOCKIO,
                AiScanOption.NOCALIBRATEDATA,
                AiScanOption.BURSTIO);
        setScanOptions(options);

        hasPacer(true);
        setTotalNumChans(8);
        setNumChans(AiChanMode.SINGLE_ENDED, 8);
        addChanType(0, 7, AiChanType.VOLTAGE);
        setResolution(16);
        setMaxScanRate(50000.0);
        setMaxThroughput(100000.0);
        setMaxBurstRate(50000.0);
        setMaxBurstThroughput(200000.0);
        setFifoSize(FIFO_SIZE);
        setChanModes(EnumSet.of(AiChanMode.SINGLE_ENDED));
        addSupportedRanges();
        setUnits(EnumSet.of(AiUnit.VOLTS, AiUnit.COUNTS));
        setTriggerTypes(EnumSet.of(TriggerType.TRIG_POS_EDGE, TriggerType.TRIG_NEG_EDGE));

        // Differential mode is not in the supported channel modes, so its queue length is zero.
        setMaxQueueLength(AiChanMode.DIFFERENTIAL, 0);
        setMaxQueueLength(AiChanMode.SINGLE_ENDED, 8);
        setQueueTypes(EnumSet.of(AiQueueType.GAIN));
        setChanQueueLimitations(EnumSet.noneOf(AiChanQueueLimitation.class));

        // 32 coefficients cover 8 channels times 4 ranges, which matches the indexes
        // getCalCoefIndex produces.
        setCalCoefsStartAddr(0xB0);
        setCalDateAddr(80);
        setCalCoefCount(32);
        setSampleSize(2);
    }

    @Override
    ByteBuffer scanConfigArray(int lowChan,
        int highChan,
        int numPoints,
        double rate,
        EnumSet<AiScanOption> options)
    {
        // Layout: byte 0 is the first channel, byte 1 the last channel, bytes 2 to 5 the scan
        // count, byte 6 the prescaler index, bytes 7 and 8 the pacer period, and byte 9 the
        // options code.
        ByteBuffer scanCfg = DaqDevice.createByteBuffer(10);

        int firstChan = lowChan;
        int lastChan = highChan;
        // aLoadQueue only accepts ascending consecutive channels, so the first and last queue
        // entries span exactly the queued channels.
        if(queueEnabled())
        {
            firstChan = mAQueue.get(0).channel;
            lastChan = mAQueue.get(mAQueue.size() - 1).channel;
        }

        int scanCount = numPoints;
        // A continuous scan sends a count of zero, and getOptionsCode also leaves bit 0 clear for
        // it.
        if(options.contains(AiScanOption.CONTINUOUS))
        {
            scanCount = 0;
        }

        PacerParams pacerParams = calcPacerPeriod(rate, options);

        byte optionCode = getOptionsCode(options);

        // Set the first board channel to scan
        scanCfg.put(0, (byte)firstChan);
        // Set the last board channel to scan
        scanCfg.put(1, (byte)lastChan);
        // Set the scan count
        scanCfg.putInt(2, scanCount);
        // Set the prescaler value
        scanCfg.put(6, (byte)pacerParams.prescale_index);
        // Set the counter value
        scanCfg.putShort(7, (short)pacerParams.period);
        // Set the options code
        scanCfg.put(9, optionCode);

        return scanCfg;
    }

    @Override
    protected byte getOptionsCode(EnumSet<AiScanOption> options)
    {
        byte optCode;

        // Translate option flags to byte for board
        optCode = (byte)(options.contains(AiScanOption.CONTINUOUS) ? 0 : 1);
        mBurstIOMode = false;

        // The single-IO bit 4 is set only when burst mode is not requested, so the two are never
        // both set.
        if(options.contains(AiScanOption.BURSTIO))
        {
            optCode |= 2;
            mBurstIOMode = true;
        }
        else if(mTransferMode == TransferMode.SINGLEIO)
        {
            optCode |= 4;
        }

        if(options.contains(AiScanOption.EXTTRIGGER))
        {
            optCode |= 8;
        }

        // Bit 16 is set for an external clock and also whenever the internal pacer output is
        // enabled.
        if(options.contains(AiScanOption.EXTCLOCK) || mEnableInternalPacerOutput)
        {
            optCode |= 16;
        }

        return optCode;
    }

    // Map range to the device range code
    @Override
    protected int mapRangeCode(AiChanMode chanMode, Range range) throws ULException
    {
        int rangeCode;

        // Device codes are not contiguous (0, 1, 3, 5). Any other range throws BADRANGE.
        switch(range)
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
                throw new ULException(getAppContext(), ErrorInfo.BADRANGE);
        }

        return rangeCode;
    }

    @Override
    int getCalCoefIndex(int channel,
        AiChanMode chanMode,
        Range range) throws ULException
    {
        int gainIndex;

        switch(range)
        {
            case BIP10VOLTS:
                gainIndex = 0;
                break;
            case BIP5VOLTS:
                gainIndex = 1;
                break;
            case BIP2VOLTS:
                gainIndex = 2;
                break;
            case BIP1VOLTS:
                gainIndex = 3;
                break;

            default:
                throw new ULException(getAppContext(), ErrorInfo.BADRANGE);
        }

        // Coefficients are grouped by range, then channel. Example: channel 3 at BIP2VOLTS gives 8
        // * 2 + 3 = 19, and the largest index is 8 * 3 + 7 = 31.
        int calCoefIndex = (getNumChans(chanMode) * gainIndex) + channel;

        return calCoefIndex;
    }

    // Set supported gain ranges
    void addSupportedRanges()
    {
        addRange(AiChanMode.SINGLE_ENDED, Range.BIP10VOLTS);
        addRange(AiChanMode.SINGLE_ENDED, Range.BIP5VOLTS);
        addRange(AiChanMode.SINGLE_ENDED, Range.BIP2VOLTS);
        addRange(AiChanMode.SINGLE_ENDED, Range.BIP1VOLTS);
    }

    // This method copies the queue items from the user specified queue to the queue list
    // used internally
    @Override
    synchronized void aLoadQueue(AQueueElement[] queue) throws ULException
    {
        // A null or empty queue clears mAQueue instead of failing.
        if((queue == null) || (queue.length == 0))
        {
            mAQueue = null;
            return;
        }

        // Entries are collected here and published only after every entry passes, so a rejected
        // queue leaves mAQueue unchanged.
        ArrayList<AQueueElement> tempAQueue = new ArrayList<AQueueElement>();

        // All elements must share the mode of the first element
        AiChanMode chanMode = queue[0].mode;

        EnumSet<AiChanMode> supportedChanModes = getChanModes();

        for(int i = 0; i < queue.length; i++)
        {
            if(queue[i] == null)
            {
                throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);
            }

            // Allow only supported mode types and check queue list size
            if((queue[i].mode == null) || (!supportedChanModes.contains(queue[i].mode)))
            {
                throw new ULException(getAppContext(), ErrorInfo.BADCHANMODE);
            }

            // The whole queue length is tested against the limit for each entry's mode. For
            // example, nine single-ended entries fail with BADQUEUESIZE because the limit is 8.
            if(queue.length > getMaxQueueLength(queue[i].mode))
            {
                throw new ULException(getAppContext(), ErrorInfo.BADQUEUESIZE);
            }

            if(chanMode != queue[i].mode)
            {
                throw new ULException(getAppContext(), ErrorInfo.MIXEDCHANMODE);
            }

            // Channels must be valid and consecutive from low to high
            if((queue[i].channel >= getNumChans(chanMode)) || ((i > 0) &&
                ((queue[i].channel - 1) != queue[i - 1].channel)))
            {
                throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);
            }

            // Check that the range is supported
            mapRangeCode(AiChanMode.SINGLE_ENDED, queue[i].range);

            tempAQueue.add(queue[i]);
        }

        mAQueue = tempAQueue;
    }

    // Sends the queue to the Ai queue command.
    @Override
    protected void loadQueue(int lowChan, int highChan, AiChanMode mode, Range range)
        throws ULException
    {
        ErrorInfo info = ErrorInfo.NOERROR;
        // One byte per channel, indexed by channel number. Channels not set below keep 0, which is
        // the BIP10VOLTS code.
        byte[] rangeArray = new byte[8];

        // Set default values
        for(int i = 0; i < rangeArray.length; i++)
        {
            rangeArray[i] = 0;
        }

        // Set just the selected channels
        if(!queueEnabled()) // No queue option
        {
            // Get the range code; mode is always SINGLE_ENDED
            int rangeCode = mapRangeCode(AiChanMode.SINGLE_ENDED, range);

            // The channels index the array directly, so lowChan and highChan must lie within 0 to
            // 7 or the write goes out of bounds.
            for(int chan = lowChan; chan <= highChan; chan++)
            {
                rangeArray[chan] = (byte)rangeCode;
            }
        }
        else // Queue option is selected
        {
            // Only queued channels get their own range code. The rest stay 0.
            for(int i = 0; i < mAQueue.size(); i++)
            {
                int chan = mAQueue.get(i).channel;

                // Get the range code
                int rangeCode = mapRangeCode(AiChanMode.SINGLE_ENDED, mAQueue.get(i).range);

                rangeArray[chan] = (byte)rangeCode;
            }
        }

        ErrorInfo errInfo =
            daqDev().send(CMD_LOAD_QUEUE, 0, 0, rangeArray, rangeArray.length, 1000);

        // Any device error is rethrown as a ULException.
        if(errInfo != ErrorInfo.NOERROR)
        {
            throw new ULException(getAppContext(), errInfo);
        }
    }

    @Override
    public void enableInternalPacerOutput(boolean enableOutput) throws ULException
    {
        // This only stores the flag. It takes effect at the next options code, setSync call or
        // argument check.
        mEnableInternalPacerOutput = enableOutput;
    }

    @Override
    public boolean isInternalPacerOutputEnabled() throws ULException
    {
        return mEnableInternalPacerOutput;
    }

    @Override
    void setSync(boolean extClk) throws ULException
    {
        byte[] mode = new byte[1];

        // Mode 0 is sent only for internal clocking with pacer output enabled. Every other
        // combination sends 1.
        if(!extClk && mEnableInternalPacerOutput)
        {
            mode[0] = 0;
        }
        else
        {
            mode[0] = 1;
        }

        ErrorInfo errInfo =
            daqDev().send(CMD_SETSYNC, 0, 0, mode, 1, 1000);

        if(errInfo != ErrorInfo.NOERROR)
        {
            throw new ULException(getAppContext(), errInfo);
        }
    }

    @Override
    ErrorInfo checkScanStatus(ScanDirection dataDir)
    {
        ErrorInfo status;

        // The normal status check is skipped in burst mode
        if(!mBurstIOMode)
        {
            status = super.checkScanStatus(dataDir);
        }
        else
        {
            status = ErrorInfo.NOERROR;
        }

        return status;
    }

    @Override
    void check_AInScan_Args(int lowChan,
        int highChan,
        AiChanMode chanMode,
        Range range,
        int samplesPerChan,
        double rate,
        EnumSet<AiScanOption> options,
        double[][] data) throws ULException
    {
        // Can't have external and internal clocking source at the same time
        if(options.contains(AiScanOption.EXTCLOCK) && mEnableInternalPacerOutput)
        {
            throw new ULException(getAppContext(), ErrorInfo.BADOPTION);
        }

        super.check_AInScan_Args(lowChan, highChan, chanMode, range, samplesPerChan, rate, options, data);
    }
}
