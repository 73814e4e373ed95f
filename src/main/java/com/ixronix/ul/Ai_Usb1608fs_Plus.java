package com.ixronix.ul;

import com.ixronix.ul.debug.ULLog;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumSet;

class Ai_Usb1608fs_Plus extends Ai_UsbModule {

    private static final String TAG;
    private static final int FIFO_SIZE = 65536;
    private static final long MAX_PACER_PERIOD = 0xFFFFFFFFL;
    private static final int SCANRUNNING_BITMASK = 0x02;
    private static final int OVERRUN_BITMASK = 0x04;
    private boolean mEnableInternalPacerOutput;
    static {
        TAG = "UL" + "->" + Ai_Usb1608fs_Plus.class.getSimpleName();
    }
    private final static int CMD_AIN = 0x10;
    private final static int CMD_AINSCAN_START = 0x11;
    private final static int CMD_AINSTOP = 0x12;
    private final static int CMD_AINCONFIG = 0x14;
    private final static int CMD_AINSCAN_CLEARFIFO = 0x15;
    private final static int CMD_AIN_BULK_FLUSH = 0x16;
    private final static byte TRIG_EDGE_RISING = 1;
    private final static byte TRIG_EDGE_FALLING = 2;
    private final static byte TRIG_LEVEL_HIGH = 3;
    private final static byte TRIG_LEVEL_LOW = 4;
    private byte mTrigMode;


    Ai_Usb1608fs_Plus(UsbDaqDevice dev) {
        super(dev);
        // The slowest rate is one sample per maximum pacer period.
        double minRate = daqDev().getClockFreq() / (double)MAX_PACER_PERIOD;
        EnumSet<AiScanOption> scanOptions = EnumSet.of(AiScanOption.DEFAULTIO, AiScanOption.CONTINUOUS, AiScanOption.EXTTRIGGER,
                AiScanOption.EXTCLOCK, AiScanOption.BLOCKIO, AiScanOption.SINGLEIO, AiScanOption.BLOCKIO,
                AiScanOption.NOCALIBRATEDATA, AiScanOption.BURSTIO);
        setScanOptions(scanOptions);
        this.hasPacer(true);
        this.setTotalNumChans(8);
        this.setNumChans(AiChanMode.SINGLE_ENDED, 8);
        this.addChanType(0, 7, AiChanType.VOLTAGE);
        this.setResolution(16);
        this.setMinScanRate(minRate);
        this.setMaxScanRate(100000.0);
        this.setMaxThroughput(400000.0);
        this.setMaxBurstRate(100000.0);
        this.setMaxBurstThroughput(800000.0);
        this.setFifoSize(FIFO_SIZE);
        this.setChanModes(EnumSet.of(AiChanMode.SINGLE_ENDED));
        addSupportedRanges();
        this.setUnits(EnumSet.of(AiUnit.VOLTS, AiUnit.COUNTS));
        this.setTriggerTypes(EnumSet.of(TriggerType.TRIG_HIGH, TriggerType.TRIG_LOW, TriggerType.TRIG_POS_EDGE, TriggerType.TRIG_NEG_EDGE));
        this.setMaxQueueLength(AiChanMode.DIFFERENTIAL, 0);
        this.setMaxQueueLength(AiChanMode.SINGLE_ENDED, 8);
        this.setQueueTypes(EnumSet.of(AiQueueType.CHANNEL, AiQueueType.GAIN));
        this.setChanQueueLimitations(EnumSet.of(AiChanQueueLimitation.UNIQUE, AiChanQueueLimitation.ASCENDING));
        this.setCalCoefsStartAddr(0x0);
        this.setCalDateAddr(0x200);
        this.setCalCoefCount(64);
        // Two bytes per sample carry the 16-bit resolution set above.
        this.setSampleSize(2);
        this.setOverrunBitMask(OVERRUN_BITMASK);
        this.setScanRunningBitMask(SCANRUNNING_BITMASK);
        mEnableInternalPacerOutput = false;
    }

    @Override
    void initialize() {

        // Load the ADC calibration coeficients
        try {
            loadAdcCoefficients();

            // Set a default trigger
            setTrigger(0, TriggerType.TRIG_POS_EDGE, 0, 0, null, 0);
        } catch (ULException e) {
            e.printStackTrace();
        }
    }

