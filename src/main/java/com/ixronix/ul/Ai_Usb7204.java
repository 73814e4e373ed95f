/*
 * Sets up the analog-input side of a 12-bit, 8-channel USB device and builds the device-specific
 * command payloads. The constructor hands capabilities to the base class: ranges, rates, queue
 * limits and the calibration table layout. scanConfigArray packs a 10-byte scan setup from the
 * pacer parameters and getOptionsCode. loadQueue sends channel/range pairs with CMD_LOAD_QUEUE,
 * taken either from a contiguous channel span or from the queue that aLoadQueue stored in mAQueue.
 * mapRangeCode, getCalCoefIndex and addSupportedRanges must agree: single-ended allows only ±10 V,
 * and differential allows eight ranges from ±20 V down to ±1 V.
 */
package com.ixronix.ul;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumSet;

class Ai_Usb7204 extends Ai_Usb7000
{
   /**
    * Command code sent by loadQueue with the count-prefixed channel/range pair buffer.
    */
   private static final int CMD_LOAD_QUEUE = 0x13;
   /**
    * Command code sent by setSync with a one-byte clock-source payload.
    */
   private static final int CMD_SETSYNC = 0x43;
   private static final int FIFO_SIZE = 32768;
	
   Ai_Usb7204(UsbDaqDevice device) 
   {
      super(device);
      
      EnumSet<AiScanOption> scanOptions = 
    		  EnumSet.of(AiScanOption.DEFAULTIO,
    				     AiScanOption.CONTINUOUS,
    				     AiScanOption.EXTTRIGGER,
    				     AiScanOption.EXTCLOCK,
    				     AiScanOption.BLOCKIO,
    				     AiScanOption.SINGLEIO,
    				     AiScanOption.BLOCKIO,
    				     AiScanOption.NOCALIBRATEDATA,
    				     AiScanOption.RETRIGGER);

      setScanOptions(scanOptions);
      hasPacer(true);
      setTotalNumChans(8);
      // The differential channel count also serves as the row width of the calibration table in
      // getCalCoefIndex.
      setNumChans(AiChanMode.DIFFERENTIAL, 4);
      setNumChans(AiChanMode.SINGLE_ENDED, 8);
      addChanType(0, 7, AiChanType.VOLTAGE);
      setResolution(12);
      setMaxScanRate(50000.0);
      setMaxThroughput(50000.0);
      setMaxBurstRate(0.0);
      setMaxBurstThroughput(0.0);
      setFifoSize(FIFO_SIZE);
      setChanModes(EnumSet.of(AiChanMode.DIFFERENTIAL, AiChanMode.SINGLE_ENDED));
      addSupportedRanges();
      
      setUnits(EnumSet.of(AiUnit.VOLTS, AiUnit.COUNTS));
      setTriggerTypes(EnumSet.of(
    		  TriggerType.TRIG_POS_EDGE,
    		  TriggerType.TRIG_NEG_EDGE));
      // Channel_queue support.
      setMaxQueueLength(AiChanMode.DIFFERENTIAL, 16);
      setMaxQueueLength(AiChanMode.SINGLE_ENDED, 16);
      setQueueTypes(EnumSet.of(AiQueueType.CHANNEL, AiQueueType.GAIN));
      setChanQueueLimitations(EnumSet.noneOf(AiChanQueueLimitation.class));
      
      // 40 coefficients cover 4 differential channels times 8 gain indexes (0 to 31), plus gain
      // index 8 for the 8 single-ended channels (32 to 39).
      setCalCoefsStartAddr(0xb0);
      setCalDateAddr(0x50);
      setCalCoefCount(40);
      // Each 12-bit sample occupies two bytes in the transfer buffer.
      setSampleSize(2);
   }
   
