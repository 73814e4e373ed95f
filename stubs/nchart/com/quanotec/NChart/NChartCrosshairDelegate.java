// Part of the chart stand-in for the native chart library: told when the user drags a crosshair.
package com.quanotec.NChart;

public interface NChartCrosshairDelegate {
    void DidBeginMoving(NChartCrosshair crosshair);
    void DidMove(NChartCrosshair crosshair);
    void DidEndMoving(NChartCrosshair crosshair);
}
