// Part of the chart stand-in for the native chart library: marker for objects driven by a time axis.
package com.quanotec.NWidgets;

public interface MWTimeAxisDrivenDelegate {
}