   /**
    * Byte layout: 0 mode, 1 interval, 2 to 5 sample count, 6 prescale index, 7 to 8 pacer period
    * (truncated to 16 bits), 9 option bits.
    */
   ByteBuffer scanConfigArray(int lowChan, int highChan, int numPoints,
                              double rate, EnumSet<AiScanOption> options)
   {
      ByteBuffer scanCfg = DaqDevice.createByteBuffer(10);
      PacerParams pacerParams;
      byte optionCode;
      int numPointsActual;
      int chanCount = highChan - lowChan + 1;
      
      // With a queue loaded, the channel count comes from the queue length, not from the
      // lowChan..highChan span.
      if (queueEnabled())
         chanCount = mAQueue.size();
      
      numPointsActual = numPoints;
      
      // A count of zero is written for continuous scans.
      if(options.contains(AiScanOption.CONTINUOUS)) 
         numPointsActual = 0;
      // For retrigger scans the count becomes the per-trigger count: numPoints 1000 with
      // mRetrigCount 200 on a finite scan gives 200, mRetrigCount 0 keeps 1000, and a continuous
      // scan uses mRetrigCount as is.
      if( options.contains(AiScanOption.RETRIGGER)) 
      {
         if(mRetrigCount <= 0)
            numPointsActual = numPoints;
         else if(options.contains(AiScanOption.CONTINUOUS) == false)
            numPointsActual = mRetrigCount > numPoints ? numPoints : mRetrigCount;
         else numPointsActual = mRetrigCount ;
      }
      // The pacer clocks every sample, so 4 channels at 1000 Hz ask calcPacerPeriod for 4000 Hz.
      double aggRate = chanCount * rate;
      pacerParams = calcPacerPeriod(aggRate, options);
      
      // Divides the rate read back from actualScanRate by the channel count, so an actual 4000 Hz
      // over 4 channels reports 1000 Hz.
      setActualScanRate(actualScanRate() / chanCount);
      optionCode = getOptionsCode(options);

      scanCfg.put(0, (byte)0x00);   // Mode byte
      scanCfg.put(1, (byte)0x00);      // Interval byte
      scanCfg.putInt(2, numPointsActual);
      scanCfg.put(6, (byte)pacerParams.prescale_index);      
      scanCfg.putShort(7, (short)pacerParams.period);
      scanCfg.put(9, optionCode);

      return scanCfg;
   }
   

   /**
    * Bits: 0x1 for a finite scan without retrigger, 0x2 for SINGLEIO transfer mode (read from
    * mTransferMode, not from options), 0x4 for a trigger, 0x20 for retrigger (which also sets
    * 0x4), and 0x10 in every case. A finite EXTTRIGGER block scan gives 0x15, and a retrigger scan
    * in SINGLEIO gives 0x36.
    */
   protected byte getOptionsCode(EnumSet<AiScanOption> options)
   {
      byte optCode = 0;

      if( !options.contains(AiScanOption.RETRIGGER)  &&
          !options.contains(AiScanOption.CONTINUOUS)  )
      {
         optCode = 0x1;
      }
      if(mTransferMode == TransferMode.SINGLEIO)
         optCode |= 0x2;      

      if( options.contains(AiScanOption.RETRIGGER) )
         optCode = (byte)((byte)(optCode | 0x20) | 0x4);
      else if(options.contains(AiScanOption.EXTTRIGGER))
         optCode |= 0x4;

      optCode |= 0x10;

      return optCode;
   }

   /**
    * Returns the range code the device expects in each queue pair. aLoadQueue also calls it only
    * so that an unsupported range fails with BADRANGE.
    */
   protected int mapRangeCode(AiChanMode chanMode, Range range)
           throws ULException
   {
      int rangeCode;

      if(chanMode == AiChanMode.SINGLE_ENDED)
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
         switch(range)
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

   /**
    * Example: differential channel 2 at BIP5VOLTS gives 4 * 2 + 2 = 10, and single-ended channel 5
    * gives 4 * 8 + 5 = 37.
    */
   int getCalCoefIndex(int channel, AiChanMode chanMode, Range range)
           throws ULException
   {
      int gainIndex, calCoefIndex;
      
      check_GetCalCoefIndex_Args(channel, chanMode, range);
      
      if(chanMode == AiChanMode.SINGLE_ENDED)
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
      calCoefIndex = (getNumChans(AiChanMode.DIFFERENTIAL) * gainIndex) + channel;
      
      return calCoefIndex;
   }

   /**
    * Must list the same ranges that mapRangeCode and getCalCoefIndex accept, or a listed range
    * would throw BADRANGE.
    */
   void addSupportedRanges()
   {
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

   /**
    * A null or empty queue clears mAQueue. Otherwise every element is checked before mAQueue is
    * replaced, so a failing element leaves the earlier queue in place.
    */
   synchronized void aLoadQueue(AQueueElement[] queue) throws ULException
   {
      ArrayList<AQueueElement> tempAQueue = new ArrayList<AQueueElement>();
      if (queue == null || queue.length == 0)
      {
         mAQueue = null;
         return;
      }
      
      AiChanMode chanMode = queue[0].mode;
      
      EnumSet<AiChanMode> supportedChanModes = getChanModes();
      
      for (int i = 0;
           i < queue.length; 
           i++)
      {
         if (queue[i] == null)
            throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);

         if (queue[i].mode == null || 
               !supportedChanModes.contains(queue[i].mode))
         {
               throw new ULException(getAppContext(), ErrorInfo.BADCHANMODE);
         }
         
         // The length limit is 16 for both modes.
         if (queue.length > getMaxQueueLength(queue[i].mode))
            throw new ULException(getAppContext(), ErrorInfo.BADQUEUESIZE);
         
         // Every element must use the first element's mode; loadQueue relies on this when it
         // passes only the first mode to the transfer object.
         if (chanMode != queue[i].mode)
            throw new ULException(getAppContext(), ErrorInfo.MIXEDCHANMODE);

         // The upper bound follows the shared mode: channels 0 to 7 single-ended and 0 to 3
         // differential.
         if (queue[i].channel >= getNumChans(chanMode))
            throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);
         
         mapRangeCode(queue[i].mode, queue[i].range);
         tempAQueue.add(queue[i]);
      }
      
      mAQueue = tempAQueue;
   }
   
