/*
 * Drives the analog inputs of a USB data-acquisition device by building command packets and
 * sending them through the owning device object. The constructor declares what the device can do,
 * and initialize loads calibration, sets a trigger, configures every channel and takes one
 * reading. Single reads configure one channel and then query one 2-byte sample. Background scans
 * configure the channels, build a 15-byte scan packet, clear the hardware FIFO, arm the shared
 * input-transfer object and then start the scan. The range and mode codes last sent are cached in
 * mStoredRanges and mStoredModeCode, so configuration packets go out only when a setting changes.
 */
package com.ixronix.ul;

import com.ixronix.ul.debug.ULLog;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;

class Ai_Usb1208hs extends Ai_UsbModule {

    private static final String TAG = "UL->" + Ai_Usb1208hs.class.getSimpleName();
    // Command byte codes
    private static final int CMD_AINCONFIG = 0x14;
    private static final int CMD_AIN = 0x10;
    private static final int CMD_AINSCAN_START = 0x12;
    private static final int CMD_AINSTOP = 0x13;
    private static final int CMD_AINSCAN_CLEARFIFO = 0x15;// Clears FIFO in hardware
    private static final int CMD_AIN_BULK_FLUSH = 0x16;// Clears FIFO in hardware and flushes
    // host pending transactions
    private static final int CMD_SETTRIG = 0x43;
    // Bitmasks for status
    private static final int OVERRUN_BITMASK = 0x04;
    private static final int SCANRUNNING_BITMASK = 0x02;
    private static final int FIFO_SIZE = 1024 * 8;
    /**
     * 2^32 - 1 = 4294967295, the largest period whose low 32 bits reach the four-byte pacer field
     * unchanged through the int cast in scanConfigArray.
     */
    private static final long MAX_PACER_PERIOD = (1L << 32) - 1;
    /**
     * Trigger code sent by setupTrigger, which setTrigger sets before it calls setupTrigger.
     */
    private byte mTrigCfg = 0;
    /**
     * Range code for each of the eight ADC slots, indexed by slot as returned by getAdcChanNum,
     * not by the caller's channel number.
     */
    private byte[] mStoredRanges;
    // Mode code last sent with the ranges; -1 until the first config is accepted.
    private byte mStoredModeCode = -1;

    Ai_Usb1208hs(UsbDaqDevice device) {
        super(device);

        // The slowest pacer is the clock divided by the largest period; a 40 MHz clock, for
        // example, would give about 0.0093 Hz.
        double minRate = daqDev().getClockFreq() / MAX_PACER_PERIOD;

        EnumSet<AiScanOption> scanOptions =
                EnumSet.of(AiScanOption.DEFAULTIO, AiScanOption.CONTINUOUS, AiScanOption.EXTTRIGGER, AiScanOption.EXTCLOCK,
                        AiScanOption.BLOCKIO, AiScanOption.SINGLEIO,
                        AiScanOption.BURSTMODE,
                        AiScanOption.NOCALIBRATEDATA, AiScanOption.RETRIGGER);

        setScanOptions(scanOptions);
        hasPacer(true);
        setTotalNumChans(8);
        setNumChans(AiChanMode.DIFFERENTIAL, 4);
        setNumChans(AiChanMode.SINGLE_ENDED, 8);
        addChanType(0, 7, AiChanType.VOLTAGE);
        setResolution(13);
        setMinScanRate(minRate);
        setMaxScanRate(1000000);
        setMaxThroughput(1000000);
        setMaxBurstRate(0);
        setMaxBurstThroughput(0);
        setFifoSize(FIFO_SIZE);
        setChanModes(EnumSet.of(AiChanMode.DIFFERENTIAL, AiChanMode.SINGLE_ENDED));
        addSupportedRanges();
        setUnits(EnumSet.of(AiUnit.VOLTS, AiUnit.COUNTS));
        setTriggerTypes(EnumSet.of(
        TriggerType.TRIG_HIGH, TriggerType.TRIG_LOW, TriggerType.TRIG_POS_EDGE,
                TriggerType.TRIG_NEG_EDGE));
        // Queue limits match the channel counts, so a queue can name each channel of its mode at
        // most once.
        setMaxQueueLength(AiChanMode.DIFFERENTIAL, 4);
        setMaxQueueLength(AiChanMode.SINGLE_ENDED, 8);

        setQueueTypes(EnumSet.of(AiQueueType.CHANNEL, AiQueueType.GAIN));
        // aLoadQueue enforces both limits by requiring each queued channel to be strictly greater
        // than the one before it.
        setChanQueueLimitations(EnumSet.of(AiChanQueueLimitation.UNIQUE, AiChanQueueLimitation.ASCENDING));
        // Set how calibration works
        setCalCoefsStartAddr(0x4000);
        setCalCoefCount(16);
        // Two bytes hold each sample; aIn keeps only the low 13 bits.
        setSampleSize(2);// 13 bit data
        // Miscellaneous setup
        setOverrunBitMask(OVERRUN_BITMASK);
        setScanRunningBitMask(SCANRUNNING_BITMASK);

        // Create array and initialize it to zeros
        mStoredRanges = new byte[getNumChans(AiChanMode.SINGLE_ENDED)];

    }

