/*
 * Supplies timestamp strings that NChartTimeAxis converts into a native string array.
 */
package com.quanotec.NChart;

public interface NChartTimeAxisDataSource {
    String [] timestamps(NChartTimeAxis sender);
}
