/*
 * Drives the analog-input side of a USB data-acquisition device: the constructor declares its
 * channels, ranges, rates, queue rules and calibration layout, and the methods turn requests into
 * device commands. A single reading goes through aIn, which queries one 16-bit count and
 * calibrates it. A scan runs in order: aInScan sends the per-channel range table (aInConfig),
 * builds a 14-byte scan configuration (scanConfigArray, calcPacerPeriod, getChannelMask,
 * getOptionsCode), clears the FIFO, prepares the input transfers, starts the scan and starts the
 * status timer. setTrigger and aLoadQueue fill the shared fields mTrigMode, mRetrigCount and
 * mAQueue, which the scan builders read. stopBackground ends a scan; if transfer requests are
 * still pending, consumePendingRequests runs a short scan to fill them.
 */
package com.ixronix.ul;

import com.ixronix.ul.debug.ULLog;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumSet;

class Ai_Usb1208fs_Plus extends Ai_UsbModule
{
    /**
     * Tag for ULLog debug output from this class.
     */
    private static final String TAG = "UL->" + Ai_Usb1208fs_Plus.class.getSimpleName();
     
    /**
     * Command codes passed as the first argument to daqDev().query and daqDev().send.
     */
    private static final int CMD_AIN            = 0x10;
    private static final int CMD_AINSCAN_START  = 0x11;
    private static final int CMD_AINSTOP        = 0x12;
    private static final int CMD_AINCONFIG      = 0x14;
    private static final int CMD_AINSCAN_CLEARFIFO = 0X15;
    
    /**
     * 2^32 - 1 = 4294967295, the largest value the period field at offset 8 of the scan
     * configuration can carry.
     */
    private static final long MAX_PACER_PERIOD = (long)((1L << 32) - 1);  // 32-bits
    /**
     * 16 * 1024 = 16384, reported to the base class through setFifoSize.
     */
    private static final int FIFO_SIZE    = 16*1024;
    /**
     * Handed to the base class through setOverrunBitMask and setScanRunningBitMask.
     */
    private static final int OVERRUN_BITMASK = 0x0004;
    private static final int SCANRUNNING_BITMASK = 0x0002;
    
    // trigger modes
    private static final byte TRIG_EDGE_RISING      = 1;
    private static final byte TRIG_EDGE_FALLING     = 2;
    private static final byte TRIG_LEVEL_HIGH       = 3;
    private static final byte TRIG_LEVEL_LOW        = 4;
    
    /**
     * Holds 1 to 4 as set by setTrigger; getOptionsCode shifts it left by 2 into the option byte
     * when RETRIGGER or EXTTRIGGER is requested, so TRIG_HIGH (3) contributes 0x0C.
     */
    private byte mTrigMode;
    /**
     * Set by getOptionsCode each time a scan configuration is built, so consumePendingRequests can
     * run its draining scan in the mode of the last scan.
     */
    AiChanMode mCurrentScanChanMode;
    
