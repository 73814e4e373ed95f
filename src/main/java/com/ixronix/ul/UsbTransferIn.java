/*
 * Receives scan data from a USB bulk-in endpoint through a fixed pool of asynchronous requests,
 * and unpacks each completed buffer into a per-channel array supplied by the caller. A caller sets
 * the scan shape with one of the setScanInfo overloads, then calls initializeTransfers to queue
 * the first batch of requests. Each completion runs RequestCompletionRoutine, which decodes the
 * samples, advances a shared channel/sample write cursor, raises data-available and end-of-scan
 * events, and requeues the request while more are owed. Stop, stopTransfer and stopResubmission
 * end a scan by changing flags that the completion path reads, and getStatus reports progress from
 * the same counters.
 */
package com.ixronix.ul;

import com.ixronix.ul.debug.ULLog;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.EnumSet;

/**
 * Each pooled request is given this object as client data in the constructor, and its completions
 * are handled by RequestCompletionRoutine.
 */
class UsbTransferIn implements RequestCompletion
{
    /**
     * When false, a completed request is retired instead of requeued, even if more requests are
     * owed; initializeTransfers sets it, and Stop and stopResubmission clear it.
     */
    private boolean mResubmit;

    /**
     * True for continuous scans: the write cursor wraps to sample 0 instead of finishing, and the
     * owed-request count is never decremented.
     */
    private boolean mRecycle;

    /**
     * Once set, completions skip decoding and the end-of-scan event, but their requeue and pending
     * accounting still runs.
     */
    private boolean mXferStopped;

    private TransferMode mTransferMode;


    /**
     * Pool size; initializeTransfers also uses it to cap the stage size at 32 * 512 = 16384 bytes.
     */
    private final int MAX_REQUEST_COUNT = 32;

    /**
     * Bytes per sample; the stage size divided by this gives the number of samples each request
     * holds, although the decoders always read two bytes per sample.
     */
    private int mSampleSize;

    private UsbDaqDevice mUsbDaqDevice = null;

    private McUsbRequest[] mRequests = null;

    /**
     * Interval, in samples per channel, between data-available events, read from the event
     * module's parameter.
     */
    private int mAvailCount = 0;

    private int mSamplePerChanCount;

    /**
     * Next slot in the data buffer to write; the channel advances first, and the sample advances
     * when the channel wraps.
     */
    private int mCurrentWriteLocationChan;
    private int mCurrentWriteLocationSample;

    private int mChanCount;

    /**
     * Becomes 1 in initializeTransfers, and 0 when the pending count reaches zero or Stop runs;
     * getStatus reports it.
     */
    private int mTransferStatus;

    /**
     * Submissions still owed beyond the initial batch; for continuous scans it stays at the pool
     * size, so requeueing never ends on its own.
     */
    private int mNumOfRequestsNeeded;

    private int mNumOfRequestsPending;

    /**
     * Number of complete rows, meaning one sample on every channel; it is masked with
     * Integer.MAX_VALUE wherever it is reported.
     */
    private int mTotalSamplePerChanTransfered;

    /**
     * Sample index of the latest complete row, or -1 before any row has completed.
     */
    private int mCurrentIndex;

    /**
     * Count at which the last data-available event fired; mNextEvent is the count at which the
     * next one is due.
     */
    private int mCurrentEvent = 0;

    private int mNextEvent = 0;

    private double[][] mDataBuffer;

    private long[][] mDataBuffer_Long;

    private int mSampleBitness;

    private CalCoef[] mCalCoefs;

    private boolean mRetrieveScanStatus;

    /**
     * Largest raw code, used to clamp calibrated counts; for example, a bitness of 12 gives 4095.
     */
    private int mFullScale;

    private boolean mScaleData;

    private boolean mCalibrate;

    private boolean mLongDataType = false;

    private boolean mAllSamplesReceived;

    private int mStageSize;

    private Event_Module mEvent;
    EnumSet<DaqEventType> mEnabledEvents;

    /**
     * Read only by usb7204_processInputData to choose how raw words are decoded.
     */
    private AiChanMode mChanMode;

    /**
     * Builds all 32 requests once, on the device's connection and bulk-in endpoint, and reuses
     * them for every scan; the index records each request's slot.
     */
    UsbTransferIn(UsbDaqDevice usbDaqDevice)
    {
        int i;

        mUsbDaqDevice = usbDaqDevice;

        mRequests = new McUsbRequest[MAX_REQUEST_COUNT];

        mTransferStatus = 0;

        for (i=0; i<MAX_REQUEST_COUNT; i++)
        {
            mRequests[i] = new McUsbRequest();
            mRequests[i].initialize(
                    mUsbDaqDevice.getUsbDeviceConnection(),
                    mUsbDaqDevice.getBulkInEndpoint());
            mRequests[i].setClientData(this);
            mRequests[i].setIndex(i);
        }

        mLongDataType = false;
    }

