package com.ixronix.ul;

import java.util.Date;
import java.util.EnumSet;

/**
 * The analog input subsystem of a device, as DaqDevice.getAiDev returns it. Every call needs a
 * connected device.
 */
public class AiDevice {

    private final Ai_Module mAiModule;

    AiDevice(Ai_Module aiModule) {
        mAiModule = aiModule;
    }

    /**
     * One sample of a channel, in volts or counts.
     */
    public double aIn(int channel, AiChanMode chanMode, Range range, AiUnit unit) throws ULException {
        mAiModule.daqDev().checkConnection();
        return mAiModule.aIn(channel, chanMode, range, unit);
    }

    /**
     * Starts a background scan of lowChan..highChan (or of the loaded queue) at rate samples per
     * second per channel into data[channel][sample]; a CONTINUOUS scan wraps around data. Returns
     * the rate the device runs at.
     */
    public double aInScan(int lowChan, int highChan, AiChanMode chanMode, Range range, int samplesPerChan,
                          double rate, EnumSet<AiScanOption> options, AiUnit unit, double[][] data)
            throws ULException {
        mAiModule.daqDev().checkConnection();
        mAiModule.check_AInScan_Args(lowChan, highChan, chanMode, range, samplesPerChan, rate, options, data);
        return mAiModule.aInScan(lowChan, highChan, chanMode, range, samplesPerChan, rate, options, unit, data);
    }

    public ScanStatus getStatus() throws ULException {
        mAiModule.daqDev().checkConnection();
        return mAiModule.getStatus();
    }

    public void stopBackground() throws ULException {
        mAiModule.daqDev().checkConnection();
        mAiModule.stopBackground();
    }

    /**
     * Loads a channel queue that later scans use in place of lowChan..highChan; null or an empty
     * array removes it.
     */
    public void aLoadQueue(AQueueElement[] queue) throws ULException {
        mAiModule.daqDev().checkConnection();
        mAiModule.aLoadQueue(queue);
    }

    public void setTrigger(TriggerType type, int trigChan, double lowThreshold, double highThreshold,
                           ThresholdUnit unit, long retriggerCount) throws ULException {
        mAiModule.daqDev().checkConnection();
        mAiModule.setTrigger(trigChan, type, lowThreshold, highThreshold, unit, retriggerCount);
    }

    public Date getCalDate() throws ULException {
        mAiModule.daqDev().checkConnection();
        return mAiModule.getCalDate();
    }

    public void enableInternalPacerOutput(boolean enable) throws ULException {
        mAiModule.daqDev().checkConnection();
        mAiModule.enableInternalPacerOutput(enable);
    }

    public boolean isInternalPacerOutputEnabled() throws ULException {
        mAiModule.daqDev().checkConnection();
        return mAiModule.isInternalPacerOutputEnabled();
    }
}
