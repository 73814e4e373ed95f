package com.quanotec.NChart;

import java.util.Date;

/**
 * The protocol implementation of which will provide all the necessary data for a value axis
 */
public interface NChartValueAxisDataSource {
	
	/**
	 * For date axes the axis calls minDate, maxDate and dateStep instead of min, max and step. Any
	 * method may return null.
	 */
	Number min(NChartValueAxis axis);
	
	Number max(NChartValueAxis axis);
	
	Number step(NChartValueAxis axis);
	
	String[] ticks(NChartValueAxis axis);
	
	String[] extraTicks(NChartValueAxis axis);
	
	String name(NChartValueAxis axis);
	
	Number length(NChartValueAxis axis);
	
	String doubleToString(double value, NChartValueAxis axis);
	
	String dateToString(Date date, double tickInterval, NChartValueAxis axis);
	
	Date minDate(NChartValueAxis axis);
	
	Date maxDate(NChartValueAxis axis);
	
	Number dateStep(NChartValueAxis axis);
}