    /**
     * Configures a scan that produces double values, and must run before initializeTransfers,
     * which reads the counts and mRecycle. CONTINUOUS makes the buffer circular, VOLTS enables
     * scaling, and calibration applies unless NOCALIBRATEDATA is set.
     */
    void setScanInfo(
            int chanCount,
            int samplesPerChanCount,
            int sampleSize,
            int sampleBitness,
            EnumSet<AiScanOption> options,
            TransferMode transferMode,
            CalCoef[] calCoef,
            AiUnit unit,
            double[][] dataBuffer)
    {
        boolean recycle;

        mChanCount = chanCount;
        mSamplePerChanCount = samplesPerChanCount;
        mSampleSize = sampleSize;
        mSampleBitness = sampleBitness;
        mTransferMode = transferMode;
        mCalCoefs = calCoef;
        mDataBuffer = dataBuffer;
        mLongDataType = false;
        recycle = options.contains(AiScanOption.CONTINUOUS);
        mRecycle = recycle;
        mScaleData= (unit == AiUnit.VOLTS);
        mCalibrate = !options.contains(AiScanOption.NOCALIBRATEDATA);
        mFullScale = (1 << mSampleBitness) - 1;

        mEvent = mUsbDaqDevice.getEventModule();

        EnumSet<DaqEventType> interestedEvents;

        interestedEvents = EnumSet.of(
                DaqEventType.ON_DATA_AVAILABLE,
                DaqEventType.ON_END_OF_INPUT_SCAN,
                DaqEventType.ON_INPUT_SCAN_ERROR);

        mEvent.resetCurrentEvent(interestedEvents);

        mEnabledEvents = mEvent.getEnabledEvents();
        // Events are tracked only when enabled; with a parameter of 100, the first event is due
        // after 100 rows.
        if (mEnabledEvents.contains(DaqEventType.ON_DATA_AVAILABLE))
        {
            mAvailCount = ((Number)mEvent.getEventParameter(DaqEventType.ON_DATA_AVAILABLE)).intValue();
            mNextEvent = mAvailCount;
        }
    }

    /**
     * Variant for long values: raw 16-bit codes are stored unchanged, with no calibration or
     * scaling, and the recycle flag is passed in directly.
     */
    void setScanInfo(
            int chanCount,
            int samplesPerChanCount,
            int sampleSize,
            boolean recycle,
            TransferMode transferMode,
            long[][] dataBuffer)
    {
        mChanCount = chanCount;
        mSamplePerChanCount = samplesPerChanCount;
        mSampleSize = sampleSize;
        mTransferMode = transferMode;
        mDataBuffer_Long = dataBuffer;
        mLongDataType = true;
        mRecycle = recycle;
        mScaleData= false;
        mCalibrate = false;

        mEvent = mUsbDaqDevice.getEventModule();

        EnumSet<DaqEventType> interestedEvents;

        interestedEvents = EnumSet.of(
                DaqEventType.ON_DATA_AVAILABLE,
                DaqEventType.ON_END_OF_INPUT_SCAN,
                DaqEventType.ON_INPUT_SCAN_ERROR);

        mEvent.resetCurrentEvent(interestedEvents);

        mEnabledEvents = mEvent.getEnabledEvents();
        if (mEnabledEvents.contains(DaqEventType.ON_DATA_AVAILABLE))
        {
            mAvailCount = ((Number)mEvent.getEventParameter(DaqEventType.ON_DATA_AVAILABLE)).intValue();
            mNextEvent = mAvailCount;
        }
    }

