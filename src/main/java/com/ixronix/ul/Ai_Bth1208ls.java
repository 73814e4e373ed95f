/*
 * Drives analog input on an 8-channel, 12-bit Bluetooth DAQ board. The constructor publishes the
 * board's capabilities, and aIn reads one sample with a single command/reply exchange. aInScan
 * runs a fixed sequence: fetch calibration coefficients, send per-channel ranges, build the
 * 14-byte start descriptor (which also records the actual rate), start the transfer thread and
 * wait until it is ready, then start the pacer. setTrigger and aLoadQueue only store state
 * (mTrigMode, mRetrigCount, mAQueue), which getOptionsCode, scanConfigArray, aInConfig and
 * getChannelMask read when the next scan starts.
 */
package com.ixronix.ul;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumSet;

class Ai_Bth1208ls extends Ai_BthModule {
// Constants -----
   private static final byte CMD_AIN = 0x10;
   private static final byte CMD_AINSCAN_START = 0x11;
   private static final byte CMD_AINCONFIG_W = 0x15;

   private static final int FIFO_SIZE = 0x6000;
   private static final int BATTERY_VOLTAGE_CHAN = 0x80; // Channel number for reading board's leftover battery voltage
   /**
    * 2^32-1 is the largest unsigned 32-bit value, which matches the 4-byte period field written by
    * scanConfigArray.
    */
   private static final long MAX_PACER_PERIOD = 4294967295L;

   /**
    * These codes are placed in bits 2-4 of the scan option byte by getOptionsCode; setTrigger maps
    * each TriggerType to one of them.
    */
   private static final byte TRIG_EDGE_RISING = 1;
   private static final byte TRIG_EDGE_FALLING = 2;
   private static final byte TRIG_LEVEL_HIGH = 3;
   private static final byte TRIG_LEVEL_LOW = 4;

// Members -----
   private byte mTrigMode;		// Trigger mode code placed in the scan option byte

   Ai_Bth1208ls (BthDaqDevice daq) {
      super (daq);
      // The slowest rate is one clock tick divided by the largest period; for example, a 1 MHz
      // clock gives about 0.000233 S/s.
      double minRate = daqDev().getClockFreq() / (double)MAX_PACER_PERIOD;
      EnumSet<AiScanOption> scanOptions = EnumSet.of (AiScanOption.DEFAULTIO, AiScanOption.CONTINUOUS, AiScanOption.EXTTRIGGER, AiScanOption.EXTCLOCK, AiScanOption.BLOCKIO, AiScanOption.BURSTIO, AiScanOption.NOCALIBRATEDATA, AiScanOption.RETRIGGER);
      setScanOptions (scanOptions);
      hasPacer (true);
      setTotalNumChans (8);
      setNumChans (AiChanMode.DIFFERENTIAL, 4);
      setNumChans (AiChanMode.SINGLE_ENDED, 8);
      addChanType (0, 7, AiChanType.VOLTAGE);
      setResolution (12);
      setMinScanRate(minRate);
      setMaxScanRate (1024d);
      setMaxThroughput (1024d);
      setMaxBurstRate (50000.0);
      setMaxBurstThroughput (50000.0);
      setFifoSize (FIFO_SIZE);
      setChanModes (EnumSet.of (AiChanMode.DIFFERENTIAL, AiChanMode.SINGLE_ENDED));
      addSupportedRanges();
      setUnits (EnumSet.of (AiUnit.VOLTS, AiUnit.COUNTS));
      setTriggerTypes (EnumSet.of (TriggerType.TRIG_HIGH,
                                   TriggerType.TRIG_LOW,
                                   TriggerType.TRIG_POS_EDGE,
                                   TriggerType.TRIG_NEG_EDGE));
      setMaxQueueLength (AiChanMode.DIFFERENTIAL, 4);
      setMaxQueueLength (AiChanMode.SINGLE_ENDED, 8);
      setQueueTypes (EnumSet.of (AiQueueType.CHANNEL, AiQueueType.GAIN));
      setChanQueueLimitations (EnumSet.of(AiChanQueueLimitation.UNIQUE, AiChanQueueLimitation.ASCENDING));
      // The 40 coefficients match getCalCoefIndex: differential indices run 0-31 (4 channels by 8
      // gains) and single-ended indices run 32-39.
      setCalCoefsStartAddr(0x0000); // offset of first block
      setCalDateAddr(0x200);
      setCalCoefCount(40);
      setSampleSize(2);		// Number of bytes per sample
      // Rising edge stays the trigger code until setTrigger replaces it.
      mTrigMode = TRIG_EDGE_RISING;
   }

