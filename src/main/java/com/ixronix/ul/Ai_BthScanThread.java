package com.ixronix.ul;

import com.ixronix.ul.debug.ULLog;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.EnumSet;

class Ai_BthScanThread extends Thread {
    private static final String TAG = "UL->" + Ai_BthScanThread.class.getSimpleName();

    //Message tags
    private final static byte CMD_AINSCAN_SENDDATA = 0x12;
    private final static byte CMD_AINSCAN_RESENDDATA = 0x18;

    //status
    private static final byte STATUS_SUCCESS = 0x00;
    private static final byte STATUS_DATAOVERRUN = 0x04;

    private static final int SUSPEND_MS = 50;

    private BthDaqDevice mBthDaqDevice = null;

    private volatile boolean mReadyToTransfer = false;
    private volatile boolean mStartTransfer = false;
    private volatile boolean mTerminateTransfer = false;

    //data delivery variables
    private int mChanCount;
    private int mSamplePerChanCount;
    private double mSampleRate; //samplerate * chancount
    private int mSampleSize;
    private int mSampleBitness;
    private EnumSet<AiScanOption> mScanOptions;
    private TransferMode mTransferMode;
    private boolean mRecycle;
    private boolean mCalibrate;
    private CalCoef[] mCalCoefs;
    private double[][] mDataBuffer;
    private int mCurrentWriteLocationChan;
    private int mCurrentWriteLocationSample;
    private int mTotalSamplePerChanTransfered;
    private int mCurrentIndex = -1; //the last index read in for the last channel
    private int mTransferStatus;
    private ErrorInfo mErrorInfo;
    private int mFullScale;
    private AiUnit mUnit;

    Ai_BthScanThread(BthDaqDevice device) {
        mBthDaqDevice = device;
        mTransferStatus = 0; //idle
    }

    void setScanInfo(int chanCount, int samplePerChanCount, double sampleRate, int sampleSize, int sampleBitness, EnumSet<AiScanOption> scanOptions, CalCoef[] calCoefs, double[][] dataBuffer, AiUnit unit) {
        mChanCount = chanCount;
        mSamplePerChanCount = samplePerChanCount;
        mSampleSize = sampleSize;
        mSampleBitness = sampleBitness;
        mScanOptions = scanOptions;
        mCalCoefs = calCoefs;
        mDataBuffer = dataBuffer;
        // Total rate over all channels, e.g. 4 channels at 10 Hz gives 40 samples/s.
        mSampleRate = (double) chanCount * sampleRate;
        mUnit = unit;
        if (!scanOptions.contains(AiScanOption.CONTINUOUS)) {
            mRecycle = false;
        } else {
            mRecycle = true;
        }
        if (mScanOptions.contains(AiScanOption.NOCALIBRATEDATA)) {
            mCalibrate = false;
        } else {
            mCalibrate = true;
        }

        // Largest count for the bitness, e.g. 16 bits gives 65535.
        mFullScale = (1 << mSampleBitness) - 1;
    }

    public boolean readyToTransfer() {
        return mReadyToTransfer;
    }

    public void startTransfer() {
        mStartTransfer = true;
    }

    public void terminateTransfer() {
        mTerminateTransfer = true;
    }