    /**
     * Analog Input single channel data acquisition.
     *
     * @param chan
     *            the channel to read.
     * @param chanMode
     *            the analog input mode for this channel (single-ended, etc.)
     * @param ulRange
     *            the range for this channel
     * @param unit
     *            the units to use when returning input values.
     * @return a double precision value giving the volts or counts on the input.
     * @throws ULException
     *             if there is an issue with the input.
     */
    @Override
    public synchronized double aIn(int chan, AiChanMode chanMode,
                                   Range ulRange, AiUnit unit) throws ULException {

        ErrorInfo errInfo = ErrorInfo.NOERROR;

        check_AIn_Args(chan, chanMode, ulRange, unit);

        int rangeCode = mapRangeCode(ulRange);

        ByteBuffer aiDataBuf = DaqDevice.createByteBuffer(2);

        errInfo = daqDev().query(CMD_AIN, chan, rangeCode, aiDataBuf.array(), aiDataBuf.limit(), 1000);

        if (errInfo != ErrorInfo.NOERROR) {
            throw new ULException(getAppContext(), errInfo);
        }

        // Convert returned data to chanValue

        long rawData = ((long)aiDataBuf.getShort() & 0xFFFF);
        // The raw value is the unsigned 16-bit reading, 0 to 65535.
        double data = calData(chan, chanMode, ulRange, rawData, unit);
        return data;
    }


    /**
     * Run a background analog input data acquisition.
     *
     * @param lowChan
     *            the channel to start the acquisition from
     * @param highChan
     *            the channel to end the acquisition
     * @param inputMode
     *            the conversion modes for all channels used (differential,
     *            single ended...)
     * @param ulRange
     *            the analog input range to use for all channels
     * @param samplesPerChan
     *            the number of samples to collect per channel
     * @param frequency
     *            the sampling frequency in Hz .
     * @param aiScanOptions
     *            the set of scan options
     * @param aiUnit
     *            the units to use when returning input values.
     * @param data
     *            a two dimensional array to hold the input values.
     * @return the actual sampling frequency
     * @throws ULException
     *             if there is an issue with the input.
     */
    @Override
    public synchronized double aInScan(int lowChan, int highChan,
                                       AiChanMode inputMode, Range ulRange, int samplesPerChan,
                                       double frequency, EnumSet<AiScanOption> aiScanOptions,
                                       AiUnit aiUnit, double[][] data) throws ULException {

        ErrorInfo errInfo = ErrorInfo.NOERROR;


        // Prior to starting an analog input background operation,
        // decide the transfer mode
        setTransferMode(aiScanOptions, frequency);

        int numChans;
        if (queueEnabled()) {
            numChans = queueLength();
        } else
            numChans = highChan - lowChan + 1;

        // Calculate the stage size
        int stage_size = calcStageSize(frequency, numChans, samplesPerChan);

        // Get the correct calibration coefficients for the scan
        CalCoef[] calCoefs = getScanCalCoefs(lowChan, highChan, inputMode, ulRange, aiScanOptions, aiUnit);

        // Set channel queue and range information
        aInConfig(lowChan, highChan, ulRange);


        // Building the config also computes the pacer period and stores the actual scan rate,
        // which is returned at 217.
        ByteBuffer scanCfg =  scanConfigArray(lowChan, highChan, samplesPerChan, frequency, aiScanOptions);

        // Query the bulk in pipe status
        LongRef   statusRef = new LongRef();
        daqDev().getPipeStatus(daqDev().getBulkInEndpoint(), statusRef);

        // Clear the Fifo
        errInfo = daqDev().send(CMD_AINSCAN_CLEARFIFO, 0, 0, null, 0, 1000);

        if (errInfo == ErrorInfo.NOERROR) {
            // Setup the analog input scan data transfer variables before starting the scan thread
            // and before sending the start AINSCAN command
            mTransferErrInfo = ErrorInfo.NOERROR;
            daqDev().mTransferIn.setScanInfo(numChans, samplesPerChan,
                                             getSampleSize(), getResolution(),
                                             aiScanOptions,
                                             getTransferMode(), calCoefs,
                                             aiUnit, data);

            // Transfers are initialized before the start command is sent, so data from the device
            // has requests waiting for it.
            daqDev().mTransferIn.initializeTransfers(stage_size);

            // Now Start the Scan command on the device
            errInfo = daqDev().send(CMD_AINSCAN_START, 0, 0, scanCfg.array(), scanCfg.limit(), 1000);
        }

        // Check from error from the previously executed command.
        if (errInfo != ErrorInfo.NOERROR) {
            // Stop the scan thread
            stopBackground();
            // The background work is stopped first so no transfers or timers are left running when
            // the start fails.
            throw new ULException(getAppContext(), errInfo);
        }

        // Set scan status to running
        setScanState(1);

        // Start the scanStatus timer
        startStatusTimer();

        return actualScanRate();
    }

