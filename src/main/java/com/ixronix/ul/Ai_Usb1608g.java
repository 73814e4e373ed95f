/*
 * Drives the analog-input side of a USB DAQ device. The constructor reports its capabilities
 * (channels, ranges, rates, trigger types, queue limits and calibration addresses) to the base
 * module, and initialize then loads coefficients, a trigger and a default channel setup. aIn
 * writes a one-entry channel configuration and reads one 16-bit sample. aInScan builds a 16-byte
 * channel list and an 18-byte scan block, clears the FIFO, arms the device's shared transfer
 * object and starts the scan. stopBackground halts a scan and drains leftover transfer requests
 * with a short extra scan. calibrate fits slope and offset per range from three reference inputs
 * and writes them to EEPROM between unlock and lock writes.
 */
package com.ixronix.ul;

import static com.ixronix.ul.ErrorInfo.*;

import com.ixronix.ul.debug.ULLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;

class Ai_Usb1608g extends Ai_UsbModule {

	/**
	 * Handed to the base class through setFifoSize in the constructor.
	 */
	private static final int FIFO_SIZE = 8192;
	/**
	 * calAdc rejects a fitted slope below MIN_SLOPE or above MAX_SLOPE with an error code instead
	 * of storing it.
	 */
	private static final float MAX_SLOPE = 1.2f;
	private static final float MIN_SLOPE = 0.9f;
	static final private String TAG = "UL->" + Ai_Usb1608g.class.getSimpleName();
	/**
	 * Bounds for the fitted offset, in counts, because calAdc fits against reference values
	 * already converted to counts.
	 */
	private static final int MAX_OFFSET = 10000;
	private static final int MIN_OFFSET = -10000;
	private static final int OVERRUN_BITMASK = 0x4;
	private static final int SCANRUNNING_BITMASK = 0x2;
	/**
	 * Largest unsigned 32-bit pacer period. It sets the minimum scan rate and is the clamp in
	 * calcPacerPeriod.
	 */
	private static final long MAX_PACER_PERIOD = 0xffffffffL;

	private static final int CMD_AIN = 0x10;
	private static final int CMD_AINSCAN_START = 0x12;
	private static final int CMD_AINSTOP = 0x13;
	private static final int CMD_AINCONFIG = 0x14;
	private static final int CMD_AINSCAN_CLEARFIFO = 0x15;
	/**
	 * Number of reference points measured per range. It sizes the index, desired-value and average
	 * arrays in calAdc.
	 */
	private static final int CAL_REF_COUNT = 3;
	/**
	 * EEPROM calibration-region address of the first reference float. The per-range pairs lie
	 * after it at offsets from getVRefOffset.
	 */
	private static final int VREFS_ADDR = 0x00007040;
	/**
	 * Six 2-byte fields: year, month, day, hour, minute and second.
	 */
	private static final int CAL_DATE_SIZE = 0x0000000C;

	private static final int //
	CMD_SETTRIG = 0x43 //
	;
	/**
	 * Trigger code chosen by setTrigger and sent by setupTrigger.
	 */
	private byte mTrigCfg = 0;

	/**
	 * Channel mode of the last configuration written. consumePendingRequests reuses it for its
	 * drain scan.
	 */
	AiChanMode mCurrentScanChanMode;

	Ai_Usb1608g(UsbDaqDevice daqDev) {
		super(daqDev);

		// The slowest pacer is clock / MAX_PACER_PERIOD. For example, a 1,000,000 Hz clock gives
		// about 0.00023 scans per second.
		double calculatedMinRate = ((double) daqDev().getClockFreq()
				/ (double) MAX_PACER_PERIOD);
		double minScanRate = calculatedMinRate;

		EnumSet<AiScanOption> suportedOptions = EnumSet.of(//
				AiScanOption.DEFAULTIO,//
				AiScanOption.CONTINUOUS, //
				AiScanOption.EXTTRIGGER, //
				AiScanOption.EXTCLOCK, //
				AiScanOption.BLOCKIO, //
				AiScanOption.SINGLEIO, //
				AiScanOption.BURSTMODE, //
				AiScanOption.NOCALIBRATEDATA,//
				AiScanOption.RETRIGGER //
				);

		setScanOptions(suportedOptions);
		hasPacer(true);
		setTotalNumChans(16);
		setNumChans(AiChanMode.DIFFERENTIAL, 8);
		setNumChans(AiChanMode.SINGLE_ENDED, 16);
		addChanType(0, 15, AiChanType.VOLTAGE);
		setResolution(16);
		setMinScanRate(minScanRate);
		// The two listed product IDs are limited to 250 kHz. Every other ID gets 500 kHz.
		if (daqDev().getProductId() == 272
				|| daqDev().getProductId() == 308) {
			setMaxScanRate(250000);
			setMaxThroughput(250000);
		} else {
			setMaxScanRate(500000);
			setMaxThroughput(500000);
		}
		setMaxBurstRate(0);
		setMaxBurstThroughput(0);
		setFifoSize(FIFO_SIZE);
		setChanModes(EnumSet.of(AiChanMode.DIFFERENTIAL,
				AiChanMode.SINGLE_ENDED));
		addSupportedRanges();
		setUnits(EnumSet.of(
				AiUnit.VOLTS,
				AiUnit.COUNTS));
		setTriggerTypes(EnumSet.of(
				TriggerType.TRIG_HIGH,
				TriggerType.TRIG_LOW,
				TriggerType.TRIG_POS_EDGE,
				TriggerType.TRIG_NEG_EDGE));

		// Sixteen entries matches the 16-byte channel list that loadAInConfigs sends.
		setMaxQueueLength(AiChanMode.DIFFERENTIAL, 16);
		setMaxQueueLength(AiChanMode.SINGLE_ENDED, 16);

		setQueueTypes(EnumSet.of(AiQueueType.CHANNEL, AiQueueType.GAIN));

		setChanQueueLimitations(EnumSet
				.noneOf(AiChanQueueLimitation.class));

		// One coefficient pair per range, 4 in all, indexed by getCalCoefIndex. storeCalCoefs
		// writes 8 bytes at this start plus index times 8.
		setCalCoefsStartAddr(0x7000);
		setCalDateAddr(0x7098);
		setCalCoefCount(4);
		// Two bytes per sample, matching the 16-bit resolution and the 2-byte aIn receive buffer.
		setSampleSize(2);
		setOverrunBitMask(OVERRUN_BITMASK);
		setScanRunningBitMask(SCANRUNNING_BITMASK);

	}

