/*
 * Keeps the analog output capabilities of one device, checks requests against them and turns
 * caller values into DAC counts. Device modules fill the private fields through the setters, then
 * their aOut and aOutScan overrides use the check methods and conversions. calData handles one
 * value and getScanCalCoefs gives a per-channel slope and offset for scans; both rely on
 * getCalCoef, which only asks getCalCoefIndex when coefficients exist and outputCalEnabled is
 * true. Triggers share the analog input module's retrigger count through getRetrigCount.
 */
package com.ixronix.ul;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;

/**
 * Analog output subsystem: the properties a device module declares, the argument checks and the
 * conversion of the caller's values to DAC counts. The device modules supply the I/O.
 */
abstract class Ao_Module extends IO_Module {

    /**
     * Coefficients indexed by getCalCoefIndex; null means none loaded.
     */
    ArrayList<CalCoef> mCalCoefs = null;

    private final AoDevice mAoDevice;

    /**
     * Declared options; DEFAULTIO is accepted without being listed.
     */
    private EnumSet<AoScanOption> mScanOptions = EnumSet.noneOf(AoScanOption.class);
    private boolean mHasPacer;
    private int mTotalNumChans;
    private final ArrayList<AoChanType> mChanTypes = new ArrayList<>();
    private double mMinScanRate;
    private double mMaxScanRate;
    private double mMaxThroughput;
    private int mFifoSize;
    /**
     * One list of ranges for all output channels, unlike the per-mode ranges of analog input.
     */
    private final ArrayList<Range> mRanges = new ArrayList<>();
    private EnumSet<AoUnit> mUnits = EnumSet.noneOf(AoUnit.class);
    private EnumSet<TriggerType> mTriggerTypes = EnumSet.noneOf(TriggerType.class);

    /**
     * The wrapper is created once, so getDev always returns the same AoDevice.
     */
    Ao_Module(DaqDevice daqDevice) {
        super(daqDevice);
        mAoDevice = new AoDevice(this);
    }

    AoDevice getDev() {
        return mAoDevice;
    }

    /*
     * Operations. A device module overrides the ones its device supports.
     */

    void aOut(int channel, Range range, AoUnit unit, double dataValue) throws ULException {
        // Default for devices without this operation; a device module overrides it.
        throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
    }

    double aOutScan(int lowChan, int highChan, Range range, int samplesPerChan, double rate,
                    EnumSet<AoScanOption> options, AoUnit unit, double[][] data) throws ULException {
        throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
    }

    abstract Status getStatus() throws ULException;

    void stopBackground() throws ULException {
        // Base stop only marks the module idle.
        setScanState(0);
    }

    void setTrigger(int trigChan, TriggerType type, double lowThreshold, double highThreshold,
                    ThresholdUnit unit, long retriggerCount) throws ULException {
        throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
    }

    /**
     * Only reached from getCalCoef after it finds coefficients loaded and calibration on.
     */
    int getCalCoefIndex(int channel, Range range) throws ULException {
        throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
    }

    /**
     * Subclasses read coefficients into mCalCoefs.
     */
    abstract void loadDacCoefficients() throws ULException;

    void calibrate() throws ULException {
        throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
    }

    Date getCalDate() throws ULException {
        throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
    }

    void enableAlarm(int channel, AlarmType alarmType, AoAlarmSettings settings) throws ULException {
        throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
    }

    void disableAlarm(int channel, AlarmType alarmType) throws ULException {
        throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
    }

    AoAlarmSettings getAlarmSettings(int channel, AlarmType alarmType) throws ULException {
        throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
    }

    boolean isAlarmEnabled(int channel, AlarmType alarmType) throws ULException {
        throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
    }

    /**
     * Output scans use the trigger of the analog input subsystem, so they also take its
     * retrigger count.
     */
    int getRetrigCount() {
        // Without an analog input module the count is 0.
        Ai_Module aiModule = daqDev().getAiModule();
        return aiModule == null ? 0 : aiModule.mRetrigCount;
    }

    /*
     * Argument checks
     */

    private void check_Chan_Args(int lowChan, int highChan, Range range) throws ULException {
        // mTotalNumChans is the bound; with 2 channels only 0 and 1 pass.
        if (lowChan < 0 || highChan < lowChan || highChan >= mTotalNumChans)
            throw new ULException(getAppContext(), ErrorInfo.BADDACHAN);
        // With no range added, every range fails.
        if (range == null || !mRanges.contains(range))
            throw new ULException(getAppContext(), ErrorInfo.BADRANGE);
    }