    Ai_Usb1208fs_Plus(UsbDaqDevice dev)
    {
        super(dev);
        
        // Slowest reachable rate: the clock frequency divided by the largest 32-bit period.
        double minRate = (double)daqDev().getClockFreq()/(double)MAX_PACER_PERIOD;

        final EnumSet<AiScanOption> scanOptions = EnumSet.of(AiScanOption.DEFAULTIO,
                        AiScanOption.CONTINUOUS,AiScanOption.EXTTRIGGER,AiScanOption.EXTCLOCK,AiScanOption.BLOCKIO,
                        AiScanOption.SINGLEIO, AiScanOption.BLOCKIO,AiScanOption.NOCALIBRATEDATA,AiScanOption.RETRIGGER);
        setScanOptions(scanOptions);
        hasPacer(true);

        // Eight channels in total, exposed as 8 in single-ended mode or 4 in differential mode.
        // aLoadQueue checks queued channels against these counts, and getCalCoefIndex uses the
        // differential count as its stride.
        setTotalNumChans(8);
        setNumChans(AiChanMode.DIFFERENTIAL,4);
        setNumChans(AiChanMode.SINGLE_ENDED,8);
        addChanType(0, 7, AiChanType.VOLTAGE);
        setMinScanRate(minRate);
        // Product ID 0xE9 selects 14-bit resolution and a 48000 maximum rate; every other ID gets
        // 12 bits and 52000.
        if (daqDev().getProductId() == 0xE9)
        {
            setResolution(14);
            setMaxScanRate(48000);
            setMaxThroughput(48000);
        }
        else
        {
            setResolution(12);
            setMaxScanRate(52000);
            setMaxThroughput(52000);
        }
        setMaxBurstRate(0);
        setMaxBurstThroughput(0);
        setFifoSize(FIFO_SIZE);
        setChanModes(EnumSet.of(AiChanMode.DIFFERENTIAL, AiChanMode.SINGLE_ENDED));
        addSupportedRanges();
        setUnits(EnumSet.of(AiUnit.VOLTS, AiUnit.COUNTS));
        setTriggerTypes(EnumSet.of(TriggerType.TRIG_HIGH,TriggerType.TRIG_LOW,
                TriggerType.TRIG_POS_EDGE, TriggerType.TRIG_NEG_EDGE));
        setMaxQueueLength(AiChanMode.DIFFERENTIAL, 4);
        setMaxQueueLength(AiChanMode.SINGLE_ENDED, 8);
        setQueueTypes(EnumSet.of(AiQueueType.CHANNEL, AiQueueType.GAIN));
        // aLoadQueue enforces both limits by requiring each queued channel to be greater than the
        // one before it.
        setChanQueueLimitations(EnumSet.of(AiChanQueueLimitation.UNIQUE, AiChanQueueLimitation.ASCENDING));
        setCalCoefsStartAddr(0x0000);
        setCalDateAddr(0x0200);
        // 4 * 10 = 40 coefficients, which matches getCalCoefIndex: differential indexes run 0..31
        // and single-ended indexes run 32..39.
        setCalCoefCount(4*10);
        // Two bytes per sample, the same size as the aIn reply buffer and the SINGLEIO stage size
        // in calcStageSize.
        setSampleSize(2);
        setOverrunBitMask(OVERRUN_BITMASK);
        setScanRunningBitMask(SCANRUNNING_BITMASK);
    }

    @Override
     void initialize()
    {
    	try
    	{
	        loadAdcCoefficients();
	        setTrigger(0,TriggerType.TRIG_POS_EDGE,0,0,null,0);
    	}
		catch(ULException e)
		{
			e.printStackTrace();
		}
    }

    @Override
    public synchronized double aIn(int channel, AiChanMode chanMode, Range range, AiUnit unit) throws ULException
    {
        ErrorInfo info = ErrorInfo.NOERROR;
        
        check_AIn_Args(channel, chanMode, range, unit);
        
        int rangeCode = mapRangeCode(chanMode, range);

        ByteBuffer aiDataBuf = DaqDevice.createByteBuffer(2);
        // The mode goes in bit 8 of the value argument, above the channel number; differential
        // channel 3 sends 3 | 0x100 = 0x103.
        int mode =  ((chanMode == AiChanMode.SINGLE_ENDED) ? 0 : 1) << 8;

        info = daqDev().query(CMD_AIN, (channel | mode), rangeCode, aiDataBuf.array(), aiDataBuf.limit(), 1000);
        if(info != ErrorInfo.NOERROR)
            throw new ULException(getAppContext(), info);

        // Masking with 0xFFFF reads the reply as unsigned, so a short of -1 becomes the count
        // 65535.
        long rawData = (long) (0xFFFF & aiDataBuf.getShort());

        double data = calData(channel, chanMode, range, rawData, unit);
        
        return data;
    }
    
