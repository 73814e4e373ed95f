package com.quanotec.NChart;

import android.util.Log;

import com.quanotec.Chart3D.Chart3DValueAxis;
import com.quanotec.NFoundation.NArray;
import com.quanotec.NFoundation.NDate;
import com.quanotec.NFoundation.NMutableArray;
import com.quanotec.NFoundation.NNumber;
import com.quanotec.NFoundation.NString;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

/**
 * Class representing a value axis
 * @see NChartValueAxisDataSource
 */
public class NChartValueAxis extends NChartAxis {
	
	/**
	 * The native axis this wrapper forwards to. Most getters read it live, so they reflect values
	 * the engine computed.
	 */
	private final Chart3DValueAxis valueAxis3D;
	/**
	 * color, font and textColor are Java-side copies set once in the constructor. Their setters
	 * update both the copy and the native axis, so the two match only when changed through this
	 * class.
	 */
	private int color;
	private NChartFont font;
	private int textColor;
	NChartLineDash m_lineDash;
	/**
	 * Mirrors the marks added to the native axis. It stays null until the first addMark, and
	 * getMarks treats null as empty.
	 */
	ArrayList<NChartValueAxisMark> marks;
	
	private final NChartAxisTick majorTicks;
	private final NChartAxisTick minorTicks;
	private final NChartAxisTick tinyTicks;
	
	private final NChartLabel caption;
	
	private NChartAxisPositionCoord positionCoordX;
	private NChartAxisPositionCoord positionCoordY;
	private NChartAxisPositionCoord positionCoordZ;
	
	/**
	 * Held weakly so the axis never keeps the delegate alive. Callers must keep their own
	 * reference to it.
	 */
	private WeakReference<NChartValueAxisDelegate> diligate;
	private WeakReference<NChartValueAxisDataSource> dataSource;
	
	/**
	 * Copies colors, font, tick and caption wrappers from the native axis once. A position coord
	 * stays null when the native axis has none for that coordinate.
	 */
	NChartValueAxis(Chart3DValueAxis valueAxis, NChart chart)
	{
		valueAxis3D = valueAxis;
		
		setChart(chart);
		
		color = NChartTypesConverter.convertColor(valueAxis.color());
		font = NChartTypesConverter.convertFont(valueAxis.font());
		textColor = NChartTypesConverter.convertColor(valueAxis.textColor());
		
		majorTicks = new NChartAxisTick(valueAxis.majorTicks());
		minorTicks = new NChartAxisTick(valueAxis.minorTicks());
		tinyTicks = new NChartAxisTick(valueAxis.tinyTicks());
		
		caption = new NChartLabel(valueAxis.caption(), chart);
		
		if(valueAxis.positionX() != null)
			positionCoordX = new NChartAxisPositionCoord(valueAxis.positionX());
		else
			positionCoordX = null;
		if(valueAxis.positionY() != null)
			positionCoordY = new NChartAxisPositionCoord(valueAxis.positionY());
		else
			positionCoordY = null;
		if(valueAxis.positionZ() != null)
			positionCoordZ = new NChartAxisPositionCoord(valueAxis.positionZ());
		else
			positionCoordZ = null;
		
		// Registers tickTapped by name as the native tap callback, so renaming it or changing its
		// parameters stops tap delivery.
		valueAxis.tickTappedCB(this, "tickTapped", true);
	}
	
	/**
	 * Does nothing once the delegate is unset or collected. A null tick text is passed on as null.
	 */
	void tickTapped(Chart3DValueAxis vAxis, NString tick, double val) {
		if (diligate != null && diligate.get() != null)
			diligate.get().tickTapped(tick != null ? tick.jString() : null, val, this);
	}

	/**
	 * Unregisters the native tap callback so no further taps reach this object.
	 */
	void cleanup() {
		if (valueAxis3D != null)
			valueAxis3D.tickTappedCB(null, null, true);
	}
	
	public NChartValueAxisKind getKind()
	{
		// Relies on NChartValueAxisKind's declaration order matching the native kind numbers;
		// reordering the enum changes the mapping.
		return NChartValueAxisKind.values()[valueAxis3D.kind()];
	}
	
	public double getMinValue()
	{
		return valueAxis3D.minValue();
	}
	
	public double getMaxValue()
	{
		return valueAxis3D.maxValue();
	}
	
	public double getStep()
	{
		return valueAxis3D.step();
	}
	
	public String[] getTicks()
	{
		return valueAxis3D.ticks();
	}
	
	public int getTickCount()
	{
		return (int)valueAxis3D.tickCount();
	}
	
	public double getLength()
	{
		return valueAxis3D.length();
	}
	
