/*
 * Keeps the analog input capabilities of one device, checks requests against them and turns raw
 * counts into the caller's unit. Device modules fill the private fields through the setters; each
 * check method compares arguments with those fields and throws a ULException carrying the first
 * mismatch's ErrorInfo. AiDevice, built in the constructor, checks the connection, then
 * check_AInScan_Args, then calls the module's aInScan. A loaded queue in mAQueue changes both the
 * channel count that is checked and the channels getScanCalCoefs walks. mCalCoefs, filled by
 * loadAdcCoefficients, reaches calData and getScanCalCoefs through getCalCoefIndex.
 */
package com.ixronix.ul;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;

/**
 * Analog input subsystem: the properties a device module declares in its constructor, the
 * argument checks and the conversion from raw counts to the caller's unit. The device modules
 * supply the I/O.
 */
abstract class Ai_Module extends IO_Module {

    /**
     * The loaded channel queue; null or empty means no queue, and queueEnabled tests both.
     */
    ArrayList<AQueueElement> mAQueue = null;
    /**
     * Retrigger count that Ao_Module.getRetrigCount also reads, so output scans share it.
     */
    int mRetrigCount = 0;
    /**
     * Coefficients indexed by getCalCoefIndex; null means none loaded, and getCalCoef then falls
     * back to slope 1, offset 0.
     */
    ArrayList<CalCoef> mCalCoefs = null;

    /**
     * Created once per module, so getDev always returns the same wrapper.
     */
    private final AiDevice mAiDevice;

    /**
     * Options the device declares; check_AInScan_Args accepts DEFAULTIO even when it is absent
     * from this set.
     */
    private EnumSet<AiScanOption> mScanOptions = EnumSet.noneOf(AiScanOption.class);
    private boolean mHasPacer;
    private int mTotalNumChans;
    /**
     * Channel count per mode; a mode never set reads as 0 through getNumChans, so every channel of
     * that mode is rejected.
     */
    private final EnumMap<AiChanMode, Integer> mNumChans = new EnumMap<>(AiChanMode.class);
    private final ArrayList<AiChanType> mChanTypes = new ArrayList<>();
    private double mMinScanRate;
    private double mMaxScanRate;
    private double mMaxThroughput;
    private double mMaxBurstRate;
    private double mMaxBurstThroughput;
    private int mFifoSize;
    private EnumSet<AiChanMode> mChanModes = EnumSet.noneOf(AiChanMode.class);
    /**
     * Ranges allowed per mode, filled by addRange; a mode with no entry rejects every range.
     */
    private final EnumMap<AiChanMode, ArrayList<Range>> mRanges = new EnumMap<>(AiChanMode.class);
    private EnumSet<AiUnit> mUnits = EnumSet.noneOf(AiUnit.class);
    private EnumSet<TriggerType> mTriggerTypes = EnumSet.noneOf(TriggerType.class);
    /**
     * Queue length limit per mode; getMaxQueueLength reads an unset mode as 0.
     */
    private final EnumMap<AiChanMode, Integer> mMaxQueueLength = new EnumMap<>(AiChanMode.class);
    private EnumSet<AiQueueType> mQueueTypes = EnumSet.noneOf(AiQueueType.class);
    private EnumSet<AiChanQueueLimitation> mChanQueueLimitations = EnumSet.noneOf(AiChanQueueLimitation.class);
    private boolean mCalModeEnabled = false;

    Ai_Module(DaqDevice daqDevice) {
        super(daqDevice);
        mAiDevice = new AiDevice(this);
    }

    AiDevice getDev() {
        return mAiDevice;
    }

    /*
     * Operations. A device module overrides the ones its device supports.
     */

    public double aIn(int channel, AiChanMode chanMode, Range range, AiUnit unit) throws ULException {
        // Default for a module whose device lacks this operation; overriding it is what enables
        // single reads.
        throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
    }

    public double aInScan(int lowChan, int highChan, AiChanMode chanMode, Range range, int samplesPerChan,
                          double rate, EnumSet<AiScanOption> options, AiUnit unit, double[][] data)
            throws ULException {
        throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
    }

    /**
     * Each device module reports its own scan progress.
     */
    public abstract Status getStatus() throws ULException;

    void stopBackground() throws ULException {
        // Base version only marks the module idle; Ai_UsbModule also cancels its status timer and
        // stops the transfer first.
        setScanState(0);
    }

    void aLoadQueue(AQueueElement[] queue) throws ULException {
        throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
    }