	@Override
	void initialize() {
		try {
			loadAdcCoefficients();
			setTrigger(0, TriggerType.TRIG_POS_EDGE, 0, 0, null, 0);
			loadAInConfigs(AiChanMode.DIFFERENTIAL, Range.BIP10VOLTS, 0,
					getNumChans(AiChanMode.DIFFERENTIAL) - 1, false);
			aIn(0, AiChanMode.DIFFERENTIAL, Range.BIP10VOLTS, AiUnit.COUNTS);
		} catch (ULException e) {
			e.printStackTrace();
		}
	}

	@Override
	synchronized public double aIn(int channel, AiChanMode chanMode, Range range,
			AiUnit unit) throws ULException {
		ErrorInfo info = NOERROR;
		check_AIn_Args(channel, chanMode, range, unit);
		// lowChan equals highChan, so the list holds one entry with its last-channel bit set.
		loadAInConfigs(chanMode, range, channel, channel, false);

		ByteBuffer aiDataBuf = DaqDevice.createByteBuffer(2);
		ErrorInfo errInfo = daqDev().query(
				CMD_AIN,
				channel, // channel
				0, // gain code
				aiDataBuf.array(), aiDataBuf.capacity(), // rcv buffer
				1000);

		if (errInfo != NOERROR) {
			throw new ULException(getAppContext(), errInfo);
		}

		// Masking makes the reading unsigned, 0 to 65535. For example, a raw short of -1 (0xFFFF)
		// becomes 65535.
		long rawData = (aiDataBuf.getShort() & 0xffffL);
		double data = calData(channel, chanMode, range, rawData, unit);
		return data;
	}

	@Override
	synchronized public double aInScan(int lowChan, int highChan,
			AiChanMode chanMode, Range range, int samplesPerChan, double rate,
			EnumSet<AiScanOption> options, AiUnit units, double[][] data)
			throws ULException {

		int chanCount = 1;
		ErrorInfo errInfo = NOERROR;
		// If the FPGA is not loaded and no more specific error was given, the scan fails with
		// NOFPGA before any command is sent.
		if (!daqDev().isFpgaLoaded(errInfo)) {
			if (errInfo == NOERROR) {
				errInfo = NOFPGA;
			}
			throw new ULException(getAppContext(), errInfo);
		}

		// The transfer mode must be set before scanConfigArray, which reads getTransferMode to
		// pick the packet size.
		setTransferMode(options, rate);

		// A loaded queue decides the channel count. Otherwise the count is the inclusive span,
		// e.g. channels 2..5 give 4.
		if (queueEnabled()) {
			chanCount = queueLength();
		} else {
			chanCount = highChan - lowChan + 1;
		}

		int stageSize = calcStageSize(rate, chanCount, samplesPerChan);

		CalCoef[] calCoefs = getScanCalCoefs(lowChan, highChan, chanMode, range,
				options, units);

		loadAInConfigs(chanMode, range, lowChan, highChan, queueEnabled());

		ByteBuffer scanCfg = scanConfigArray(chanCount, samplesPerChan, rate, options);

		LongRef pipeStatus = new LongRef();
		daqDev().getPipeStatus(daqDev().getBulkInEndpoint(),
				pipeStatus);

		// Transfer state is set up only after the FIFO clears. The transfer object is given its
		// scan info and stages before the start command, so it is ready when data arrives.
		errInfo = daqDev().send(CMD_AINSCAN_CLEARFIFO, 0, 0,
				null, 0,
				1000);

		if (errInfo == NOERROR) {
			mTransferErrInfo = NOERROR;
			daqDev().mTransferIn.setScanInfo(
					chanCount, 
					samplesPerChan,
					getSampleSize(),
					getResolution(), 
					options, 
					getTransferMode(),
					calCoefs, 
					units, 
					data);
			
			daqDev().mTransferIn.initializeTransfers(stageSize);
			
			errInfo = daqDev().send(CMD_AINSCAN_START, 0, 0,
					scanCfg.array(),
					scanCfg.limit(),
					1000);

		}

		// Cleans up before throwing. If stopBackground itself throws, that exception replaces this
		// one.
		if (errInfo != NOERROR) {
			stopBackground();
			throw new ULException(getAppContext(), errInfo);
		}

		// The returned rate is the one calcPacerPeriod stored while building the scan block.
		setScanState(1);
		startStatusTimer();
		return actualScanRate();
	}