    /**
     * The value must lie in the range (VOLTS) or in 0..2^resolution-1 (COUNTS).
     */
    void check_AOut_Args(int channel, Range range, AoUnit unit, double value) throws ULException {
        check_Chan_Args(channel, channel, range);
        if (unit == null || !mUnits.contains(unit))
            throw new ULException(getAppContext(), ErrorInfo.BADUNIT);
        // VOLTS compares against the range's limits; COUNTS against 0..full scale, e.g. 0..65535
        // at 16 bits, so 65535.5 fails.
        boolean inRange = (unit == AoUnit.VOLTS)
                ? value >= range.getMinValue() && value <= range.getMaxValue()
                : value >= 0 && value <= getFullScale();
        if (!inRange)
            throw new ULException(getAppContext(), ErrorInfo.BADARG);
    }

    void check_AOutScan_Args(int lowChan, int highChan, Range range, int samplesPerChan, double rate,
                             EnumSet<AoScanOption> options, AoUnit unit, double[][] data) throws ULException {
        // A null set is rejected before the loop would touch it.
        if (options == null)
            throw new ULException(getAppContext(), ErrorInfo.BADOPTION);
        for (AoScanOption option : options) {
            if (option != AoScanOption.DEFAULTIO && !mScanOptions.contains(option))
                throw new ULException(getAppContext(), ErrorInfo.BADOPTION);
        }
        // Unlike the input check there is no queue, so the channel span and range are always
        // checked.
        check_Chan_Args(lowChan, highChan, range);
        if (unit == null || !mUnits.contains(unit))
            throw new ULException(getAppContext(), ErrorInfo.BADUNIT);
        if (samplesPerChan <= 0)
            throw new ULException(getAppContext(), ErrorInfo.BADCOUNT);
        int chanCount = highChan - lowChan + 1;
        // The external clock skips the rate check. Example: 2 channels at 30000 with throughput
        // 50000 gives 60000 > 50000, so BADRATE.
        if (!options.contains(AoScanOption.EXTCLOCK)
                && (rate <= 0 || rate < mMinScanRate || rate > mMaxScanRate || rate * chanCount > mMaxThroughput))
            throw new ULException(getAppContext(), ErrorInfo.BADRATE);
        // Extra rows or longer rows are accepted.
        if (data == null || data.length < chanCount)
            throw new ULException(getAppContext(), ErrorInfo.BADBUFFERSIZE);
        for (int i = 0; i < chanCount; i++) {
            if (data[i] == null || data[i].length < samplesPerChan)
                throw new ULException(getAppContext(), ErrorInfo.BADBUFFERSIZE);
        }
    }

    void check_GetCalCoefIndex_Args(int channel, Range range) throws ULException {
        check_Chan_Args(channel, channel, range);
    }

    void check_GetAlarmSettings_Args(int channel, AlarmType alarmType) throws ULException {
        // Channel only; no range is needed to read alarm settings.
        if (channel < 0 || channel >= mTotalNumChans)
            throw new ULException(getAppContext(), ErrorInfo.BADDACHAN);
        if (alarmType == null)
            throw new ULException(getAppContext(), ErrorInfo.BADALARMTYPE);
    }

    /**
     * Both alarm outputs must lie in the range.
     */
    void check_EnableAlarm_Args(int channel, AlarmType alarmType, AoAlarmSettings settings, Range range)
            throws ULException {
        check_GetAlarmSettings_Args(channel, alarmType);
        // A null settings object fails first without reading range; otherwise range must not be
        // null, since its limits are read.
        if (settings == null
                || settings.normalStateOutput < range.getMinValue() || settings.normalStateOutput > range.getMaxValue()
                || settings.alarmStateOutput < range.getMinValue() || settings.alarmStateOutput > range.getMaxValue())
            throw new ULException(getAppContext(), ErrorInfo.BADARG);
    }

    /*
     * Conversions
     */

    private long getFullScale() {
        // Largest DAC count: 65535 at 16 bits.
        return (1L << mResolution) - 1;
    }

    /**
     * Volts to counts: (value - lower limit) * 2^resolution / span, held to the full scale.
     */
    double fromEngUnits(double value, Range range) {
        // Range 0..10 at 16 bits: 5 V gives 5 * 65536 / 10 = 32768.
        double counts = (value - range.getMinValue()) * (1L << mResolution) / (range.getMaxValue() - range.getMinValue());
        // Clamped but not rounded; 10 V gives 65536, held to 65535, and fractions remain for
        // calData to round.
        return Math.max(0, Math.min(getFullScale(), counts));
    }

    /**
     * Counts to volts: count * span / 2^resolution + lower limit.
     */
    double toEngUnits(long counts, Range range) {
        // Inverse scaling: count 32768 on 0..10 at 16 bits gives 5 V.
        return counts * (range.getMaxValue() - range.getMinValue()) / (1L << mResolution) + range.getMinValue();
    }

