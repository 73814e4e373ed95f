/*
 * Holds either a numeric range or a date range, depending on which constructor is used;
 * NChartValueAxis.visibleRange picks the date form when the axis has dates. The unused pair keeps
 * its defaults, 0.0 or null.
 */
package com.quanotec.NChart;

import java.util.Date;

public class NChartValueAxisRange {

	private double fromValue;
	private double toValue;
	private Date fromDate;
	private Date toDate;

	public NChartValueAxisRange(double fromValue, double toValue)
	{
		this.fromValue = fromValue;
		this.toValue = toValue;
	}

	public NChartValueAxisRange(Date fromDate, Date toDate)
	{
		this.fromDate = fromDate;
		this.toDate = toDate;
	}

	public double getFromValue()
	{
		return fromValue;
	}

	public double getToValue()
	{
		return toValue;
	}

	public Date getFromDate()
	{
		return fromDate;
	}

	public Date getToDate()
	{
		return toDate;
	}
}
