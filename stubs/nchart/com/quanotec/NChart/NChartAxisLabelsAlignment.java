// Part of the chart stand-in for the native chart library: alignment of axis labels; the ordinal is the engine's code.
package com.quanotec.NChart;

public enum NChartAxisLabelsAlignment {
    Left, Center, Right
}