    /**
     * Builds an array to be sent with the AIN_SCAN_START command
     *
     * @param lowChan
     *            the channel to start the acquisition from
     * @param highChan
     *            the channel to end the acquisition
     * @param samplesPerChan
     *            the number of samples to collect per channel
     * @param frequency
     *            the sampling frequency in Hz .
     * @param Options
     *            the set of scan options
     * @return a buffer containing the configuration for the start scan command
     *         to the device
     */
    ByteBuffer scanConfigArray(int lowChan, int highChan, int samplesPerChan,
                                             double frequency, EnumSet<AiScanOption> Options) {

        // The samples per channel value is used for continuous, or finite mode
        int scanCount = samplesPerChan;
        // The channelMask is a bitmask that represents the active channels
        byte channelMask = getChannelMask(lowChan, highChan);

        long pacerPeriod = calcPacerPeriod(frequency, Options);
        byte options = getOptionsCode(Options);

        if (Options.contains(AiScanOption.CONTINUOUS)) {
            // A scan count of 0 tells the device to scan until stopped.
            scanCount = 0;
        }
        // Config layout is 10 bytes: scan count at offset 0, pacer period at 4, channel mask at 8,
        // options at 9.
        ByteBuffer scanCfg = DaqDevice.createByteBuffer(10);
        scanCfg.putInt(0, scanCount);
        scanCfg.putInt(4, (int) pacerPeriod);
        scanCfg.put(8, channelMask);
        scanCfg.put(9, options);

        return scanCfg;
    }

    byte getChannelMask(int lowChan, int highChan) {
        byte channelMask = (byte) 0;

        // Set channel queue and gain informtaion
        if (!queueEnabled()) {
            for (int chan = lowChan; chan <= highChan; chan++) {
                // Bit n marks channel n. Only channels 0 to 7 fit in the byte mask, so channels 0
                // to 2 give 0x07.
                channelMask |= (byte) (1 << chan);
            }
        } else {
            for (int i = 0; i < queueLength(); i++) {
                channelMask |= (byte) (1 << mAQueue.get(i).channel);
            }
        }
        return channelMask;
    }

    long calcPacerPeriod(double frequency, EnumSet<AiScanOption> Options) {
        long pacerPeriod;
        double actualrate;
        if (!Options.contains(AiScanOption.EXTCLOCK)) {
            // Calculate the pacer period
            double clockFreq = daqDev().getClockFreq();
            // The device counts period + 1 clock ticks per sample, so one is taken off the
            // quotient. For example, a 1,000,000 Hz clock with 3000 Hz requested gives 333, sent
            // as 332. The rate reported at 291 is then 1,000,000 / 333, about 3003 Hz. A quotient
            // of 0 stays 0 and gives the full clock rate.
            pacerPeriod = (long) ((clockFreq / frequency));
            if (pacerPeriod > 0) {
                pacerPeriod--;
            }
            // check if period is greater than the max value
            if (pacerPeriod > MAX_PACER_PERIOD)
                pacerPeriod = MAX_PACER_PERIOD;

            // calculate the actual scan rate
            actualrate = clockFreq / (pacerPeriod + 1);
            setActualScanRate(actualrate);

        } else {
            // With an external clock the pacer is unused: the period is sent as 0 and the
            // requested frequency is reported back as the actual rate.
            pacerPeriod = 0;
            setActualScanRate(frequency);
        }
        return pacerPeriod;
    }

