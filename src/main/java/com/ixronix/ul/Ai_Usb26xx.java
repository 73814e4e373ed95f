package com.ixronix.ul;

import com.ixronix.ul.debug.ULLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;

/*
	Module on USB-26xx

*/

class Ai_Usb26xx extends Ai_UsbModule
{
	//Constants
	private static final String TAG = "UL->" + Ai_Usb26xx.class.getSimpleName();
	private static final int CAL_REF_COUNT = 3;
	private static final int CAL_DATE_SIZE = 6;	//Number of bytes for cal date
	private static final int FIFO_SIZE = 8192;
	static final private int MAX_OFFSET = 10000;
	static final private int MIN_OFFSET = -10000;
	static final private float MAX_SLOPE = ((float)1.2);
	static final private float MIN_SLOPE = ((float)0.9);
    static final private int SCANRUNNING_BITMASK = 0x0002;
    static final private int OVERRUN_BITMASK = 0x0004;
	
	//Start address of the voltage references used for calibration.
	private static final int VREFS_ADDR = 0x7540;		//Register for VREF Settings

	//Trigger configuration code sent with CMD_SETTRIG
	private byte mTrigCfg = 0;

	
	// Maximum count of the ADC Pacer timer (uint32)
	private static final long MAX_PACER_PERIOD = 0xffffffffL;	
	
	// USB commands supported by Ai module
	private static final int CMD_AIN = 0x10;				// Analog Input
	private static final int CMD_AINSCAN_START = 0x12;	// Analog Input Scan Start
	private static final int CMD_AINSTOP = 0x13;			// Analog Input Scan Stop
	private static final int CMD_AINCONFIG = 0x14;		// Analog Input Configuration
    // Analog Input Scan Clear FIFO
    private static final int CMD_AINSCAN_CLEARFIFO = 0x15;
	private static final int CMD_SETTRIG = 0x43;			// Setup Trigger

	//Constructor
	Ai_Usb26xx(UsbDaqDevice daqDev) {
		super(daqDev);

		//Minimum scan rate is the clock frequency divided by the maximum pacer period.
		double minRate = daqDev().getClockFreq()/((double)0xffffffffL);

		//get list of supported scan options and initialize identifiers based on what's supported by SW and HW.
		EnumSet<AiScanOption> scanOptions = EnumSet.of(AiScanOption.DEFAULTIO, AiScanOption.CONTINUOUS, AiScanOption.EXTTRIGGER, AiScanOption.EXTCLOCK, AiScanOption.BLOCKIO, AiScanOption.SINGLEIO, AiScanOption.BURSTMODE, AiScanOption.NOCALIBRATEDATA, AiScanOption.RETRIGGER);

		setScanOptions(scanOptions);

		hasPacer(true);			//device has pacer onboard

		//setup the channels types
		if ((daqDev().getProductId() == 280) ||
				(daqDev().getProductId() == 281) ||
				(daqDev().getProductId() == 294) ||
				(daqDev().getProductId() == 290))
		{
			// Products 280, 281, 290 and 294 have 64 single-ended channels; the rest have 16.
			setTotalNumChans(64);
			setNumChans(AiChanMode.DIFFERENTIAL, 0);	//Differential channels not supported.
			setNumChans(AiChanMode.SINGLE_ENDED, 64);
			addChanType(0, 63, AiChanType.VOLTAGE);
		}
		else
		{
			setTotalNumChans(16);
			setNumChans(AiChanMode.DIFFERENTIAL, 0);	//Differential channels not supported.
			setNumChans(AiChanMode.SINGLE_ENDED, 16);
			addChanType(0, 15, AiChanType.VOLTAGE);
		}

		//set the resolution bits.
		setResolution(16);

		//set min/max scan rates.
		setMinScanRate(minRate);			//set min scan rate.
		setMaxScanRate(1000000);				//set max scan rate with one channel active.
		setMaxThroughput(1000000);			//set max throughput.
		setMaxBurstRate(0.0);				//implies burst scan not supported.
		setMaxBurstThroughput(0.0);			//Implies burst scan not supported.
		setFifoSize(FIFO_SIZE);				//size in samples of Fifo buffer.
		setChanModes(EnumSet.of(AiChanMode.SINGLE_ENDED));					//only single ended mode is supported.
		addSupportedRanges();				//need to add the supported ranges that can be measured.

		//Set the units supported
		setUnits(EnumSet.of(AiUnit.VOLTS, AiUnit.COUNTS));

		//Set the trigger type supported.
		setTriggerTypes(EnumSet.of(TriggerType.TRIG_HIGH, TriggerType.TRIG_LOW, TriggerType.TRIG_POS_EDGE, TriggerType.TRIG_NEG_EDGE));

		//Set the queue types supported and the queue limitations.
		//Channel and gain are set together when loading the queue.
		setMaxQueueLength(AiChanMode.SINGLE_ENDED, getNumChans(AiChanMode.SINGLE_ENDED));
		setQueueTypes(EnumSet.of(AiQueueType.CHANNEL, AiQueueType.GAIN));
		setChanQueueLimitations(EnumSet.noneOf(AiChanQueueLimitation.class));	//no queue limitations

		//Calibration parameters
		setCalCoefsStartAddr(0x7500);
		setCalDateAddr(0x75a0);

		// One coefficient per range; this must match the four indexes in getCalCoefIndex.
		setCalCoefCount(4);	//one calibration coefficient for each analog input range

		//size of sample in bytes
		setSampleSize(2);
		setOverrunBitMask(OVERRUN_BITMASK);		//overrun status bit
		setScanRunningBitMask(SCANRUNNING_BITMASK);
	}

