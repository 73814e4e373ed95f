/*
 * Reads analog input on a USB data-acquisition device, either one raw value per call or as a scan
 * streamed through a synchronous bulk-in transfer thread. AIn sends one query and returns the
 * unsigned 16-bit reading. AInScan sets the channel gains, builds the scan packet, drains the
 * bulk-in endpoint, clears the device FIFO and picks calibration coefficients. It then stores the
 * scan layout and starts the transfer thread before sending the start command. The thread passes
 * each received buffer to BulkInRequestCompletionRoutine, which writes calibrated samples into the
 * caller's buffer. getStatus and the completion routine are synchronized because they share the
 * counters.
 */
package com.ixronix.ul;

import com.ixronix.ul.debug.ULLog;

import java.nio.ByteBuffer;
import java.util.EnumSet;

class Ai_Usb1608fs_Plus_sync extends Ai_UsbModule implements BulkInSyncRequestCompletion {

    private static final int FIFO_SIZE = 0x3000;

    private static final int CMD_AIN = 0x10;
    private static final int CMD_AINSCAN_START = 0x11;
    private static final int CMD_AINCONFIG = 0x14;
    private static final int CMD_AINSCAN_CLEARFIFO = 0x15;

    private static final int OVERRUN_BITMASK = 0x04;
    
	/**************************************************************************
	 * Holds the # of channels in this scan.
	 **************************************************************************/
	private int mChanCount;

	/**************************************************************************
	 * Holds the number of samples per channel.
	 **************************************************************************/
	private int mSamplePerChanCount;

	/**
	 * Next write position in mDataBuffer: channel index (first dimension) and sample index (second
	 * dimension).
	 */
	private int mCurrentWriteLocationChan;
	private int mCurrentWriteLocationSample;
	/**
	 * Count of complete channel sets received; it is not reset when a continuous scan wraps, and
	 * getStatus reports it.
	 */
	private int mTotalSamplePerChanTransfered;
    /**
     * Reset to false for each scan; while true, the completion routine discards incoming data.
     */
    public boolean mStopForced;
    public boolean mResubmit;

	/**************************************************************************
	 * Flag indicating we are recycling the transfer
	 **************************************************************************/
	private boolean mRecycle;

	/**************************************************************************
	 * Flag indiciating that we have transfered all of the samples
	 **************************************************************************/
	private boolean mAllSamplesReceived;

	/**************************************************************************
	 * Holds the calibration coefficients that match the selected input range.
     * used in AInScan mode only
	 **************************************************************************/
	private CalCoef[] mScanCalCoefs;

	/**************************************************************************
	 * Holds the size of each stage.
	 **************************************************************************/
	private int mStageSize;

    /**
     * Set to 1 while a scan runs and to 0 when a finite scan completes, on stop, or when the start
     * command fails; getStatus returns it.
     */
    private int mScanStatus;

    /**************************************************************************
     * Holds the scan options
     **************************************************************************/
    private EnumSet<AiScanOption> mScanOptions;

    /**************************************************************************
     * Holds the reference to the data buffer
     **************************************************************************/
    private double[][] mDataBuffer;

    /**
     * Stays null until the first scan, so StopBackground checks it before use; a new thread is
     * created for each scan.
     */
    private BulkInSyncTransferThread mBulkInTransferThread;
    
	/**
	 * Sets fixed capabilities of 8 single-ended channels with their rate and throughput limits,
	 * then loads calibration coefficients.
	 */
	Ai_Usb1608fs_Plus_sync(UsbDaqDevice device) {
		super(device);

        setTotalNumChans(8);
        setNumChans(AiChanMode.SINGLE_ENDED, 8);
        setMaxScanRate(100000);
        setMaxThroughput(400000);
        setMaxBurstRate(100000);
        setMaxBurstThroughput(800000);
        setFifoSize(FIFO_SIZE);
        setCalCoefCount(64);
        setCalCoefsStartAddr(0);
        setOverrunBitMask(OVERRUN_BITMASK);
        mBulkInTransferThread = null;
        
        // load the A/D calibration coefficients
        try {
            loadAdcCoefficients();
        } catch (ULException e) {
            // A load failure is only printed, so construction still succeeds.
            e.printStackTrace();
        }
	}