	/**
	 * On date axes, values are epoch milliseconds, e.g. 1500.7 gives 1.5 seconds past epoch, with
	 * the fraction truncated. Returns null when dates are off.
	 */
	public Date getMinDate()
	{
		if(valueAxis3D.hasDates())
			return new Date((long)valueAxis3D.minValue());
		return null;
	}
	
	public Date getMaxDate()
	{
		if(valueAxis3D.hasDates())
			return new Date((long)valueAxis3D.maxValue());
		return null;
	}
	
	/**
	 * Returns 0 instead of the numeric step when the axis does not hold dates.
	 */
	public double getDateStep()
	{
		if(valueAxis3D.hasDates())
			return valueAxis3D.step();
		return 0;
	}
	
	public boolean hasDates()
	{
		return valueAxis3D.hasDates();
	}
	
	/**
	 * Sets if it is axis of date values
	 * @param hasDates new value
	 */
	public void setHasDates(boolean hasDates)
	{
		valueAxis3D.setHasDates(hasDates);
	}
	
	public int getColor()
	{
		return color;
	}
	
	public void setColor(int newColor)
	{
		color = newColor;
		valueAxis3D.setColor(NChartTypesConverter.convertColor(newColor));
	}
	
	public NChartFont getFont()
	{
		return font;
	}
	
	public void setFont(NChartFont newFont)
	{
		font = newFont;
		valueAxis3D.setFont(NChartTypesConverter.convertFont(newFont));
	}
	
	public int getTextColor()
	{
		return textColor;
	}
	
	public void setTextColor(int newColor)
	{
		textColor = newColor;
		valueAxis3D.setTextColor(NChartTypesConverter.convertColor(newColor));
	}
	
	public boolean hasOffset()
	{
		return valueAxis3D.hasOffset();
	}
	
	/**
	 * The flag specifying if the axis should have an offset of both sides of values range.
	 * @param hasOffset new value
	 */
	public void setHasOffset(boolean hasOffset)
	{
		valueAxis3D.setHasOffset(hasOffset);
	}
	
	public float getMaxLabelLength()
	{
		return (float)valueAxis3D.maxLabelWidth();
	}
	
	public void setMaxLabelLength(float newMaxLabelWidth)
	{
		valueAxis3D.setMaxLabelWidth(newMaxLabelWidth);
	}
	
	public NChartLineBreakMode getLabelsLineBreakMode()
	{
		return NChartTypesConverter.convertLineBreakMode(valueAxis3D.labelsLineBreakMode());
	}
	
	public void setLabelsLineBreakMode(NChartLineBreakMode newMode)
	{
		valueAxis3D.setLabelsLineBreakMode(NChartTypesConverter.convertLineBreakMode(newMode));
	}
	
	public float getMinTickSpacing()
	{
		return (float)valueAxis3D.minTickSpacing();
	}
	
	public void setMinTickSpacing(float newMinTickSpacing)
	{
		valueAxis3D.setMinTickSpacing(newMinTickSpacing);
	}
	
	public float getThickness()
	{
		return (float)valueAxis3D.thickness();
	}
	
	public void setThickness(float newThickness)
	{
		valueAxis3D.setThickness(newThickness);
	}
	
	public NChartLineDash getLineDash()
	{
		return m_lineDash;
	}
	
	public void setLineDash(NChartLineDash lineDash)
	{
		m_lineDash = lineDash;
		// A null dash is passed to the native axis as null.
		valueAxis3D.setLineDash(lineDash == null ? null : lineDash.lineDash3D());
	}
	
	public NChartAxisTick getMajorTicks()
	{
		return majorTicks;
	}
	
	public NChartAxisTick getMinorTicks()
	{
		return minorTicks;
	}
	
	public NChartAxisTick getTinyTicks()
	{
		return tinyTicks;
	}
	
	public int getTinyTickIntervalsPerInterval()
	{
		return (int)valueAxis3D.tinyTickIntervalsPerInterval();
	}
	
	public void setTinyTickIntervalsPerInterval(int count)
	{
		valueAxis3D.setTinyTickIntervalsPerInterval(count);
	}
	
	public boolean isContinuous()
	{
		return valueAxis3D.isContinuous();
	}
	
	public void setContinuous(boolean isContinuous)
	{
		valueAxis3D.setIsContinuous(isContinuous);
	}
	
	public boolean isLogarithmic()
	{
		return valueAxis3D.isLogarithmic();
	}
	
	public void setLogarithmic(boolean isLogarithmic)
	{
		valueAxis3D.setIsLogarithmic(isLogarithmic);
	}
	