   @Override
   void initialize() {
      // A failure to load coefficients is only printed, so initialization continues without them.
      try {
         loadAdcCoefficients();
      } catch (ULException e) {
         e.printStackTrace();
      }
   }
   
   // ---------------- Analog input
   @Override 
   public synchronized double aIn (int channel, AiChanMode chanMode, Range range, AiUnit unit) throws ULException {
      ErrorInfo info = ErrorInfo.NOERROR;

      // The battery channel skips the normal argument checks and accepts only volts.
      if (channel == BATTERY_VOLTAGE_CHAN) {
    	  if ((unit == null) || (unit != AiUnit.VOLTS))
    		  throw new ULException (getAppContext(), ErrorInfo.BADUNIT);
    	  return daqDev().readBatteryVoltage();
      }
      check_AIn_Args (channel, chanMode, range, unit);

      int rangeCode = mapRangeCode (chanMode, range);
      byte chanModeCode = (chanMode == AiChanMode.SINGLE_ENDED) ? (byte)0x00 : (byte)0x01;
      // The request payload is channel, mode code (0 single-ended, 1 differential), range code.
      ByteBuffer params = DaqDevice.createByteBuffer(3);
      params.put((byte)channel);
      params.put(chanModeCode);
      params.put((byte)rangeCode);
      ByteBuffer aiDataBuf = DaqDevice.createByteBuffer (2);
      info = daqDev().query_async (CMD_AIN, params, aiDataBuf, null, 1000, (byte)0x00);
      if (info != ErrorInfo.NOERROR)
    	  throw new ULException (getAppContext(), info);
      ((Buffer)aiDataBuf).rewind();
      // Only the low 12 bits are kept, matching the 12-bit resolution, and the mask also drops
      // getShort sign extension; e.g. a short of 0x1ABC yields 0xABC (2748).
      long rawData = (long)(aiDataBuf.getShort() & 0x00000FFF);

      double data = calData (channel, chanMode, range, rawData, unit);
      return data;
   }

   // This starts the pacer running.  No state machine needed.
   @Override 
   public synchronized double aInScan (int lowChan, int highChan, AiChanMode chanMode, Range range,
           int samplesPerChan, double rate, EnumSet<AiScanOption> options,
           AiUnit unit, double[][] data) throws ULException {
      ErrorInfo info = ErrorInfo.NOERROR;
      int chanCount;

      if (queueEnabled())
	   chanCount = queueLength();
      else
         chanCount = highChan - lowChan + 1;
      // Coefficients are fetched before any configuration command is sent to the device.
      CalCoef[] calCoefs = getScanCalCoefs (lowChan, highChan, chanMode, range, options, unit);

      // Ranges must reach the device before the start descriptor, because the start command
      // carries no gain information.
      aInConfig (lowChan, highChan, chanMode, range);

      // Building the descriptor also runs calcPacerPeriod, which stores the rate later returned by
      // actualScanRate().
      ByteBuffer scanCfg = scanConfigArray (lowChan, highChan, chanMode, samplesPerChan, rate, options);

      // Init the background data transfer thread before the pacer starts
      mAInScanThread = new Ai_BthScanThread (daqDev());
   mAInScanThread.setPriority(Thread.MAX_PRIORITY);
      mAInScanThread.setScanInfo(chanCount, samplesPerChan, rate, getSampleSize(), getResolution(), options, calCoefs, data, unit);
      mAInScanThread.start();
      // The 1 ms poll keeps the pacer start behind thread readiness; an interrupt is printed and
      // the wait goes on.
      while (!mAInScanThread.readyToTransfer()) {
          //wait until the thread is ready to transfer data
          try {
              Thread.sleep(1);
          }
          catch (InterruptedException e) {
              e.printStackTrace();
          }
      }

      ErrorInfo errorInfo = pacerStart (scanCfg);
      // The thread is already running, so it is stopped before the exception is thrown.
      if (errorInfo != ErrorInfo.NOERROR) {
         stopBackground();
         throw new ULException (getAppContext(), errorInfo);
      }
      mAInScanThread.startTransfer();
      setScanState(1);
      return actualScanRate();
   }

