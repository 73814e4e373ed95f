package com.quanotec.NChart;

/**
 * NChartZoomMode enumerates all possible types of zoom.
 *
 */
public enum NChartZoomMode
{
	/**
	 * Zoom gesture disabled.
	 */
	None,

	/**
	 * Proportional zoom mode enabled.
	 *
	 * In this mode chart scales vertically and horizontally at the same time.
	 */
	Proportional,

	/**
	 * Directional zoom mode enabled.
	 *
	 * In this mode chart scales in pinch direction: vertical, horizontal or proportional.
	 */
	Directional
}
