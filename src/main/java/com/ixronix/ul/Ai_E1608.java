package com.ixronix.ul;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumSet;

/**
 * <p>This class provides
 * analog input methods for the E-1608 DAQ device installed on a TCP/IP
 * network. This class is not meant to be accessed directly by a user
 * application.</p>
 */
class  Ai_E1608 extends Ai_NetModule
{

   // AI command codes
   private static final byte CMD_AIN = 0x10;                // Analog Input
   private static final byte CMD_AINSCAN_START = 0x11;      // Start Analog Input Scan
   private static final byte CMD_AIQUEUE_W = 0x15;          // Analog Input Queue Write

   // Pacer Timer limits
   private static final long MAX_PACER_PERIOD = 0xFFFFFFFFL; // 0xFFFFFFFF = 4,294,967,295


   // External Trigger modes
   private static final byte TRIG_EDGE_RISING = 1;          // Rising edge
   private static final byte TRIG_EDGE_FALLING = 2;         // Falling edge
   private static final byte TRIG_LEVEL_HIGH = 3;           // Level = high
   private static final byte TRIG_LEVEL_LOW = 4;            // Level = low

   // FIFO size 48K samples
   private static final int FIFO_SIZE = 49152;

   // Trigger mode (default is Positive Edge)
   private byte mTrigMode;


   // Socket used to transfer data for Input Scan method.
   NetTcpDataSocket mScanDataSocket;



   /**
    * <p>Constructor. Creates a new instance of Ai_E1608. </p>
    *
    * @param daqDev instance of the device object for this device
    */
   Ai_E1608(NetDaqDevice daqDev)
   {
      super(daqDev);

      // Minimum rate is the clock frequency divided by the largest pacer period
      double minRate = daqDev().getClockFreq() / MAX_PACER_PERIOD;

      // Scan options
      EnumSet<AiScanOption> scanOptions = EnumSet.of(AiScanOption.DEFAULTIO,
                                                    AiScanOption.CONTINUOUS,
                                                    AiScanOption.EXTTRIGGER,
                                                    AiScanOption.EXTCLOCK,
                                                    AiScanOption.BLOCKIO,
                                                    AiScanOption.NOCALIBRATEDATA);
      setScanOptions(scanOptions);

      // Has Pacer?
      hasPacer(true);

      // Total channels
      setTotalNumChans(8);

      // Channels for each mode
      setNumChans(AiChanMode.DIFFERENTIAL, 4);
      setNumChans(AiChanMode.SINGLE_ENDED, 8);

      // Only voltage
      addChanType(0, 7, AiChanType.VOLTAGE);


      // Resolution.
      setResolution(16);

      // Minimum scan rate to prevent overflow in pacer period register.
      setMinScanRate(minRate);

      // Maximum single scan rate is 250 kHz
      setMaxScanRate(250000.0);

      // Maxiumum scan throughput is 250 kHz
      setMaxThroughput(250000.0);

      // Burst mode not supported
      setMaxBurstRate(0.0);
      setMaxBurstThroughput(0.0);

      // Internal FIFO size, in samples
      setFifoSize(FIFO_SIZE);


      // Supported channel modes
      setChanModes(EnumSet.of(AiChanMode.DIFFERENTIAL, AiChanMode.SINGLE_ENDED));

      // Supported ranges
      addSupportedRanges();


      // Supported units
      setUnits(EnumSet.of(AiUnit.VOLTS, AiUnit.COUNTS));


      // Supported trigger types
      setTriggerTypes(EnumSet.of(TriggerType.TRIG_HIGH, 
                                  TriggerType.TRIG_LOW, TriggerType.TRIG_POS_EDGE, TriggerType.TRIG_NEG_EDGE));

      // Queue parameters
      setMaxQueueLength(AiChanMode.DIFFERENTIAL, 8);
      setMaxQueueLength(AiChanMode.SINGLE_ENDED, 8);
      setQueueTypes(EnumSet.of(AiQueueType.CHANNEL,AiQueueType.GAIN));
      setChanQueueLimitations(EnumSet.noneOf(AiChanQueueLimitation.class));
      setCalCoefsStartAddr(0);
      setCalDateAddr(0x50);
      // Eight coefficients, one for each range code in each of the two channel modes.
      setCalCoefCount(8);

      // Sample size is always 2 for E-1608
      setSampleSize(2);

      // Set default trigger mode
      mTrigMode = TRIG_EDGE_RISING;

      // Initialize the data socket
      mScanDataSocket = null;
   }