    /**
     * Method send the config command to the assigned range of ADC channels.
     *
     * @param lowChan
     *            the channel to start the acquisition from
     * @param highChan
     *            the last channel to end the acquisition
     * @param ulRange
     *            the range for this channel
     * @throws ULException
     *             if there is an issue with the input range.
     *
     */
    void aInConfig(int lowChan, int highChan, Range ulRange)
            throws ULException {
        ErrorInfo errInfo = ErrorInfo.NOERROR;
        byte[] aiCfg = new byte[8];
        int rangeCode;
        int chan;
        int i;

        for (i = 0; i < aiCfg.length; i++) {
            aiCfg[i] = 0;
        }

        // Set channel queue and range information
        if (!queueEnabled()) {
            rangeCode = mapRangeCode(ulRange);
            for (chan = lowChan; chan <= highChan; chan++) {
                // The config array has one range-code slot per channel, indexed by channel number.
                // Channels not in the scan keep code 0.
                aiCfg[chan] = (byte)rangeCode;
            }
        } else {
            for (i = 0; i < mAQueue.size(); i++) {
                chan = this.mAQueue.get(i).channel;
                rangeCode = mapRangeCode(this.mAQueue.get(i).range);
                aiCfg[chan] = (byte)rangeCode;
            }
        }

        // Send the config command for the range configuration
        errInfo = daqDev().send(CMD_AINCONFIG, 0, 0, aiCfg, aiCfg.length, 1000);
        if (errInfo != ErrorInfo.NOERROR) {
            throw new ULException(getAppContext(), errInfo);
        }
    }



    private byte getOptionsCode(EnumSet<AiScanOption> options) {
        // Option byte layout: bit 0 is set for any transfer mode except BLOCKIO, bit 1 enables the
        // pacer output, and bits 2 to 4 carry the trigger mode (1 to 4) only when EXTTRIGGER is
        // set. Bit 7 is always set. For example, SINGLEIO with a falling-edge external trigger
        // gives 0x01 | 0x08 | 0x80 = 0x89.
        byte optCode = (byte) ((mTransferMode == TransferMode.BLOCKIO) ? 0x0 : 0x01);
        optCode |= ((mEnableInternalPacerOutput) ? 0x2 : 0x0);
        if (options.contains(AiScanOption.EXTTRIGGER))
            optCode |= (byte) ((mTrigMode << 2));

        return optCode |= ((byte)0x80);
    }


    /**
     * Validates and loads the analog input channel queue.
     * A null or empty queue clears the current queue.
     */
    @Override
    synchronized void aLoadQueue(AQueueElement[] adcQueueElements) throws ULException {

        // if the queue array is not null and the length has a length continue loading queue
        if ((adcQueueElements == null) || (adcQueueElements.length == 0)) {
            // A null or empty array clears the queue, and scans then use the lowChan to highChan
            // span.
            mAQueue = null;
            return;
        }

        ArrayList<AQueueElement> tempAQueue = new ArrayList<AQueueElement>();

        AiChanMode chanMode = adcQueueElements[0].mode;
        EnumSet<AiChanMode> supportedChanModes = getChanModes();

        // For each element of the input queue validate channel and range
        for (int i = 0; i < adcQueueElements.length; i++) {

            // Check for a null passed in
            if (adcQueueElements[i] == null) {
                throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);
            }

            // Check for a valid mode
            if ((adcQueueElements[i].mode == null)
                    || !supportedChanModes.contains(adcQueueElements[i].mode)) {
				throw new ULException(getAppContext(), ErrorInfo.BADCHANMODE);
			}

			// Check the length
			if (adcQueueElements.length > getMaxQueueLength(adcQueueElements[i].mode)) {
				throw new ULException(getAppContext(), ErrorInfo.BADQUEUESIZE);
			}

            // Check that the modes are all the same
            if (chanMode != adcQueueElements[i].mode) {
                throw new ULException(getAppContext(), ErrorInfo.MIXEDCHANMODE);
            }

            // Check for a valid channel with the mode specified
            if ( (adcQueueElements[i].channel >= getNumChans(chanMode))
                 || ((i > 0) && (adcQueueElements[i].channel <= adcQueueElements[i-1].channel))){
                throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);
            }

            // Check for a valid range
            mapRangeCode(adcQueueElements[i].range);

