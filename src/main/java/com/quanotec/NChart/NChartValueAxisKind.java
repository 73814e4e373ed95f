package com.quanotec.NChart;

/**
 * Kinds of the value axes
 */
public enum NChartValueAxisKind {
	/**
	 * The axis on x
	 */
	X,
	/**
	 * Second x axis
	 */
	SX,
	/**
	 * Order matters: NChartValueAxis.getKind indexes this enum by the native kind number.
	 */
	Y,
	SY,
	/**
	 * The axis on z
	 */
	Z,
	SZ,
	/**
	 * The axis of the polar chart displaying the angle of the point.
	 */
	Azimuth,
	/**
	 * The axis of the polar chart displaying the distance of the point from the center.
	 */
	Radius
}