	public double getLogarithmBase()
	{
		return valueAxis3D.logarithmBase();
	}
	
	public void setLogarithmBase(double base)
	{
		// Zero and negative bases are rejected with a warning, and the current base is kept.
		if(base > 0)
			valueAxis3D.setLogarithmBase(base);
		else
			Log.w("QuanoTec", String.format("Logarithm base cannot be less than 0 but %f given. Changing is prevented.", base));
	}
	
	public NChartLabel getCaption()
	{
		return caption;
	}
	
	public boolean isLabelsVisible()
	{
		return valueAxis3D.labelsVisible();
	}

	public void setLabelsVisible(boolean newLabelsVisible)
	{
		valueAxis3D.setLabelsVisible(newLabelsVisible);
	}
	
	public boolean isLineVisible()
	{
		return valueAxis3D.lineVisible();
	}

	public void setLineVisible(boolean newVisible)
	{
		valueAxis3D.setLineVisible(newVisible);
	}
	
	/**
	 * The flag specifying if axis should always have the zero mark.
	 * @return current value
	 */
	public boolean isAlwaysShowZero()
	{
		return valueAxis3D.alwaysShowZero();
	}

	public void setAlwaysShowZero(boolean alwaysShowZero)
	{
		valueAxis3D.setAlwaysShowZero(alwaysShowZero);
	}
	
	public boolean isLabelsIn3D()
	{
		return valueAxis3D.labelsIn3D();
	}

	public void setLabelsIn3D(boolean labelsIn3D)
	{
		valueAxis3D.setLabelsIn3D(labelsIn3D);
	}
	
	public boolean isCaptionIn3D()
	{
		return valueAxis3D.captionIn3D();
	}

	public void setCaptionIn3D(boolean captionIn3D)
	{
		valueAxis3D.setCaptionIn3D(captionIn3D);
	}
	
	public boolean shouldBeautifyMinAndMax()
	{
		return valueAxis3D.shouldBeautifyMinAndMax();
	}

	public void setShouldBeautifyMinAndMax(boolean shouldBeautifyMinAndMax)
	{
		valueAxis3D.setShouldBeautifyMinAndMax(shouldBeautifyMinAndMax);
	}
	
	public float getLabelsAngle()
	{
		return (float)valueAxis3D.labelsAngle();
	}
	
	public void setLabelsAngle(float rad)
	{
		valueAxis3D.setLabelsAngle(rad);
	}
	
	public NChartAxisLabelsAlignment getLabelsAlignment() {

		// Same ordinal coupling as getKind, here with NChartAxisLabelsAlignment.
		return NChartAxisLabelsAlignment.values()[valueAxis3D.labelsAlignment()];
	}

	public void setLabelsAlignment(NChartAxisLabelsAlignment newAlignment) {

		// Sends the enum ordinal, so the enum order must match the native alignment codes.
		valueAxis3D.setLabelsAlignment(newAlignment.ordinal());
	}
	
	/**
	 * Getter of {@link NChartValueAxis#dataSource} field
	 * @return The data source object
	 */
	public NChartValueAxisDataSource getDataSource()
	{
		// Returns null both before any data source is set and after it has been collected.
		return dataSource == null ? null : dataSource.get();
	}
	
	/**
	 * Setter of the {@link NChartValueAxis#dataSource} field
	 * @param newDataSource The object reference to be a data source for this axis.
	 * A weak reference will be stored. The owner of the data source object should somehow store the reference
	 * to it or it can be deleted as not referenced and you will get {@code getDataSource} method returning {@code null}.
	 */
	public void setDataSource(NChartValueAxisDataSource newDataSource)
	{
		// Passing null stores an empty reference, which behaves the same as having no data source.
		dataSource = new WeakReference<NChartValueAxisDataSource>(newDataSource);
	}
	
	/**
	 * Getter of {@link NChartValueAxis#diligate} field
	 * @return The delegate object
	 */
	public NChartValueAxisDelegate getDelegate()
	{
		return diligate == null ? null : diligate.get();
	}
	
	/**
	 * Setter of the {@link NChartValueAxis#diligate} field
	 * @param newDelegate The object reference to be a delegate for this axis.
	 * A weak reference will be stored. The owner of the delegate object should somehow store the reference
	 * to it or it can be deleted as not referenced and you will get {@code getDelegate} method returning {@code null}
	 */
	public void setDelegate(NChartValueAxisDelegate newDelegate)
	{
		diligate = new WeakReference<NChartValueAxisDelegate>(newDelegate);
	}	
	
	public void zoomToRegion(float startValue, float endValue, float duration, float delay)
	{
		valueAxis3D.zoomToRegion(startValue, endValue, duration, delay);
	}
	