	//Device specific initialization: load calibration coefficients, trigger and input configuration.
	void initialize()
	{
		try {
			// Stored coefficients are loaded first so the read below can be converted with
			// calData.
			loadAdcCoefficients();
			setTrigger(0, TriggerType.TRIG_POS_EDGE, 0, 0, null, 0);
			//load analog channels into config on HW
			loadAInConfigs(Range.BIP10VOLTS, 0, getNumChans(AiChanMode.SINGLE_ENDED) - 1, false);
			aIn(0, AiChanMode.SINGLE_ENDED, Range.BIP10VOLTS, AiUnit.COUNTS);
		}
		catch(ULException e){
			e.printStackTrace();
		}
	}

	//Single analog input. Raw data is read in counts and converted by calData.
	public synchronized double aIn(int channel, AiChanMode chanMode, Range range, AiUnit unit) throws ULException
	{
		ErrorInfo info = ErrorInfo.NOERROR;

		//do parameter checking
		check_AIn_Args(channel, chanMode, range, unit);
		// The range and channel are sent to the device before every single read, because a scan or
		// an earlier read may have left a different one.
		loadAInConfigs(range, channel, channel, false);

		//Set AIn config return buffer
		ByteBuffer aiDataBuf = DaqDevice.createByteBuffer(2);

		//read the analog input
		ErrorInfo errInfo = daqDev().query(CMD_AIN, channel, 0,  aiDataBuf.array(), aiDataBuf.capacity(), 1000);
		if (errInfo != ErrorInfo.NOERROR) {
			throw new ULException(getAppContext(), errInfo);
		}

		// getShort is signed, so the mask maps the raw value back to 0..65535; 0xFFFF reads as -1
		// and becomes 65535.
		long rawData = (((long)aiDataBuf.getShort()) & 0x0ffff);
		double data = calData(channel, chanMode, range, rawData, unit);
		return data;
	}
	