   // Not part of state machine.  Support function
   private void aInConfig (int lowChan, int highChan, AiChanMode chanMode, Range range) throws ULException {
      ErrorInfo info = ErrorInfo.NOERROR;

      // One range byte goes to each channel of the mode: 8 for single-ended, 4 for differential.
      int rangeCount = getNumChans (chanMode);
      ByteBuffer rangeBuffer = DaqDevice.createByteBuffer (rangeCount);

      if (!queueEnabled()) {
          int rangeCode = mapRangeCode (chanMode, range);
          for (int i = 0; i < rangeCount; ++i)
             rangeBuffer.put ((byte)rangeCode);
          }
   	  else {
          for (int i = 0; i < queueLength(); ++i) {
              int chan = mAQueue.get(i).channel;
              // Absolute puts place each range at its channel's slot, so channels missing from the
              // queue are not written here.
              rangeBuffer.put (chan, (byte)mapRangeCode (mAQueue.get(i).mode, mAQueue.get(i).range));
          }
          ((Buffer)rangeBuffer).position(rangeCount);
      }
      info = daqDev().query_async (CMD_AINCONFIG_W, rangeBuffer, null, null, 1000, (byte)0x00);
      if (info != ErrorInfo.NOERROR)
         throw new ULException (getAppContext(), info);
   }

   // Build the array of parameters to send to the device to start the scan.
   ByteBuffer scanConfigArray (int lowChan, int highChan, AiChanMode chanMode, int numPoints, double rate, EnumSet<AiScanOption> options) {
      // Layout: scan count (4 bytes), retrigger count (4), pacer period (4), channel mask (1),
      // option code (1).
      ByteBuffer scanCfg = DaqDevice.createByteBuffer(14);

      byte channelMask = getChannelMask (lowChan, highChan);

      int chanCount;
      if (queueEnabled())
     	  chanCount = queueLength();
      else
     	  chanCount = highChan - lowChan + 1;
      AiChanMode mode;
      // aLoadQueue rejects mixed modes, so the first queue element's mode stands for the whole
      // queue.
      if (queueEnabled())
    	  mode = mAQueue.get(0).mode;
      else
    	  mode = chanMode;
      int scanCount = numPoints * chanCount;
      // The cast keeps the low 32 bits, so periods above 2^31-1 still reach the device as the same
      // 32-bit pattern.
      int period = (int)calcPacerPeriod (rate, chanCount, options);
      byte optionCode = getOptionsCode (mode, options);
      int retrigCount = 0;
      
      // Example with 4 channels and numPoints 100: mRetrigCount 0 gives 400; a finite scan with
      // mRetrigCount 50 gives 200; mRetrigCount 500 exceeds numPoints and is capped at 400; in
      // continuous mode the result is always mRetrigCount times 4.
      if (options.contains(AiScanOption.RETRIGGER)) {
    	  if (mRetrigCount <= 0)
    		  retrigCount = numPoints * chanCount;
    	  else if (!options.contains(AiScanOption.CONTINUOUS)) 
    		  retrigCount = (mRetrigCount > numPoints) ? (numPoints * chanCount) : (mRetrigCount * chanCount);
    	  else
    		  retrigCount = mRetrigCount * chanCount;
      }

      // A scan count of zero is what the descriptor sends for a continuous scan.
      if (options.contains (AiScanOption.CONTINUOUS))
         scanCount = 0;
      scanCfg.putInt (scanCount);
      scanCfg.putInt (retrigCount);
      scanCfg.putInt (period);
      scanCfg.put (channelMask);
      scanCfg.put (optionCode);

      return scanCfg;
   }

   private ErrorInfo pacerStart (ByteBuffer scanCfg) {
      ErrorInfo errorInfo = daqDev().query_async (CMD_AINSCAN_START, scanCfg, null, null, 1000, (byte)0x00);

      return errorInfo;
   }

   /**
    * Each selected channel sets its own bit; e.g. channels 1-3 give 0x0E. Channel 7 sets bit 7,
    * which the compound assignment stores as a negative byte with the same bits.
    */
   byte getChannelMask (int lowChan, int highChan) {
      byte chanMask = 0;
      if (!queueEnabled()) {
         for (int chan = lowChan; chan <= highChan; ++chan)
            chanMask |= (1 << chan);
         return chanMask;
      }
      else {
         for (int i = 0; i < queueLength(); ++i)
            chanMask |= (1 << mAQueue.get(i).channel);
         return chanMask;
      }
   }

