/*
 * Drives analog input on a family of USB DAQ modules, with subclasses supplying the channel queue,
 * range codes, option bits, sync setup and scan configuration bytes. Single reads go out as one
 * query, and scans flow through aInScan, which sizes the transfer, loads the queue, builds the
 * config, arms sync and trigger, then starts bulk input. calcPacerPeriod turns a rate into
 * prescaler and preload values and records the rate actually achieved. Stopping cancels the status
 * timer, halts transfers and the device, then drains leftover bulk requests by a flush command or
 * a short throwaway scan, chosen by firmware version.
 */
package com.ixronix.ul;

import com.ixronix.ul.debug.ULLog;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumSet;

abstract class Ai_Usb7000 extends Ai_UsbModule{

    private final static int CMD_AIN                =  0x10;
    private final static int CMD_AINSCAN_START      =  0x11;
    private final static int CMD_AINSTOP            =  0x12;
    private static final int CMD_AIN_BULK_FLUSH     =  0x18;
    private static final int CMD_SETTRIG            =  0x42;    
    private static final byte TRIG_EDGE_RISING      =  1;
    private static final byte TRIG_EDGE_FALLING     =  0;

    private static final int SCANRUNNING_BITMASK    =  0;
    private static final int OVERRUN_BITMASK        =  4;    
    private static final int MAX_PRELOAD            =  65535;
    private static final int MAX_PRESCALE           =  256;
    private static final double MIN_BURSTIO_RATE    =  20;
    private static final String TAG = "UL->" + Ai_Usb7000.class.getSimpleName();

    protected abstract void loadQueue( int low_chan, int high_chan, AiChanMode chan_mode, Range range ) throws ULException;
    protected abstract int mapRangeCode( AiChanMode chan_mode, Range range)throws ULException;
    protected abstract byte getOptionsCode( EnumSet<AiScanOption> options );
    abstract void setSync(boolean set_slave) throws ULException;

    abstract ByteBuffer scanConfigArray(int Low_chan, int High_chan, int Samples_per_chan, double rate, EnumSet<AiScanOption> Options );

    /**
     * Edge selection sent by setupTrigger, written by setTrigger.
     */
    private byte mTrigMode;

    Ai_Usb7000(UsbDaqDevice daqDev ) {
        super(daqDev);

        // slowest pacer rate: clock divided by 2^24
        double minRate = (daqDev().getClockFreq()/16777216.0);
        // The two bit numbers below tell the base class which status bits report a running scan
        // and an overrun.
        setMinScanRate(minRate);

        setOverrunBitMask(OVERRUN_BITMASK);
        setScanRunningBitMask(SCANRUNNING_BITMASK);


    }