	//Starts an analog input scan and returns the actual scan rate.
	public synchronized double aInScan(int lowChan, int highChan, AiChanMode chanMode, Range range, int samplesPerChan, double rate, EnumSet<AiScanOption> options, AiUnit unit, double[][] data) throws ULException {
		ErrorInfo errInfo = ErrorInfo.NOERROR;

        setTransferMode(options, rate);
        // find out how many channels to scan
		int chanCount;
		if (queueEnabled()) {
            //get number of items on queue
            chanCount = queueLength();
        }
        else {	//no queue
            chanCount = highChan-lowChan + 1; //highChan is inclusive
        }
		int stageCount = calcStageSize(rate, chanCount, samplesPerChan);

		CalCoef[] calCoefs = getScanCalCoefs(lowChan, highChan, chanMode, range, options, unit);

		//load the channel configuration for the scan
        loadAInConfigs(range, lowChan, highChan, queueEnabled());
		ByteBuffer scanCfg = scanConfigArray(chanCount, samplesPerChan, rate, options);

		
 		// flush pending packets in the pipe
		LongRef pipeStatus = new LongRef();
        daqDev().getPipeStatus(daqDev().getBulkInEndpoint(), pipeStatus);

        //Clear the FIFO
        errInfo = daqDev().send(CMD_AINSCAN_CLEARFIFO, 0, 0, null, 0, 1000);

		if (errInfo == ErrorInfo.NOERROR)
		{
			mTransferErrInfo = ErrorInfo.NOERROR;

			//Set up transfer information
			daqDev().mTransferIn.setScanInfo(chanCount, samplesPerChan, getSampleSize(), getResolution(), options, getTransferMode(), calCoefs, unit, data);	//give stuff scan will need.

			//Allocate endpoint buffers for sample data before sending the scan start command.
			daqDev().mTransferIn.initializeTransfers(stageCount);

			//start the AD scan
			errInfo = daqDev().send(CMD_AINSCAN_START, 0, 0,  scanCfg.array(), scanCfg.limit(), 1000);
		}
		// Covers a failed FIFO clear as well as a failed start. Stopping here drains any transfers
		// already submitted.
		if (errInfo != ErrorInfo.NOERROR)
		{
			stopBackground();
			throw new ULException(getAppContext(), errInfo);
		}
		
		// The scan state is set before the status timer starts, so the first status poll sees a
		// running scan.
		setScanState(1);
		startStatusTimer();
		
		return actualScanRate(); //return actual scan rate
	}

	
	//Sends the channel/gain configuration to the device.
	void loadAInConfigs(Range range, int LowChan, int HighChan, boolean QueueEnabled) throws ULException
	{
		ErrorInfo info = ErrorInfo.NOERROR;
		int rangeCode;
		byte[] aiCfg = new byte[64];
		byte gain, chan;

		// get the calibration flag
		int enableCal = calModeEnabled() ? 1 : 0;

		int i;
		
		//clear the initial config array
		for (i = 0; i< aiCfg.length; i++)
			aiCfg[i] = 0;

		int lastElem;

		if (QueueEnabled == false) {
			//get the range and map it to a range code that the device recognizes
			rangeCode = mapRangeCode(range);

			//load the channel config with all of the channels to be sampled
			int s = 0;
			for (chan=(byte)LowChan; chan<=HighChan; chan++) {
				// The range code sits in bits 6 and 7, above the six channel bits. Channel 3
				// with range code 2 gives 0x03 | 0x80 = 0x83.
				gain = (byte)(rangeCode << 6);
				aiCfg[s] = (byte)(chan | gain);
				s++;
			}
			lastElem = s - 1;
			
		} else {
			for (i=0; i< mAQueue.size(); i++)
			{
				//use the current element of the aiQueue to determine the values
				//of the scan parameters
				chan = (byte)(mAQueue.get(i).channel);
				rangeCode = mapRangeCode(mAQueue.get(i).range);
				gain = (byte)(rangeCode << 6);
				aiCfg[i] = (byte)(chan | gain);
			}	
			lastElem = mAQueue.size() - 1;
		}

		// The whole 64-byte array is always sent. lastElem tells the device which entry is the
		// last one in use.
		ErrorInfo errInfo = daqDev().send(CMD_AINCONFIG, enableCal, lastElem, aiCfg, aiCfg.length, 1000);
		if (errInfo != ErrorInfo.NOERROR)
		{
			throw new ULException(getAppContext(), errInfo);
		}
	}

	//Constructs parameter array for CMD_AINSCAN_START
	ByteBuffer scanConfigArray(int chanCount, int numPoints, double rate, EnumSet<AiScanOption> options)
	{


		ByteBuffer scanCfg = DaqDevice.createByteBuffer(14);

		int scanCount = numPoints;	//number of scans, 0 means continuous scan
		//NOTE: For blockio, scanCount must be a multiple of packetsize.
		byte packetSize = (byte)((getTransferMode() == TransferMode.BLOCKIO) ? daqDev().getBulkInEndpoint().getMaxPacketSize() / 2 - 1 : chanCount - 1);
		//find the period for the rate
		long period = calcPacerPeriod(rate, options);

		//get the optionsCode
		byte optionCode = getOptionsCode(options);

		//setup retrigger count
		int retrigCount = 0;	//number of samples per trigger (if RETRIGGER set)
		// With no retrigger count set, each trigger takes the whole scan. A finite scan never
		// takes more per trigger than numPoints, while a continuous scan uses the count as set.
		if (options.contains(AiScanOption.RETRIGGER)) {
			if (mRetrigCount <= 0)
				retrigCount = numPoints;
			else {
				if (options.contains(AiScanOption.CONTINUOUS)) {
					retrigCount = mRetrigCount;
				} else
					retrigCount = (mRetrigCount > numPoints) ? numPoints : mRetrigCount;
			}
		}
        // This is checked after the retrigger count so that count is still worked out from the
        // requested numPoints, not from 0.
        if (options.contains(AiScanOption.CONTINUOUS))
            scanCount = 0;

		// Layout: bytes 0-3 scan count, 4-7 retrigger count, 8-11 pacer period, 12 packet size, 13
		// option code.
		scanCfg.putInt(0, scanCount);
		scanCfg.putInt(4, retrigCount);
		// The int cast keeps the low 32 bits, so a capped period of 0xFFFFFFFF is still sent as
		// that unsigned bit pattern.
		scanCfg.putInt(8, (int) period);
		scanCfg.put(12, packetSize);
		scanCfg.put(13, optionCode);

		return scanCfg;
	}