    /**
     * Returns the raw data from the specified analog input channel.
     *
     * @param chan  the input channel to be read
     * @param chanMode  the input channel mode
     * @param range  the input range of the A/D
     * @param dataValue the value read from the specified channel
     * @return  See {@link ErrorInfo}
     */
    public ErrorInfo AIn(int chan, AiChanMode chanMode, Range range, LongRef dataValue) throws ULException {
        ErrorInfo ei = ErrorInfo.NOERROR;

        // chan is within the range of this subsystem
        if (chan < 0 || chan >= getNumChans(chanMode))
        	return ErrorInfo.BADADCHAN;

        LongRef gainCode = new LongRef();
        // Unsupported ranges return BADRANGE here, before any device I/O.
        ei = mapGainCode(range, gainCode);
        if(ei != ErrorInfo.NOERROR) {
            return ei;
        }

        // format these values for the bytes array
        ByteBuffer inBuf = DaqDevice.createByteBuffer(2);
        // Sends CMD_AIN with the channel and gain code and reads the 2-byte result into inBuf.
        ei = daqDev().query(
                CMD_AIN,
                (int) chan,
                (int) gainCode.getValue(),
                inBuf.array(),
                inBuf.limit(),
                1000);
        if(ei == ErrorInfo.NOERROR) {
            // The mask makes the reading unsigned: a raw 0xFFFF read as short -1 becomes 65535.
            dataValue.setValue(inBuf.getShort() & 0x0000FFFF);
        }
        return ei;
    }

    /**
     * Order matters: the gain configuration and the scan packet come first, and the transfer
     * thread must be running before CMD_AINSCAN_START so no data is lost.
     */
    public ErrorInfo AInScan(int lowChan, int highChan, int numPoints, DoubleRef rate, AiChanMode chanMode, Range range, double[][] buffer, EnumSet<AiScanOption> scanOptions) {

        ErrorInfo ei = ErrorInfo.NOERROR;
        setScanState(1);
        // Chooses the transfer mode from the options and rate; getTransferMode later reads it to
        // set the options byte.
        setTransferMode(scanOptions, rate.getValue());

        byte options = 0;
        byte optionsInternalClock = 0;
        byte optionsTimedTrigIntClk = 0;
        byte optionsTransferMode;

        // For example, lowChan 2 and highChan 5 give 4 channels.
        int scanChanCount = highChan - lowChan + 1;

        // Sized for every channel. Only scanned channels get the requested range's code; the
        // others keep 0, the code mapGainCode uses for BIP10VOLTS.
        byte[] gainCodes = new byte[getNumChans(chanMode)];
        LongRef gainCode = new LongRef();

        for(int chan = lowChan; chan <= highChan; ++chan) {

            ei = mapGainCode(range, gainCode);
            if(ei != ErrorInfo.NOERROR) {
                return ei;
            } else {
                gainCodes[chan] = (byte) gainCode.getValue();
            }
        }

        // The whole per-channel gain array is sent as the CMD_AINCONFIG payload.
        ei = daqDev().send(CMD_AINCONFIG, 0, 0, gainCodes, gainCodes.length, 1000);
        if(ei != ErrorInfo.NOERROR) {
            return ei;
        }
        ByteBuffer outBuf = DaqDevice.createByteBuffer(10);
        byte chanMask = 0;

        for(int chan = lowChan; chan <= highChan; ++chan) {

            // One bit per scanned channel, so channels 2 to 5 give mask 0x3C.
            chanMask |= (byte) (1 << chan);
        }

        if(ei != ErrorInfo.NOERROR) {
            return ei;
        }

        // calcStageSize picks the bulk read size; InitializeTransfers caps it at 0x4000.
        int stageSize = calcStageSize(rate.getValue(), scanChanCount, numPoints);


        // Set the scan rate registers by calculating the
        // # samples to delay between scans. Remember to subtract
        // 1 from the result.
        long divisor = 0;

        // With an external clock the divisor stays 0. Otherwise, a clock of 40,000,000 Hz at rate
        // 100,000 gives 400, and subtracting 1 sends 399.
        if(!scanOptions.contains(AiScanOption.EXTCLOCK)) {
            double scan_sample_clock = daqDev().getClockFreq();
            double inverseCloclHz = scan_sample_clock / rate.getValue();
            divisor = (long) (inverseCloclHz);

            if (divisor > 0) {
                divisor = divisor - 1;
            }
            // Clamped to the unsigned 32-bit maximum; the int cast below keeps the bit pattern.
            if(divisor > 0xffffffffL) {
                divisor = 0xffffffffL;
            }
        }

        // Bit 0 is 0 for BLOCKIO and 1 otherwise; the other two option bytes are always 0 here.
        optionsTransferMode = (byte) (getTransferMode() == TransferMode.BLOCKIO ? 0 : 1);

        options = (byte) (optionsTransferMode |
                optionsInternalClock |
                optionsTimedTrigIntClk);

        // Packet layout: bytes 0-3 point count, 4-7 divisor, 8 channel mask, 9 options.
        outBuf.putInt(0, (int) numPoints);
        outBuf.putInt(4, (int) divisor);
        outBuf.put(8, chanMask);
        outBuf.put(9, options);

        // Check the bulk in pipe for a stall
        LongRef status = new LongRef();
        // A stalled pipe is only logged; the scan goes ahead.
        daqDev().getPipeStatus(daqDev().getBulkInEndpoint(), status);
        if (status.getValue() != 0)
            ULLog.d("Stall", "Pipe Status = " + status.getValue());
        
        // perform flush here, use bulkTransfer with non-zero timeout
	    ByteBuffer flushBuf = DaqDevice.createByteBuffer(1024);
	    int result = 0;
	    int maxPacketSize = daqDev().getBulkInEndpoint().getMaxPacketSize();
	    // Drains stale data: bulkTransfer returns a negative value when nothing arrives within the
	    // 1 ms timeout, which ends the loop.
	    while (result >= 0)
	    {
            result = daqDev().getUsbDeviceConnection().bulkTransfer(daqDev().getBulkInEndpoint(), flushBuf.array(), maxPacketSize, 1);
	    	flushBuf.rewind();
	    }

        // clear fifo first
        daqDev().send(CMD_AINSCAN_CLEARFIFO, 0, 0, null, 0, 1000);

        // Entry i matches channel lowChan + i, the same index the completion routine uses as its
        // channel position.
        mScanCalCoefs = new CalCoef[scanChanCount];

        for(int i = 0; i < scanChanCount; ++i)
            mScanCalCoefs[i] = mCalCoefs.get(getCalCoefIndex(lowChan + i, chanMode, range));

        // Must come before InitializeTransfers so the completion routine has the channel count,
        // options and buffer before any data arrives.
        SetScanInfo(scanChanCount, numPoints, getSampleSize(),
                getResolution(), scanOptions, getTransferMode(),
                buffer);

        InitializeTransfers(stageSize);

        ei = daqDev().send(CMD_AINSCAN_START, 0, 0, outBuf.array(), outBuf.limit(), 1000);
        if(ei != ErrorInfo.NOERROR) {
            // If start fails, the already running thread is stopped and the status is cleared.
            mBulkInTransferThread.terminateTransfer();
            mScanStatus = 0;
            return ei;
        }

        return ErrorInfo.NOERROR;
    }

