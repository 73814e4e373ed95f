// Part of the chart stand-in for the native chart library: how a label's text wraps; the ordinal is the engine's code.
package com.quanotec.NChart;

public enum NChartLineBreakMode {
    WordWrap, CharWrap, Clip, TruncateHead, TruncateTail, TruncateMiddle
}
