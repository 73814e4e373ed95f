package com.ixronix.ul;

import java.nio.ByteBuffer;
import java.util.Date;
import java.util.EnumSet;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Analog input over USB: the transfer settings of a scan, the status timer that watches the
 * device during a scan, and the calibration data in the device's memory.
 */
abstract class Ai_UsbModule extends Ai_Module {

    private static final int CAL_DATE_SIZE = 6;
    private static final int STATUS_PERIOD_MS = 100;
    private static final int MAX_STAGE_SIZE = 16384;

    TransferMode mTransferMode = TransferMode.BLOCKIO;
    Timer mStatusTimer = null;
    volatile ErrorInfo mTransferErrInfo = ErrorInfo.NOERROR;

    private int mOverrunBitMask;
    private int mScanRunningBitMask;
    private boolean mContinuousScan;
    private int mScanSamplesPerChan;

    Ai_UsbModule(UsbDaqDevice daqDevice) {
        super(daqDevice);
    }

    @Override
    UsbDaqDevice daqDev() {
        return (UsbDaqDevice) mDaqDevice;
    }

    void setOverrunBitMask(int mask) {
        mOverrunBitMask = mask;
    }

    void setScanRunningBitMask(int mask) {
        mScanRunningBitMask = mask;
    }

    /**
     * SINGLEIO when asked for, otherwise BLOCKIO.
     */
    void setTransferMode(EnumSet<AiScanOption> options, double rate) {
        mTransferMode = options.contains(AiScanOption.SINGLEIO) ? TransferMode.SINGLEIO : TransferMode.BLOCKIO;
        mContinuousScan = options.contains(AiScanOption.CONTINUOUS);
    }

    TransferMode getTransferMode() {
        return mTransferMode;
    }

    /**
     * Bytes per bulk request. In SINGLEIO the device sends one scan per packet. In BLOCKIO it
     * fills whole packets, so a stage is a multiple of the packet size holding about 100 ms of
     * data, at most 16384 bytes and, for a finite scan, no more than the packets the whole scan
     * needs.
     */
    int calcStageSize(double rate, int chanCount, int samplesPerChan) {
        mScanSamplesPerChan = samplesPerChan;
        int sampleSize = getSampleSize();
        if (mTransferMode == TransferMode.SINGLEIO)
            return chanCount * sampleSize;

        int packetSize = daqDev().getBulkInEndpoint().getMaxPacketSize();
        int stageSize = (int) (rate * chanCount * sampleSize / 10);
        if (!mContinuousScan)
            stageSize = (int) Math.min(stageSize, (long) chanCount * samplesPerChan * sampleSize);
        stageSize = (stageSize + packetSize - 1) / packetSize * packetSize;
        if (stageSize < packetSize)
            stageSize = packetSize;
        if (stageSize > MAX_STAGE_SIZE)
            stageSize = MAX_STAGE_SIZE / packetSize * packetSize;
        return stageSize;
    }

    /**
     * Polls the device status while the scan runs. An overrun or a failed poll ends the data
     * transfer, is kept for getStatus and raises ON_INPUT_SCAN_ERROR.
     */
    void startStatusTimer() {
        if (mStatusTimer != null)
            mStatusTimer.cancel();
        final Timer timer = new Timer("AI scan status", true);
        mStatusTimer = timer;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (getScanState() == 0 || daqDev().mTransferIn == null) {
                    timer.cancel();
                    return;
                }
                ErrorInfo errorInfo = checkScanStatus(ScanDirection.INPUT);
                if (errorInfo != ErrorInfo.NOERROR) {
                    mTransferErrInfo = errorInfo;
                    daqDev().mTransferIn.stopTransfer();
                    Event_Module eventModule = daqDev().getEventModule();
                    if (eventModule != null) {
                        int count = daqDev().mTransferIn.getTotalSamplePerChanTransfered() & Integer.MAX_VALUE;
                        eventModule.setCurrentEventAndData(DaqEventType.ON_INPUT_SCAN_ERROR, count, errorInfo);
                    }
                    timer.cancel();
                } else if (scanComplete(daqDev().mTransferIn.getStatus())) {
                    timer.cancel();
                }
            }
        }, STATUS_PERIOD_MS, STATUS_PERIOD_MS);
    }

    /**
     * Reads the device's status word: the overrun bit gives OVERRUN.
     */
    ErrorInfo checkScanStatus(ScanDirection direction) {
        byte[] buf = new byte[2];
        ErrorInfo errorInfo = daqDev().query(daqDev().GetCmd_Status(), 0, 0, buf, buf.length, 1000);
        if (errorInfo != ErrorInfo.NOERROR)
            return errorInfo;
        int status = (buf[0] & 0xFF) | ((buf[1] & 0xFF) << 8);
        if ((status & mOverrunBitMask) != 0)
            return ErrorInfo.OVERRUN;
        return ErrorInfo.NOERROR;
    }

    private boolean scanComplete(Status status) {
        return status.currentStatus == 0 || (!mContinuousScan && status.currentCount >= mScanSamplesPerChan);
    }

    /**
     * The common end of every USB stop: status polling ends, the transfer stops taking data and
     * the module is idle.
     */
    @Override
    void stopBackground() throws ULException {
        if (mStatusTimer != null)
            mStatusTimer.cancel();
        if (daqDev().mTransferIn != null)
            daqDev().mTransferIn.Stop();
        setScanState(0);
    }

    /**
     * A finite scan counts as done once all its samples arrived, even while a spare request is
     * still queued; a scan stopped by an error is done too.
     */
    @Override
    public Status getStatus() throws ULException {
        Status status;
        if (daqDev().mTransferIn != null) {
            status = daqDev().mTransferIn.getStatus();
        } else {
            status = new Status();
            status.currentIndex = -1;
        }
        if (scanComplete(status) || mTransferErrInfo != ErrorInfo.NOERROR)
            status.currentStatus = 0;
        status.errorInfo = mTransferErrInfo;
        return status;
    }

    /**
     * Reads the coefficients, 8 bytes each (slope and offset as floats), from the CAL region.
     * Nothing is read while a scan runs.
     */
    @Override
    void loadAdcCoefficients() throws ULException {
        if (getScanState() != 0)
            return;
        mCalCoefs = readCalCoefs(getCalCoefsStartAddr(), getCalCoefCount());
    }

    /**
     * Six bytes at the calibration date address: year since 2000, month, day, hour, minute,
     * second.
     */
    @Override
    Date getCalDate() throws ULException {
        ByteBuffer buffer = DaqDevice.createByteBuffer(CAL_DATE_SIZE);
        daqDev().memRead(MemoryType.EEPROM, MemoryRegion.CAL, getCalDateAddr(), buffer, CAL_DATE_SIZE);
        int year = 2000 + (buffer.get(0) & 0xFF);
        int month = buffer.get(1);
        int day = buffer.get(2);
        int hour = buffer.get(3);
        int minute = buffer.get(4);
        int second = buffer.get(5);
        if (!Utility.isCalDateValid(year, month, day, hour, minute, second))
            throw new ULException(getAppContext(), ErrorInfo.BADCALDATE);
        return new Date(year - 1900, month - 1, day, hour, minute, second);
    }
}