    /**
     * Resets the cursor and counters, works out how many requests the scan needs, and queues at
     * most a pool's worth now; the rest are counted in mNumOfRequestsNeeded and queued by the
     * completion routine as requests return.
     */
    void initializeTransfers(int stageSize)
    {
        int i;
        int numOfRequests;

        mStageSize = stageSize;
        mCurrentWriteLocationChan = 0;
        mCurrentWriteLocationSample = 0;
        mAllSamplesReceived = false;
        mTotalSamplePerChanTransfered = 0;
        mCurrentEvent = 0;
        mXferStopped = false;
        mResubmit = true;
        mRetrieveScanStatus = true;
        mCurrentIndex = -1;
        mTransferStatus = 1;

        if (stageSize > (MAX_REQUEST_COUNT * 512))
        {
            mStageSize = (MAX_REQUEST_COUNT * 512);
        }

        if (mRecycle == true)
        {
            numOfRequests = MAX_REQUEST_COUNT;
            mNumOfRequestsNeeded = MAX_REQUEST_COUNT;
        }
        else
        {
            // Integer division; for example, 4 channels * 1000 samples * 2 bytes / 512 gives 15
            // full stages, and the increment below makes 16 to hold the last 320 bytes.
            numOfRequests = mChanCount * mSamplePerChanCount * mSampleSize / mStageSize;

            // Add one for remainder if any
            if (mTransferMode != TransferMode.SINGLEIO)
            {
                numOfRequests++;
            }
            else if (    (mUsbDaqDevice.getProductId() == 242) ||
                (mUsbDaqDevice.getProductId() == 240))
            {
                numOfRequests++;
            }

            // For example, 40 requests queues 32 now and leaves 8 owed.
            if (numOfRequests > MAX_REQUEST_COUNT)
            {
                mNumOfRequestsNeeded = numOfRequests - MAX_REQUEST_COUNT;
                numOfRequests = MAX_REQUEST_COUNT;
            }
            else
            {
                mNumOfRequestsNeeded = 0;
            }
        }

        for (i=0; i<numOfRequests; i++)
        {
            // Rewinding lets each reused buffer fill from its start.
            mRequests[i].getBuffer().rewind();
            mRequests[i].queue(mRequests[i].getBuffer(), mStageSize);
            mNumOfRequestsPending++;
        }

        ULLog.d("Xfer In", "StageSize = " + mStageSize);
    }

    /**
     * Synchronized with Stop, so the flags and buffers cannot change in the middle of a decode.
     * allReceivedBefore keeps the earlier state, so the end-of-scan event fires only on the change
     * to all-received.
     */
    public synchronized void RequestCompletionRoutine(McUsbRequest req)
    {
        ByteBuffer buf;
        boolean allReceivedBefore = mAllSamplesReceived;

        buf = req.getBuffer();

        // Reset the buffer position so the data is read from the beginning
        ((Buffer) req.getBuffer()).rewind();
        // Cleared on every completion; initializeTransfers sets it, and callers can set it again
        // through retrieveScanStatus(boolean).
        mRetrieveScanStatus = false;

        // Decoding stops once the scan is complete or stopped, but the accounting below still
        // runs, so the pending count can still reach zero.
        if ((mAllSamplesReceived == false) && (mXferStopped == false))
        {

            // Product id 240 always uses its own decoder; otherwise the decoder is chosen by which
            // setScanInfo overload was used.
            if (mUsbDaqDevice.getProductId() == 240)
            {
                usb7204_processInputData(buf);
            }
            else if (mLongDataType == true)
            {
                processInputData_Long(buf);
            }
            else
            {
                processInputData(buf);
            }

            // Fires on the first count at or past the due point. For example, with an interval of
            // 100, a buffer that takes the count from 90 to 110 fires at 110 and moves the next
            // due point to 210.
            if (mEnabledEvents.contains(DaqEventType.ON_DATA_AVAILABLE) && isDataAvailable(mTotalSamplePerChanTransfered, mCurrentEvent, mNextEvent))
            {
                mCurrentEvent = mTotalSamplePerChanTransfered;
                mNextEvent = mCurrentEvent + mAvailCount;
                mEvent.setCurrentEventAndData(DaqEventType.ON_DATA_AVAILABLE, mCurrentEvent & Integer.MAX_VALUE, ErrorInfo.NOERROR);
            }
        }

        // Requeues while requests are owed and resubmission is allowed; otherwise the request is
        // retired from the pending count.
        if (mNumOfRequestsNeeded > 0)
        {
            if (mResubmit == true)
            {
                if (mRecycle == false)
                {
                    mNumOfRequestsNeeded--;
                }

                buf.rewind();
                req.queue(buf, mStageSize);
            }
            else
            {
                mNumOfRequestsPending--;
                ULLog.d("Xfer In", "mNumOfRequestsPending = " + mNumOfRequestsPending);
            }
        }
        else
        {
            mNumOfRequestsPending--;
            ULLog.d("Xfer In", "mNumOfRequestsPending = " + mNumOfRequestsPending);
        }

        if (mNumOfRequestsPending == 0)
        {
            mTransferStatus = 0;
        }

        // The captured flag makes this fire only once, on the completion that finished the scan.
        if (mEnabledEvents.contains(DaqEventType.ON_END_OF_INPUT_SCAN) && mXferStopped == false && mAllSamplesReceived == true && allReceivedBefore == false)
        {
            mEvent.setCurrentEventAndData(DaqEventType.ON_END_OF_INPUT_SCAN, mTotalSamplePerChanTransfered & Integer.MAX_VALUE, ErrorInfo.NOERROR);
        }
    }