   // Override the initialize() method to load calibration coefficients
   @Override
   void initialize()
   {
      try
      {
         // Load calibration coefficients
         loadAdcCoefficients();
      }
      catch (ULException e)
      {
         // A failed coefficient load is only printed, so initialization still completes.
         e.printStackTrace();
      }
   }

   /**
    * <p>Reads a single sample from a single analog input channel. The value is returned
    * in the form specified in unit.
    * @param channel the absolute channel number
    * @param chanMode the absolute channel mode
    * @param range the voltage range for this channel
    * @param unit the unit of measurement for the data.
    *
    * @throws ULException
    */
   @Override
   public synchronized double aIn(int channel, AiChanMode chanMode, Range range,
                                  AiUnit unit) throws ULException
   {
      // clear error flag
      ErrorInfo info = ErrorInfo.NOERROR;

      // Check parameters
      check_AIn_Args(channel, chanMode, range, unit);

      // Map channel code
      int chanCode = mapChanCode(chanMode, channel);

      // Map range code
      int rangeCode = mapRangeCode(range);

      // Command buffer
      ByteBuffer params = DaqDevice.createByteBuffer(2);
      // One byte for the channel code, then one byte for the range code.
      params.put((byte)chanCode);
      params.put((byte) rangeCode);

      // Response buffer
      ByteBuffer aiDataBuf = DaqDevice.createByteBuffer(2);

      // Send AIn cmd to the server.
      info = daqDev().tcpQuery(CMD_AIN, params, aiDataBuf, null);
      if(info != ErrorInfo.NOERROR)
         throw new ULException(getAppContext(), info);

      // Get the data
      ((Buffer) aiDataBuf).rewind();
      // Masking with 0xFFFF reads the 16-bit sample as unsigned, so a raw word that getShort
      // returns as -1 becomes 65535 rather than a negative count.
      long rawData = aiDataBuf.getShort() & 0x000FFFFL;

      // Convert raw data to the requested unit
      double data = calData(channel, chanMode, range, rawData, unit);

      return data;
   }




   /**
    * <p>Transfers analog input data from multiple channels over the TCP/IP network to a
    * user array. The data is sent to data in the form specified in unit.
    * </p>
    * <p>
    * Burst scans are not supported for this subsystem. Therefore, the maximum scan rate
    * is the same as the maximum total throughput.
    * </p>
    * @param lowChan the low channel number
    * @param highChan the high channel number
    * @param chanMode the channel mode for sequential mode
    * @param range the voltage range for this channel
    * @param samplesPerChan the number of samples per channel to collect
    * @param rate the sampling rate in samples per second per channel
    * @param options DEFAULTIO, CONTINUOUS, EXTTRIGGER, EXTCLOCK, BLOCKIO, NOCALIBRATEDATA
    * @param unit the unit of measurement for the data.
    * @param data the array to hold the transferred data value
    * @return the actual scan rate
    *
    * @throws ULException
    */
   @Override
   public synchronized double aInScan(int lowChan, int highChan, AiChanMode chanMode,
                         Range range, int samplesPerChan, double rate,
                         EnumSet<AiScanOption> options, AiUnit unit,
                         double[][] data) throws ULException
   {
      // Clear error flag
      ErrorInfo errorInfo = ErrorInfo.NOERROR;


      // Initialize number of channels
      int chanCount;
      // When the queue is enabled, lowChan and highChan do not set the channel count.
      if(queueEnabled())
         chanCount = queueLength();          // Queue length
      else
         chanCount = highChan - lowChan + 1; // Low to high count

      // Create an array for the calibration coefficients
      CalCoef[] calCoefs = getScanCalCoefs(lowChan, highChan, chanMode, range, options, unit);

      // Load the channel queue
      loadChanQueue(lowChan, highChan, chanMode, range);

      // Build ScanConfig array
      ByteBuffer scanCfg = scanConfigArray(lowChan, highChan, chanMode, samplesPerChan,
                                                rate, options);

      // Create a scan thread
      mAInScanThread = new Ai_NetScanThread(daqDev());
      mAInScanThread.setPriority(Thread.MAX_PRIORITY);

      // Scan information must be set before start() so the thread sees it from its first step.
      mAInScanThread.setScanInfo(chanCount, samplesPerChan, rate, getSampleSize(),
                                 getResolution(), options, calCoefs, data, unit);

      mAInScanThread.start();                // Start the thread created above


      // Wait until the thread is ready to transfer or reports an error
      while ((errorInfo == ErrorInfo.NOERROR) &&
             (mAInScanThread.readyToTransfer() == false))
      {
         try
         {
            // Polls every millisecond. An interrupt is only printed and does not end the wait.
            Thread.sleep(1);
         }
         catch (InterruptedException e)
         {
            e.printStackTrace();
         }

         // An error from the thread ends the wait, and the pacer is then never started.
         ScanStatus scanStatus = mAInScanThread.getStatus();
         errorInfo = scanStatus.errorInfo;
      }

      // Start the Scan
      if(errorInfo == ErrorInfo.NOERROR)
      {
         // Start the interval scan
         errorInfo = pacerStart(scanCfg);
         daqDev().flushCmdSocket();
      }

      // Any errors to this point stop the background scan.
      if(errorInfo != ErrorInfo.NOERROR)
      {
         // Stops the scan thread before the exception propagates, so a failed start leaves no
         // transfer running.
         stopBackground();
         throw new ULException(getAppContext(), errorInfo);
      }

      // If success, start the transfer.
      mAInScanThread.startTransfer();
      
      // Set only after the transfer has started, so a failed start never marks the scan as
      // running.
      setScanState(1);

      // This is the rate stored by calcPacerPeriod, which may differ from the requested rate.
      return actualScanRate();
   }




