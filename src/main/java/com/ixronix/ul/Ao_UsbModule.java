package com.ixronix.ul;

import java.util.EnumSet;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Analog output over USB: the transfer settings of a scan, the status timer that watches the
 * device during a scan and the DAC calibration in the device's memory.
 */
abstract class Ao_UsbModule extends Ao_Module {

    private static final int STATUS_PERIOD_MS = 100;
    private static final int MAX_STAGE_SIZE = 16384;

    TransferMode mTransferMode = TransferMode.BLOCKIO;
    Timer mStatusTimer = null;
    volatile ErrorInfo mTransferErrInfo = ErrorInfo.NOERROR;

    private int mUnderrunBitMask;
    private int mOutputActiveBitMask;
    private int mOutputDoneBitMask;
    private boolean mAOutCalDisabled = false;
    private volatile boolean mOutputDone;

    Ao_UsbModule(UsbDaqDevice daqDevice) {
        super(daqDevice);
    }

    @Override
    UsbDaqDevice daqDev() {
        return (UsbDaqDevice) mDaqDevice;
    }

    void setUnderrunBitMask(int mask) {
        mUnderrunBitMask = mask;
    }

    void setOutputActiveBitMask(int mask) {
        mOutputActiveBitMask = mask;
    }

    void setOutputDoneBitMask(int mask) {
        mOutputDoneBitMask = mask;
    }

    /** Sends uncalibrated counts while true; the DAC calibration uses it. */
    void disableAOutCal(boolean disable) {
        mAOutCalDisabled = disable;
    }

    @Override
    boolean outputCalEnabled() {
        return !mAOutCalDisabled;
    }

    void setTransferMode(EnumSet<AoScanOption> options, double rate) {
        mTransferMode = options.contains(AoScanOption.SINGLEIO) ? TransferMode.SINGLEIO : TransferMode.BLOCKIO;
    }

    /**
     * Bytes per bulk request: one scan in SINGLEIO, otherwise whole packets holding about 100 ms
     * of output, at most 16384 bytes.
     */
    int calcStageSize(double rate, int chanCount, int samplesPerChan) {
        int sampleSize = getSampleSize();
        if (mTransferMode == TransferMode.SINGLEIO)
            return chanCount * sampleSize;
        int packetSize = daqDev().getBulkOutEndpoint().getMaxPacketSize();
        int stageSize = (int) (rate * chanCount * sampleSize / 10);
        stageSize = (stageSize + packetSize - 1) / packetSize * packetSize;
        if (stageSize < packetSize)
            stageSize = packetSize;
        if (stageSize > MAX_STAGE_SIZE)
            stageSize = MAX_STAGE_SIZE / packetSize * packetSize;
        return stageSize;
    }

    /**
     * Polls the device status while the scan runs: the underrun bit raises ON_OUTPUT_SCAN_ERROR,
     * the done bit ON_END_OF_OUTPUT_SCAN.
     */
    void startStatusTimer() {
        mOutputDone = false;
        if (mStatusTimer != null)
            mStatusTimer.cancel();
        final Timer timer = new Timer("AO scan status", true);
        mStatusTimer = timer;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (getScanState() == 0 || daqDev().mTransferOut == null) {
                    timer.cancel();
                    return;
                }
                byte[] buf = new byte[2];
                ErrorInfo errorInfo = daqDev().query(daqDev().GetCmd_Status(), 0, 0, buf, buf.length, 1000);
                int status = (buf[0] & 0xFF) | ((buf[1] & 0xFF) << 8);
                if (errorInfo == ErrorInfo.NOERROR && (status & mUnderrunBitMask) != 0)
                    errorInfo = ErrorInfo.UNDERRUN;
                int count = daqDev().mTransferOut.getTotalSamplePerChanTransfered() & Integer.MAX_VALUE;
                Event_Module eventModule = daqDev().getEventModule();
                if (errorInfo != ErrorInfo.NOERROR) {
                    mTransferErrInfo = errorInfo;
                    daqDev().mTransferOut.stopResubmitingRequests();
                    if (eventModule != null)
                        eventModule.setCurrentEventAndData(DaqEventType.ON_OUTPUT_SCAN_ERROR, count, errorInfo);
                    timer.cancel();
                } else if ((status & mOutputDoneBitMask) != 0) {
                    mOutputDone = true;
                    if (eventModule != null)
                        eventModule.setCurrentEventAndData(DaqEventType.ON_END_OF_OUTPUT_SCAN, count, ErrorInfo.NOERROR);
                    timer.cancel();
                }
            }
        }, STATUS_PERIOD_MS, STATUS_PERIOD_MS);
    }

    /**
     * The common end of every USB output stop: polling ends, no more requests are queued and the
     * module is idle.
     */
    @Override
    void stopBackground() throws ULException {
        if (mStatusTimer != null)
            mStatusTimer.cancel();
        if (daqDev().mTransferOut != null)
            daqDev().mTransferOut.Stop();
        setScanState(0);
    }

    @Override
    Status getStatus() throws ULException {
        Status status;
        if (daqDev().mTransferOut != null) {
            status = daqDev().mTransferOut.getStatus();
        } else {
            status = new Status();
            status.currentIndex = -1;
        }
        if (mOutputDone || mTransferErrInfo != ErrorInfo.NOERROR)
            status.currentStatus = 0;
        status.errorInfo = mTransferErrInfo;
        return status;
    }

    /**
     * Reads the coefficients, 8 bytes each (slope and offset as floats), from the CAL region.
     */
    @Override
    void loadDacCoefficients() throws ULException {
        mCalCoefs = readCalCoefs(getCalCoefsStartAddr(), getCalCoefCount());
    }
}