    // Checks whether the count has reached the next event point, allowing for wrap-around
    boolean isDataAvailable(int currentEvent, int lastEvent, int nextEvent)
    {
        // The masks keep all three counts non-negative, so the comparisons still hold after the
        // count passes Integer.MAX_VALUE.
        int ce, le, ne;
        boolean ret = false;

        ce = currentEvent & Integer.MAX_VALUE;
        le = lastEvent & Integer.MAX_VALUE;
        ne = nextEvent & Integer.MAX_VALUE;

        if (ce == ne)
        {
            ret = true;
        }
        else if (ce > ne)
        {
            // The second case covers both points wrapping: with last 2147483600, next 50 and
            // current 60, the result is true.
            if ((ne > le) || ((ne < le) && (ce < le)))
            {
                ret = true;
            }
            else
            {
                ret = false;
            }
        }
        else
        {
            // Only the count has wrapped: with last 2147483600, next 2147483640 and current 10,
            // the result is true.
            if ((ce < le) && (ce < ne) && (ne > le))
            {
                ret = true;
            }
            else
            {
                ret = false;
            }
        }

        return ret;
    }

    /**
     * Cancels and closes every request in the pool, whether or not it is queued.
     */
    void CancelAndCloseRequests()
    {
        int i;

        ULLog.d("!!!!!", "CancelAndCloseRequests");

        for (i=0; i<MAX_REQUEST_COUNT; i++)
        {
            mRequests[i].cancel();
            mRequests[i].close();
        }
    }


    Status getStatus()
    {
        Status status = new Status();

        status.currentStatus = mTransferStatus;
        status.currentIndex = mCurrentIndex;
        // Masked so the reported count stays non-negative.
        status.currentCount = mTotalSamplePerChanTransfered & Integer.MAX_VALUE;

        return status;
    }

    /**
     * Clearing mResubmit makes returning requests retire rather than requeue; the data buffers are
     * released and the status is reported as idle straight away.
     */
    synchronized void Stop()
    {
        ULLog.d("Xfer In", "Stop() --->");

        mResubmit = false;

        mDataBuffer = null;
        mDataBuffer_Long = null;
        mTransferStatus = 0;

        ULLog.d("Xfer In", "Stop() <---");
    }

    public int getTotalSamplePerChanTransfered()
    {
        return mTotalSamplePerChanTransfered;
    }

    public int getCurrentIndex()
    {
        return mCurrentIndex;
    }

    public int getNumberOfRequestsPending()
    {
        return mNumOfRequestsPending;
    }

    public void retrieveScanStatus(boolean status)
    {
        mRetrieveScanStatus = status;
    }

    public boolean retrieveScanStatus()
    {
        return mRetrieveScanStatus;
    }

    /**
     * Completions stop decoding, but they still requeue while resubmission is enabled.
     */
    public void stopTransfer()
    {
        mXferStopped = true;
    }

    /**
     * Lets requests already in flight drain, so the pending count falls to zero and the status
     * becomes 0.
     */
    public void stopResubmission()
    {
        mResubmit = false;
    }

    public void setChanMode(AiChanMode mode)
    {
        mChanMode = mode;
    }

