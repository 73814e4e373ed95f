/*
 * Tick shapes; NChartTimeAxis maps ordinals to native values, so order matters.
 */
package com.quanotec.NChart;

public enum NChartTimeAxisTickShape {
    Line,
    Triangle;
}