    @Override
    void initialize() {
        try {
            loadAdcCoefficients();
            setTrigger(0, TriggerType.TRIG_POS_EDGE, 0, 0, null, 0);
            configAllAIns(AiChanMode.DIFFERENTIAL, Range.BIP10VOLTS);
            aIn(0, AiChanMode.DIFFERENTIAL, Range.BIP10VOLTS, AiUnit.COUNTS);
        } catch (ULException e) {
            e.printStackTrace();
        }
    }

    /**
     * Performs a single reading of a channel. This is a blocking call which
     * returns after the sample has been taken. The Data is formatted according
     * to the AiUnit modifier.
     *
     * @param chan
     *            Channel number to sample.
     * @param mode
     *            Channel Mode: single-ended or differential.
     * @param range
     *            Range of samples.
     * @param unit
     *            Data Format of samples. May use counts or volts.
     * @return Double representation of scaled sample.
     * @see com.ixronix.ul.AiUnit
     */
    @Override
    public synchronized double aIn(int chan, AiChanMode mode, Range range, AiUnit unit) throws ULException {
        ErrorInfo errInfo = ErrorInfo.NOERROR;
        ByteBuffer sampleData;
        // Arguments are validated before mapRangeCode, so a bad range is rejected before any
        // packet is sent.
        check_AIn_Args(chan, mode, range, unit);
        int rangeCode = mapRangeCode(mode, range);
        // configAIn sends nothing when the cached range and mode already match, so repeated reads
        // with the same settings cost one query each.
        this.configAIn(chan, mode, (byte) rangeCode);
        sampleData = DaqDevice.createByteBuffer(2);
        // The channel number travels as the request value; the reply fills the 2-byte buffer
        // within a 1000 ms timeout.
        errInfo = daqDev().query(CMD_AIN, chan, 0, sampleData.array(), sampleData.capacity(), 1000);
        if (errInfo != ErrorInfo.NOERROR)
            throw new ULException(getAppContext(), errInfo);
        // The mask keeps the low 13 bits, so a raw 0xFFFF becomes 8191; the byte order comes from
        // createByteBuffer.
        long rawData = (sampleData.getShort() & 0x1fff);
        double data = calData(chan, mode, range, rawData, unit);
        return data;
    }