	/**
	 * Each byte holds one channel: bits 0-2 are chan % 8, bits 3-4 the range code, bits 5-6 the
	 * mode code, and bit 7 marks the last entry. For example, single-ended channel 10 at ±5 V as
	 * last entry gives 2 | 0x08 | 0x40 | 0x80 = 0xCA. The span from lowChan to highChan must fit
	 * in 16 entries, or the array index throws.
	 */
	void loadAInConfigs(AiChanMode chanMode, Range range, int lowChan,
			int highChan, boolean queueEnabled) throws ULException {

		byte[] aiCfg = new byte[16];

		for (int i = 0; i < aiCfg.length; i++) {
			aiCfg[i] = 0;
		}

		if (!queueEnabled) {
			int rangeCode = mapRangeCode(range);

			int idx = 0;
			for (int chan = lowChan; chan <= highChan; chan++) {
				byte channel = (byte) (chan % 8);
				byte gain = (byte) (rangeCode << 3);
				byte mode = (byte) (getModeCode(chan, chanMode) << 5);
				byte last_chan = (byte) ((chan == highChan) ? 0x80 : 0x00);

				aiCfg[idx] = (byte) (channel | gain | mode | last_chan);
				idx++;
			}
			mCurrentScanChanMode = chanMode;
		} else {
			// In queue mode, list order follows queue order and bit 7 goes on the final element.
			// mAQueue must be non-empty here because of get(0) below.
			for (int i = 0; i < mAQueue.size(); i++) {
				int chan = mAQueue.get(i).channel;
				int rangeCode = mapRangeCode(mAQueue.get(i).range);
				byte channel = (byte) (chan % 8);
				byte gain = (byte) (rangeCode << 3);
				byte mode = (byte) (getModeCode(chan, mAQueue.get(i).mode) << 5);
				byte last_chan = (byte) ((i == (mAQueue.size() - 1)) ? 0x80
						: 0x00);

				aiCfg[i] = (byte) (channel | gain | mode | last_chan);
			}
			mCurrentScanChanMode = mAQueue.get(0).mode;
		}

		ErrorInfo errInfo = daqDev().send(CMD_AINCONFIG, 0, 0, aiCfg,
				aiCfg.length, 1000);

		if (errInfo != NOERROR) {
			throw new ULException(getAppContext(), errInfo);
		}
	}

	/**
	 * Calibration mode forces code 3 for every channel. Otherwise single-ended uses 1 for channels
	 * 0-7 and 2 for 8-15, and differential uses 0. Only chan % 8 is stored, so this code is what
	 * separates channel 3 from channel 11.
	 */
	byte getModeCode(int chan, AiChanMode chanMode) {
		byte mode = 0;
		if (calModeEnabled()) {
			mode = (byte) 0x3;
		} else {
			if (chanMode == AiChanMode.SINGLE_ENDED) {
				if (chan < 8) {
					mode = (byte) 0x1;
				} else {
					mode = (byte) 0x2;
				}
			} else {
				mode = (byte) 0x0;
			}
		}
		return mode;
	}