   /**
    * Single-ended channels get bit 3 set, so single-ended channel 3 becomes 11 while differential
    * channel 3 stays 3.
    */
   int getChanCode(AiChanMode mode, int chan)
   {
      int chanCode = chan;
      
      if (mode == AiChanMode.SINGLE_ENDED)
         chanCode |= 8;
      
      return chanCode;
   }
   
   protected void loadQueue(int lowChan, int highChan, AiChanMode mode, Range range) throws ULException
   {
      int chanArray[], rangeArray[], buf_len;
      int chanCount;
      
      chanCount = highChan - lowChan + 1;
      // Both arrays are sized to the 16-entry queue limit.
      int maxQueueLength = getMaxQueueLength(AiChanMode.SINGLE_ENDED);
      chanArray = new int[maxQueueLength];
      rangeArray = new int[maxQueueLength];
      int pairCount=0, idx=0;
      
      if(!queueEnabled())
      {
          for(idx = 0; idx < chanCount; idx++)
          {
             chanArray[idx] = getChanCode(mode, lowChan + idx);
             rangeArray[idx] = mapRangeCode(mode, range);
             pairCount++;
          }
          daqDev().mTransferIn.setChanMode(mode);
      }
      else
      {
         for (int i = 0; 
              i < mAQueue.size(); 
              i++)
         {
             chanArray[i] = getChanCode(mAQueue.get(i).mode, mAQueue.get(i).channel);
             rangeArray[i] = mapRangeCode(mAQueue.get(i).mode, mAQueue.get(i).range);
             pairCount++;
         }
         daqDev().mTransferIn.setChanMode(mAQueue.get(0).mode);
      }
      
      // One count byte, then a channel byte and a range byte per pair, so 3 channels need 7 bytes.
      buf_len = (pairCount * 2) + 1;
      byte[] buffer = new byte[buf_len];
      buffer[0] = (byte)pairCount;
      
      for(int pairNum=0; pairNum < pairCount; pairNum++)
      {
         int bufIdx = (pairNum * 2) + 1;
         buffer[bufIdx] =   (byte)chanArray[pairNum];
         buffer[bufIdx + 1] =  (byte)rangeArray[pairNum];
      }
      ErrorInfo errInfo = daqDev().send(CMD_LOAD_QUEUE, 0, 0, 
                                        buffer, buffer.length, 1000);
      
      // Any status other than NOERROR is raised as a ULException carrying that status.
      if(errInfo != ErrorInfo.NOERROR)
         throw new ULException(getAppContext(), errInfo); 
   }
   
   void setSync(boolean extClk) throws ULException
   {
      byte[] mode = new byte[1];

      // 0x02 selects the external clock and 0x00 the internal one.
      if(extClk)
         mode[0] = (byte)0x02;
      else 
         mode[0] = 0x00;
      
      ErrorInfo errInfo = daqDev().send(CMD_SETSYNC, 0, 0, 
                                        mode, 1, 1000);
      if(errInfo != ErrorInfo.NOERROR)
         throw new ULException(getAppContext(), errInfo); 
   }
}
