// Part of the chart stand-in for the native chart library: a tooltip label (of a crosshair hair); keeps its looks and text in NChartLabel.
package com.quanotec.NChart;

public class NChartTooltip extends NChartLabel {
}