	public void zoomToRegion(Date startDate, Date endDate, float duration, float delay)
	{
		// Dates go in as epoch milliseconds, the same unit used for date-axis values.
		valueAxis3D.zoomToRegion(startDate.getTime(), endDate.getTime(), duration, delay);
	}
	@Override
	public boolean isVisible() {
		
		return valueAxis3D.visible();
	}

	@Override
	public void setVisible(boolean value) {
		
		valueAxis3D.setVisible(value);
	}
	
	/**
	 * Returns a new array each time, so changing it does not affect the axis.
	 */
	public NChartValueAxisMark[] getMarks()
	{
		if(marks == null)
			return new NChartValueAxisMark[0];
		return marks.toArray(new NChartValueAxisMark[marks.size()]);
	}
	
	/**
	 * Null marks are ignored. Adding the same mark twice keeps two entries in the Java list.
	 */
	public void addMark(NChartValueAxisMark mark)
	{
		if(mark != null)
		{
			if(marks == null)
				marks = new ArrayList<NChartValueAxisMark>();
			marks.add(mark);
			valueAxis3D.addMark(mark.getValueAxisMark3D());
		}
	}
	
	/**
	 * Removes only the first matching list entry. Before any mark is added, this skips the native
	 * axis too.
	 */
	public void removeMark(NChartValueAxisMark mark)
	{
		if(mark != null && marks != null)
		{
			marks.remove(mark);
			valueAxis3D.removeMark(mark.getValueAxisMark3D());
		}
	}
	
	/**
	 * Removes all marks added before.
	 */
	public void removeAllMarks()
	{
		if(marks != null)
			marks.clear();
		// The native axis is cleared even when no mark was added through this class.
		valueAxis3D.removeAllMarks();
	}
	
	public void calcOptimalMinTickSpacing()
	{
		valueAxis3D.calcOptimalMinTickSpacing();
	}

	/**
	 * @param durationS Animation duration.
	 * @param timeShiftS Animation delay.
	 */
	public void fitZoomByMinTickSpacing(float durationS, float timeShiftS)
	{
		valueAxis3D.fitZoomByMinTickSpacing(durationS, timeShiftS);
	}

	/**
	 * Flag showing whether zoom is automatically fitted by the minimal tick spacing.
	 */
	public boolean shouldAutoFitZoomByMinTickSpacing()
	{
		return valueAxis3D.shouldAutoFitZoomByMinTickSpacing();
	}

	public void setShouldAutoFitZoomByMinTickSpacing(boolean newValue)
	{
		valueAxis3D.setShouldAutoFitZoomByMinTickSpacing(newValue);
	}

	/**
	 * Returns the relative position of the axis on X.
	 */
	public NChartAxisPositionCoord getPositionX()
	{
		return positionCoordX;
	}
	
	/**
	 * Returns the relative position of the axis on Y.
	 */
	public NChartAxisPositionCoord getPositionY()
	{
		return positionCoordY;
	}
	
	/**
	 * Returns the relative position of the axis on Z.
	 */
	public NChartAxisPositionCoord getPositionZ()
	{
		return positionCoordZ;
	}
	
	/**
	 * Flag showing whether the axis is flipped 
	 */
	public boolean isFlipped()
	{
		return valueAxis3D.isFlipped();
	}
	
	/**
	 * Sets flipped axis
	 * @param isFlipped new value
	 */
	public void setFlipped(boolean isFlipped)
	{
		valueAxis3D.setIsFlipped(isFlipped);
	}
	
	/**
	 * Returns null when there is no data source or it returns null. For date axes the value comes
	 * from minDate as epoch milliseconds, otherwise from min as a double.
	 */
	NNumber getMinFromDataSource()
	{
		NNumber result = null;
		Number num;
		Date date;
		if(dataSource == null || dataSource.get() == null)
			return null;
		if(!valueAxis3D.hasDates())
		{
			num = (Number)dataSource.get().min(this);
			if(num != null)
				result = NNumber.numberWithDouble(num.doubleValue());
		}
		else
		{
			date = (Date)dataSource.get().minDate(this);
			if(date != null)
				result = NNumber.numberWithInt64(date.getTime());
		}
		return result;
	}
	
	/**
	 * Same rules as getMinFromDataSource, using max and maxDate.
	 */
	NNumber getMaxFromDataSource()
	{
		NNumber result = null;
		Number num;
		Date date;
		if(dataSource == null || dataSource.get() == null)
			return null;
		if(!valueAxis3D.hasDates())
		{
			num = (Number)dataSource.get().max(this);
			if(num != null)
				result = NNumber.numberWithDouble(num.doubleValue());
		}
		else
		{
			date = (Date)dataSource.get().maxDate(this);
			if(date != null)
				result = NNumber.numberWithInt64(date.getTime());
		}
		return result;
	}
	