    @Override
    public synchronized double aInScan(int lowChan, int highChan, AiChanMode chanMode, Range range, int samplesPerChan, 
            double rate, EnumSet<AiScanOption> options, AiUnit unit, double[][] data) throws ULException
    {
        ErrorInfo info = ErrorInfo.NOERROR;
                       
        setTransferMode(options,rate);
        
        // aLoadQueue rejects mixed modes, so the first element's mode applies to the whole queue
        // and overrides the chanMode argument.
        if(queueEnabled())
            chanMode = mAQueue.get(0).mode; // Get the chan mode for the first element of the queue
        
        // Without a queue, lowChan 2 and highChan 5 give 4 channels.
        int chanCount = queueEnabled() ? queueLength() : highChan-lowChan+1;
        int stageSize = calcStageSize(rate,  chanCount,  samplesPerChan);
        CalCoef[] calCoefs = getScanCalCoefs(lowChan, highChan, chanMode, range, options, unit);
        
        aInConfig(lowChan, highChan, chanMode, range);
        
        ByteBuffer scanCfg = scanConfigArray(lowChan, highChan, chanMode, samplesPerChan, rate, options);
        
        LongRef pipeStatus = new LongRef();
        
        daqDev().getPipeStatus(daqDev().getBulkInEndpoint(),pipeStatus);
        // If clearing the FIFO fails, transfer setup and the start command are skipped and the
        // error branch below handles the failure.
        info = daqDev().send(CMD_AINSCAN_CLEARFIFO, 0, 0, null, 0, 1000);
        
        if(info == ErrorInfo.NOERROR)
        {
            // Cleared here so an error from an earlier scan is not reported for this one.
            mTransferErrInfo = ErrorInfo.NOERROR;
            // Initialize the input transfer object
            daqDev().mTransferIn.setScanInfo(chanCount,samplesPerChan,getSampleSize(),getResolution(),options,getTransferMode(), calCoefs,unit,data);
            // Transfer requests are prepared before CMD_AINSCAN_START so they are ready for the
            // first data from the device.
            daqDev().mTransferIn.initializeTransfers(stageSize);
            
            info = daqDev().send(CMD_AINSCAN_START, 0, 0, scanCfg.array(), scanCfg.limit(), 1000);
        }
        
        // On a failed clear or start, stopBackground cancels the timer, stops the transfers and
        // sends CMD_AINSTOP before the error is thrown.
        if(info != ErrorInfo.NOERROR)
        {
            stopBackground();
            throw new ULException(getAppContext(), info);
        }
        
        setScanState(1);
        
        // periodically check to see if the aInScan operation is complete
        // and perform any errorHandling if so;
       
        startStatusTimer();

        // calcPacerPeriod stored this rate while scanConfigArray was building scanCfg.
        return actualScanRate();
    }
    

    /**
     * Writes a 14-byte block in this layout: total sample count at 0, retrigger count at 4, pacer
     * period at 8, channel mask at 12 and option code at 13.
     */
    ByteBuffer scanConfigArray(int lowChan, int highChan, AiChanMode chanMode, int numPoints, double rate,
            EnumSet<AiScanOption> options)
    {
        ByteBuffer scanCfg = DaqDevice.createByteBuffer(14);
        
        byte channelMask = getChannelMask(lowChan, highChan);

        int chanCount;
        if(queueEnabled())
            chanCount = queueLength();
        else
            chanCount =  ((highChan-lowChan)+1);

        // Counts samples across all channels: 100 points on 4 channels gives 400. CONTINUOUS
        // replaces this with 0 below.
        int scanCount = numPoints * chanCount;
        
        long period = calcPacerPeriod(rate, chanCount, options);
        
        byte optionCode = getOptionsCode(chanMode, options);
        
        int retrigCount = 0;

        // With 100 points on 4 channels, an mRetrigCount of 0 or less gives 400, 10 gives 40, and
        // 200 on a finite scan is capped at 400. A continuous scan uses mRetrigCount * chanCount
        // uncapped.
        if (options.contains(AiScanOption.RETRIGGER))
        {
            if (mRetrigCount <= 0)
                retrigCount = numPoints*chanCount;
            else if(!options.contains(AiScanOption.CONTINUOUS))
                retrigCount = mRetrigCount > numPoints ? (numPoints*chanCount) : (mRetrigCount*chanCount);
            else
                retrigCount = mRetrigCount*chanCount;
        }
        
        if(options.contains(AiScanOption.CONTINUOUS))
            scanCount = 0;

        // setup the scanCfg byte array
        scanCfg.putInt(0, scanCount);
        scanCfg.putInt(4, retrigCount);
        // The cast keeps the low 32 bits, so MAX_PACER_PERIOD is written as the pattern
        // 0xFFFFFFFF.
        scanCfg.putInt(8, (int) period);    //typecast safe field will contain 0 if EXTCLOCK option is set
        scanCfg.put(12, channelMask);
        scanCfg.put(13, optionCode);
        
        return scanCfg;
    }
    

