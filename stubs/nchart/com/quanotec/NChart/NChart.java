// Part of the chart stand-in for the native chart library: a chart that keeps its series and axes and pulls their data on updateData(); it draws nothing.
package com.quanotec.NChart;

import com.quanotec.Chart3D.Chart3D;
import com.quanotec.Chart3D.Chart3DValueAxis;
import com.quanotec.NWidgets.NWBrush;

import java.util.ArrayList;

public class NChart {
    // Axes in pull order: cartesian X, Y, Z, polar radius; their kind ordinals and the point coordinate (x 0, y 1, z 2) each spans.
    private static final int[] AXIS_KINDS = {0, 2, 4, 7}, AXIS_COORDS = {0, 1, 2, 1};
    private final Chart3D m_chart3D;
    private final Chart3DValueAxis[] m_axes3D = new Chart3DValueAxis[AXIS_KINDS.length];
    private final NChartValueAxis[] m_axes = new NChartValueAxis[AXIS_KINDS.length];
    private final NChartCartesianSystem m_cartesian;
    private final NChartPolarSystem m_polar;
    private final ArrayList<NChartSeries> m_series = new ArrayList<>();
    private String m_licenseKey;
    private boolean m_antialias, m_drawIn3D;
    private NChartZoomMode m_zoomMode = NChartZoomMode.Proportional;
    private int m_userInteractionMode = 0x7F; // every pan and zoom bit
    private float m_maxZoom;

    /** Loads nothing: there is no native renderer. Natives of the present classes are left to the host (Robolectric instruments com.quanotec). */
    public static void initNativeLibrary() {}

    NChart(Chart3D chart3D) {
        m_chart3D = chart3D;
        for (int i = 0; i < AXIS_KINDS.length; i++) {
            m_axes3D[i] = new Chart3DValueAxis(AXIS_KINDS[i]);
            m_axes[i] = new NChartValueAxis(m_axes3D[i], this);
        }
        m_cartesian = new NChartCartesianSystem(m_axes[0], m_axes[1], m_axes[2]);
        m_polar = new NChartPolarSystem(m_axes[3]);
    }

    Chart3D getChart3D() { return m_chart3D; }

    void cleanup() {
        for (NChartValueAxis axis : m_axes)
            axis.cleanup();
    }

    static NChartBrush createBrushForBrush3D(NWBrush brush3D) {
        if (brush3D == null)
            return null;
        NChartBrush brush = new NChartSolidColorBrush(brush3D.color());
        brush.setOpacity(brush3D.opacity());
        return brush;
    }

    public void setLicenseKey(String key) { m_licenseKey = key; }
    public NChartCartesianSystem getCartesianSystem() { return m_cartesian; }
    public NChartPolarSystem getPolarSystem() { return m_polar; }
    public void setShouldAntialias(boolean antialias) { m_antialias = antialias; }
    public void setZoomMode(NChartZoomMode mode) { m_zoomMode = mode; }
    public int getUserInteractionMode() { return m_userInteractionMode; }
    public void setUserInteractionMode(int mode) { m_userInteractionMode = mode; }
    /** Pinches are always turned into the zoom directions the interaction mode allows. */
    public boolean shouldConvertZoomToAllowed() { return true; }
    public boolean isDrawIn3D() { return m_drawIn3D; }
    public void setDrawIn3D(boolean drawIn3D) { m_drawIn3D = drawIn3D; }
    public void setMaxZoom(float maxZoom) { m_maxZoom = maxZoom; }

    public void addSeries(NChartSeries series) { m_series.add(series); }
    public NChartSeries[] getSeries() { return m_series.toArray(new NChartSeries[0]); }

    /** The engine-side axis of one of this chart's axes (its pulled ticks and name), or null. */
    public Chart3DValueAxis getAxis3D(NChartValueAxis axis) {
        for (int i = 0; i < m_axes.length; i++)
            if (m_axes[i] == axis)
                return m_axes3D[i];
        return null;
    }

    public void relayout() {} // nothing is laid out: the stand-in draws nothing

    /**
     * Pulls all data synchronously: points() then extraPoints() of each series once, in the order added (null arrays and
     * entries skipped), then range, ticks and name of each axis that has a data source. An axis whose source gives no
     * min or max takes that end from the points.
     */
    public void updateData() {
        double[] lo = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
        double[] hi = {Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
        for (NChartSeries series : m_series) {
            NChartSeriesDataSource ds = series.getDataSource();
            ArrayList<NChartPoint> kept = new ArrayList<>();
            if (ds != null) {
                keep(ds.points(series), kept);
                keep(ds.extraPoints(series), kept);
            }
            series.points = kept.toArray(new NChartPoint[0]);
            for (NChartPoint p : kept) {
                NChartPointState s = p.getState();
                if (s == null)
                    continue;
                double[] v = {s.getX(), s.getY(), s.getZ()};
                for (int c = 0; c < 3; c++) {
                    lo[c] = Math.min(lo[c], v[c]);
                    hi[c] = Math.max(hi[c], v[c]);
                }
            }
        }
        for (int i = 0; i < m_axes.length; i++) {
            int c = AXIS_COORDS[i];
            boolean any = lo[c] <= hi[c];
            m_axes3D[i].pull(m_axes[i], any ? lo[c] : 0, any ? hi[c] : 0);
        }
    }

    private static void keep(NChartPoint[] points, ArrayList<NChartPoint> kept) {
        if (points != null)
            for (NChartPoint p : points)
                if (p != null)
                    kept.add(p);
    }
}