    @Override
    public void run() {
        ErrorInfo error;
        mErrorInfo = ErrorInfo.NOERROR;
        long temp;
        boolean done = false;
        int currentEvent = 0; //event*n
        int nextEvent = 0;
        int bytesRead;
        int sleepTime;

        mTransferStatus = 1; //running

        // Readiness is reported before waiting for startTransfer or terminateTransfer.
        mReadyToTransfer = true;

        ByteBuffer dataBuffer = DaqDevice.createByteBuffer(1024);
        LongRef status = new LongRef();
        mCurrentWriteLocationChan = 0;
        mCurrentWriteLocationSample = 0;
        mTotalSamplePerChanTransfered = 0;
        mCurrentIndex = -1;


        Event_Module eventModule = mBthDaqDevice.getEventModule();
        //if any events changed
        EnumSet<DaqEventType> eventTypes = EnumSet.of(DaqEventType.ON_DATA_AVAILABLE, DaqEventType.ON_END_OF_INPUT_SCAN, DaqEventType.ON_INPUT_SCAN_ERROR);
        // Clears event state left over from an earlier scan.
        eventModule.resetCurrentEvent(eventTypes);

        EnumSet<DaqEventType> enabledEvents = eventModule.getEnabledEvents();

        int availCount = 0;
        //if onDataAvailable enabled
        if (enabledEvents.contains(DaqEventType.ON_DATA_AVAILABLE)) {
            //get the event count parameter
            availCount = ((Number) eventModule.getEventParameter(DaqEventType.ON_DATA_AVAILABLE)).intValue();
            //reset the current and next event
            currentEvent = 0;
            // Events fire every availCount samples per channel, e.g. 100 fires at 100, 200 and so
            // on.
            nextEvent = availCount;
        }

        //start transfer
        while (!mStartTransfer && !mTerminateTransfer) { //wait for posting of transfer start
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        //BTH calculate the sample time, then sleep the thread for that amount, then send query
        double cal = 1000 / mSampleRate;
        // Example: 40 samples/s gives 25 ms, which is at most 50, so the thread sleeps 1 ms. At 10
        // samples/s it gives 100 ms, so the thread sleeps 50 ms.
        if((int)cal <= SUSPEND_MS) //if less then SUSPEND_MS, then set to 1
            sleepTime = 1;
        else
            sleepTime = (int) cal - SUSPEND_MS;

        while (!done && !mTerminateTransfer) { //don't need to stop, until scan error or data read error

            error = ErrorInfo.NOERROR;
            ((Buffer) dataBuffer).rewind();

            suspendThread(sleepTime);
            if (mTerminateTransfer || isInterrupted())
                break;

            error = mBthDaqDevice.query(CMD_AINSCAN_SENDDATA, null, dataBuffer, status, 1000, CMD_AINSCAN_RESENDDATA);
            if (error == ErrorInfo.NOERROR && status.getValue() == STATUS_SUCCESS) {
                // The query's end position gives the byte count. Two bytes make one sample, so an
                // odd trailing byte is ignored.
                bytesRead = dataBuffer.position();

                //done with com xfer, now copy and post background event
                int tempNum = bytesRead / 2;
                ((Buffer) dataBuffer).rewind();
                for (int i = 0; i < tempNum; i++) {

                    // The mask reads the short as unsigned, so 0xFFFF gives 65535, not -1.
                    temp = dataBuffer.getShort() & 0x000000000000FFFF;
                    double dataDouble;
                    // Raw counts pass through only when calibration is off and the unit is COUNTS.
                    // Any other unit applies the coefficients even with NOCALIBRATEDATA.
                    if(!mCalibrate && mUnit == AiUnit.COUNTS)
                    {
                        dataDouble = temp;
                    }
                    else
                    {
                        dataDouble = (mCalCoefs[mCurrentWriteLocationChan].slope * temp) + mCalCoefs[mCurrentWriteLocationChan].offset;
                        if (mUnit == AiUnit.COUNTS) {
                            // Adding 0.5 and then truncating rounds to nearest, e.g. 100.6 becomes
                            // 101. The clamp first keeps the cast within 0 to mFullScale.
                            dataDouble += .5f; //inorder to round up
                            if (dataDouble > mFullScale) {
                                dataDouble = mFullScale;
                            } else if (dataDouble < 0) {
                                dataDouble = 0;
                            }
                            temp = (long) dataDouble; //round down by casting to long
                            dataDouble = temp;
                        }
                    }
                    mDataBuffer[mCurrentWriteLocationChan][mCurrentWriteLocationSample] = dataDouble;

                    // Samples arrive channel-interleaved. The channel index steps per word, and
                    // only a full pass over all channels counts as one sample per channel.
                    if (mCurrentWriteLocationChan == mChanCount - 1) { //transfered all channels
                        mCurrentWriteLocationChan = 0;
                        mTotalSamplePerChanTransfered++;
                        mCurrentIndex = mCurrentWriteLocationSample;

                        if (mCurrentWriteLocationSample == (mSamplePerChanCount - 1)) { //reached the end of the buffer
                            // A finite scan ends at the last row and breaks, dropping any words
                            // left in this packet. A continuous scan wraps to row 0 and overwrites
                            // the oldest data.
                            if (!mRecycle) { //if not recycle, then finished
                                done = true;
                                break;
                            }
                            mCurrentWriteLocationSample = 0;
                        } else {
                            mCurrentWriteLocationSample++;
                        }
                    } else {
                        mCurrentWriteLocationChan++;
                    }
                }

                //if on data avail enabled
                if (enabledEvents.contains(DaqEventType.ON_DATA_AVAILABLE)) {
                    //event count total exceeded (don't trigger if nothing read in this round)
                    if (isDataAvailable(mTotalSamplePerChanTransfered, currentEvent, nextEvent)) {

                        currentEvent = mTotalSamplePerChanTransfered;
                        nextEvent = mTotalSamplePerChanTransfered + availCount;

                        // Counts are masked to 31 bits so the reported value stays non-negative
                        // after overflow.
                        eventModule.setCurrentEventAndData(DaqEventType.ON_DATA_AVAILABLE, currentEvent & 0x7fffffff, ErrorInfo.NOERROR);
                    }
                }
            } else { //problem during data read

                // A failing device status outranks the transport error. Overrun maps to OVERRUN
                // and any other code to DEADDEV.
                if (status.getValue() != STATUS_SUCCESS) {
                    if (status.getValue() == STATUS_DATAOVERRUN) {
                        mErrorInfo = ErrorInfo.OVERRUN;
                    } else {
                        ULLog.d(TAG, "Data transfer failed. Status:" + status);
                        mErrorInfo = ErrorInfo.DEADDEV;
                    }
                } else if (error != ErrorInfo.NOERROR) {
                    mErrorInfo = error;
                }
                done = true;
            }
        }

        mTransferStatus = 0; //idle

        if( (mErrorInfo != ErrorInfo.NOERROR) && (enabledEvents.contains(DaqEventType.ON_INPUT_SCAN_ERROR))) {
            eventModule.setCurrentEventAndData(DaqEventType.ON_INPUT_SCAN_ERROR, mTotalSamplePerChanTransfered & 0x7fffffff, mErrorInfo);
        }

        //universal END_OF_INPUT_SCAN call
        if (enabledEvents.contains(DaqEventType.ON_END_OF_INPUT_SCAN) && done) {
            eventModule.setCurrentEventAndData(DaqEventType.ON_END_OF_INPUT_SCAN, mTotalSamplePerChanTransfered & 0x7fffffff, mErrorInfo);
        }
    }

    /**
     * Works on 31-bit masked counts so the total may wrap. It is true when the total hits
     * nextEvent, passes it without wrapping, or wraps below currentEvent. With current 100 and
     * next 200, a total of 250 is true and 150 is false.
     */
    boolean isDataAvailable(int TotalSamplePerChanTransfered, int currentEvent, int nextEvent) {
        boolean result = false;

        int totalTrimmed = TotalSamplePerChanTransfered & 0x7fffffff;
        int currentTrimmed = currentEvent & 0x7fffffff;
        int nextTrimmed = nextEvent & 0x7fffffff;

        //if on the boundary
        if (totalTrimmed == nextTrimmed) {
            result = true;
        }

        //if totalTrimmed > nextTrimmed when rollover may have occured or not left the boundary
        else if (totalTrimmed > nextTrimmed) {
            // check if nextTrimmed is > currentTrimmed
            if (nextTrimmed > currentTrimmed) {//if so, not rolled over and on the boundary
                result = true;
            }
            // check if nextTrimmed < currentTrimmed
            else if (nextTrimmed < currentTrimmed) {
                //if totalTrimmed < currentTrimmed, then rolled over and on the boundary
                if (totalTrimmed < currentTrimmed) {
                    result = true;
                }
            }
        }

        // totalTrimmed < nextTrimmed
        else {
            //if totalTrimmed < currentTrimmed < nextTrimmed, then the total count rolled over
            if (totalTrimmed < currentTrimmed && totalTrimmed < nextTrimmed && nextTrimmed > currentTrimmed) {
                result = true;
            }
        }

        return result;
    }

    void suspendThread(int threadSuspendTime) {

        int suspendTime = threadSuspendTime;

        //poll in 1 ms steps while the device asks the scan thread to hold off,
        //counting the waited time against the requested suspend time
        while (mBthDaqDevice.suspendScanThread()) {
            try {

                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
                return; // with the flag set, sleep(1) would throw at once and spin here
            }
            // Each 1 ms poll while the device holds the thread counts against the requested time.
            // If that runs to zero or below, no further sleep follows.
            suspendTime--;
        }

        //sleep the rest if anything left over
        if (suspendTime > 0) {
            try {
                Thread.sleep(suspendTime);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
        }
    }

    Status getStatus() {
        Status status = new Status();

        status.currentStatus = mTransferStatus;
        status.currentIndex = mCurrentIndex;
        status.currentCount = mTotalSamplePerChanTransfered & 0x7fffffff;
        status.errorInfo = mErrorInfo;

        return status;
    }
}