   long calcPacerPeriod (double rate, int chanCount, EnumSet<AiScanOption> options) {
      long period;

      if (!options.contains (AiScanOption.EXTCLOCK)) {
         double clockFreq = daqDev().getClockFreq();
         // The period is truncated, and the check below skips the decrement when the rate is too
         // high for even one tick.
         period = (long)(clockFreq / (rate * chanCount));

         if (period > 0) {
            period -= 1;
         }
         // Each step is computed as clockFreq / (chanCount * (period + 1)). With a 1 MHz clock, 4
         // channels and 100 S/s requested, period 2500 - 1 = 2499 gives 100 S/s.
         double actualRate = clockFreq  / (chanCount * (period + 1.0));

         // If getMaxScanRate returns 1024 with 4 channels, the per-channel cap is 256. A request
         // of 300 S/s on a 1 MHz clock starts at period 832 (300.12 S/s), and the loop raises it
         // to 976 (about 255.9 S/s).
         while (actualRate > (getMaxScanRate(options) / chanCount)) {
            period++;
            actualRate = clockFreq / (chanCount * (period + 1.0));
         }

         if (period > MAX_PACER_PERIOD) {
            period = MAX_PACER_PERIOD;
         }
         setActualScanRate (actualRate);
         return period;
      }
      else
         period = 0;
         // With an external clock there is no pacer to divide, so the period is 0 and the
         // requested rate is recorded unchanged.
         setActualScanRate (rate);
         return period;
   }

   /**
    * Bit 1 holds the channel mode, bits 2-4 the trigger code and bit 5 (0x20) retrigger; e.g.
    * differential, retrigger and falling edge give 0x02|0x20|0x08 = 0x2A. Without either trigger
    * option, the trigger bits stay clear.
    */
   private byte getOptionsCode (AiChanMode chanMode, EnumSet<AiScanOption> options) {
      byte optcode = 0;
      byte chanModeCode = (chanMode == AiChanMode.SINGLE_ENDED) ? (byte)0x00 : (byte)0x01;
      optcode = (byte)(chanModeCode << 1);

      if (options.contains(AiScanOption.RETRIGGER)) {
    	  optcode |= (byte)0x20;
    	  optcode |= (byte)(mTrigMode << 2);
      }
      else if (options.contains(AiScanOption.EXTTRIGGER)) {
    	  optcode |= (byte)(mTrigMode << 2);
      }

      return optcode;
   }

   private int mapRangeCode (AiChanMode chanMode, Range range) throws ULException {
	  int rangeCode;
      // Null is rejected before the switch, because switching on a null enum would throw
      // NullPointerException.
      if (range == null)
          throw new ULException (getAppContext(), ErrorInfo.BADRANGE);
      // Single-ended input supports only ±10 V, as code 0; differential codes 0-7 run from ±20 V
      // down to ±1 V.
      if (chanMode == AiChanMode.SINGLE_ENDED) {
          if (range != Range.BIP10VOLTS)
              throw new ULException (getAppContext(), ErrorInfo.BADRANGE);
          rangeCode = 0;
      }
      else
         switch (range) {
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
            	 throw new ULException (getAppContext(), ErrorInfo.BADRANGE);
       }
      return rangeCode;
   }

   @Override
   int getCalCoefIndex (int channel, AiChanMode chanMode, Range range) throws ULException {
      check_GetCalCoefIndex_Args (channel, chanMode, range);
      int gainIndex;			// This is accounting for gain in directly supplying the index to the cal table.  Kept separate.
      
      if (chanMode == AiChanMode.SINGLE_ENDED) {
		  if (range != Range.BIP10VOLTS)
			  throw new ULException (getAppContext(), ErrorInfo.BADRANGE);
		  gainIndex = 8;
      }
      else
		  switch (range) {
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
			  throw new ULException (getAppContext(), ErrorInfo.BADRANGE);

		  }
      // Examples: differential channel 2 at ±5 V gives 4*2+2 = 10; single-ended channel 5 gives
      // 4*8+5 = 37.
      int calCoefIndex = getNumChans(AiChanMode.DIFFERENTIAL) * gainIndex + channel;
      return calCoefIndex;
   }