    void setTrigger(int trigChan, TriggerType type, double lowThreshold, double highThreshold,
                    ThresholdUnit unit, long retriggerCount) throws ULException {
        throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
    }

    /**
     * getCalCoef calls this before it looks at mCalCoefs, so without an override calData throws
     * BADDEVICETYPE even when no coefficients are loaded.
     */
    int getCalCoefIndex(int channel, AiChanMode chanMode, Range range) throws ULException {
        throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
    }

    /**
     * Subclasses read the coefficients from device memory into mCalCoefs.
     */
    abstract void loadAdcCoefficients() throws ULException;

    abstract Date getCalDate() throws ULException;

    void calibrate() throws ULException {
        throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
    }

    public void enableInternalPacerOutput(boolean enable) throws ULException {
        throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
    }

    public boolean isInternalPacerOutputEnabled() throws ULException {
        throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
    }

    /**
     * Only stored here; calModeEnabled is the sole reader shown.
     */
    void enableCalMode(boolean enable) {
        mCalModeEnabled = enable;
    }

    boolean calModeEnabled() {
        return mCalModeEnabled;
    }

    /*
     * Argument checks
     */

    void check_AIn_Args(int channel, AiChanMode chanMode, Range range, AiUnit unit) throws ULException {
        // Passing the channel as both ends checks a one-channel span.
        check_Chan_Args(channel, channel, chanMode, range);
        // The unit must be one declared through setUnits; with the default empty set every unit
        // fails.
        if (unit == null || !mUnits.contains(unit))
            throw new ULException(getAppContext(), ErrorInfo.BADUNIT);
    }

    void check_GetCalCoefIndex_Args(int channel, AiChanMode chanMode, Range range) throws ULException {
        check_Chan_Args(channel, channel, chanMode, range);
    }

    /**
     * Options must be ones the device supports. Without a queue the channels, mode and range are
     * checked as for aIn (a loaded queue was checked when it was loaded). The per-channel rate
     * must lie within the device's limits and, times the channel count, within its throughput
     * (burst rate and throughput for BURSTIO); an external clock skips the rate checks. Every channel
     * needs a row of at least samplesPerChan values.
     */
    void check_AInScan_Args(int lowChan, int highChan, AiChanMode chanMode, Range range, int samplesPerChan,
                            double rate, EnumSet<AiScanOption> options, double[][] data) throws ULException {
        // A null set is rejected here rather than failing in the loop below.
        if (options == null)
            throw new ULException(getAppContext(), ErrorInfo.BADOPTION);
        for (AiScanOption option : options) {
            // DEFAULTIO needs no declaration; every other option must be in mScanOptions.
            if (option != AiScanOption.DEFAULTIO && !mScanOptions.contains(option))
                throw new ULException(getAppContext(), ErrorInfo.BADOPTION);
        }

        int chanCount;
        // With a queue, lowChan, highChan, chanMode and range are not checked and the count comes
        // from the queue.
        if (queueEnabled()) {
            chanCount = queueLength();
        } else {
            check_Chan_Args(lowChan, highChan, chanMode, range);
            // For example, channels 2..5 give a count of 4.
            chanCount = highChan - lowChan + 1;
        }

        if (samplesPerChan <= 0)
            throw new ULException(getAppContext(), ErrorInfo.BADCOUNT);

        // External clocking leaves the rate to the outside source, so no rate check applies.
        if (!options.contains(AiScanOption.EXTCLOCK)) {
            boolean burst = options.contains(AiScanOption.BURSTIO);
            double maxRate = burst ? mMaxBurstRate : mMaxScanRate;
            // The rate <= 0 test still catches zero when mMinScanRate was never set. Example: 8
            // channels at 60000 S/s with a per-channel maximum of 100000 and throughput 400000
            // gives 480000 > 400000, so BADRATE.
            if (rate <= 0 || rate < mMinScanRate || rate > maxRate || rate * chanCount > getMaxScanRate(options))
                throw new ULException(getAppContext(), ErrorInfo.BADRATE);
        }

        // Extra rows, or rows longer than samplesPerChan, are accepted; only too few or too short
        // fail.
        if (data == null || data.length < chanCount)
            throw new ULException(getAppContext(), ErrorInfo.BADBUFFERSIZE);
        for (int i = 0; i < chanCount; i++) {
            if (data[i] == null || data[i].length < samplesPerChan)
                throw new ULException(getAppContext(), ErrorInfo.BADBUFFERSIZE);
        }
    }

