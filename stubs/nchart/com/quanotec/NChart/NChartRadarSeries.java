// Part of the chart stand-in for the native chart library: a radar (polar) series.
package com.quanotec.NChart;

public class NChartRadarSeries extends NChartSeries {
}