    /**
     * The calibration for the channel: slope 1 and offset 0 when the device has none, none are
     * loaded, or calibration is switched off.
     */
    CalCoef getCalCoef(int channel, Range range) throws ULException {
        // Checked before getCalCoefIndex, so an uncalibrated device never reaches that call.
        if (mCalCoefCount == 0 || mCalCoefs == null || !outputCalEnabled())
            return new CalCoef();
        int index = getCalCoefIndex(channel, range);
        // An index outside the loaded list gives identity instead of an exception.
        if (index < 0 || index >= mCalCoefs.size())
            return new CalCoef();
        return mCalCoefs.get(index);
    }

    /** Whether output values are calibrated; a module may switch that off while calibrating. */
    boolean outputCalEnabled() {
        // Modules override this to output raw counts during calibration.
        return true;
    }

    /**
     * The DAC count for a value: volts are turned into counts, then calibrated, rounded and held
     * to the full scale.
     */
    double calData(int channel, Range range, double value, AoUnit unit) throws ULException {
        double counts = (unit == AoUnit.VOLTS) ? fromEngUnits(value, range) : value;
        CalCoef calCoef = getCalCoef(channel, range);
        // Example: 5 V on 0..10 at 16 bits is 32768; slope 1.001 and offset -2 give 32798.768,
        // rounded to 32799.
        long count = Math.round(counts * calCoef.slope + calCoef.offset);
        // Clamping after rounding keeps the result inside 0..full scale even with a large offset.
        return Math.max(0, Math.min(getFullScale(), count));
    }

    /**
     * One coefficient per channel that takes the caller's value straight to a count (the
     * transfer adds 0.5 and clamps): the calibration (identity with NOCALIBRATEDATA), after the
     * volts-to-counts scaling in VOLTS.
     */
    CalCoef[] getScanCalCoefs(int lowChan, int highChan, Range range, EnumSet<AoScanOption> options, AoUnit unit)
            throws ULException {
        boolean calibrate = !options.contains(AoScanOption.NOCALIBRATEDATA);
        CalCoef[] calCoefs = new CalCoef[highChan - lowChan + 1];
        for (int chan = lowChan; chan <= highChan; chan++) {
            // NOCALIBRATEDATA replaces the calibration with identity but keeps the unit scaling.
            CalCoef calCoef = calibrate ? getCalCoef(chan, range) : new CalCoef();
            CalCoef scanCoef = new CalCoef();
            scanCoef.slope = calCoef.slope;
            scanCoef.offset = calCoef.offset;
            if (unit == AoUnit.VOLTS) {
                // Counts per volt: -10..10 at 16 bits gives 65536 / 20 = 3276.8.
                double countsPerVolt = (1L << mResolution) / (range.getMaxValue() - range.getMinValue());
                scanCoef.slope = calCoef.slope * countsPerVolt;
                // Folds (v - min) * countsPerVolt * slope + offset into one slope and offset; with
                // identity calibration on -10..10, 0 V maps to 32768.
                scanCoef.offset = calCoef.offset - calCoef.slope * countsPerVolt * range.getMinValue();
            }
            // Array index is the offset from lowChan, so element 0 is lowChan.
            calCoefs[chan - lowChan] = scanCoef;
        }
        return calCoefs;
    }

    /*
     * Properties set by the device modules
     */

    void setScanOptions(EnumSet<AoScanOption> options) {
        // Cloned so later changes to the caller's set do not affect the declaration.
        mScanOptions = options.clone();
    }

    void hasPacer(boolean hasPacer) {
        mHasPacer = hasPacer;
    }

    void setTotalNumChans(int count) {
        mTotalNumChans = count;
    }

    int getTotalNumChans() {
        return mTotalNumChans;
    }

    void addChanType(int firstChan, int lastChan, AoChanType type) {
        for (int chan = firstChan; chan <= lastChan; chan++) {
            // Pads with null so index chan exists; later calls overwrite overlapping channels.
            while (mChanTypes.size() <= chan)
                mChanTypes.add(null);
            mChanTypes.set(chan, type);
        }
    }

    void setMinScanRate(double rate) {
        mMinScanRate = rate;
    }

    void setMaxScanRate(double rate) {
        mMaxScanRate = rate;
    }

    void setMaxThroughput(double rate) {
        mMaxThroughput = rate;
    }

    void setFifoSize(int size) {
        mFifoSize = size;
    }

    void addRange(Range range) {
        // Duplicates are skipped, keeping the first-added order.
        if (!mRanges.contains(range))
            mRanges.add(range);
    }

    void setUnits(EnumSet<AoUnit> units) {
        mUnits = units.clone();
    }

    void setTriggerTypes(EnumSet<TriggerType> triggerTypes) {
        mTriggerTypes = triggerTypes.clone();
    }
}