	/**
	 * Unlike min and max, the date step comes back as a plain Number and is wrapped as a double.
	 */
	NNumber getStepFromDataSource()
	{
		NNumber result = null;
		Number num;
		if(dataSource == null || dataSource.get() == null)
			return null;
		if(valueAxis3D.hasDates())
			num = (Number)dataSource.get().dateStep(this);
		else
			num = (Number)dataSource.get().step(this);
		if(num != null)
			result = NNumber.numberWithDouble(num.doubleValue());
		return result;
	}
	
	/**
	 * Null entries are dropped, so the result can be shorter than the input. A null array yields
	 * null, and an empty one yields an empty array.
	 */
	NArray convertTicks(String[] ticks)
	{
		if(ticks == null)
			return null;
		NMutableArray result = NMutableArray.mutableArray();
		for(String tick: ticks)
			if(tick != null)
				result.addObject(NString.stringWithJString(tick));
		return result;
	}
	
	NArray getTicksFromDataSource()
	{
		String[] ticks = null;
		if(dataSource != null && dataSource.get() != null)
			ticks = dataSource.get().ticks(this);
		return convertTicks(ticks);
	}
	
	NArray getExtraTicksFromDataSource()
	{
		String[] extraTicks = null;
		if(dataSource != null && dataSource.get() != null)
			extraTicks = dataSource.get().extraTicks(this);
		return convertTicks(extraTicks);
	}
	
	NString getNameFromDataSource()
	{
		NString result = null;
		String name = null;
		if(dataSource != null && dataSource.get() != null)
			name = dataSource.get().name(this);
		if(name != null)
			result = NString.stringWithJString(name);
		return result;
	}
	
	NNumber getLengthFromDataSource()
	{
		NNumber result = null;
		Number length = null;
		if(dataSource != null && dataSource.get() != null)
			length = dataSource.get().length(this);
		if(length != null)
			result = NNumber.numberWithFloat(length.floatValue());
		return result;
	}
	
	NString getDoubleToString(double value)
	{
		String result = null; 
		if(dataSource != null && dataSource.get() != null)
			result = dataSource.get().doubleToString(value, this);
		// When there is no data source, or it returns null, null is handed to
		// NString.stringWithJString.
		return NString.stringWithJString(result);
	}
	
	NString getDateToString(NDate date, double tickInterval)
	{
		String result = null;
		// The value is taken as milliseconds since epoch, as Date(long) expects, and any fraction
		// is truncated.
		Date d = new Date((long)date.diffTimeIntervalSince1970());
		if(dataSource != null && dataSource.get() != null)
			result = dataSource.get().dateToString(d, tickInterval, this);
		return NString.stringWithJString(result);
	}

	/**
	 * Return visible range of axis. If hasDates flag in axis is set,
	 * then range will contain dates otherwise double values. 
	 */
	public NChartValueAxisRange visibleRange()
	{
		// The native range holds min at index 0 and max at index 1. For date axes both are epoch
		// milliseconds.
		NArray range = valueAxis3D.visibleValuesRangeDroid();
		double min = ((NNumber)range.objectAtIndex(0)).doubleValue();
		double max = ((NNumber)range.objectAtIndex(1)).doubleValue();
		if(valueAxis3D.hasDates())
			return new NChartValueAxisRange(new Date((long)min), new Date((long)max));
		return new NChartValueAxisRange(min, max);
	}

	/**
	 * Getter of the referenceValueInZero property
	 * @return flag showing whether reference value will be put in zero
	 */
	public boolean getReferenceValueInZero()
	{
		return valueAxis3D.referenceValueInZero();
	}
	
	/**
	 * Setter of the referenceValueInZero property
	 * @param referenceValueInZero new value
	 */
	public void setReferenceValueInZero(boolean referenceValueInZero)
	{
		valueAxis3D.setReferenceValueInZero(referenceValueInZero);
	}

	/**
	 * Getter of the isCaptionReversed property
	 * @return flag showing whether caption will be reversed
	 */
	public boolean isCaptionReversed()
	{
		return valueAxis3D.isCaptionReversed();
	}

	/**
	 * Setter of the isCaptionReversed property
	 * @param isCaptionReversed new value
	 */
	public void setCaptionReversed(boolean isCaptionReversed)
	{
		valueAxis3D.setIsCaptionReversed(isCaptionReversed);
	}
}