	/**
	 * Layout of the 18 bytes: scan count at 0, retrigger count at 4, pacer period at 8, packet
	 * size at 12, option code at 13, and a zero int at 14.
	 */
	ByteBuffer scanConfigArray(int chanCount, int numPoints,
			double rate, EnumSet<AiScanOption> options) {

		ByteBuffer scanCfg = DaqDevice.createByteBuffer(18);

		int scanCount = numPoints;
		// In BLOCKIO, the packet size is samples per USB packet minus one; for example, 512-byte
		// packets give 255. Otherwise it is chanCount - 1.
		byte packetSize = (byte) ((getTransferMode() == TransferMode.BLOCKIO) ? (daqDev()
				.getBulkInEndpoint().getMaxPacketSize() / 2) - 1 : chanCount - 1);

		long period = calcPacerPeriod(rate, options);

		byte optionCode = getOptionsCode(options);
		int retrigCount = 0;

		// A retrigger count of zero or less means one trigger per full scan (numPoints). A finite
		// scan caps the count at numPoints: 5000 with numPoints 1000 gives 1000. A continuous scan
		// keeps it unchanged.
		if (options.contains(AiScanOption.RETRIGGER)) {
			if (mRetrigCount <= 0) {
				retrigCount = numPoints;
			} else {
				if (!options.contains(AiScanOption.CONTINUOUS)) {
					retrigCount = (mRetrigCount > numPoints) ? numPoints
							: mRetrigCount;
				} else {
					retrigCount = mRetrigCount;
				}
			}
		}

		// A scan count of 0 in the block marks a continuous scan.
		if (options.contains(AiScanOption.CONTINUOUS)) {
			scanCount = 0;
		}
		scanCfg.putInt(0, scanCount);
		scanCfg.putInt(4, retrigCount);
		// The int cast keeps the low 32 bits, so a period up to 0xffffffff goes out as its
		// unsigned bit pattern.
		scanCfg.putInt(8, (int) period);
		scanCfg.put(12, packetSize);
		scanCfg.put(13, optionCode);
		scanCfg.putInt(14, 0);

		return scanCfg;
	}

	/**
	 * The period is floor(clock / rate) - 1, clamped to MAX_PACER_PERIOD, and the actual rate is
	 * clock / (period + 1). For example, clock 10,000,000 and rate 3000 give 3333, then period
	 * 3332, then about 3000.3 Hz. If clock / rate is below 1, the period stays 0 and the actual
	 * rate equals the clock. With EXTCLOCK, the period is 0 and the requested rate is reported.
	 */
	long calcPacerPeriod(double rate, EnumSet<AiScanOption> options) {
		long period = 0;

		if (!options.contains(AiScanOption.EXTCLOCK)) {
			double clockFreq = daqDev().getClockFreq();
			period = (long) (clockFreq / rate);
			if (period > 0) {
				period = period - 1;
			}
			if (period > MAX_PACER_PERIOD) {
				period = MAX_PACER_PERIOD;
			}
			double actualrate = clockFreq / (1 + period);
			setActualScanRate(actualrate);
		} else {
			period = 0;
			setActualScanRate(rate);
		}
		return period;
	}

	// Runs a short single-channel scan so that transfer requests still pending are completed
	ErrorInfo consumePendingRequests() {

		ULLog.d(TAG, "ConsumePendingRequests<-----");

		// Resubmission is stopped first, so the pending count can only fall while the drain scan
		// runs.
		daqDev().mTransferIn.stopResubmission();

		ErrorInfo info = NOERROR;
		// The user queue is held aside during the drain scan and restored on both the error path
		// and the normal path.
		ArrayList<AQueueElement> tempAQueue = mAQueue;
		mAQueue = null;

		// 50,000 Hz, or the device maximum if that is lower.
		final double kRate = 5.0 * 10000;
		double rate = 50000.0;

		if (kRate <= getMaxScanRate()) {
			rate = kRate;
		} else {
			rate = getMaxScanRate();
		}
		final EnumSet<AiScanOption> kOptions = EnumSet
				.of(AiScanOption.SINGLEIO);

		// SINGLEIO with one channel gives a packet-size byte of 0 in scanConfigArray.
		setTransferMode(kOptions, rate);
		int chanCount = 1;

		int kLowChan = 0;
		int kHighChan = 0;
		final AiChanMode kChanType = mCurrentScanChanMode;
		final Range kRange = Range.BIP10VOLTS;

		try {
			// A failed configuration is only logged; the drain scan is still attempted.
			loadAInConfigs(kChanType, kRange, kLowChan, kHighChan, false);
		} catch (ULException e) {
			ULLog.d(TAG, "Unable to setup scan !!!!");
		}
		// The scan count is set to the number of requests still pending.
		int numPoints = daqDev().mTransferIn.getNumberOfRequestsPending();

		ULLog.d(TAG, "Scan Count:" + numPoints);

		ByteBuffer scanCfg = scanConfigArray(chanCount, numPoints, rate, kOptions);
		ErrorInfo errInfo = daqDev().send(CMD_AINSCAN_START, 0, 0, scanCfg.array(),
				scanCfg.limit(), 1000);

		if (errInfo != NOERROR) {
			ULLog.d(TAG, "Unable to start scan !!!!");
			mAQueue = tempAQueue;
			return errInfo;
		} else {
			// Spins, yielding, until the transfer object reports none pending, and then stops the
			// scan.
			while (daqDev().mTransferIn.getNumberOfRequestsPending() > 0) {
				Thread.yield();
			}
			errInfo = daqDev().send(CMD_AINSTOP, 0, 0, null, 0, 1000);
		}

		mAQueue = tempAQueue;

		ULLog.d(TAG, "ConsumePendingRequests----->");
		return errInfo;
	}