    /**
     * Sets one bit per channel: channels 1 to 3 give 0x0E. With a queue, each element's channel
     * sets its bit. Channel 7 sets the sign bit of the byte, but the bit pattern is unchanged.
     */
    byte getChannelMask(int lowChan, int highChan)
    {
        byte chanMask = 0;
        
        if(!queueEnabled())
        {
        	for (int chan = lowChan; chan<=highChan; chan++)
            {
                byte mask = (byte)(1<<chan);
                chanMask = (byte) (chanMask|mask);
            }
        }
        else
        {
        	for(int i = 0; i<queueLength(); i++)
            {
                byte mask = (byte) (1<<mAQueue.get(i).channel);
                chanMask = (byte) (chanMask|mask);
            }
            
        }
        
        return chanMask;
    }
    
    
    /**
     * For example, if getClockFreq returned 40,000,000, then 4 channels at 1000 Hz give 40e6 /
     * 4000 = 10000, minus 1 gives a period of 9999, and the actual rate is 40e6 / (4 * 10000) =
     * 1000 Hz.
     */
    long calcPacerPeriod(double frequency, int chanCount, EnumSet<AiScanOption> options)
    {
        // calculate pacer period based on  ADCFreq = (clock / (period + 1))
        // truncate period to get max achievable sample rate <= requested rate
        
         long period;
         
         if (!options.contains(AiScanOption.EXTCLOCK))
         {
	         double clockFreq = daqDev().getClockFreq();
	         double minADCRate = clockFreq/((double)MAX_PACER_PERIOD+1);
	         double actualRate;
	
	         // check for frequency range limits
	         
	         if (frequency < minADCRate)
	            frequency = minADCRate;
	        
	         // calculate the initial period for all channels
	         period = (long) (clockFreq/(chanCount*frequency));
	
	         // Subtracts 1 because the rate is clock / (period + 1); the guard keeps the period
	         // from going below 0.
	         if (period > 0)
	        	 period -= 1;
	
	         actualRate = clockFreq/(chanCount*(period + 1.0));
	
	         // ensure actual rate does not exceed max scan rate
	         while ((actualRate > getMaxScanRate(options)/chanCount))
	         {
	             period++;
	             actualRate = clockFreq/(chanCount*(period + 1.0));
	         }
	         
	         // Caps the period so it fits the 32-bit field written by scanConfigArray.
	         if (period > MAX_PACER_PERIOD)
	        	 period = MAX_PACER_PERIOD;
	        
	         setActualScanRate(actualRate);
         }
         else
         {
        	 period = 0;
             setActualScanRate(frequency); // incorrect actualScanRate but can't detect external clock
         }

         return period;
    }

    
    /**
     * Builds an 8-byte table indexed by channel number, one range code per channel; channels not
     * being scanned keep code 0.
     */
    void aInConfig(int lowChan, int highChan, AiChanMode chanMode, Range range) throws ULException
    {
        ErrorInfo info = ErrorInfo.NOERROR;
        int chan;
        byte[] aiCfg = new byte[8];
                  
        // load the gain queue definition array
        for(int i = 0; i<aiCfg.length; i++)
        	aiCfg[i] = 0;
         
        if(!queueEnabled())
        {
	        int rangeCode = mapRangeCode(chanMode, range);
	        
	        // Differential channels 2 to 4 at BIP5VOLTS put code 2 in bytes 2, 3 and 4.
	        for (chan = lowChan; chan <= highChan; chan++)
	            aiCfg[chan] = (byte) rangeCode;
        }
        else
        {
        	for(int i = 0; i<mAQueue.size(); i++)
            {
        		chan = mAQueue.get(i).channel;
        		// Each queue element writes its own range code, so queued channels can use
        		// different gains.
        		int rangeCode = mapRangeCode(mAQueue.get(i).mode,mAQueue.get(i).range);
        		aiCfg[chan] = (byte)rangeCode;	        
            }
        }
        
        info = daqDev().send(CMD_AINCONFIG, 0, 0, aiCfg, aiCfg.length, 1000);
    
        if(info != ErrorInfo.NOERROR)
            throw new ULException(getAppContext(), info);
    }