    /**
     * aInScan scans a range of A/D channels in the background. If a scan
     * queue is loaded, lowChan and highChan are ignored and the queue's
     * channels are scanned instead.<br>
     * <br>
     * rate is a per scan rate. To determine the total rate in Hz, multiply rate
     * by the number of channels in the scan (except in burst mode).<br>
     *
     * @param lowChan
     *            Starting A/D channel number<br>
     * @param highChan
     *            Ending A/D channel numbers<br>
     * @param chanMode
     *            Channel mode: AiChanMode.SINGLE_ENDED or DIFFERENTIAL<br>
     * @param range
     *            Input voltage range<br>
     * @param scanCount
     *            Samples to input per channel<br>
     * @param rate
     *            A/D conversion rate per channel in Hz<br>
     * @param options
     *            Scan options<br>
     * @param unit
     *            Data Format of samples. May use counts or volts<br>
     * @param usbBuffer
     *            Samples placed in channel order (two dimensional array)<br>
     * @return Actual scan rate<br>
     * @see com.ixronix.ul.AiUnit
     */
    @Override
    public synchronized double aInScan(int lowChan, int highChan, AiChanMode chanMode, Range range, int scanCount, double rate,
                                       EnumSet<AiScanOption> options, AiUnit unit, double[][] usbBuffer) throws ULException {
        int stage1Size;
        int numChans;
        ErrorInfo errInfo = ErrorInfo.NOERROR;
        CalCoef[] coefs;
        ByteBuffer scanCfg;
        LongRef count_ref = new LongRef();
        // The scan is refused when the FPGA is not loaded, with NOFPGA unless errInfo already
        // holds another code.
        if (!daqDev().isFpgaLoaded(errInfo)) {
            if (errInfo == ErrorInfo.NOERROR) {
                errInfo = ErrorInfo.NOFPGA;
            }
            throw new ULException(getAppContext(), errInfo);
        }
        // check arguments and set properties
        setTransferMode(options, rate);
        // Determine the required stage 1 size
        numChans = (this.queueEnabled() ? this.queueLength() : (highChan - lowChan) + 1);
        stage1Size = calcStageSize(rate, numChans, scanCount);
        // Get cal coefs for the scan
        coefs = getScanCalCoefs(lowChan, highChan, chanMode, range, options, unit);
        this.loadAInConfigs(chanMode, range, lowChan, highChan);
        scanCfg = this.scanConfigArray(lowChan, highChan, scanCount, rate, options);
        daqDev().getPipeStatus(daqDev().getBulkInEndpoint(), count_ref);
        // The hardware FIFO is cleared before the transfers are armed, so no samples left from an
        // earlier scan reach the new buffers.
        errInfo = daqDev().send(CMD_AINSCAN_CLEARFIFO, 0, 0, null, 0, 1000);
        if (errInfo == ErrorInfo.NOERROR) {
            mTransferErrInfo = ErrorInfo.NOERROR;
            // Set up handlers
            daqDev().mTransferIn.setScanInfo(numChans, scanCount, getSampleSize(), getResolution(), options, getTransferMode(), coefs, unit, usbBuffer);
            // Set up the transfers
            daqDev().mTransferIn.initializeTransfers(stage1Size);
            errInfo = daqDev().send(CMD_AINSCAN_START, 0, 0, scanCfg.array(), scanCfg.limit(), 1000);
        }
        // Any failure in clearing, arming or starting tears the scan down through stopBackground
        // before the error is thrown.
        if (errInfo != ErrorInfo.NOERROR) {
            this.stopBackground();
            throw new ULException(getAppContext(), errInfo);
        }
        // The scan state and status timer are set only after the start command succeeds.
        setScanState(1);
        startStatusTimer();
        return actualScanRate();
    }

    /**
     * Without a queue, every slot gets the same range in one packet. With a queue, each entry goes
     * through configAIn, so only slots whose range or mode changed cause a packet.
     */
    void loadAInConfigs(AiChanMode chanmode, Range range, int low_chan, int high_chan) throws ULException {
        ErrorInfo errInfo = ErrorInfo.NOERROR;
        int chan;
        int rangecode;
        if (!this.queueEnabled()) {
            this.configAllAIns(chanmode, range);
        } else {
            for (int i = 0; i < this.queueLength(); i++) {
                chan = mAQueue.get(i).channel;
                rangecode = this.mapRangeCode(mAQueue.get(i).mode, mAQueue.get(i).range);
                this.configAIn(chan, mAQueue.get(i).mode, (byte) rangecode);
                if (errInfo != ErrorInfo.NOERROR)
                    throw new ULException(getAppContext(), errInfo);
            }
        }
    }