   /**
    * Sends the channel and range list to the device: either lowChan to highChan sharing one range,
    * or the loaded queue with a range for each element.
    */
   private void loadChanQueue(int lowChan, int highChan, AiChanMode chanMode, Range range) throws ULException
   {
      ErrorInfo info = ErrorInfo.NOERROR;

      // Command buffer
      ByteBuffer queueBuffer = DaqDevice.createByteBuffer(17);

      int rangeCode, chanCode, chanCount;

      if(!queueEnabled())
      {
         //queue disabled - use the values listed above.
         rangeCode = mapRangeCode(range);    // one shared range code

         chanCount = highChan - lowChan + 1; //number of channels

         queueBuffer.put((byte)chanCount);     //Number channels in this array
         for(int i=0; i<chanCount; i++) //number of channels
         {
            chanCode = mapChanCode(chanMode, (lowChan + i));   // New channel mode code each time
            queueBuffer.put((byte)chanCode);
            queueBuffer.put((byte)rangeCode);                  // same range code each time
         }
      }
      else
      {
         // queue enabled
         chanCount = queueLength();    //number of channels

         queueBuffer.put((byte)chanCount);     //Number channels in this array
         for(int i=0; i<chanCount; i++)        // New channel mode AND range code each time
         {
            chanCode = mapChanCode(mAQueue.get(i).mode, mAQueue.get(i).channel);
            rangeCode = mapRangeCode(mAQueue.get(i).range);

            queueBuffer.put((byte)chanCode);
            queueBuffer.put((byte)rangeCode);
         }
      }

      // send data to the server wth synchronous tcpQuery.
      info = daqDev().tcpQuery(CMD_AIQUEUE_W, queueBuffer, null, null);
      if(info != ErrorInfo.NOERROR)
         throw new ULException(getAppContext(), info);
   }



   /**
    * Builds the scan start parameters. Calling it also updates the actual scan rate through
    * calcPacerPeriod.
    */
   ByteBuffer scanConfigArray(int lowChan, int highChan, AiChanMode chanMode, int numPoints,
                                     double rate, EnumSet<AiScanOption> options)
   {
      
      // Nine bytes hold a 4-byte scan count, a 4-byte pacer period and a 1-byte option code,
      // written in that order.
      ByteBuffer scanCfg = DaqDevice.createByteBuffer(9);

      int chanCount;
      if(queueEnabled())
         chanCount = queueLength();          // Queue length
      else
         chanCount = highChan - lowChan + 1; // Low to high count

      int scanCount = numPoints;
      // The cast to int keeps the low 32 bits, so a period above Integer.MAX_VALUE becomes
      // negative but putInt still writes the same four bytes; for example, 0xFFFFFFFF becomes -1
      // and is sent as FF FF FF FF.
      int period = (int) calcPacerPeriod(rate, chanCount, options);
      byte optionCode = getOptionsCode(options);
      // A continuous scan sends a count of 0 in place of samplesPerChan.
      if(options.contains(AiScanOption.CONTINUOUS))
         scanCount = 0;

      scanCfg.putInt(scanCount);
      scanCfg.putInt(period);
      scanCfg.put(optionCode);

      return scanCfg;
   }