    @Override
    void initialize() {
        try {
            // Calibration coefficients load first, then the trigger defaults to a rising edge with
            // no retriggers; a failure is printed, not thrown, so construction continues.
            loadAdcCoefficients();
            setTrigger(0, TriggerType.TRIG_POS_EDGE, 0, 0, null, 0);
        } catch (ULException e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized double aIn(int channel, AiChanMode chanMode, Range range, AiUnit unit) throws ULException {
        double data = 0.0;
        ErrorInfo retVal = ErrorInfo.NOERROR;
        int rangeCode;
        ByteBuffer outparams, aiDataBuf;
        check_AIn_Args(channel, chanMode, range, unit);
        rangeCode = mapRangeCode(chanMode, range);

        aiDataBuf = DaqDevice.createByteBuffer(2);
        outparams = DaqDevice.createByteBuffer(2);

        // Request: (byte: low_chan), (byte: range_code)
        outparams.put((byte)getChanCode(chanMode, channel));
        outparams.put((byte) rangeCode);

        // Response: (unsigned short: data)
        retVal = daqDev().query(CMD_AIN, (short) outparams.getShort(0), 0, aiDataBuf.array(), aiDataBuf.limit(), 1000);

        if(retVal != ErrorInfo.NOERROR) throw new ULException(getAppContext(),retVal);

        // Masking reads the sample as unsigned: a reply of 0xFFFF becomes 65535 rather than -1.
        long rawData = ((long) aiDataBuf.getShort()) & 0x0FFFF;

        data = calData(channel, chanMode, range, rawData, unit);
        return data;
    }

    // The channel byte of a single read; the USB-7204 marks single-ended channels in it.
    int getChanCode(AiChanMode mode, int chan) {
        return chan;
    }

    @Override
    public synchronized double aInScan(int lowChan, int highChan, AiChanMode chanMode, Range range, int samplesPerChan, double rate, EnumSet<AiScanOption> options, AiUnit unit, double[][] data) throws ULException {
        ErrorInfo retVal = ErrorInfo.NOERROR;

        if( !options.contains(AiScanOption.EXTCLOCK) )
        {
            // Only the internal pacer is held to a floor: with BURSTIO, a requested 5 Hz is raised
            // to 20 Hz, while an external clock leaves the rate untouched.
            if (options.contains(AiScanOption.BURSTIO) && (rate < MIN_BURSTIO_RATE))
            {
                rate = MIN_BURSTIO_RATE;
            }
        }

        setTransferMode(options, rate);
        // With the queue enabled, its length counts as the channels per scan; otherwise the span
        // is inclusive, so channels 2 to 5 give 4.
        int numChannels = queueEnabled()? queueLength() : ((highChan - lowChan) + 1);
        int stageSize = calcStageSize(rate, numChannels, samplesPerChan);
        CalCoef[] calCoefs = getScanCalCoefs(lowChan, highChan, chanMode, range, options, unit);

        //Load the queue if enabled
        loadQueue(lowChan,highChan,chanMode,range);

        //Create config array
        ByteBuffer scanCfg = scanConfigArray(lowChan, highChan, samplesPerChan, rate, options);

        /* query read endpoint status */
        LongRef pipeStatus = new LongRef();
        // The endpoint status result gates the start command below; a failure there skips the
        // start and falls through to stopBackground and the throw.
        retVal = daqDev().getPipeStatus(daqDev().getBulkInEndpoint(), pipeStatus);

        setSync(options.contains(AiScanOption.EXTCLOCK));

        // The trigger edge is sent to the device only when the scan uses an external trigger or
        // retriggering.
        if( options.contains((AiScanOption.EXTTRIGGER)) || options.contains(AiScanOption.RETRIGGER))
        {
            setupTrigger();
        }

        //Send the scan command (CMD_AINSCAN_START)
        if(retVal == ErrorInfo.NOERROR) {
            mTransferErrInfo = ErrorInfo.NOERROR;
            // Transfer bookkeeping and request buffers are prepared before the start command, so
            // incoming data has somewhere to land.
            daqDev().mTransferIn.setScanInfo(numChannels, samplesPerChan, getSampleSize(), getResolution(), options, getTransferMode(), calCoefs, unit, data);
            daqDev().mTransferIn.initializeTransfers(stageSize);

            retVal = daqDev().send(CMD_AINSCAN_START, 0, 0, scanCfg.array(), scanCfg.limit(), 1000);
        }

        /*  Stop and throw on error, otherwise set the scanning state */
        if(retVal != ErrorInfo.NOERROR) {
            stopBackground();
            throw new ULException(getAppContext(), retVal);
        } else setScanState(1);

        startStatusTimer();
        // Returns the rate last stored through setActualScanRate.
        return actualScanRate();
    }

    PacerParams calcPacerPeriod( double rate, EnumSet<AiScanOption> options )
    {
        double clockFreq = daqDev().getClockFreq();
        PacerParams pacerParams = new PacerParams();

        if (!options.contains(AiScanOption.EXTCLOCK))
        {
            double prescaler = 1;
            int prescaler_index = 0;
            // Example with a 10,000,000 Hz clock and 100 Hz: preload is 99999, above 65535, so the
            // prescaler doubles to 2 and preload becomes 49999; the actual rate is 10,000,000 / 2
            // / 50000 = 100 Hz.
            double preload = ((clockFreq/(rate*prescaler)) - 1);

            while( preload > MAX_PRELOAD) {
                prescaler = prescaler * 2;
                prescaler_index++;
                preload = ((clockFreq/(rate*prescaler)) - 1);
            }

            // The prescaler is capped at index 8 (divide by 256); preload is recomputed and may
            // still exceed the maximum, which the clamp below handles.
            if( prescaler_index > 8) {
                prescaler = MAX_PRESCALE;
                prescaler_index = 8;
                preload = ((clockFreq/(rate*prescaler)) - 1);
            }

            pacerParams.prescale_index = prescaler_index;

            // Rates above the clock give a negative preload, which becomes period 0, the fastest
            // setting.
            if( preload >= 0 ) {
                if (preload > MAX_PRELOAD)
                    pacerParams.period = MAX_PRELOAD;
                else
                    pacerParams.period = ((int) preload);
            } else { pacerParams.period = 0; }


            double actualrate = clockFreq;
            actualrate /= prescaler;
            // The achieved rate reflects integer truncation of the period, so it can differ
            // slightly from the request.
            actualrate /= (pacerParams.period + 1);

            setActualScanRate(actualrate);
        }
        else
        {
            // With an external clock the pacer values are zero and the requested rate is reported
            // as is.
            pacerParams.prescale_index = 0;
            pacerParams.period = 0;
            setActualScanRate(rate);
        }
        return pacerParams;
    }


    @Override
    synchronized void setTrigger(int trigChan, TriggerType type, double lowThreshold, double highThreshold, ThresholdUnit units, long retriggerCount) throws ULException {
        if(type == null) throw new ULException(getAppContext(), ErrorInfo.BADTRIGTYPE);

        // Only positive and negative edges are accepted; any other trigger type is rejected with
        // BADTRIGTYPE.
        switch (type) {
            case TRIG_POS_EDGE:
                mTrigMode = TRIG_EDGE_RISING;
                break;
            case TRIG_NEG_EDGE:
                mTrigMode = TRIG_EDGE_FALLING;
                break;
            default: throw new ULException(getAppContext(), ErrorInfo.BADTRIGTYPE);
        }

        // The count must fit an int before narrowing.
        if(retriggerCount > Integer.MAX_VALUE) throw new ULException(getAppContext(), ErrorInfo.BADCOUNT);
        mRetrigCount = (int) retriggerCount;
    }

    void setupTrigger() throws ULException {
        ErrorInfo retVal = ErrorInfo.NOERROR;
        byte[] trigMode = {mTrigMode};

        retVal = daqDev().send(CMD_SETTRIG, 0, 0, trigMode, trigMode.length, 1000);

        if(retVal != ErrorInfo.NOERROR) throw new ULException(getAppContext(),retVal);
    }

    @Override
    void stopBackground() throws ULException {
        // The timer is cancelled first so status polling stops before the device is told to halt.
        if(mStatusTimer != null) mStatusTimer.cancel();

        daqDev().mTransferIn.stopTransfer();

        ErrorInfo retVal = ErrorInfo.NOERROR;
        retVal = daqDev().send(CMD_AINSTOP, 0, 0, null, 0, 1000);
        try
        {
            // A 50 ms pause lets outstanding requests settle before counting them.
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        int numOFRequestsPending = daqDev().mTransferIn.getNumberOfRequestsPending();
        ULLog.d(TAG, "NumOfRequestPending = " + numOFRequestsPending);
        if(numOFRequestsPending > 0)
        {
            ErrorInfo drainVal;
            // Firmware 2.05 and later can flush pending bulk requests with one command; older
            // firmware needs a small scan that fills them.
            if( daqDev().getFirmwareVersion() >= 2.05f ) {
                drainVal = aInBulkFlush();
            }
            else {
                drainVal = consumePendingRequests();
            }
            // An error from the stop command takes precedence over a drain error.
            if(retVal == ErrorInfo.NOERROR) retVal = drainVal;
        }
        // The base cleanup runs even when an error is about to be thrown.
        super.stopBackground();
        if(retVal != ErrorInfo.NOERROR) throw new ULException(getAppContext(), retVal);
    }

    ErrorInfo consumePendingRequests()
    {
        ErrorInfo retVal = ErrorInfo.NOERROR;
        int scanCount;

        ULLog.d(TAG, "ConsumePendingRequests<-----");

        // Finished requests are not resubmitted, so the pending count can only fall while
        // draining.
        daqDev().mTransferIn.stopResubmission();

        // The queue is kept aside while the drain scan runs. It is put back before returning.
        ArrayList<AQueueElement> tempAQueue = mAQueue;
        mAQueue = null;

        // The drain scan runs at 50,000 Hz or the module's maximum if lower.
        double scanRate = 50000;
        scanRate = (scanRate > getMaxScanRate()) ? getMaxScanRate() : scanRate;

        scanCount = daqDev().mTransferIn.getNumberOfRequestsPending();

        ULLog.d(TAG, "Scan Count:" + scanCount);

        ByteBuffer scancfg;
        // One pending request gets a single-sample BLOCKIO scan; more requests get a SINGLEIO scan
        // of one fewer sample than the pending count, both on channel 0.
        if(scanCount == 1)
        {
            EnumSet<AiScanOption> op = EnumSet.of(AiScanOption.BLOCKIO);

            setTransferMode(op, scanRate);
            scancfg = scanConfigArray( 0, 0, scanCount, scanRate, op);
        }
        else {
            EnumSet<AiScanOption> op = EnumSet.of(AiScanOption.SINGLEIO);

            setTransferMode(op, scanRate);
            scancfg = scanConfigArray( 0, 0, scanCount-1, scanRate, op);
        }

        retVal = daqDev().send(CMD_AINSCAN_START,0, 0, scancfg.array(), scancfg.limit(), 1000);
        if(retVal == ErrorInfo.NOERROR)
        {
            // Spins, yielding the thread, until every pending request has completed.
            while(daqDev().mTransferIn.getNumberOfRequestsPending() > 0) {
                Thread.yield();
            }
        }
        else
        {
            ULLog.d(TAG, "Unable to start scan !!!!" );
            // The saved queue is restored on this early return as well.
            mAQueue = tempAQueue;
            return retVal;
        }

        retVal = daqDev().send(CMD_AINSTOP,0, 0, null, 0, 1000);

        mAQueue = tempAQueue;
        ULLog.d(TAG, "ConsumePendingRequests----->");

        return retVal;
    }

    ErrorInfo aInBulkFlush() {
        int numRequests;
        ErrorInfo retVal;
        ULLog.d(TAG, "aInBulkFlush<-----");
        daqDev().mTransferIn.stopResubmission();

        retVal = ErrorInfo.NOERROR;
        numRequests = daqDev().mTransferIn.getNumberOfRequestsPending();
        ULLog.d(TAG, "Num Requests pending:"+numRequests);

        // The pending request count goes to the device as the command's value argument.
        retVal = daqDev().send(CMD_AIN_BULK_FLUSH, numRequests, 0, null, 0, 1000);

        // The wait runs only if the flush command was accepted; otherwise the error returns at
        // once.
        while(retVal == ErrorInfo.NOERROR && daqDev().mTransferIn.getNumberOfRequestsPending() > 0) {
            Thread.yield();
        }

        ULLog.d(TAG, "aInBulkFlush----->");
        return retVal;
    }
}