    /**
     * Byte 0 of the 9-byte packet is the mode code and bytes 1 to 8 repeat one range code.
     * Differential BIP10VOLTS, for example, sends 0x02 followed by eight 0x01 bytes. The cache is
     * updated only after the send succeeds.
     */
    void configAllAIns(AiChanMode chanMode, Range range) throws ULException {
        int chan;
        byte[] aicfg = new byte[9];
        ErrorInfo errInfo = ErrorInfo.NOERROR;
        aicfg[0] = this.getModeCode(chanMode);
        int rangeCode = this.mapRangeCode(chanMode, range);
        for (chan = 0; chan < this.getNumChans(AiChanMode.SINGLE_ENDED); chan++) {
            aicfg[chan + 1] = (byte) rangeCode;
        }
        errInfo = daqDev().send(CMD_AINCONFIG, 0, 0, aicfg, aicfg.length, 1000);
        if (errInfo != ErrorInfo.NOERROR)
            throw new ULException(getAppContext(), errInfo);
        Arrays.fill(mStoredRanges, (byte) rangeCode);
        mStoredModeCode = aicfg[0];

    }

    void configAIn(int chan, AiChanMode mode, byte rangeCode) throws ULException {
        int adc_chan = 0;
        byte[] aicfg = new byte[9];
        ErrorInfo errInfo = ErrorInfo.NOERROR;
        // Differential channel 3 maps to slot 6; single-ended channels map to themselves.
        adc_chan = this.getAdcChanNum(chan, mode);
        aicfg[0] = this.getModeCode(mode);
        // The device takes all eight ranges in one packet, so changing one slot resends the cached
        // ranges of the others. Nothing is sent when the cached range and mode already match.
        if (mStoredRanges[adc_chan] != rangeCode || mStoredModeCode != aicfg[0]) {
            for (int newchan = 0; newchan < this.getNumChans(AiChanMode.SINGLE_ENDED); newchan++) {
                aicfg[newchan + 1] = mStoredRanges[newchan];
            }
            // Only the target slot gets the new code; every other slot repeats its cached value.
            aicfg[adc_chan + 1] = rangeCode;
            errInfo = daqDev().send(CMD_AINCONFIG, 0, 0, aicfg, aicfg.length, 1000);
            if (errInfo != ErrorInfo.NOERROR)
                throw new ULException(getAppContext(), errInfo);

            // The cache changes only after a successful send, so a failed packet leaves the
            // previous settings recorded.
            mStoredRanges[adc_chan] = rangeCode;
            mStoredModeCode = aicfg[0];
        }
    }

    /**
     * A differential pair uses the even slot 2 × chan, so channels 0 to 3 map to slots 0, 2, 4 and
     * 6.
     */
    int getAdcChanNum(int chan, AiChanMode mode) {
        int adcChan;
        if (mode == AiChanMode.SINGLE_ENDED) {
            adcChan = chan;
        } else {
            adcChan = 2 * chan;
        }
        return adcChan;
    }

    /**
     * Mode code sent as byte 0 of every configuration packet: 0x00 for single-ended, 0x02 for any
     * other mode.
     */
    byte getModeCode(AiChanMode mode) {
        byte modecode;
        if (mode == AiChanMode.SINGLE_ENDED)
            modecode = 0x00;
        else
            modecode = 0x02;

        return modecode;
    }