    /**
     * Decodes one stage of unsigned 16-bit words. With calibration or scaling on, value = raw *
     * slope + offset, using the current channel's coefficients. Without scaling, the value gets
     * 0.5 added and is clamped to between 0 and full scale: at 16 bits, a slope of 1.002 on a raw
     * value of 65500 exceeds 65535 and is clamped to 65535.
     */
    public void processInputData(ByteBuffer buf)
    {
        int i = 0;
        int requestSampleCount;
        long total;
        double data;

        requestSampleCount = mStageSize / mSampleSize;

        while (i<requestSampleCount)
        {
            total = ((long)buf.getShort()) & 0x0000FFFF;

            if ((mCalibrate == true) || (mScaleData == true))
            {
                data = (total * mCalCoefs[mCurrentWriteLocationChan].slope) + mCalCoefs[mCurrentWriteLocationChan].offset;

                if (mScaleData == false)
                {
                    data += 0.5;
                    if (data > mFullScale)
                    {
                        data = mFullScale;
                    }
                    else if (data < 0.0)
                    {
                        data = 0.0;
                    }
                }
            }
            else
            {
                data = total;
            }

            mDataBuffer[mCurrentWriteLocationChan][mCurrentWriteLocationSample] = data;
            i++;
            // With 3 channels, writes go to channels 0, 1 and 2 of a sample, then back to channel
            // 0 of the next sample, and that step counts one row.
            if (mCurrentWriteLocationChan == (mChanCount -1))
            {
                mCurrentWriteLocationChan = 0;
                mTotalSamplePerChanTransfered++;
                mCurrentIndex = mCurrentWriteLocationSample;
                // A finite scan stops at its last row and leaves the rest of the stage unread; a
                // continuous scan wraps to sample 0.
                if (mCurrentWriteLocationSample == (mSamplePerChanCount - 1))
                {
                    if (mRecycle == false)
                    {
                        mAllSamplesReceived = true;
                        break;
                    }
                    mCurrentWriteLocationSample = 0;
                }
                else
                {
                    mCurrentWriteLocationSample++;
                }

            }
            else
            {
                mCurrentWriteLocationChan++;
            }
        }
    }

    /**
     * Same as processInputData, except that each raw word is first reduced to a count according to
     * mChanMode.
     */
    public void usb7204_processInputData(ByteBuffer buf)
    {
        int i = 0;
        int requestSampleCount;
        long total;
        double data;

        requestSampleCount = mStageSize / mSampleSize;

        while (i<requestSampleCount)
        {
            total = ((long)buf.getShort()) & 0x0000FFFF;

            // In single-ended mode, words with the top bit clear become 0; otherwise bits 4 to 14
            // are kept and shifted right by 3. For example, 0xC010 becomes 0x4010, and then 2050.
            if (mChanMode == AiChanMode.SINGLE_ENDED)
            {
                if (total > 32767)
                {
                    total = (total & 0x7ff0) >> 3;
                }
                else
                {
                    total = 0;
                }
            }
            else
            {
                // Other modes drop the low four bits: 0xABC0 becomes 0xABC.
                total = total >> 4;
            }

            if ((mCalibrate == true) || (mScaleData == true))
            {
                data = (total * mCalCoefs[mCurrentWriteLocationChan].slope) + mCalCoefs[mCurrentWriteLocationChan].offset;

                if (mScaleData == false)
                {
                    data += 0.5;
                    if (data > mFullScale)
                    {
                        data = mFullScale;
                    }
                    else if (data < 0.0)
                    {
                        data = 0.0;
                    }
                }
            }
            else
            {
                data = total;
            }

            mDataBuffer[mCurrentWriteLocationChan][mCurrentWriteLocationSample] = data;
            i++;
            if (mCurrentWriteLocationChan == (mChanCount -1))
            {
                mCurrentWriteLocationChan = 0;
                mTotalSamplePerChanTransfered++;
                mCurrentIndex = mCurrentWriteLocationSample;
                if (mCurrentWriteLocationSample == (mSamplePerChanCount - 1))
                {
                    if (mRecycle == false)
                    {
                        mAllSamplesReceived = true;
                        break;
                    }
                    mCurrentWriteLocationSample = 0;
                }
                else
                {
                    mCurrentWriteLocationSample++;
                }

            }
            else
            {
                mCurrentWriteLocationChan++;
            }
        }
    }


    /**
     * Stores raw unsigned 16-bit codes with no calibration, and moves the cursor and row count the
     * same way the double decoders do.
     */
    public void processInputData_Long(ByteBuffer buf)
    {
        int i = 0;
        int requestSampleCount;
        long data;

        requestSampleCount = mStageSize / mSampleSize;

        while (i<requestSampleCount)
        {
            data = ((long)buf.getShort()) & 0x0000FFFF;

            mDataBuffer_Long[mCurrentWriteLocationChan][mCurrentWriteLocationSample] = data;
            i++;
            if (mCurrentWriteLocationChan == (mChanCount -1))
            {
                mCurrentWriteLocationChan = 0;
                mTotalSamplePerChanTransfered++;
                mCurrentIndex = mCurrentWriteLocationSample;
                if (mCurrentWriteLocationSample == (mSamplePerChanCount - 1))
                {
                    if (mRecycle == false)
                    {
                        mAllSamplesReceived = true;
                        break;
                    }
                    mCurrentWriteLocationSample = 0;
                }
                else
                {
                    mCurrentWriteLocationSample++;
                }

            }
            else
            {
                mCurrentWriteLocationChan++;
            }
        }
    }
}