	@Override
	synchronized void aLoadQueue(AQueueElement[] queue) throws ULException {

		// A null or empty array clears the queue. Elements go into a temporary list, so mAQueue is
		// replaced only when every element passes.
		if ((queue != null) && (queue.length != 0)) {

			ArrayList<AQueueElement> tempAQueue = new ArrayList<AQueueElement>();

			EnumSet<AiChanMode> supportedChanModes = getChanModes();
			AiChanMode chanMode = queue[0].mode;

			for (int i = 0; i < queue.length; i++) {
				if (queue[i] == null) {
					throw new ULException(getAppContext(), BADADCHAN);
				}
				if ((queue[i].mode == null)
						|| (!supportedChanModes.contains(queue[i].mode))) {
					throw new ULException(getAppContext(), BADCHANMODE);
				}
				// The whole queue length is checked against the limit of each element's mode.
				if (queue.length > getMaxQueueLength(queue[i].mode)) {
					throw new ULException(getAppContext(), BADQUEUESIZE);
				}
				// Every element must share the first element's mode, since the scan carries one
				// mode.
				if (chanMode != queue[i].mode) {
					throw new ULException(getAppContext(), MIXEDCHANMODE);
				}
				if (queue[i].channel >= getNumChans(chanMode)) {
					throw new ULException(getAppContext(), BADADCHAN);
				}
				// Called only for its side effect: an unsupported range throws BADRANGE here.
				mapRangeCode(queue[i].range);
				tempAQueue.add(queue[i]);

			}
			mAQueue = tempAQueue;
		} else {
			mAQueue = null;
		}
	}

	/**
	 * ±10 V, ±5 V, ±2 V and ±1 V map to 0-3 for bits 3-4 of a channel-list byte. Any other range
	 * throws BADRANGE.
	 */
	private int mapRangeCode(Range range) throws ULException {
		int rangeCode = 0;
		switch (range) {
		case BIP10VOLTS:
			rangeCode = 0;
			break;
		case BIP5VOLTS:
			rangeCode = 1;
			break;
		case BIP2VOLTS:
			rangeCode = 2;
			break;
		case BIP1VOLTS:
			rangeCode = 3;
			break;
		default:
			throw new ULException(getAppContext(), BADRANGE);
		}
		return rangeCode;
	}

	/**
	 * The index depends only on the range, so all channels and both modes share one slope/offset
	 * pair per range, which matches the count of 4 set in the constructor.
	 */
	@Override
	int getCalCoefIndex(int channel, AiChanMode chanMode, Range range)
			throws ULException {
		check_GetCalCoefIndex_Args(channel, chanMode, range);
		int calCoefIndex = 0;

		switch (range) {
		case BIP10VOLTS:
			calCoefIndex = 0;
			break;
		case BIP5VOLTS:
			calCoefIndex = 1;
			break;
		case BIP2VOLTS:
			calCoefIndex = 2;
			break;
		case BIP1VOLTS:
			calCoefIndex = 3;
			break;
		default:
			throw new ULException(getAppContext(), BADRANGE);
		}

		return calCoefIndex;
	}