    /**
     * Packet layout: bytes 0 to 3 hold the scan count, 4 to 7 the retrigger count, and 8 to 11 the
     * pacer period. Byte 12 is the channel mask, 13 the end channel and 14 the options code.
     */
    ByteBuffer scanConfigArray(int lowChan, int highChan, int count, double rate, EnumSet<AiScanOption> opts) {
        ByteBuffer aiscancfg = DaqDevice.createByteBuffer(15);
        int scancount = count;
        byte chanmask = this.getChannelMask(lowChan, highChan);
        byte EndChan = 0;
        int numchans;
        if (queueEnabled()) {
            numchans = this.queueLength();
        } else {
            numchans = (highChan - lowChan) + 1;
        }
        if (this.getTransferMode() == TransferMode.BLOCKIO) {
            // In BLOCKIO mode the end channel follows the bulk packet size instead of the channel
            // count. A 512-byte packet gives 255, stored as the byte 0xFF.
            EndChan = (byte) ((daqDev().getBulkInEndpoint().getMaxPacketSize() / 2) - 1);
        } else {
            EndChan = (byte) (numchans - 1);
        }
        // calcPacerPeriod also records the actual scan rate, which aInScan returns.
        long pacer_period = this.calcPacerPeriod(numchans, rate, opts);
        long retrigcount;
        byte optionscode = getOptionsCode(opts);
        // A retrigger count of zero or less falls back to the scan count. A finite scan caps it at
        // the scan count, so 500 with a count of 200 gives 200; a continuous scan uses it
        // unchanged.
        if (opts.contains(AiScanOption.RETRIGGER)) {
            if (mRetrigCount <= 0)
                retrigcount = count;
            else if (!opts.contains(AiScanOption.CONTINUOUS))
                retrigcount = mRetrigCount > count ? count : mRetrigCount;
            else
                retrigcount = mRetrigCount;
        } else {
            retrigcount = 0;
        }
        // A scan count of 0 in the packet marks a continuous scan.
        if (opts.contains(AiScanOption.CONTINUOUS)) {
            scancount = 0;
        }
        aiscancfg.putInt(0, scancount);
        aiscancfg.putInt(4, (int) retrigcount);
        aiscancfg.putInt(8, (int) pacer_period);
        aiscancfg.put(12, chanmask);
        aiscancfg.put(13, EndChan);
        aiscancfg.put(14, optionscode);
        return aiscancfg;
    }

    /**
     * One bit is set per channel, so channels 1 to 3 give 0x0E and queued channels 0, 2 and 5 give
     * 0x25.
     */
    byte getChannelMask(int low_chan, int high_chan) {
        byte chanMask = 0;
        if (!queueEnabled()) {
            for (int i = low_chan; i <= high_chan; i++) {
                chanMask |= (byte) (1 << i);
            }
        } else {
            for (int i = 0; i < queueLength(); i++) {
                chanMask |= (byte) (1 << mAQueue.get(i).channel);
            }
        }
        return chanMask;
    }

    /**
     * Without an external clock, the pacer divides the clock by period + 1 at the aggregate rate.
     * For four channels at 1000 Hz with a 40 MHz clock, the aggregate is 4000 Hz, the period is
     * 9999 and the actual rate is 40e6 / 10000 / 4 = 1000 Hz. Burst mode paces at the given rate
     * and does not divide by the channel count.
     */
    long calcPacerPeriod(int numChans, double rate, EnumSet<AiScanOption> options) {
        long pacerPeriod;
        double actualrate = rate;
        if (!options.contains(AiScanOption.EXTCLOCK)) {
            double aggRate = numChans * rate;
            if (options.contains(AiScanOption.BURSTMODE))
                aggRate = rate;
            double clockFreq = daqDev().getClockFreq();
            pacerPeriod = (long) (clockFreq / aggRate);
            if (pacerPeriod > 0)
                --pacerPeriod;
            if (pacerPeriod > MAX_PACER_PERIOD) {
                pacerPeriod = MAX_PACER_PERIOD;
            }
            actualrate = clockFreq / (1 + pacerPeriod);
            if (!options.contains(AiScanOption.BURSTMODE)) {
                actualrate /= numChans;
            }
            this.setActualScanRate(actualrate);
        } else {
            // An external clock sets the pace, so the period is zero and the requested rate is
            // reported as actual.
            pacerPeriod = 0;
            this.setActualScanRate(rate);
        }
        return pacerPeriod;
    }