	//get the period of Pacer timer to satisfy requested scan rate
	long calcPacerPeriod(double rate, EnumSet<AiScanOption> options)
	{
		long period;
		if (! options.contains(AiScanOption.EXTCLOCK)) {
			double clockFreq = daqDev().getClockFreq();
			//Calculate pacer period and be sure it does not exceed maximum counter period
			//dont forget 0 offset in timer
			period = (long)(clockFreq / rate);
			// The timer counts from 0, so N clock ticks need a period of N - 1. A result of 0,
			// which happens when the rate is above the clock, stays 0 rather than going negative.
			if (period > 0)
				period -= 1;

			if (period > MAX_PACER_PERIOD)
				period = MAX_PACER_PERIOD;

			// calculate actual rate
			double actualrate = clockFreq / (1 + period);
			setActualScanRate(actualrate);
		}
		else {
			period = 0;	//not used with external clock
			setActualScanRate(rate);
		}
		return period;
	}

	//Runs a short scan to complete the transfer requests still pending.
	ErrorInfo consumePendingRequests()
	{
		ULLog.d(TAG,"ConsumePendingRequests<-----");
		daqDev().mTransferIn.stopResubmission();
		ErrorInfo info = ErrorInfo.NOERROR;
		// The user's queue is detached so this one-channel scan is not driven by it, and it is
		// restored afterward.
		ArrayList<AQueueElement> tempAQueue = mAQueue;
		mAQueue = null;

		//set up the scan parameters
		int chanCount = 1, samplesPerChan;
		double rate;

		rate = 50000;
		if(rate > getMaxScanRate())
			rate = getMaxScanRate();
		EnumSet<AiScanOption> options = EnumSet.of(AiScanOption.SINGLEIO);
		setTransferMode(options, rate);

		try {
			loadAInConfigs(Range.BIP10VOLTS, 0, 0, false);
		} catch(ULException e){
			ULLog.d(TAG, "Unable to setup scan !!!!");
		}

		//need to compute total samples
		samplesPerChan = daqDev().mTransferIn.getNumberOfRequestsPending();

		ULLog.d(TAG, "Scan Count:" + samplesPerChan);

		//setup for reading the analog input data
		ByteBuffer scanCfg = scanConfigArray(chanCount, samplesPerChan, rate, options);
		//start the AD scan
		ErrorInfo errInfo = daqDev().send(CMD_AINSCAN_START, 0, 0,  scanCfg.array(), scanCfg.limit(), 1000);
		if (errInfo != ErrorInfo.NOERROR)
		{
			ULLog.d(TAG, "Unable to start scan !!!!");
			mAQueue = tempAQueue;
			return errInfo;
		}

		// This spins until the device's data has completed every pending request.
		while(daqDev().mTransferIn.getNumberOfRequestsPending() > 0)
		{
			Thread.yield();
		}

		info = daqDev().send(CMD_AINSTOP, 0, 0, null, 0, 1000);
		mAQueue = tempAQueue;
		ULLog.d(TAG, "ConsumePendingRequests----->");

		return info;
	}

	//Loads the device dependent analog input queue.
	synchronized void aLoadQueue(AQueueElement[] queue) throws ULException
	{
		// A null or empty queue clears the queue and sends nothing to the device.
		if(queue == null || queue.length == 0)
		{
			mAQueue = null;
			return;		//clear the queue, nothing is sent to HW
		}
		ArrayList<AQueueElement> tempAQueue = new ArrayList<AQueueElement>();
		int i;

		//get supported channel modes
		EnumSet<AiChanMode> supportedChanModes = getChanModes();

		// Every element must use the mode of the first one.
		AiChanMode chanMode = queue[0].mode;			//starts off for first element
		for (i=0; i< queue.length; i++)
		{
			if (queue[i] == null)
				throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);

			//check for valid modes.
			if ((queue[i].mode == null) || (supportedChanModes.contains(queue[i].mode) == false))
				throw new ULException(getAppContext(), ErrorInfo.BADCHANMODE);

			//check for queue overflow
			if (queue.length > getMaxQueueLength(queue[i].mode))
				throw new ULException(getAppContext(), ErrorInfo.BADQUEUESIZE);

			//check for mixed channel modes
			if (chanMode != queue[i].mode)
				throw new ULException(getAppContext(), ErrorInfo.MIXEDCHANMODE);

			//If any channel is out of bounds, reject the whole queue
			if (queue[i].channel >= getNumChans(chanMode))
				throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);