    /**
     * Builds the option byte: bit 0 is 0 for BLOCKIO and 1 otherwise, bit 1 is 1 for differential,
     * bits 2 to 4 hold mTrigMode and bit 5 marks retrigger. SINGLEIO, differential and EXTTRIGGER
     * with TRIG_NEG_EDGE (2) give 1 | 2 | 8 = 0x0B, returned as 0x8B.
     */
    private byte getOptionsCode(AiChanMode chanMode, EnumSet<AiScanOption> options)
    {
         byte optCode = (byte) ((mTransferMode == TransferMode.BLOCKIO) ? 0 : 1);  // bit0 BLOCKIO/SINGLEIO
         byte chanModeCode = (byte) ((chanMode != AiChanMode.SINGLE_ENDED) ? 1 : 0);
         mCurrentScanChanMode = chanMode;

         optCode = (byte) (optCode | (chanModeCode << 1));  

        if(options.contains(AiScanOption.RETRIGGER))
        {
            optCode = (byte) (optCode | 0x20);
            optCode = (byte) (optCode | (mTrigMode<<2));
        }
        else if(options.contains(AiScanOption.EXTTRIGGER))
        {
	        // set mode as pos,neg or level according to trigMode settings
	        optCode = (byte) (optCode | (mTrigMode<<2));
        }
        
        // The int OR sets bit 7 and every higher bit, and the byte cast keeps only the low 8, so
        // bit 7 is always set.
        return (byte) (optCode | 0xFFFFFF80);
    }

    /**
     * Single-ended mode accepts only BIP10VOLTS (code 0); differential codes run 0 to 7 from
     * BIP20VOLTS down to BIP1VOLTS. Any other range throws BADRANGE, which lets aLoadQueue use
     * this as a range check.
     */
    private int mapRangeCode(AiChanMode chanMode, Range range) throws ULException
    {
        int rangeCode;
        
        if (chanMode == AiChanMode.SINGLE_ENDED)
        {
            switch(range)
            {
	            case BIP10VOLTS:
	            	rangeCode = 0;
	                break;
	            default:
	                throw new ULException(getAppContext(), ErrorInfo.BADRANGE);
            }
        }
        else
        {
	        switch (range)
	        {
	            case BIP20VOLTS:
	                rangeCode = 0;
	                break;
	            case BIP10VOLTS:
	                rangeCode = 1;
	                break;
	            case BIP5VOLTS:
	                rangeCode = 2;
	                break;
	            case BIP4VOLTS:
	                rangeCode = 3;
	                break;
	            case BIP2PT5VOLTS:
	                rangeCode = 4;
	                break;
	            case BIP2VOLTS:
	                rangeCode = 5;
	                break;
	            case BIP1PT25VOLTS:
	                rangeCode = 6;
	                break;
	            case BIP1VOLTS:
	                rangeCode = 7;
	                break;
	            default:
	                throw new ULException(getAppContext(), ErrorInfo.BADRANGE);
	        }
        }
        
        return rangeCode;
    }

    
    @Override
    int getCalCoefIndex(int channel, AiChanMode chanMode, Range range) throws ULException
    {
        int gainIndex;
        
        check_GetCalCoefIndex_Args(channel,chanMode,range);
        
        // map the gain code
        if(chanMode==AiChanMode.SINGLE_ENDED)
        {
            switch(range)
            {
                case BIP10VOLTS:
                    gainIndex = 8;
                    break;
                default:
                    throw new ULException(getAppContext(), ErrorInfo.BADRANGE);
            }
        }
        else
        {
	        switch(range)
	        {
	            case BIP20VOLTS:
	                gainIndex = 0;
	                break;
	            case BIP10VOLTS:
	                gainIndex = 1;
	                break;
	            case BIP5VOLTS:
	                gainIndex = 2;
	                break;
	            case BIP4VOLTS:
	                gainIndex = 3;
	                break;
	            case BIP2PT5VOLTS:
	                gainIndex = 4;
	                break;
	            case BIP2VOLTS:
	                gainIndex = 5;
	                break;
	            case BIP1PT25VOLTS:
	                gainIndex = 6;
	                break;
	            case BIP1VOLTS:
	                gainIndex = 7;
	                break;
	            default:
	                throw new ULException(getAppContext(), ErrorInfo.BADRANGE);
	        }
        }

        int calCoefIndex = getNumChans(AiChanMode.DIFFERENTIAL)*gainIndex+channel;

        return calCoefIndex;
    }
    