    /**
     * Drains bulk requests still pending by running a short single-channel SINGLEIO scan at 50000
     * Hz, capped at the maximum rate. The scan count equals the number of pending requests.
     * mAQueue is set to null while the packet is built and is restored on both return paths. The
     * method yields until no request is pending and then sends the stop command.
     */
    ErrorInfo consumePendingRequests() {
        String tag = TAG;
        ULLog.d(tag, "ConsumePendingRequests<-----");
        daqDev().mTransferIn.stopResubmission();
        ErrorInfo errInfo = ErrorInfo.NOERROR;
        double scanRate = 50000;
        ArrayList<AQueueElement> tempAQueue;
        tempAQueue = this.mAQueue;
        this.mAQueue = null;

        if (scanRate > this.getMaxScanRate()) {
            scanRate = this.getMaxScanRate();
        }

        EnumSet<AiScanOption> opts = EnumSet.of(AiScanOption.SINGLEIO);
        this.setTransferMode(opts, scanRate);
        int scancount = daqDev().mTransferIn.getNumberOfRequestsPending();

        ULLog.d(tag, "Scan Count:" + scancount);
        ByteBuffer cfgArray = this.scanConfigArray(0, 0, scancount, scanRate, opts);

        errInfo = daqDev().send(CMD_AINSCAN_START, 0, 0, cfgArray.array(), cfgArray.limit(), 1000);
        if (errInfo != ErrorInfo.NOERROR) {
            ULLog.d(tag, "Unable to start scan !!!!");
            this.mAQueue = tempAQueue;
            return errInfo;
        }
        while (daqDev().mTransferIn.getNumberOfRequestsPending() > 0) {
            Thread.yield();
        }
        errInfo = daqDev().send(CMD_AINSTOP, 0, 0, null, 0, 1000);
        this.mAQueue = tempAQueue;
        ULLog.d(TAG, "ConsumePendingRequests----->");
        return errInfo;
    }

    /**
     * Stops resubmission and sends the flush command with the pending request count as its value.
     * It then yields until no request is pending; if the send fails it returns at once.
     */
    ErrorInfo aInBulkFlush() {
        String tag = TAG;
        ULLog.d(tag, "aInBulkFlush<-----");
        daqDev().mTransferIn.stopResubmission();
        ErrorInfo errInfo = ErrorInfo.NOERROR;
        int numRequests;
        numRequests = daqDev().mTransferIn.getNumberOfRequestsPending();
        ULLog.d(tag, "Num Requests pending:" + numRequests);
        errInfo = daqDev().send(CMD_AIN_BULK_FLUSH, numRequests, 0, null, 0, 1000);
        while (errInfo == ErrorInfo.NOERROR && daqDev().mTransferIn.getNumberOfRequestsPending() > 0) {
            Thread.yield();
        }
        ULLog.d(TAG, "aInBulkFlush----->");
        return errInfo;
    }

