// Part of the chart stand-in for the native chart library: the grid lines of one axis drawn along another.
package com.quanotec.NChart;

public class NChartGrid {
    boolean visible = true;

    public void setVisible(boolean visible) { this.visible = visible; }
}