    private void check_Chan_Args(int lowChan, int highChan, AiChanMode chanMode, Range range) throws ULException {
        if (chanMode == null || !mChanModes.contains(chanMode))
            throw new ULException(getAppContext(), ErrorInfo.BADCHANMODE);
        // With 8 channels in the mode, 0..7 pass and highChan 8 gives BADADCHAN.
        if (lowChan < 0 || highChan < lowChan || highChan >= getNumChans(chanMode))
            throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);
        // ranges is null when addRange was never called for this mode.
        ArrayList<Range> ranges = mRanges.get(chanMode);
        if (range == null || ranges == null || !ranges.contains(range))
            throw new ULException(getAppContext(), ErrorInfo.BADRANGE);
    }

    /*
     * Conversions
     */

    /**
     * The calibration coefficient for the channel, or slope 1 and offset 0 when no coefficients
     * have been loaded.
     */
    private CalCoef getCalCoef(int channel, AiChanMode chanMode, Range range) throws ULException {
        // The index is fetched first, so any error from getCalCoefIndex propagates even when
        // nothing is loaded.
        int index = getCalCoefIndex(channel, chanMode, range);
        // A missing list or an index outside it gives the identity coefficient instead of an
        // exception.
        if (mCalCoefs == null || index < 0 || index >= mCalCoefs.size())
            return new CalCoef();
        return mCalCoefs.get(index);
    }

    /**
     * Calibrates a raw sample. In COUNTS the result is rounded and held to 0..2^resolution-1; in
     * VOLTS the calibrated count is scaled onto the range: count * span / 2^resolution + lower
     * limit.
     */
    double calData(int channel, AiChanMode chanMode, Range range, long rawData, AiUnit unit) throws ULException {
        CalCoef calCoef = getCalCoef(channel, chanMode, range);
        // Calibration is applied to the raw count before any unit handling, so both units see the
        // corrected value.
        double data = rawData * calCoef.slope + calCoef.offset;

        if (unit == AiUnit.COUNTS) {
            // A long shift keeps the full scale exact; 16 bits give 65535.
            long fullScale = (1L << mResolution) - 1;
            long count = Math.round(data);
            // Example: a calibrated 65535.6 rounds to 65536 and is held to 65535; -0.4 rounds to
            // 0.
            if (count > fullScale)
                count = fullScale;
            else if (count < 0)
                count = 0;
            return count;
        }

        EUScale euScale = daqDev().getEUScaling(range);
        // With resolution 16, euScale.scale 20 and euScale.offset -10, count 32768 gives 32768 *
        // 20 / 65536 - 10 = 0.
        return data * euScale.scale / (1L << mResolution) + euScale.offset;
    }

    /**
     * One coefficient per scanned channel, in scan order, that takes a raw count straight to the
     * caller's unit: the calibration (identity with NOCALIBRATEDATA), followed in VOLTS by the
     * scaling of calData.
     */
    CalCoef[] getScanCalCoefs(int lowChan, int highChan, AiChanMode chanMode, Range range,
                              EnumSet<AiScanOption> options, AiUnit unit) throws ULException {
        // The unit is checked here because check_AInScan_Args does not take it.
        if (unit == null || !mUnits.contains(unit))
            throw new ULException(getAppContext(), ErrorInfo.BADUNIT);

        boolean calibrate = !options.contains(AiScanOption.NOCALIBRATEDATA);
        // Same count check_AInScan_Args used, so the array matches the rows it checked.
        int chanCount = queueEnabled() ? queueLength() : highChan - lowChan + 1;
        CalCoef[] calCoefs = new CalCoef[chanCount];

        for (int i = 0; i < chanCount; i++) {
            int channel = lowChan + i;
            AiChanMode mode = chanMode;
            Range chanRange = range;
            // Queue entries replace the sequential channel and the shared mode and range, element
            // by element.
            if (queueEnabled()) {
                channel = mAQueue.get(i).channel;
                mode = mAQueue.get(i).mode;
                chanRange = mAQueue.get(i).range;
            }

            CalCoef calCoef = calibrate ? getCalCoef(channel, mode, chanRange) : new CalCoef();
            // A fresh object keeps the scaling below from changing the entry held in mCalCoefs.
            CalCoef scanCoef = new CalCoef();
            scanCoef.slope = calCoef.slope;
            scanCoef.offset = calCoef.offset;

            if (unit == AiUnit.VOLTS) {
                EUScale euScale = daqDev().getEUScaling(chanRange);
                // One count in volts; scale 20 at 16 bits gives about 0.000305.
                double lsb = euScale.scale / (1L << mResolution);
                scanCoef.slope = calCoef.slope * lsb;
                // Expands (raw * slope + offset) * lsb + euScale.offset into a single slope and
                // offset per channel.
                scanCoef.offset = calCoef.offset * lsb + euScale.offset;
            }
            calCoefs[i] = scanCoef;
        }
        return calCoefs;
    }

    /*
     * Queue
     */

    boolean queueEnabled() {
        // An empty list counts as no queue, matching aLoadQueue's rule that an empty array removes
        // it.
        return mAQueue != null && !mAQueue.isEmpty();
    }

    int queueLength() {
        // Returns 0 for a null queue so callers need no null check.
        return mAQueue == null ? 0 : mAQueue.size();
    }

    /*
     * Properties set by the device modules
     */

    void setScanOptions(EnumSet<AiScanOption> options) {
        // Cloned so later changes to the caller's set do not alter the declared options.
        mScanOptions = options.clone();
    }

    void hasPacer(boolean hasPacer) {
        mHasPacer = hasPacer;
    }

    void setTotalNumChans(int count) {
        mTotalNumChans = count;
    }

    void setNumChans(AiChanMode chanMode, int count) {
        mNumChans.put(chanMode, count);
    }

    int getNumChans(AiChanMode chanMode) {
        Integer count = mNumChans.get(chanMode);
        // Unset modes read as 0 rather than null.
        return count == null ? 0 : count;
    }

    void addChanType(int firstChan, int lastChan, AiChanType type) {
        for (int chan = firstChan; chan <= lastChan; chan++) {
            // Pads with null so index chan exists; addChanType(4, 7, VOLTAGE) on an empty list
            // leaves 0..3 null and 4..7 VOLTAGE.
            while (mChanTypes.size() <= chan)
                mChanTypes.add(null);
            // Overlapping calls overwrite, so the last call wins for a channel.
            mChanTypes.set(chan, type);
        }
    }

    void setMinScanRate(double rate) {
        mMinScanRate = rate;
    }

    void setMaxScanRate(double rate) {
        mMaxScanRate = rate;
    }

    /**
     * Per-channel limit; the overload below gives the total over all channels.
     */
    double getMaxScanRate() {
        return mMaxScanRate;
    }

    /**
     * The total rate over all channels that the options allow: the burst throughput for BURSTIO,
     * otherwise the throughput.
     */
    double getMaxScanRate(EnumSet<AiScanOption> options) {
        // check_AInScan_Args compares rate * chanCount with this.
        return options.contains(AiScanOption.BURSTIO) ? mMaxBurstThroughput : mMaxThroughput;
    }

    void setMaxThroughput(double rate) {
        mMaxThroughput = rate;
    }

    void setMaxBurstRate(double rate) {
        mMaxBurstRate = rate;
    }

    void setMaxBurstThroughput(double rate) {
        mMaxBurstThroughput = rate;
    }

    void setFifoSize(int size) {
        mFifoSize = size;
    }

    void setChanModes(EnumSet<AiChanMode> chanModes) {
        mChanModes = chanModes.clone();
    }

    EnumSet<AiChanMode> getChanModes() {
        // Returns a copy so callers cannot change the declared modes.
        return mChanModes.clone();
    }

    void addRange(AiChanMode chanMode, Range range) {
        ArrayList<Range> ranges = mRanges.get(chanMode);
        // A mode's list is created on its first range.
        if (ranges == null) {
            ranges = new ArrayList<>();
            mRanges.put(chanMode, ranges);
        }
        // Duplicates are skipped and the first-added order is kept.
        if (!ranges.contains(range))
            ranges.add(range);
    }

    void setUnits(EnumSet<AiUnit> units) {
        mUnits = units.clone();
    }

    void setTriggerTypes(EnumSet<TriggerType> triggerTypes) {
        mTriggerTypes = triggerTypes.clone();
    }

    EnumSet<TriggerType> getTriggerTypes() {
        return mTriggerTypes.clone();
    }

    void setMaxQueueLength(AiChanMode chanMode, int length) {
        mMaxQueueLength.put(chanMode, length);
    }

    int getMaxQueueLength(AiChanMode chanMode) {
        Integer length = mMaxQueueLength.get(chanMode);
        // Unset modes read as 0.
        return length == null ? 0 : length;
    }

    void setQueueTypes(EnumSet<AiQueueType> queueTypes) {
        mQueueTypes = queueTypes.clone();
    }

    void setChanQueueLimitations(EnumSet<AiChanQueueLimitation> limitations) {
        mChanQueueLimitations = limitations.clone();
    }
}
