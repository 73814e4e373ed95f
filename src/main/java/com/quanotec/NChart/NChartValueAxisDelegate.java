package com.quanotec.NChart;

/**
 * The protocol implementation of which will provide an interface
 * for handling tap events
 */
public interface NChartValueAxisDelegate {
	/**
	 * Called when a tick on an axis is tapped 
	 * @param tick text of the tapped tick
	 * @param tickValue value of the tapped tick in terms of the coordinate system
	 * @param valueAxis axis containing the tapped tick
	 */
	void tickTapped(String tick, double tickValue, NChartValueAxis valueAxis);
}