	@Override
	void stopBackground() throws ULException {
		// Order matters: the timer and transfers stop before the device is told to stop. A missing
		// FPGA still runs the base cleanup before throwing.
		if (mStatusTimer != null) {
			mStatusTimer.cancel();
		}
		daqDev().mTransferIn.stopTransfer();
		ErrorInfo errInfo = NOERROR;
		if (!daqDev().isFpgaLoaded(errInfo)) {
			if (errInfo == NOERROR) {
				errInfo = NOFPGA;
			}
			super.stopBackground();
			throw new ULException(getAppContext(), errInfo);
		}

		errInfo = daqDev().send(CMD_AINSTOP, 0, 0, null, 0, 1000);

		try {
			// Gives in-flight transfers 50 ms to finish before the pending requests are counted.
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		int numOFRequestsPending = daqDev().mTransferIn.getNumberOfRequestsPending();
		ULLog.d(TAG, "NumOfRequestPending = " + numOFRequestsPending);

		// An error from the stop command takes precedence. A drain error is reported only if the
		// stop succeeded.
		if (numOFRequestsPending > 0) {
			ErrorInfo drainErr = consumePendingRequests();
			if (errInfo == NOERROR) errInfo = drainErr;
		}
		super.stopBackground();

		if (errInfo != NOERROR) {
			throw new ULException(getAppContext(), errInfo);
		}
	}

	@Override
	synchronized void setTrigger(int trigChan, TriggerType type,
			double lowThreshold, double highThreshold,
			ThresholdUnit thresholdUnit, long retriggerCount)
			throws ULException {

		ErrorInfo info = NOERROR;

		if (!getTriggerTypes().contains(type)) {
			throw new ULException(getAppContext(), BADTRIGTYPE);
		}

		// Codes sent to the device: TRIG_HIGH 2, TRIG_LOW 0, TRIG_POS_EDGE 3, TRIG_NEG_EDGE 1.
		// They are sent at once, not at scan start.
		if (type == TriggerType.TRIG_HIGH) {
			mTrigCfg = 2;
		} else if (type == TriggerType.TRIG_LOW) {
			mTrigCfg = 0;
		} else if (type == TriggerType.TRIG_POS_EDGE) {
			mTrigCfg = 3;
		} else if (type == TriggerType.TRIG_NEG_EDGE) {
			mTrigCfg = 1;
		}

		ErrorInfo errInfo = setupTrigger();

		if (errInfo != NOERROR) {
			throw new ULException(getAppContext(), errInfo);
		} 

		// Counts above Integer.MAX_VALUE throw BADCOUNT. Zero or negative counts are stored and
		// later mean "use the scan length" in scanConfigArray.
		if (retriggerCount > Integer.MAX_VALUE) {
			throw new ULException(getAppContext(), BADCOUNT);
		} else {
			mRetrigCount = (int) retriggerCount;
		}
	}

	ErrorInfo setupTrigger() {
		ErrorInfo info = NOERROR;
		byte[] cfg = { mTrigCfg };

		return daqDev().send(CMD_SETTRIG, 0, 0, cfg, cfg.length, 1000);
	};

	/**
	 * RETRIGGER gives 0x48, which includes the 0x08 that EXTTRIGGER alone gives. BURSTMODE adds
	 * 0x01, so RETRIGGER with BURSTMODE gives 0x49.
	 */
	byte getOptionsCode(EnumSet<AiScanOption> options) {
		byte optcode = 0x00;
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
	 * The same four ranges in both modes, matching those mapRangeCode and getCalCoefIndex accept.
	 */
	void addSupportedRanges(){
		addRange(AiChanMode.DIFFERENTIAL,Range.BIP10VOLTS);
		addRange(AiChanMode.DIFFERENTIAL,Range.BIP5VOLTS);
		addRange(AiChanMode.DIFFERENTIAL,Range.BIP2VOLTS);
		addRange(AiChanMode.DIFFERENTIAL,Range.BIP1VOLTS);

		addRange(AiChanMode.SINGLE_ENDED,Range.BIP10VOLTS);
		addRange(AiChanMode.SINGLE_ENDED,Range.BIP5VOLTS);
		addRange(AiChanMode.SINGLE_ENDED,Range.BIP2VOLTS);
		addRange(AiChanMode.SINGLE_ENDED,Range.BIP1VOLTS);
	}
	
	@Override
	void calibrate() throws ULException {

		// Calibration runs its own scans, so it refuses while another scan is active.
		if (daqDev().isScanRunning()) {
			throw new ULException(getAppContext(), ALREADYACTIVE);
		}

		try {

			// Ranges are calibrated in turn. If one fails, the ranges before it already have new
			// coefficients stored, and no date is written.
			calAdc(Range.BIP10VOLTS);
			calAdc(Range.BIP5VOLTS);
			calAdc(Range.BIP2VOLTS);
			calAdc(Range.BIP1VOLTS);

			storeCalDate();

			// Calibration mode is turned off on success and on failure.
			enableCalMode(false);

		} catch (ULException e) {
			enableCalMode(false);
			throw e;
		}
	}

	/**
	 * Enables calibration mode, so every channel-list byte gets mode 3. For each reference, it
	 * selects the calibration output, waits 500 ms, scans 1000 samples of channel 0 at 250 kHz in
	 * counts with NOCALIBRATEDATA, and averages them. It then fits desired = slope * average +
	 * offset by least squares.
	 */
	void calAdc(Range range) throws ULException {

		ErrorInfo errInfo = NOERROR;
		final int kSampleCount = 1000;
		double[][] dataBuffer = new double[1][kSampleCount];
		final double kRate = 250000;
		final EnumSet<AiScanOption> kOptions = EnumSet.of(AiScanOption.NOCALIBRATEDATA);
		int calIdx[] = new int[CAL_REF_COUNT];
		double[] s_desired = new double[CAL_REF_COUNT];
		double[] s_avgerage = new double[CAL_REF_COUNT];
		double slope = 0;
		double offset;

		enableCalMode(true);

		getCalOutputIndexs(range, calIdx);
		getVRefs(range, s_desired);

		for (int i = 0; i < CAL_REF_COUNT; i++) {
			daqDev().setCalOutput(calIdx[i]);
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			AiChanMode kChanType = AiChanMode.SINGLE_ENDED;
			final int kLowChan = 0;
			final int kHighChan = 0;
			final int kSamplesPerChan = kSampleCount;
			final Range kRange = range;
			final EnumSet<AiScanOption> kScanOptions = kOptions;

			check_AInScan_Args(kLowChan, kHighChan, kChanType, kRange,
					kSamplesPerChan, kRate, kScanOptions, dataBuffer);

			aInScan(kLowChan, kHighChan, kChanType, kRange, kSamplesPerChan,
					kRate, kScanOptions, AiUnit.COUNTS, dataBuffer);

			Status scanStatus;
			// Busy-polls until the status is no longer 1. The stop that follows releases transfers
			// before the next reference is scanned.
			do {
				scanStatus = getStatus();
			} while (scanStatus.currentStatus == 1);
			stopBackground();

			if (scanStatus.errorInfo != NOERROR) {
				throw new ULException(getAppContext(), scanStatus.errorInfo);
			}

			s_avgerage[i] = 0;

			for (int j = 0; j < kSampleCount; j++) {
				s_avgerage[i] = s_avgerage[i] + dataBuffer[0][j];
			}
			s_avgerage[i] = s_avgerage[i] / kSampleCount;
		}

		double s_desired_sum = 0;
		double s_avgerage_sum = 0;
		double s_avgerage_sqr = 0;

		for (int i = 0; i < CAL_REF_COUNT; i++) {
			s_desired_sum = s_desired_sum + s_desired[i];
			s_avgerage_sum = s_avgerage_sum + s_avgerage[i];
			s_avgerage_sqr = s_avgerage_sqr + (s_avgerage[i] * s_avgerage[i]);
			slope = slope + (s_avgerage[i] * s_desired[i]);
		}

		// Least-squares fit. For example, averages 100, 200, 300 against desired 110, 210, 310
		// give slope (438000 - 378000) / (420000 - 360000) = 1 and offset (630 - 600) / 3 = 10.
		slope = ((CAL_REF_COUNT * slope) - (s_avgerage_sum * s_desired_sum))
				/ ((CAL_REF_COUNT * s_avgerage_sqr) - (s_avgerage_sum * s_avgerage_sum));

		offset = (s_desired_sum - (slope * s_avgerage_sum)) / CAL_REF_COUNT;

		if (slope < MIN_SLOPE) {
			errInfo = MINSLOPEVALREACHED;
		} else if (slope > MAX_SLOPE) {
			errInfo = MAXSLOPEVALREACHED;
		}

		// The offset check runs after the slope check, so an offset error replaces a slope error
		// when both are out of bounds.
		if (offset < MIN_OFFSET) {
			errInfo = MINOFFSETVALREACHED;
		} else if (offset > MAX_OFFSET) {
			errInfo = MAXOFFSETVALREACHED;
		}

		if (errInfo != NOERROR) {
			throw new ULException(getAppContext(), errInfo);
		} 

		// Reloading makes later reads and scans use the new coefficients.
		storeCalCoefs(range, (float) slope, (float) offset);
		reloadCalCoefs();
	}

	/**
	 * Output 0 is always the first reference. A range outside the four leaves idx[1] and idx[2] as
	 * the caller set them.
	 */
	void getCalOutputIndexs(Range range, int[] idx) {
		idx[0] = 0;

		switch (range) {
		case BIP10VOLTS:
			idx[1] = 7;
			idx[2] = 8;
			break;
		case BIP5VOLTS:
			idx[1] = 5;
			idx[2] = 6;
			break;
		case BIP2VOLTS:
			idx[1] = 3;
			idx[2] = 4;
			break;
		case BIP1VOLTS:
			idx[1] = 1;
			idx[2] = 2;
			break;
		default:
		}
	}

	/**
	 * Reference 0 is the float at VREFS_ADDR. References 1 and 2 are the 8 bytes at VREFS_ADDR +
	 * offset * 4. Volts become counts as v / (scale / 2^16) + 32768. For example, if scale is 20,
	 * then 5 V gives 16384 + 32768 = 49152.
	 */
	void getVRefs(Range range, double refs[]) throws ULException {

		float vrefs[] = new float[CAL_REF_COUNT];
		int vrefs_addr = VREFS_ADDR;
		int blockSize = 4;

		ByteBuffer buffer = DaqDevice.createByteBuffer(blockSize);
		daqDev().memRead(MemoryType.EEPROM, MemoryRegion.CAL, vrefs_addr, buffer, blockSize);
		vrefs[0] = buffer.getFloat(0);

		vrefs_addr += (getVRefOffset(range) * blockSize);
		blockSize = (blockSize * 2);
		ByteBuffer buffer1 = DaqDevice.createByteBuffer(blockSize);
		daqDev().memRead(MemoryType.EEPROM, MemoryRegion.CAL, vrefs_addr, buffer1, blockSize);
		// Relative getFloat calls need position 0. The first buffer instead used the absolute
		// getFloat(0).
		buffer1.rewind();
		vrefs[1] = buffer1.getFloat();
		vrefs[2] = buffer1.getFloat();

		EUScale euScale = daqDev().getEUScaling(range);

		double lsb = euScale.scale / Math.pow(2, getResolution());
		long midpoint = (1L << (getResolution() - 1));

		for (int i = 0; i < CAL_REF_COUNT; i++) {
			refs[i] = (vrefs[i] / lsb) + midpoint;
		}
	}

	/**
	 * Offsets count floats, so the pairs start 4, 12, 20 and 28 bytes past VREFS_ADDR. For
	 * example, ±5 V reads 0x704C through 0x7053.
	 */
	int getVRefOffset(Range range) {
		int offset = 0;

		switch (range) {
		case BIP10VOLTS:
			offset = 1;
			break;
		case BIP5VOLTS:
			offset = 3;
			break;
		case BIP2VOLTS:
			offset = 5;
			break;
		case BIP1VOLTS:
			offset = 7;
			break;
		default:
		}
		return offset;
	}

	/**
	 * Writes the unlock code, then the 8-byte slope and offset at start + index * 8 (±2 V, index
	 * 2: 0x7000 + 16 = 0x7010), then locks by writing 0 to the unlock address.
	 */
	void storeCalCoefs(Range range, float slope, float offset) throws ULException {

		int calCoefIndex = getCalCoefIndex(0, AiChanMode.SINGLE_ENDED, range);

		// unlock memory
		int memUnlockCode = daqDev().getMemUnlockCode();
		ByteBuffer unlockBuffer = DaqDevice.createByteBuffer(2);
		unlockBuffer.putShort((short) memUnlockCode);
		int unlockAddr = daqDev().getMemUnlockAddr();
		
		daqDev().memWrite(MemoryType.EEPROM, MemoryRegion.CAL, unlockAddr, unlockBuffer, unlockBuffer.capacity());

		// store coefficients

		ByteBuffer calCoefBuffer = DaqDevice.createByteBuffer(8);
		calCoefBuffer.putFloat(slope);
		calCoefBuffer.putFloat(offset);

		int calCoefsAddr = getCalCoefsStartAddr()
				+ (calCoefIndex * calCoefBuffer.limit());

		daqDev().memWrite(MemoryType.EEPROM, MemoryRegion.CAL, calCoefsAddr,
				calCoefBuffer, calCoefBuffer.capacity());

		// lock memory
		ByteBuffer lockBuffer = DaqDevice.createByteBuffer(2);
		lockBuffer.putShort((short) 0x0);
		
		daqDev().memWrite(MemoryType.EEPROM, MemoryRegion.CAL, unlockAddr,
				lockBuffer, lockBuffer.capacity());
	}

	void storeCalDate() throws ULException {

		Date date;

		// unlock
		int memUnlockCode = daqDev().getMemUnlockCode();
		ByteBuffer unlockBuffer = DaqDevice.createByteBuffer(2);
		unlockBuffer.putShort((short) memUnlockCode);
		int unlockAddr = daqDev().getMemUnlockAddr();

		daqDev().memWrite(MemoryType.EEPROM, MemoryRegion.CAL, unlockAddr, unlockBuffer,
				unlockBuffer.capacity());

		// write
		date = new Date();

		ByteBuffer calDateBuffer = ByteBuffer.allocate(CAL_DATE_SIZE);
		calDateBuffer.order(ByteOrder.BIG_ENDIAN);

		int calDateAddr = getCalDateAddr();

		// Date's getters are local time, with years counted from 1900 and months from 0. The
		// offsets store a full year and a 1-12 month.
		calDateBuffer.putShort((short) (date.getYear() + 1900));
		calDateBuffer.putShort((short) (date.getMonth() + 1));
		calDateBuffer.putShort((short) (date.getDate()));
		calDateBuffer.putShort((short) (date.getHours()));
		calDateBuffer.putShort((short) (date.getMinutes()));
		calDateBuffer.putShort((short) (date.getSeconds()));

		daqDev().memWrite(MemoryType.EEPROM, MemoryRegion.CAL, calDateAddr, calDateBuffer,
				calDateBuffer.capacity());

		// lock
		ByteBuffer lockBuffer = DaqDevice.createByteBuffer(2);
		lockBuffer.putShort((short) 0x0);
		daqDev().memWrite(MemoryType.EEPROM, MemoryRegion.CAL, unlockAddr,lockBuffer,
				lockBuffer.capacity());
	}

	@Override
	Date getCalDate() throws ULException {
		ByteBuffer calDateBuffer = ByteBuffer.allocate(CAL_DATE_SIZE);
		calDateBuffer.order(ByteOrder.BIG_ENDIAN);

		int calDateAddr = getCalDateAddr();

		daqDev().memRead(MemoryType.EEPROM, MemoryRegion.CAL, calDateAddr, calDateBuffer,
				calDateBuffer.capacity());

		calDateBuffer.rewind();
		// The year is read unsigned and the other fields signed. The Date constructor below
		// reverses the 1900 and month offsets that storeCalDate applied.
		int year = calDateBuffer.getShort() & 0xffff;
		int month = calDateBuffer.getShort();
		int day = calDateBuffer.getShort();
		int hours = calDateBuffer.getShort();
		int minutes = calDateBuffer.getShort();
		int seconds = calDateBuffer.getShort();

		// Stored values that fail the range check throw BADCALDATE instead of building a Date.
		if (!Utility.isCalDateValid(year, month, day, hours, minutes, seconds)) {
			throw new ULException(getAppContext(), BADCALDATE);
		}

		return new Date(year - 1900, month - 1, day, hours, minutes, seconds);
	}

	void reloadCalCoefs() throws ULException {
		// Rereads the coefficients from the device through the base-class loader.
		loadAdcCoefficients();
	}
}