   private ErrorInfo pacerStart(ByteBuffer scanCfg)
   {
      // send the scan configuration to the server to start the scan
      ErrorInfo errorInfo = daqDev().tcpQuery(CMD_AINSCAN_START, scanCfg, null, null);

      return errorInfo;
   }




   byte getChannelMask(int lowChan, int highChan)
   {
      byte chanMask = 0;

      // Queue disabled - use the channels listed above.
      if(!queueEnabled())
      {
         for(int chan=lowChan; chan<=highChan; chan++)
         {
            // The shift is cast to a byte, so channel 7 sets 0x80 and any channel of 8 or more
            // adds nothing to the mask.
            byte chanBit = (byte) (1 << chan);
            chanMask = (byte) (chanMask | chanBit);
         }

         return chanMask;
      }

      // queue enabled
      for(int i=0; i < queueLength(); i++)
      {
         byte chanBit = (byte) (1 << mAQueue.get(i).channel);
         chanMask = (byte) (chanMask | chanBit);
      }

      return chanMask;
   }



   /**
    * Compute pacer period.  Also sets actual user scan rate.
    *
    * @param rate the scan sample rate
    * @param chanCount number of channels to sample in each scan
    * @param options scan options
    */
   long calcPacerPeriod(double rate, int chanCount, EnumSet<AiScanOption> options)
   {
      // E1608 count is a 32 bit unsigned int, max of +4,294,967,295 ticks
      long period;
      double actualRate;
      double clockFreq;

      //if external clock, set period to 0 and set actual rate to user rate.
      if(options.contains(AiScanOption.EXTCLOCK))
      {
         // With an external clock the pacer is not used, so period 0 is sent and the requested
         // rate is reported as the actual rate.
         period = 0;
         actualRate = rate;
      }
      else
      {
         // First compute period based on nominal rate
         clockFreq = daqDev().getClockFreq();

         // multiply by chan count because 1 scan involves sampling of every channel in scan list
         period = (long) ((clockFreq / (chanCount * rate)) + 0.5); 
         // Rounds clock/(chanCount*rate) and subtracts one. For example, with a 1 MHz clock, 1
         // channel and 1000 S/s, 1000 becomes 999 and the actual rate below is 1e6/1000 = 1000. A
         // period that rounds to 0 is left at 0.
         if(period > 0)
            period -= 1;

         // Then compute actual rate
         actualRate = clockFreq / (chanCount * (period + 1L));

         // Increment the period while the actual rate is greater than throughput mode suggests
         while(actualRate > (getMaxScanRate(options) / chanCount))
         {
            period += 1;
            actualRate = clockFreq / (chanCount * (period + 1.0));
         }

         // Limit the period to the pacer register size
         if(period > MAX_PACER_PERIOD)
            period = MAX_PACER_PERIOD;
      }

      setActualScanRate(actualRate);

      return period;
   }


   private byte getOptionsCode(EnumSet<AiScanOption> options)
   {
      byte optcode = 0;

      if(options.contains(AiScanOption.EXTTRIGGER))
         optcode = (byte)((mTrigMode << 2) | optcode);

      return optcode;
   }



   private int mapChanCode(AiChanMode chanMode, int chan)
   {
      int chanCode;

      // Differential channels 0 to 3 map to codes 8 to 11, and single-ended channels 0 to 7 map to
      // codes 0 to 7.
      if(chanMode == AiChanMode.DIFFERENTIAL)
         chanCode = chan + 8;  // if diff, base channel 0 at 8
      else
         chanCode = chan;      // if single ended, base at 0

      return chanCode;
   }

   private int mapRangeCode(Range range) throws ULException
   {
      int rangeCode;

      // Range codes run from 0 to 3. An unsupported range throws BADRANGE, and a null range throws
      // NullPointerException from the enum switch.
      switch (range)
      {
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
         throw new ULException(getAppContext(), ErrorInfo.BADRANGE);
      }

      return rangeCode;
   }