			//If any range is invalid, reject the whole queue
			mapRangeCode(queue[i].range);

			//passed all requirements, copy element
			tempAQueue.add(queue[i]);
		}

		//copy the temp to permanent slot so that its not corrupted if we error now.
		mAQueue = tempAQueue;

	}

	private int mapRangeCode(Range range) throws ULException
	{
		//get the range and map it to a range code that the device recognizes
		int rangeCode;

		// Only products 290, 292, 293 and 294 accept the four ranges. Every other product accepts
		// only BIP10VOLTS, as code 0.
		if ((daqDev().getProductId() != 292) &&
			(daqDev().getProductId() != 293) &&
			(daqDev().getProductId() != 294) &&
			(daqDev().getProductId() != 290))
		{
			rangeCode = 0;
			if (range != Range.BIP10VOLTS) {
				throw new ULException(getAppContext(), ErrorInfo.BADRANGE);
			}
		} else {
			switch (range) {
				case BIP10VOLTS:	rangeCode = 0;	break;
				case BIP5VOLTS:		rangeCode = 1;	break;
				case BIP2VOLTS:		rangeCode = 2;	break;
				case BIP1VOLTS:		rangeCode = 3;	break;

				default:			throw new ULException(getAppContext(), ErrorInfo.BADRANGE);
			}
		}

		return rangeCode;
	}

	//convert the range value to the calibration coefficient index
	int getCalCoefIndex(int channel, AiChanMode chanMode, Range range) throws ULException
	{
		int calCoefIndex;
		
		check_GetCalCoefIndex_Args(channel, chanMode, range);
		// This index times 8 bytes (a float slope and a float offset) selects the EEPROM slot.
		// BIP2VOLTS gives 0x7500 + 2 * 8 = 0x7510.
		switch(range) {
			case BIP10VOLTS: calCoefIndex = 0; 		break;
			case BIP5VOLTS: calCoefIndex = 1;  		break;
			case BIP2VOLTS: calCoefIndex = 2;		break;
			case BIP1VOLTS: calCoefIndex = 3;		break;

			default: throw new ULException(getAppContext(), ErrorInfo.BADRANGE);
		}

		return calCoefIndex;
	}

	//Stops the scan and consumes any pending transfer requests.
	void stopBackground() throws ULException
	{
		// The status timer is cancelled first so it does not poll while the scan is being torn
		// down.
		if(mStatusTimer != null)
			mStatusTimer.cancel();

		daqDev().mTransferIn.stopTransfer();

		ErrorInfo info = ErrorInfo.NOERROR;

		//Stop the acquisition
		ErrorInfo errInfo = daqDev().send(CMD_AINSTOP, 0, 0, null, 0, 1000);
		try{
			// Gives the device time to stop before the count of pending requests is read.
			Thread.sleep(50);
		}
		catch(InterruptedException e)
		{
			e.printStackTrace();
		}

		int NumOFRequestsPending = daqDev().mTransferIn.getNumberOfRequestsPending();
		ULLog.d(TAG,  "NumOfRequestPending = " + NumOFRequestsPending);
		if(NumOFRequestsPending > 0)
		{
			ErrorInfo drainErr = consumePendingRequests();
			if(errInfo == ErrorInfo.NOERROR) errInfo = drainErr;
		}

		// The base stop runs even when stopping or draining failed; the error is thrown only
		// afterward.
		super.stopBackground();

		if (errInfo != ErrorInfo.NOERROR) {
			throw new ULException(getAppContext(), errInfo);
		}
	}

	//Sets the trigger type and the retrigger count.
	synchronized void setTrigger(int trigChan, TriggerType type, double lowThreshold, double highThreshold, ThresholdUnit unit, long retriggerCount) throws ULException
	{
		ErrorInfo info = ErrorInfo.NOERROR;
		//return error is value not allowed
		if (!getTriggerTypes().contains(type))
			throw new ULException(getAppContext(), ErrorInfo.BADTRIGTYPE);
		
		//convert the type to the code used by the device
		if (type == TriggerType.TRIG_HIGH)
			mTrigCfg = 2;
		else if (type == TriggerType.TRIG_LOW)
			mTrigCfg = 0;
		else if (type == TriggerType.TRIG_POS_EDGE)
			mTrigCfg = 3;
		else if (type == TriggerType.TRIG_NEG_EDGE)
			mTrigCfg = 1;

		 //Send the command to the device
		ErrorInfo errInfo = setupTrigger();
		if (errInfo != ErrorInfo.NOERROR) {
			throw new ULException(getAppContext(), errInfo);
		}

		// The count is stored as an int and sent in a 32-bit field, so it must not exceed
		// 0x7FFFFFFF.
		if(retriggerCount > 0x7FFFFFFF)
			throw new ULException(getAppContext(), ErrorInfo.BADCOUNT);
		mRetrigCount = (int)retriggerCount;
	}

	ErrorInfo setupTrigger()
	{
		ErrorInfo info = ErrorInfo.NOERROR;

		byte[] cfg = {mTrigCfg};	//one byte trigger configuration
		return daqDev().send(CMD_SETTRIG, 0, 0, cfg, cfg.length, 1000);
	}


	/*****************************************************
	Constructs the options code to be sent to the USB 26xx series hardware
	@return opt code byte
	@param options
	*******************************************************/
    byte getOptionsCode(EnumSet<AiScanOption> options)
    {
        byte optcode = 0;

		// RETRIGGER also sets the external trigger bit, giving 0x48. BURSTMODE may add 0x01 to
		// either case.
		if (options.contains(AiScanOption.RETRIGGER))
		{
			optcode = 0x08;	//external trigger bit
			optcode |= 0x40; //retrigger bit
		}
		else if (options.contains(AiScanOption.EXTTRIGGER))
		{
			optcode = 0x08;	//external trigger bit
		}

       if (options.contains(AiScanOption.BURSTMODE))
            optcode |= 0x01;

        return optcode;
    }

	//Create supported ranges
	void addSupportedRanges()
	{
	
		addRange(AiChanMode.SINGLE_ENDED,  Range.BIP10VOLTS);
		if ((daqDev().getProductId() == 292) ||
				(daqDev().getProductId() == 293) ||
				(daqDev().getProductId() == 294) ||
				(daqDev().getProductId() == 290)) {
			addRange(AiChanMode.SINGLE_ENDED, Range.BIP5VOLTS);
			addRange(AiChanMode.SINGLE_ENDED, Range.BIP2VOLTS);
			addRange(AiChanMode.SINGLE_ENDED, Range.BIP1VOLTS);
		}

	}

	//Calibrates the ADC for each supported range and stores the calibration date.
	void calibrate() throws ULException
	{
		// Calibration runs its own scans, so it cannot share the device with a running scan.
		if (daqDev().isScanRunning()) {
			throw new ULException(getAppContext(), ErrorInfo.ALREADYACTIVE);
		}

		try {
			calAdc(Range.BIP10VOLTS);
			if ((daqDev().getProductId() == 292) ||
				(daqDev().getProductId() == 293) ||
				(daqDev().getProductId() == 294) ||
				(daqDev().getProductId() == 290)) {
				calAdc(Range.BIP5VOLTS);
				calAdc(Range.BIP2VOLTS);
				calAdc(Range.BIP1VOLTS);
			}

			// The date is stored only after every supported range has calibrated.
			storeCalDate();
			enableCalMode(false);
		} catch (ULException e) {
			// Cal mode is turned off on failure so later reads are not left in it.
			enableCalMode(false);
			throw e;
		}
	}

	void calAdc(Range range) throws  ULException
	{
		ErrorInfo errInfo = ErrorInfo.NOERROR;
		int sampleCount = 1000; //1000 values for each set of calibration data
		double [][]dataBuffer = new double[1][sampleCount];
		double rate = 250000;	
		// NOCALIBRATEDATA makes the scan return raw counts, which is what the fit needs.
		EnumSet<AiScanOption> options = EnumSet.of(AiScanOption.NOCALIBRATEDATA);
		int[] calIdx = new int[CAL_REF_COUNT];
		double[] s_desired = new double[CAL_REF_COUNT];
		double[] s_avgerage = new double[CAL_REF_COUNT];
		// slope starts at 0 because it first accumulates the dot product before it holds the
		// fitted slope.
		double slope = 0, offset, slope_num, slope_den;
		Status  status;
		int j;

		//setup for test by getting all of the cal indexes and desired reference voltages
		enableCalMode(true);		//enable cal mode
		getCalOutputIndexs(range, calIdx);
		getVRefs(range, s_desired);

		//calibration loop over the reference outputs
		for (int i = 0; i < CAL_REF_COUNT; i++){
			//select the calibration reference output
			daqDev().setCalOutput(calIdx[i]);

			//let the reference settle
			try {
				Thread.sleep(500);
			} catch(InterruptedException e) {
				e.printStackTrace();
			}

			//read the scan data
			check_AInScan_Args(0, 0, AiChanMode.SINGLE_ENDED, range, sampleCount, rate, options, dataBuffer);
			aInScan(0, 0, AiChanMode.SINGLE_ENDED, range, sampleCount, rate, options, AiUnit.COUNTS, dataBuffer);

			//wait for the scan to complete
			do{
				status = getStatus();
			}while( status.currentStatus == 1);
			stopBackground();

			//check for errors
			errInfo = status.errorInfo;
			if (errInfo != ErrorInfo.NOERROR) {
				throw new ULException(getAppContext(), errInfo);
			}

			s_avgerage[i] = 0;
			for (j=0; j< sampleCount; j++) { 
				s_avgerage[i] += dataBuffer[0][j];
			}

			// Each reference point is the mean of 1000 raw samples.
			s_avgerage[i] = s_avgerage[i]/(double)sampleCount;
		}

		//do linear regression to determine m and b for  y = mx + b where y = E and x = D_avg
		//m_slope = (3 * Dot Product(E,D_avg) - E_sum*D_avg_sum)/(3*D_avg_sqrd_sum - D_avg_sum^2)
		//m_offset = (E_sum - m_slope*D_avg_sum)/3
		double s_desired_sum = 0, s_avgerage_sum = 0, s_avgerage_sqr = 0;
		for (j=0 ; j<CAL_REF_COUNT ; j++) {
			s_desired_sum += s_desired[j];
			s_avgerage_sum += s_avgerage[j];
			s_avgerage_sqr += s_avgerage[j] * s_avgerage[j];
			slope += s_avgerage[j]*s_desired[j]; //the dot product
		}

	    // This is a least-squares line through the three (average, desired) pairs, mapping
	    // measured counts to expected counts.
	    slope_num = (double)CAL_REF_COUNT*slope - s_avgerage_sum*s_desired_sum;
	    slope_den = ((double)CAL_REF_COUNT*s_avgerage_sqr - s_avgerage_sum*s_avgerage_sum);
		slope = slope_num/slope_den;
		offset = (s_desired_sum - slope*s_avgerage_sum);
	    offset = offset/((double)CAL_REF_COUNT);

		//check for Min and Max values of slope and offset
		if (slope < MIN_SLOPE) {
			errInfo =  ErrorInfo.MINSLOPEVALREACHED;
		} else if (slope > MAX_SLOPE) {
			errInfo =  ErrorInfo.MAXSLOPEVALREACHED;
		}

		// An offset error overrides a slope error when both limits are exceeded.
		if (offset < MIN_OFFSET) {
			errInfo =  ErrorInfo.MINOFFSETVALREACHED;
		} else if (offset > MAX_OFFSET) {
			errInfo =  ErrorInfo.MAXOFFSETVALREACHED;
		}

		//store calibration coefficients
		if(errInfo != ErrorInfo.NOERROR) {
			throw new ULException(getAppContext(), errInfo);
		}

		storeCalCoefs(range, (float)slope, (float)offset);
		// Reloads the coefficients so later reads use the new values.
		reloadCalCoefs();
	}

	void getCalOutputIndexs(Range range, int[] Idx)
	{
		// Reference output 0 is shared by every range; the other two depend on the range.
		Idx[0] = 0;

		switch(range) {
			case BIP10VOLTS: 
				Idx[1] = 7;
				Idx[2] = 8;
				break;
			case BIP5VOLTS: 
				Idx[1] = 5;
				Idx[2] = 6;
				break;
			case BIP2VOLTS: 
				Idx[1] = 3;
				Idx[2] = 4;
				break;
			case BIP1VOLTS: 
				Idx[1] = 1;
				Idx[2] = 2;
				break;
			default: 
				break;
		}
	}

	void getVRefs(Range range, double[] Refs) throws  ULException
	{
		float[] vrefs = new float[CAL_REF_COUNT];
		int vrefs_addr = VREFS_ADDR;
		int blockSize = 4;

		//get the first value which is used by all ranges as referance.
		ByteBuffer buffer = DaqDevice.createByteBuffer(blockSize);
		daqDev().memRead(MemoryType.EEPROM, MemoryRegion.CAL, vrefs_addr, buffer, blockSize);
		vrefs[0] = buffer.getFloat(0);
		
		// Each range's pair of floats follows the shared one. BIP5VOLTS has offset 3, so the pair
		// is at 0x7540 + 3 * 4 = 0x754C.
		vrefs_addr += getVRefOffset(range) * blockSize;
		
		//get the next 2 values
		blockSize *= 2;
		ByteBuffer buffer1 = DaqDevice.createByteBuffer(blockSize);
		daqDev().memRead(MemoryType.EEPROM, MemoryRegion.CAL, vrefs_addr, buffer1, blockSize);
		// Rewinding makes the relative reads start at byte 0, whatever position memRead left
		// behind.
		buffer1.rewind();
		vrefs[1] = buffer1.getFloat();
		vrefs[2] = buffer1.getFloat();
		
		//now convert the volts to counts
		EUScale euScale = daqDev().getEUScaling(range);
		double lsb = euScale.scale / Math.pow(2, getResolution());
		long midpoint = 1 << (getResolution() - 1);
		
		for (int i=0; i<CAL_REF_COUNT; i++)
		{
			// Volts become counts around midpoint 2^15 = 32768. If the scale were 20 V, one LSB
			// would be 20 / 65536 V, and 5 V would give 16384 + 32768 = 49152.
			Refs[i] = vrefs[i] / lsb + midpoint;
		}
	}

	int getVRefOffset(Range range) 
	{
		int offset = 0;
		
		switch(range) {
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
			break;
		}
		
		return offset;
	}

	void storeCalCoefs(Range range, float slope, float offset) throws  ULException
	{
		int calCoefIndex = getCalCoefIndex(0, AiChanMode.SINGLE_ENDED, range);

		//get the memory unlock code
		int memUnlockCode = daqDev().getMemUnlockCode();

		//1. prepare the unlock buffer
		ByteBuffer unlockBuffer = DaqDevice.createByteBuffer(2);
		// The EEPROM is written in the order unlock, write, lock. Writing 0 to the unlock address
		// locks it again.
		unlockBuffer.putShort ((short)memUnlockCode);
		int unlockAddr = daqDev().getMemUnlockAddr();

		//unlock memory
		daqDev().memWrite(MemoryType.EEPROM, MemoryRegion.CAL, unlockAddr, unlockBuffer, unlockBuffer.capacity());

		//2. store coefs
		ByteBuffer calCoefBuffer = DaqDevice.createByteBuffer(2 * 4);
		calCoefBuffer.putFloat(slope);
		calCoefBuffer.putFloat(offset);
		int calCoefsAddr = getCalCoefsStartAddr() + calCoefIndex * 8;
		daqDev().memWrite(MemoryType.EEPROM, MemoryRegion.CAL, calCoefsAddr, calCoefBuffer, calCoefBuffer.capacity());

		//3. lock memory
		ByteBuffer lockBuffer = DaqDevice.createByteBuffer(2);
		lockBuffer.putShort ((short)0);
		daqDev().memWrite(MemoryType.EEPROM, MemoryRegion.CAL, unlockAddr, lockBuffer, lockBuffer.capacity());
	}

	void storeCalDate() throws  ULException
	{
		//get the memory unlock code
		int memUnlockCode = daqDev().getMemUnlockCode();

		//1. prepare the unlock buffer
		ByteBuffer unlockBuffer = DaqDevice.createByteBuffer(2);
		unlockBuffer.putShort((short) memUnlockCode);
		int unlockAddr = daqDev().getMemUnlockAddr();

		//unlock memory
		daqDev().memWrite(MemoryType.EEPROM, MemoryRegion.CAL, unlockAddr, unlockBuffer, unlockBuffer.capacity());

		//get the current date and time
		Date date = new Date();

		//2. store cal date
		ByteBuffer calDateBuffer = ByteBuffer.allocate( CAL_DATE_SIZE);
		calDateBuffer.order(ByteOrder.BIG_ENDIAN);
		int calDateAddr = getCalDateAddr();

		// getYear counts from 1900, so this stores the year counted from 2000. getMonth is
		// 0-based, hence the + 1.
		calDateBuffer.put( (byte)(date.getYear() + 1900 - 2000));
		calDateBuffer.put((byte)(date.getMonth() + 1));
		calDateBuffer.put((byte)date.getDate());
		calDateBuffer.put((byte)date.getHours());
		calDateBuffer.put((byte)date.getMinutes());
		calDateBuffer.put((byte)date.getSeconds());

		daqDev().memWrite(MemoryType.EEPROM, MemoryRegion.CAL, calDateAddr, calDateBuffer, calDateBuffer.capacity());

		//3. lock memory
		ByteBuffer lockBuffer = DaqDevice.createByteBuffer(2);
		lockBuffer.putShort ((short)0);
		daqDev().memWrite(MemoryType.EEPROM, MemoryRegion.CAL, unlockAddr, lockBuffer, lockBuffer.capacity());
	}
	
	void reloadCalCoefs() throws  ULException
	{
		loadAdcCoefficients();
	}

}