            // Add the element to the ArrayList
            tempAQueue.add(adcQueueElements[i]);
        }
        // Everything was validated so save the current queue
        mAQueue = tempAQueue;
    }


    /**
     * Maps a range to the device range code.
     */
    private int mapRangeCode(Range range) throws ULException {
        int rangeCode;
        switch (range) {
            // Range codes are 0, 1, 3 and 5, not consecutive. getCalCoefIndex uses the same
            // numbers as gain indices.
            case BIP10VOLTS:    rangeCode = 0; break;
            case BIP5VOLTS:     rangeCode = 1; break;
            case BIP2VOLTS:     rangeCode = 3; break;
            case BIP1VOLTS:     rangeCode = 5; break;
            default: throw new ULException(getAppContext(), ErrorInfo.BADRANGE);
        }
        return rangeCode;
    }


    /**
     * Returns the index of the calibration coefficient for the channel and range.
     *
     */
    @Override
    int getCalCoefIndex(int channel, AiChanMode chanMode, Range range) throws ULException {

        int gainIndex;

        switch(range) {
            case BIP10VOLTS:gainIndex = 0; break;
            case BIP5VOLTS: gainIndex = 1; break;
            case BIP2VOLTS: gainIndex = 3; break;
            case BIP1VOLTS: gainIndex = 5; break;
            default:
                throw new ULException(getAppContext(), ErrorInfo.BADRANGE);
        }

        // Coefficients are grouped by gain, with one block of channels per gain. For example,
        // BIP2VOLTS on channel 4 with 8 channels gives 3 * 8 + 4 = 28. The highest index is 5 * 8
        // + 7 = 47, within the 64 coefficients set in the constructor.
        int calCoefIndex = gainIndex * getNumChans(chanMode) + channel;
        return calCoefIndex;
    }


    /**
     * Configure a trigger
     * For devices with a single trigger channel
     *
     * @param trigChan the trigger channel
     * @param type the trigger type of the element
     * @param lowThresh the threshold value in raw form or volts (not supported)
     * @param highThresh the threshold value in raw form or volts (not supported)
     * @param thresholdUnit the unit of the threshold value (not supported)
     * @param retrigCount the retrigger count
     * @throws ULException
     *
     */
    @Override
    synchronized void setTrigger(int trigChan, TriggerType type, double lowThresh, double highThresh,
          ThresholdUnit thresholdUnit, long retrigCount) throws ULException {

        if (type == null) {
            throw new ULException(getAppContext(), ErrorInfo.BADTRIGTYPE);
        }

        switch (type) {
            case TRIG_HIGH:  mTrigMode = TRIG_LEVEL_HIGH; break;
            case TRIG_LOW:   mTrigMode = TRIG_LEVEL_LOW; break;
            case TRIG_POS_EDGE:  mTrigMode = TRIG_EDGE_RISING; break;
            case TRIG_NEG_EDGE:  mTrigMode = TRIG_EDGE_FALLING; break;
            default: throw new ULException(getAppContext(), ErrorInfo.BADTRIGTYPE);
        }

        // The retrigger count is stored as an int, so larger values are rejected before the cast.
        if (retrigCount > Integer.MAX_VALUE)
            throw new ULException(getAppContext(), ErrorInfo.BADCOUNT);

        mRetrigCount = (int)retrigCount;
    }

    void addSupportedRanges() {
        addRange(AiChanMode.SINGLE_ENDED, Range.BIP10VOLTS);
        addRange(AiChanMode.SINGLE_ENDED, Range.BIP5VOLTS);
        addRange(AiChanMode.SINGLE_ENDED, Range.BIP2VOLTS);
        addRange(AiChanMode.SINGLE_ENDED, Range.BIP1VOLTS);
        return;
    }

    @Override
    public void enableInternalPacerOutput(boolean enableOutput) throws ULException {
        mEnableInternalPacerOutput = enableOutput;
    }

    @Override
    public boolean isInternalPacerOutputEnabled() throws ULException {
        return mEnableInternalPacerOutput;
    }

    @Override
    void stopBackground() throws ULException {
        //Stop the scan thread status
        if (mStatusTimer != null)
            mStatusTimer.cancel();

        //Stop the scan thread
        daqDev().mTransferIn.stopTransfer();

        ErrorInfo errInfo = ErrorInfo.NOERROR;
        errInfo = daqDev().send(CMD_AINSTOP, 0, 0, null, 0, 1000);

        try {
            // This gives the device 50 ms after the stop command before pending requests are
            // counted.
            Thread.sleep(50);
        } catch ( InterruptedException ignore ) {
            ignore.printStackTrace();
        }

        // If requests are still pending, go through "BULK_FLUSH" to make sure
        // all outstanding transfers are complete
        int numOFRequestsPending;
        numOFRequestsPending = daqDev().mTransferIn.getNumberOfRequestsPending();
        ULLog.d(TAG, "NumOfRequestPending = " + numOFRequestsPending);
        // Requests still pending after the stop are completed by a bulk flush. The flush result
        // is kept only if the stop command succeeded.
        if ( numOFRequestsPending > 0 ){
            ErrorInfo drainErr = aInBulkFlush();
            if (errInfo == ErrorInfo.NOERROR) errInfo = drainErr;
        }

        // Base-class cleanup always runs before any error from the stop or flush is thrown.
        super.stopBackground();

        if (errInfo != ErrorInfo.NOERROR) {
            throw new ULException(getAppContext(), errInfo);
        }
    }
    /**
     * Finishes off pending transfer requests by running a short scan
     * and then stopping it.
     */
    ErrorInfo consumePendingRequests() {
        String method_name = "ConsumePendingRequests<-----";

        ULLog.d(TAG, method_name);
        // No request is resubmitted, so the pending count can only fall as the short scan fills
        // the outstanding requests.
        daqDev().mTransferIn.stopResubmission();
        ErrorInfo errInfo = ErrorInfo.NOERROR;
        ArrayList<AQueueElement> tempAQueue = mAQueue;
        // The queue is cleared so getChannelMask and aInConfig use the plain range, which here is
        // channel 0 alone.
        mAQueue = null;

        // The rate is capped at the device maximum. With a maximum of 100000 Hz, 50000 Hz is used
        // unchanged.
        double  rate = 50000.0; // fixed at 50K Hz for flushing FIFO
        if (rate > getMaxScanRate())
            rate = getMaxScanRate();
        EnumSet<AiScanOption> Options = EnumSet.of(AiScanOption.SINGLEIO);

        // The transfer mode is set for SINGLEIO before building the config, because the option
        // byte depends on it.
        setTransferMode(Options, rate);

        // Get the number of outstanding requests to finish off
        // Finish off by starting a new scan with minimal samples, flushing ALL
        // remaining data.
        int samplesPerChan = daqDev().mTransferIn.getNumberOfRequestsPending();
        ULLog.d(TAG, "Scan Count:" + samplesPerChan);

        // The samplesPerChannel field is used for finite mode scans
        // Use it to limit the number of new samples to get
        ByteBuffer scanCfg = scanConfigArray( 0, 0, samplesPerChan, rate, Options );

        // Now Start the Scan command on the device
        errInfo = daqDev().send(CMD_AINSCAN_START, 0, 0, scanCfg.array(), scanCfg.limit(), 1000);

        if (errInfo != ErrorInfo.NOERROR) {
            ULLog.d(TAG, "Unable to start scan !!!!");
            // Restore the channel queue configuration
            mAQueue = tempAQueue;
            return errInfo;
        }

        // The loop spins until the scan has filled every pending request, and only then is the
        // stop sent.
        while ((daqDev().mTransferIn.getNumberOfRequestsPending() > 0)) {
            Thread.yield();
        }

        // Now Stop the Scan command on the device
        errInfo = daqDev().send(CMD_AINSTOP, 0, 0, null, 0, 1000);

        // Restore the channel queue configuration
        mAQueue = tempAQueue;

        ULLog.d(TAG, "ConsumePendingRequests----->");
        return errInfo;
    }

    ErrorInfo aInBulkFlush() {

        String method_name = "aInBulkFlush<-----";
        ULLog.d(TAG, method_name);

        // Tell the transfer thread no more resubmissions of UsbTransferRequest
        // objects
        daqDev().mTransferIn.stopResubmission();

        ErrorInfo errInfo = ErrorInfo.NOERROR;

        // Get the number of outstanding requests and flush them on the device
        int numRequests = daqDev().mTransferIn.getNumberOfRequestsPending();
        ULLog.d(TAG, "Num Requests pending:" + numRequests);
        // The device is told how many outstanding requests to satisfy, so each pending request can
        // complete.
        errInfo = daqDev().send(CMD_AIN_BULK_FLUSH, numRequests, 0, null, 0, 1000);

        // Now wait for the full number of requests to complete before proceeding
        while (errInfo == ErrorInfo.NOERROR && (daqDev().mTransferIn.getNumberOfRequestsPending() > 0)) {
            Thread.yield();
        }

        ULLog.d(TAG, "aInBulkFlush----->");
        return errInfo;
    }
}