    /**
     * Maps each supported bipolar range to its gain code; any other range gives BADRANGE and
     * leaves gainCode unchanged.
     */
    private ErrorInfo mapGainCode(Range range, LongRef gainCode) {
        ErrorInfo errorInfo = ErrorInfo.NOERROR;

        switch (range) {
            case BIP10VOLTS:
                gainCode.setValue(0);
                break;
            case BIP5VOLTS:
                gainCode.setValue(1);
                break;
            case BIP2VOLTS:
                gainCode.setValue(3);
                break;
            case BIP1VOLTS:
                gainCode.setValue(5);
                break;
            default:
                return ErrorInfo.BADRANGE;
        }
        return errorInfo;
    }

    // index of the calibration coefficient for the given range and channel
    @Override
	int getCalCoefIndex(int chan, AiChanMode chanMode, Range range) {
        int index;
        switch (range) {
            case BIP10VOLTS:
                index = 0;
                break;
            case BIP5VOLTS:
                index = 1;
                break;
            case BIP2VOLTS:
                index = 3;
                break;
            case BIP1VOLTS:
                index = 5;
                break;
            default:
                return -1;
        }
        return index * getNumChans(chanMode) + chan;
	}

	/**
	 * Asks the thread to end and polls every 1 ms, logging each wait, until its status is no
	 * longer 1. It then sends command 0x12 to the device even if no thread exists.
	 */
	ErrorInfo StopBackground() {
        if(mBulkInTransferThread != null) {

            mBulkInTransferThread.terminateTransfer();

            while(mBulkInTransferThread.getStatus() == 1)
            {
                try {
                    Thread.sleep(1);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                ULLog.d("", "Wating for bulk transfer thread to complete.");
            }
        }

        ErrorInfo ei = daqDev().send(0x12, 0, 0, null, 0, 1000);
        mScanStatus = 0;
        return ei;
	}

    /**
     * Records the layout the completion routine writes into; mRecycle is true only for CONTINUOUS
     * scans, which makes writes wrap to the buffer start.
     */
    void SetScanInfo(int chanCount, int sampleCount,
                     int sampleSize, int sampleBitness,
                     EnumSet<AiScanOption> scanOptions,
                     TransferMode transferMode, double[][] dataBuffer)
    {
        mChanCount = chanCount;
        mSamplePerChanCount = sampleCount;
        mScanOptions = scanOptions;
        mTransferMode = transferMode;
        mDataBuffer = dataBuffer;

        if(!mScanOptions.contains(AiScanOption.CONTINUOUS))
        {
            mRecycle = false;
        }
        else
        {
            mRecycle = true;
        }
    }

    /**
     * Resets the write position and counters, starts the thread at maximum priority, then blocks,
     * polling every 1 ms, until the thread status leaves 0.
     */
    void InitializeTransfers(int stageSize)
    {
        mStageSize = stageSize;
        mCurrentWriteLocationChan = 0;
        mCurrentWriteLocationSample = 0;
        mAllSamplesReceived = false;
        mTotalSamplePerChanTransfered = 0;

        mStopForced = false;
        mResubmit = true;
        mScanStatus = 1;
        
        if(mStageSize > 0x4000) mStageSize = 0x4000;
        
        mBulkInTransferThread = new BulkInSyncTransferThread(daqDev(), this, mStageSize, 1000);
        mBulkInTransferThread.setPriority(Thread.MAX_PRIORITY);
        mBulkInTransferThread.start();
        
        while(mBulkInTransferThread.getStatus() == 0)
        {
            try {
                Thread.sleep(1);
                
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            ULLog.d("", "Wating for bulk transfer thread to start.");
        }
        ULLog.d("Xfer In", "StageSize = " + mStageSize);
    }
   
    /**
     * Samples arrive interleaved by channel. Each sample moves the channel index forward; after
     * the last channel it wraps and the sample index advances. For example, 512 bytes with a
     * 2-byte sample size give 256 samples.
     */
    @Override
    public synchronized void BulkInRequestCompletionRoutine(ByteBuffer buffer, int size)
    {
    	int crt = 0;
   	
    	ULLog.d("Xfer In", "BulkInRequestCompletionRoutine <------------");
    	if(size > 0) {    		
            crt = 0;
            int sampleSize = getSampleSize();
            int numOfSample = size / sampleSize;

            // AInScan ends, do not check for data
            if(!mAllSamplesReceived && !mStopForced) {
                while (crt < numOfSample) {
                    long value = buffer.getShort() & 0x0000FFFF;
                    double data;
                    if (mScanOptions.contains(AiScanOption.NOCALIBRATEDATA)) {
                        data = value;
                    } else {
                        // Adding .5 before the long cast rounds non-negative results to nearest:
                        // 100.6 + .5 = 101.1 stores 101.
                        data = mScanCalCoefs[mCurrentWriteLocationChan].slope *
                                value + mScanCalCoefs[mCurrentWriteLocationChan].offset + .5;
                    }
                    // Buffer the data
                    mDataBuffer[mCurrentWriteLocationChan][mCurrentWriteLocationSample] = (long) data;
                    crt++;

                    if (mCurrentWriteLocationChan == mChanCount - 1) {
                        mCurrentWriteLocationChan = 0;
                        mTotalSamplePerChanTransfered++;

                        // A finite scan stops at the last sample of the last channel, so leftover
                        // samples in this buffer are ignored; a continuous scan wraps and
                        // overwrites from the start.
                        if (mCurrentWriteLocationSample == mSamplePerChanCount - 1) {
                            if (mRecycle) {
                                mCurrentWriteLocationSample = 0;
                            } else {
                                mAllSamplesReceived = true;
                                break;
                            }
                        } else {
                            mCurrentWriteLocationSample++;
                        }
                    } else
                        mCurrentWriteLocationChan++;
                }
            }
    	}

        // Ends a finite scan once the per-channel total reaches the requested count; this check
        // also runs when size is 0.
        if (!mRecycle && mTotalSamplePerChanTransfered >= mSamplePerChanCount) {
            mBulkInTransferThread.terminateTransfer();
            mScanStatus = 0;
        }
        ULLog.d("Xfer In", "BulkInRequestCompletionRoutine ------------>");
    }

    @Override
    public synchronized Status getStatus() throws ULException {
        Status status = new Status();
        status.currentStatus = mScanStatus;
        // The mask keeps the count non-negative after the counter overflows in a long continuous
        // scan.
        status.currentCount = (mTotalSamplePerChanTransfered & 0x7fffffff);
        return status;
    }
}
