/*
 * Takes its behavior from the Ai_Usb1208fs_Plus analog input and changes the scan and burst rate
 * limits and the FIFO size, adding BURSTIO to the scan options. aIn treats channel 128 as a
 * battery-voltage reading from the device instead of an input conversion, and passes every other
 * channel to the superclass.
 */
package com.ixronix.ul;

import java.util.EnumSet;

class Ai_UsbBth1208ls extends Ai_Usb1208fs_Plus
{
   private final static int FIFO_SIZE = 24576;
   private final static int BATTERY_VOLTAGE_CHAN = 128;
   
   Ai_UsbBth1208ls(UsbDaqDevice daqDev)
   {
      super(daqDev);

      EnumSet<AiScanOption> scanOptions = 
        EnumSet.of(AiScanOption.DEFAULTIO,
                   AiScanOption.CONTINUOUS,
                   AiScanOption.EXTTRIGGER,
                   AiScanOption.EXTCLOCK,
                   AiScanOption.BLOCKIO,
                   AiScanOption.SINGLEIO,
                   AiScanOption.BLOCKIO,
                   AiScanOption.NOCALIBRATEDATA,
                   AiScanOption.RETRIGGER,
                   AiScanOption.BURSTIO);
      
      setScanOptions(scanOptions);
      
      setMaxScanRate(50000.0);
      setMaxThroughput(50000.0);
      setMaxBurstRate(50000.0);
      setMaxBurstThroughput(50000.0);
      setFifoSize(FIFO_SIZE);
   }
   
   public synchronized double aIn(int channel, AiChanMode chanMode, Range range, 
		                          AiUnit unit) throws ULException
   {
      // Channel mode and range are ignored for the battery channel, and only VOLTS is accepted: a
      // null unit or COUNTS fails with BADUNIT.
      if(channel == BATTERY_VOLTAGE_CHAN)
      {
         if(unit == null || unit != AiUnit.VOLTS)
            throw new ULException(getAppContext(), ErrorInfo.BADUNIT);
         else
            return daqDev().readBatteryVoltage();
      }
      else return super.aIn(channel, chanMode, range, unit);
   }
}