    @Override
    synchronized void aLoadQueue(AQueueElement[] queue) throws ULException {
        ArrayList<AQueueElement> tempAQueue = new ArrayList<AQueueElement>();
        int queueLength;
        EnumSet<AiChanMode> chanModes = this.getChanModes();
        AiChanMode firstChanMode;

        if ((queue == null) || (queue.length == 0)) {
            mAQueue = null;
        } else {
            firstChanMode = queue[0].mode;
            queueLength = queue.length;
            for (int i = 0; i < queueLength; i++) {
                // check for possible null entries
                if (queue[i] == null) {
                    throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);
                }
                // first check the channel mode and channel length
                if ((queue[i].mode == null) || !chanModes.contains(queue[i].mode)) {
                    throw new ULException(getAppContext(), ErrorInfo.BADCHANMODE);
                }
                // check the queue length limits
                if (queue.length > this.getMaxQueueLength(queue[i].mode)) {
                    throw new ULException(getAppContext(), ErrorInfo.BADQUEUESIZE);
                }
                // check for mixed channels:
                if (firstChanMode != queue[i].mode) {
                    throw new ULException(getAppContext(), ErrorInfo.MIXEDCHANMODE);
                }
                // check for channels low and high limits
                if ((queue[i].channel >= this.getNumChans(firstChanMode))
                // prohibit duplicate queue entries
                        | ((i > 0) && (queue[i].channel <= queue[i - 1].channel))) {
                    throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);
                }
                // check for valid range
                mapRangeCode(queue[i].mode, queue[i].range);
                tempAQueue.add(queue[i]);
            } // end for
            mAQueue = tempAQueue;
        } // end if...else
    }

    /**
     * The same range gets a different code per mode: BIP10VOLTS is 0x00 single-ended but 0x01
     * differential. Any range not listed for the mode gives BADRANGE.
     */
    private int mapRangeCode(AiChanMode mode, Range range) throws ULException {
        int rangecode = 0;
        if (mode == AiChanMode.SINGLE_ENDED) {
            switch (range) {
                case BIP10VOLTS:
                    rangecode = 0x00;
                    break;
                case BIP5VOLTS:
                    rangecode = 0x01;
                    break;
                case BIP2VOLTS:
                    rangecode = 0x02;
                    break;
                case UNI10VOLTS:
                    rangecode = 0x03;
                    break;
                default:
                    throw new ULException(getAppContext(), ErrorInfo.BADRANGE);
            }// end switch(range)
        } else {
            switch (range) {
                case BIP20VOLTS:
                    rangecode = 0x00;
                    break;
                case BIP10VOLTS:
                    rangecode = 0x01;
                    break;
                case BIP5VOLTS:
                    rangecode = 0x02;
                    break;
                default:
                    throw new ULException(getAppContext(), ErrorInfo.BADRANGE);
            }// end switch(range)
        }// end if...else
        return rangecode;
    }

    @Override
    int getCalCoefIndex(int channel, AiChanMode mode, Range range) throws ULException {
        int gainCode = 0;
        check_GetCalCoefIndex_Args(channel, mode, range);
        if (mode == AiChanMode.SINGLE_ENDED) {
            switch (range) {
                case BIP10VOLTS:
                    gainCode = 0x00;
                    break;
                case BIP5VOLTS:
                    gainCode = 0x01;
                    break;
                case BIP2VOLTS:
                    gainCode = 0x02;
                    break;
                case UNI10VOLTS:
                    gainCode = 0x03;
                    break;
                default:
                    throw new ULException(getAppContext(), ErrorInfo.BADRANGE);
            }// end switch(range)
        } else {
            switch (range) {
                case BIP20VOLTS:
                    gainCode = 0x00;
                    break;
                case BIP10VOLTS:
                    gainCode = 0x01;
                    break;
                case BIP5VOLTS:
                    gainCode = 0x02;
                    break;
                default:
                    throw new ULException(getAppContext(), ErrorInfo.BADRANGE);
            }// end switch(range)
        }// end if...else
        return gainCode;
    }

    @Override
    void stopBackground() throws ULException {
        int numOFRequestsPending = 0;
        if (mStatusTimer != null) {
            mStatusTimer.cancel();
        }
        daqDev().mTransferIn.stopTransfer();
        ErrorInfo errInfo = ErrorInfo.NOERROR;
        if (!(daqDev().isFpgaLoaded(errInfo))) {
            if (errInfo == ErrorInfo.NOERROR) {
                errInfo = ErrorInfo.NOFPGA;
            }
            super.stopBackground();
            throw new ULException(getAppContext(), errInfo);
        }
        errInfo = daqDev().send(CMD_AINSTOP, 0, 0, null, 0, 1000);
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        numOFRequestsPending = daqDev().mTransferIn.getNumberOfRequestsPending();
        ULLog.d(TAG, "NumOfRequestPending = " + numOFRequestsPending);
        if (numOFRequestsPending > 0) {
            ErrorInfo drainErr = aInBulkFlush();
            if (errInfo == ErrorInfo.NOERROR) errInfo = drainErr;
        }
        super.stopBackground();
        if (errInfo != ErrorInfo.NOERROR) {
            throw new ULException(getAppContext(), errInfo);
        }
    }

    @Override
    synchronized void setTrigger(int trigChan, TriggerType trigType, double lowThreshold, double highThreshold, ThresholdUnit thresUnit,
                                 long retrigCount) throws ULException {
        ErrorInfo errInfo = ErrorInfo.NOERROR;
        if (!(getTriggerTypes().contains(trigType))) {
            errInfo = ErrorInfo.BADTRIGTYPE;
        } else {
            if (trigType == TriggerType.TRIG_HIGH) {
                mTrigCfg = 0x02;
            } else if (trigType == TriggerType.TRIG_LOW) {
                mTrigCfg = 0x00;
            } else if (trigType == TriggerType.TRIG_POS_EDGE) {
                mTrigCfg = 0x03;
            } else if (trigType == TriggerType.TRIG_NEG_EDGE) {
                mTrigCfg = 0x01;
            }
            errInfo = setupTrigger();
        }
        if (errInfo != ErrorInfo.NOERROR) {
            throw new ULException(getAppContext(), errInfo);
        }
        if (retrigCount > Integer.MAX_VALUE) {
            throw new ULException(getAppContext(), ErrorInfo.BADCOUNT);
        }
        mRetrigCount = (int) retrigCount;
    }

    /**
     * Sends the stored trigger code as a one-byte packet and returns the send result without
     * throwing.
     */
    ErrorInfo setupTrigger() {
        ErrorInfo errInfo = ErrorInfo.NOERROR;
        byte cfg[] = new byte[] { mTrigCfg };
        errInfo = daqDev().send(CMD_SETTRIG, 0, 0, cfg, cfg.length, 1000);
        return errInfo;
    }

    /**
     * RETRIGGER sets 0x48, which includes the external-trigger bit 0x08 used alone for EXTTRIGGER.
     * BURSTMODE adds 0x01, so RETRIGGER with BURSTMODE gives 0x49.
     */
    private byte getOptionsCode(EnumSet<AiScanOption> options) {
        byte optcode = 0;
        if (options.contains(AiScanOption.RETRIGGER)) {
            optcode = 0x08;
            optcode |= 0x40;
        } else if (options.contains(AiScanOption.EXTTRIGGER)) {
            optcode = 0x08;
        }
        if (options.contains(AiScanOption.BURSTMODE)) {
            optcode |= 0x01;
        }
        return optcode;
    }

    /**
     * Lists exactly the mode and range pairs that mapRangeCode and getCalCoefIndex accept.
     */
    void addSupportedRanges() {
        addRange(AiChanMode.DIFFERENTIAL, Range.BIP20VOLTS);
        addRange(AiChanMode.DIFFERENTIAL, Range.BIP10VOLTS);
        addRange(AiChanMode.DIFFERENTIAL, Range.BIP5VOLTS);
        addRange(AiChanMode.SINGLE_ENDED, Range.BIP10VOLTS);
        addRange(AiChanMode.SINGLE_ENDED, Range.BIP5VOLTS);
        addRange(AiChanMode.SINGLE_ENDED, Range.BIP2VOLTS);
        addRange(AiChanMode.SINGLE_ENDED, Range.UNI10VOLTS);
    }

}