   @Override
   int getCalCoefIndex(int channel, AiChanMode chanMode, Range range) throws ULException
   {
      check_GetCalCoefIndex_Args(channel, chanMode, range);

      int calCoefIndex;
      int gainIndex = mapRangeCode(range);

      // Differential ranges use coefficients 0 to 3 and single-ended ranges use 4 to 7, matching
      // the eight coefficients set in the constructor.
      if(chanMode == AiChanMode.DIFFERENTIAL)
         calCoefIndex = gainIndex;
      else  // (single ended)
         calCoefIndex = gainIndex + 4;

      return calCoefIndex;

   }



   @Override
   synchronized void setTrigger(int trigChan, TriggerType type, double lowThreshold, double highThreshold,
                                ThresholdUnit unit, long retriggerCount) throws ULException
   {
      if(type == null)
         throw new ULException(getAppContext(), ErrorInfo.BADTRIGTYPE);

      switch (type)
      {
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
            throw new ULException(getAppContext(), ErrorInfo.BADTRIGTYPE);
      }

      // Narrowing to int drops any bits above 32 of the retrigger count.
      mRetrigCount = (int) retriggerCount;
   }





   /**
    * Validates every element before storing the queue. All elements must share one supported mode,
    * stay within the maximum queue length and use supported ranges.
    */
   @Override
   synchronized void aLoadQueue(AQueueElement queue[]) throws ULException
   {
      // Allow new queue assignment to a null or zero element array
      if(queue == null || queue.length == 0)
      {
         // A null or empty array clears the queue instead of being rejected.
         mAQueue = null;
         return;
      }

      ArrayList<AQueueElement> tempAQueue = new ArrayList<AQueueElement>();

      // The first element's mode is the one all others must match. A null first element is
      // rejected as BADADCHAN inside the loop.
      AiChanMode chanMode = queue[0] != null ? queue[0].mode : null;
      int i;

      //get supported chan modes
      EnumSet<AiChanMode> supportedChanModes = getChanModes();

      // queue[i] and queue[i].mode cannot be null
      // queue[i].mode must be the same for all elements
      // queue[i].mode must be in the device supported chanModes EnumSet
      // queue[i].channel must be increasing
      // queue[i].range must be a supported range
      for(i=0; i<queue.length; i++)
      {
         if(queue[i] == null)
            throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);

         if(queue[i].mode == null || supportedChanModes.contains(queue[i].mode) == false)
            throw new ULException(getAppContext(), ErrorInfo.BADCHANMODE);

         // length > getMaxQueueLength
         if(queue.length > getMaxQueueLength(queue[i].mode))
            throw new ULException(getAppContext(), ErrorInfo.BADQUEUESIZE);

         if(chanMode != queue[i].mode)
            throw new ULException(getAppContext(), ErrorInfo.MIXEDCHANMODE);

         // high channel increase
         if(queue[i].channel >= getNumChans(chanMode) || 
            (i > 0 && queue[i].channel <= queue[i-1].channel))
            throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);

         // Called only for its check: an unsupported range throws BADRANGE here.
         mapRangeCode(queue[i].range);

         tempAQueue.add(queue[i]);
      }

      // The stored queue is replaced only after every element passes, so a rejected queue leaves
      // the previous one in place.
      mAQueue = tempAQueue;

      return;
   }

   
   /**
    * Both modes support the same four bipolar ranges, covering range codes 0 to 3.
    */
   void addSupportedRanges()
   {
      addRange(AiChanMode.SINGLE_ENDED, Range.BIP10VOLTS);
      addRange(AiChanMode.SINGLE_ENDED, Range.BIP5VOLTS);
      addRange(AiChanMode.SINGLE_ENDED, Range.BIP2VOLTS);
      addRange(AiChanMode.SINGLE_ENDED, Range.BIP1VOLTS);

      addRange(AiChanMode.DIFFERENTIAL, Range.BIP10VOLTS);
      addRange(AiChanMode.DIFFERENTIAL, Range.BIP5VOLTS);
      addRange(AiChanMode.DIFFERENTIAL, Range.BIP2VOLTS);
      addRange(AiChanMode.DIFFERENTIAL, Range.BIP1VOLTS);

   }
   
}