   // Validate and set up trigger parameters.  No state change here
   @Override
   synchronized void setTrigger (int trigChan, TriggerType type, double lowThreshold, double highThreshold, ThresholdUnit unit, long retriggerCount) throws ULException{
	  if (type == null)
		  throw new ULException (getAppContext(), ErrorInfo.BADTRIGTYPE);

	  switch (type) {
	  case TRIG_HIGH:
		  mTrigMode = TRIG_LEVEL_HIGH;
		  break;
	  case TRIG_LOW:
		  mTrigMode = TRIG_LEVEL_LOW;
		  break;
	  case TRIG_POS_EDGE:
		  mTrigMode = TRIG_EDGE_RISING;
		  break;
	  case TRIG_NEG_EDGE:
		  mTrigMode = TRIG_EDGE_FALLING;
		  break;
	  default:
		  throw new ULException (getAppContext(), ErrorInfo.BADTRIGTYPE);
	  }
	  // The count must fit an int; zero or negative counts make scanConfigArray use the full scan
	  // length per trigger.
	  if (retriggerCount > 2147483647L)
		  throw new ULException (getAppContext(), ErrorInfo.BADCOUNT);
	  mRetrigCount = (int)retriggerCount;
     
   }
   
   // A/D channel queue management.
   @Override
   synchronized void aLoadQueue (AQueueElement[] queue) throws ULException {
      // A null or empty array clears the queue rather than failing.
      if ((queue == null) || (queue.length == 0)) {
         mAQueue = null;
         return;
      }

      ArrayList<AQueueElement> tempAQueue = new ArrayList<AQueueElement>();

      AiChanMode chanMode = queue[0].mode;
      EnumSet<AiChanMode> supportedChanModes = getChanModes();

      for (int i = 0; i < queue.length; ++i) {
         if (queue[i] == null)
            throw new ULException (getAppContext(), ErrorInfo.BADADCHAN);

         if ((queue[i].mode == null) || !supportedChanModes.contains(queue[i].mode))
            throw new ULException (getAppContext(), ErrorInfo.BADCHANMODE);
         // Length limits are 4 for differential and 8 for single-ended.
         if (queue.length > getMaxQueueLength(queue[i].mode))
            throw new ULException (getAppContext(), ErrorInfo.BADQUEUESIZE);

         // Check for mixed channel modes and validate channel number
         if (chanMode != queue[i].mode)
            throw new ULException (getAppContext(), ErrorInfo.MIXEDCHANMODE);
         if (queue[i].channel >= getNumChans(chanMode))
            throw new ULException (getAppContext(), ErrorInfo.BADADCHAN);

         // Check for unique channel numbers and ascending channel number 
         if ((i > 0) && (queue[i].channel <= queue[i - 1].channel))
            throw new ULException (getAppContext(), ErrorInfo.BADADCHAN);

         // Check for valid gain code
         mapRangeCode (chanMode, queue[i].range);
         tempAQueue.add (queue[i]);
      }
      // The queue is replaced only after every element passes, so a rejected queue leaves the
      // previous one in place.
      mAQueue = tempAQueue;
   }

   /**
    * This list mirrors the ranges that mapRangeCode and getCalCoefIndex accept for each mode.
    */
   void addSupportedRanges() {
	   addRange (AiChanMode.SINGLE_ENDED, Range.BIP10VOLTS);
	   addRange (AiChanMode.DIFFERENTIAL, Range.BIP20VOLTS);
	   addRange (AiChanMode.DIFFERENTIAL, Range.BIP10VOLTS);
	   addRange (AiChanMode.DIFFERENTIAL, Range.BIP5VOLTS);
	   addRange (AiChanMode.DIFFERENTIAL, Range.BIP4VOLTS);
	   addRange (AiChanMode.DIFFERENTIAL, Range.BIP2PT5VOLTS);
	   addRange (AiChanMode.DIFFERENTIAL, Range.BIP2VOLTS);
	   addRange (AiChanMode.DIFFERENTIAL, Range.BIP1PT25VOLTS);
	   addRange (AiChanMode.DIFFERENTIAL, Range.BIP1VOLTS);
   }
}