    @Override
    synchronized void setTrigger(int trigChan, TriggerType type, double lowThreshold, 
    															double highThreshold, ThresholdUnit unit, long retriggerCount) throws ULException
    {
    	if (type == null)
           throw new ULException(getAppContext(), ErrorInfo.BADTRIGTYPE);
         
         switch (type)
         {
             case TRIG_HIGH:
                 mTrigMode = 3;
                 break;
             case TRIG_LOW:
                 mTrigMode = 4;
                 break; 
             case TRIG_POS_EDGE:
                 mTrigMode = 1;
                 break;
             case TRIG_NEG_EDGE:
                 mTrigMode = 2;
                 break;
             default:
                 throw new ULException(getAppContext(), ErrorInfo.BADTRIGTYPE);
         }
         
         // The count must fit in the int mRetrigCount; a count of 0 or less is accepted, and
         // scanConfigArray then retriggers over the whole scan.
         if(retriggerCount > Integer.MAX_VALUE)
             throw new ULException(getAppContext(), ErrorInfo.BADCOUNT);
         
         mRetrigCount = (int)retriggerCount;
    }
    
    
    @Override
    synchronized void aLoadQueue(AQueueElement[] queue) throws ULException
    {
    	if((queue == null) || (queue.length == 0))
        {
        	mAQueue = null;
        }
        else
        {
        	ArrayList<AQueueElement> tempAQueue = new ArrayList<>();
	        //Check for errors in queue property
	        AiChanMode chanMode = queue[0].mode;  // the mode for the first channel was set as the default mode
	        
	        EnumSet<AiChanMode> supportedChanModes = getChanModes();
	
	        for(int i = 0;i < queue.length;i++)
	        {
	        	if(queue[i] == null)
	        		throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);
	        
	        	if (queue[i].mode == null || !supportedChanModes.contains(queue[i].mode))
	                throw new ULException(getAppContext(), ErrorInfo.BADCHANMODE);
	
	            // The queue may be at most 4 elements long in differential mode and 8 in
	            // single-ended mode.
	            if(queue.length > getMaxQueueLength(queue[i].mode))
	                throw new ULException(getAppContext(), ErrorInfo.BADQUEUESIZE);
	            
	         // check for mixed channel modes
	            if (chanMode != queue[i].mode)
	                throw new ULException(getAppContext(), ErrorInfo.MIXEDCHANMODE);
	      
	             // check for invalid channels
	             if( (queue[i].channel >= getNumChans(chanMode)) || 
	            		 ((i > 0) && (queue[i].channel <= queue[i-1].channel)) )
	                 throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);
	    
	            // make sure the range is valid
	            mapRangeCode(chanMode, queue[i].range);
	            // An element is added only after its mode, size, channel order and range checks
	            // pass: single-ended channels 0, 2, 5 are accepted; 0, 2, 2 throw BADADCHAN; and
	            // differential channel 4 is rejected because only 4 channels exist.
	            tempAQueue.add(queue[i]);
	        }
	        mAQueue = tempAQueue; 
        }
        
    }
    
    /**
     * Adds the ranges that are supported by the device
     */
    void addSupportedRanges()
    {
        // Matches exactly the ranges that mapRangeCode and getCalCoefIndex accept.
        addRange(AiChanMode.SINGLE_ENDED, Range.BIP10VOLTS);
        addRange(AiChanMode.DIFFERENTIAL, Range.BIP20VOLTS);
        addRange(AiChanMode.DIFFERENTIAL, Range.BIP10VOLTS);
        addRange(AiChanMode.DIFFERENTIAL, Range.BIP5VOLTS);
        addRange(AiChanMode.DIFFERENTIAL, Range.BIP4VOLTS);
        addRange(AiChanMode.DIFFERENTIAL, Range.BIP2PT5VOLTS);
        addRange(AiChanMode.DIFFERENTIAL, Range.BIP2VOLTS);
        addRange(AiChanMode.DIFFERENTIAL, Range.BIP1PT25VOLTS);
        addRange(AiChanMode.DIFFERENTIAL, Range.BIP1VOLTS);
    }
    
    @Override
     void stopBackground() throws ULException
     {
    	// The status timer is cancelled first so it does not check the scan while it is being torn
    	// down.
    	if(mStatusTimer != null)
    		mStatusTimer.cancel();
    	
	    daqDev().mTransferIn.stopTransfer();
		
		ErrorInfo info = ErrorInfo.NOERROR;
		info = daqDev().send(CMD_AINSTOP, 0, 0, null, 0, 1000);
		
		try
		{
			// Waits 50 ms before the pending requests are counted.
			Thread.sleep(50);
		}
		catch(InterruptedException e)
		{
			e.printStackTrace();
		}
		
		int numOFRequestsPending = daqDev().mTransferIn.getNumberOfRequestsPending();
		ULLog.d(TAG,"NumOfRequestPending = "+numOFRequestsPending);
		
		// Requests still pending would otherwise receive the next scan's first data. The result of
		// this call is kept only if the stop command succeeded.
		if(numOFRequestsPending > 0)
		{
			ErrorInfo drainErr = consumePendingRequests();
			if(info == ErrorInfo.NOERROR) info = drainErr;
		}
		
		// Runs the base-class cleanup before any error is thrown, so it happens even when the stop
		// command failed.
		super.stopBackground();
		
		if(info != ErrorInfo.NOERROR)
			throw new ULException(getAppContext(), info);
     }
    
    /*
    * Consumes the pending transfer requests before the next aInScan operation is
    * performed by running a short scan that fills them.
   */
    
   ErrorInfo consumePendingRequests()
   {
	   // Turns off resubmission first so that filled requests are not requeued and the pending
	   // count can fall to zero.
	   ULLog.d(TAG,"ConsumePendingRequests<-----");
       
	   int numPoints;
	   
	   daqDev().mTransferIn.stopResubmission();	//Stop the automatic resubmission of transfer requests
       
	   // set the transfer mode to SingleIO
       ErrorInfo info = ErrorInfo.NOERROR;
    
       //If queue is enabled disable it before the consume requests scan begins
       ArrayList<AQueueElement> tempAQueue = mAQueue;
       // With the queue cleared, scanConfigArray and getChannelMask use the plain channel range.
       // The saved queue is restored on both return paths.
       mAQueue = null;
       
       // 50000 is capped by getMaxScanRate, which gives 48000 for product ID 0xE9.
       double rate = 50000;
       
       if(rate > getMaxScanRate())
       {
           rate = getMaxScanRate();
       }
       
       EnumSet<AiScanOption> options = EnumSet.of(AiScanOption.SINGLEIO);
       // Switches mTransferMode to SINGLEIO, so getOptionsCode sets bit 0 of the option byte for
       // this scan.
       setTransferMode(options,rate);
       
	//Start the second scan that will get the data for the pending bulk requests and consume them
		numPoints = daqDev().mTransferIn.getNumberOfRequestsPending();//Get the number of points to read in the second scan
		
       ULLog.d(TAG,"Scan Count:" + numPoints);
       
       // Channel 0 alone gives mask 0x01 and a channel count of 1, so the scan count equals the
       // number of pending requests.
       ByteBuffer scanCfg = scanConfigArray(0,0,mCurrentScanChanMode,numPoints,rate,options);
       
       //Start the scan and read the data
       ErrorInfo errInfo = daqDev().send(CMD_AINSCAN_START, 0, 0, scanCfg.array(), scanCfg.limit(), 1000);  
       
       if(errInfo != ErrorInfo.NOERROR)
       {
           ULLog.d(TAG,"Unable to start scan !!!!");
           mAQueue = tempAQueue;
           return errInfo;
       }
       
       // Spins, yielding the thread, until every pending request has been filled.
       while((daqDev().mTransferIn.getNumberOfRequestsPending()) > 0)
       {
       	Thread.yield();	 
       }
      
       errInfo = daqDev().send(CMD_AINSTOP, 0, 0, null, 0, 1000);

       mAQueue = tempAQueue;
       
       ULLog.d(TAG,"ConsumePendingRequests----->");
       
       return errInfo;
   }
   
    /**
     * In SINGLEIO mode each stage is one sample (2 bytes); other modes use the base-class
     * calculation.
     */
    @Override
    public int calcStageSize(double rate, int chanCount, int sampleCount)
    {
    	int stageSize = 0;
    	if(getTransferMode() == TransferMode.SINGLEIO)
    		stageSize = getSampleSize();
    	else
    		stageSize = super.calcStageSize(rate, chanCount, sampleCount);
    	
    	return stageSize;
    }
}
