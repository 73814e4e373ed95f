// Part of the chart stand-in for the native chart library: the engine side of a value axis; keeps its settings and the data it pulls.
package com.quanotec.Chart3D;

import com.quanotec.NChart.NChartLineDash;
import com.quanotec.NChart.NChartValueAxis;
import com.quanotec.NChart.NChartValueAxisDataSource;
import com.quanotec.NFoundation.NArray;
import com.quanotec.NFoundation.NMutableArray;
import com.quanotec.NFoundation.NNumber;
import com.quanotec.NFoundation.NObject;
import com.quanotec.NGraphics.NColor;
import com.quanotec.NGraphics.NFont;

import java.util.ArrayList;
import java.util.Date;

/**
 * Keeps an axis' settings in plain fields with getters and setters, and pull() copies range, step,
 * length, ticks and name from the NChartValueAxis data source. With hasDates set, min and max come
 * from the source's dates as epoch milliseconds and step from dateStep. A null min or max falls
 * back to dataMin or dataMax, and a null step or length becomes 0. Null tick entries are dropped,
 * but a null tick array stays null. tickCount counts the given ticks, or else computes floor((max
 * - min) / step) + 1: 0..10 with step 2.5 gives 5. It gives 0 when step is not positive or max <
 * min. zoomToRegion ignores duration and delay and only stores the bounds, which
 * visibleValuesRangeDroid returns; before any zoom it returns min and max. The spacing and
 * zoom-fit methods do nothing, marks and the tick-tap target are only stored, and caption and
 * positions are null.
 */
public class Chart3DValueAxis {
    private final int m_kind;
    private final Chart3DAxisTick m_major = new Chart3DAxisTick(), m_minor = new Chart3DAxisTick(), m_tiny = new Chart3DAxisTick();
    private final ArrayList<Chart3DValueAxisMark> m_marks = new ArrayList<>();
    private NColor m_color = new NColor(0xFF000000), m_textColor = new NColor(0xFF000000);
    private NFont m_font = new NFont(12);
    private NChartLineDash m_lineDash;
    private Object m_tapTarget;
    private String m_tapMethod;
    // pulled from the data source by pull()
    private double m_min, m_max, m_step, m_length;
    private String[] m_ticks, m_extraTicks;
    private String m_name;
    private double m_zoomStart = Double.NaN, m_zoomEnd = Double.NaN;
    private boolean m_hasDates, m_hasOffset = true, m_continuous, m_logarithmic, m_labelsVisible = true, m_lineVisible = true,
            m_alwaysShowZero, m_labelsIn3D, m_captionIn3D, m_beautify = true, m_visible = true, m_autoFitZoom,
            m_flipped, m_referenceValueInZero, m_captionReversed;
    private double m_maxLabelWidth, m_minTickSpacing, m_thickness = 1, m_logBase = 10, m_labelsAngle;
    private int m_lineBreakMode, m_tinyTicksPerInterval, m_labelsAlignment;

    /** kind: the NChartValueAxisKind ordinal (X 0, Y 2, Z 4, Azimuth 6, Radius 7). */
    public Chart3DValueAxis(int kind) { m_kind = kind; }

    /**
     * Reads range, ticks and name straight from the axis' data source, as the engine does on updateData. A null min or max
     * falls back to the range of the plotted data (dataMin, dataMax); null tick entries are dropped.
     */
    public void pull(NChartValueAxis axis, double dataMin, double dataMax) {
        NChartValueAxisDataSource ds = axis.getDataSource();
        if (ds == null)
            return;
        Number min = m_hasDates ? time(ds.minDate(axis)) : ds.min(axis), max = m_hasDates ? time(ds.maxDate(axis)) : ds.max(axis);
        Number step = m_hasDates ? ds.dateStep(axis) : ds.step(axis), length = ds.length(axis);
        m_min = min != null ? min.doubleValue() : dataMin;
        m_max = max != null ? max.doubleValue() : dataMax;
        m_step = step != null ? step.doubleValue() : 0;
        m_length = length != null ? length.doubleValue() : 0;
        m_ticks = nonNull(ds.ticks(axis));
        m_extraTicks = nonNull(ds.extraTicks(axis));
        m_name = ds.name(axis);
    }

    private static Number time(Date d) { return d == null ? null : d.getTime(); }

    private static String[] nonNull(String[] a) {
        if (a == null)
            return null;
        ArrayList<String> kept = new ArrayList<>();
        for (String s : a)
            if (s != null)
                kept.add(s);
        return kept.toArray(new String[0]);
    }

    public String[] ticks() { return m_ticks; }
    public String[] extraTicks() { return m_extraTicks; }
    public String name() { return m_name; }

    public int kind() { return m_kind; }
    public double minValue() { return m_min; }
    public double maxValue() { return m_max; }
    public double step() { return m_step; }
    public double length() { return m_length; }

    /** Given ticks are counted as they are; else one tick per step across the range. */
    public long tickCount() {
        if (m_ticks != null)
            return m_ticks.length;
        return m_step > 0 && m_max >= m_min ? (long) Math.floor((m_max - m_min) / m_step) + 1 : 0;
    }

    public NColor color() { return m_color; }
    public void setColor(NColor c) { m_color = c; }
    public NFont font() { return m_font; }
    public void setFont(NFont f) { m_font = f; }
    public NColor textColor() { return m_textColor; }
    public void setTextColor(NColor c) { m_textColor = c; }

    public Chart3DAxisTick majorTicks() { return m_major; }
    public Chart3DAxisTick minorTicks() { return m_minor; }
    public Chart3DAxisTick tinyTicks() { return m_tiny; }
    public NObject caption() { return null; } // no engine-side caption object: the NChartLabel keeps the caption
    public NObject positionX() { return null; } // null: the axis sits at its default place
    public NObject positionY() { return null; }
    public NObject positionZ() { return null; }

    public void tickTappedCB(Object target, String method, boolean ignored) { m_tapTarget = target; m_tapMethod = method; }

    public boolean hasDates() { return m_hasDates; }
    public void setHasDates(boolean v) { m_hasDates = v; }
    public boolean hasOffset() { return m_hasOffset; }
    public void setHasOffset(boolean v) { m_hasOffset = v; }
    public double maxLabelWidth() { return m_maxLabelWidth; }
    public void setMaxLabelWidth(float v) { m_maxLabelWidth = v; }
    public int labelsLineBreakMode() { return m_lineBreakMode; }
    public void setLabelsLineBreakMode(int v) { m_lineBreakMode = v; }
    public double minTickSpacing() { return m_minTickSpacing; }
    public void setMinTickSpacing(float v) { m_minTickSpacing = v; }
    public double thickness() { return m_thickness; }
    public void setThickness(float v) { m_thickness = v; }
    public void setLineDash(NChartLineDash dash) { m_lineDash = dash; }
    public long tinyTickIntervalsPerInterval() { return m_tinyTicksPerInterval; }
    public void setTinyTickIntervalsPerInterval(int v) { m_tinyTicksPerInterval = v; }
    public boolean isContinuous() { return m_continuous; }
    public void setIsContinuous(boolean v) { m_continuous = v; }
    public boolean isLogarithmic() { return m_logarithmic; }
    public void setIsLogarithmic(boolean v) { m_logarithmic = v; }
    public double logarithmBase() { return m_logBase; }
    public void setLogarithmBase(double v) { m_logBase = v; }
    public boolean labelsVisible() { return m_labelsVisible; }
    public void setLabelsVisible(boolean v) { m_labelsVisible = v; }
    public boolean lineVisible() { return m_lineVisible; }
    public void setLineVisible(boolean v) { m_lineVisible = v; }
    public boolean alwaysShowZero() { return m_alwaysShowZero; }
    public void setAlwaysShowZero(boolean v) { m_alwaysShowZero = v; }
    public boolean labelsIn3D() { return m_labelsIn3D; }
    public void setLabelsIn3D(boolean v) { m_labelsIn3D = v; }
    public boolean captionIn3D() { return m_captionIn3D; }
    public void setCaptionIn3D(boolean v) { m_captionIn3D = v; }
    public boolean shouldBeautifyMinAndMax() { return m_beautify; }
    public void setShouldBeautifyMinAndMax(boolean v) { m_beautify = v; }
    public double labelsAngle() { return m_labelsAngle; }
    public void setLabelsAngle(float v) { m_labelsAngle = v; }
    public int labelsAlignment() { return m_labelsAlignment; }
    public void setLabelsAlignment(int v) { m_labelsAlignment = v; }
    public boolean visible() { return m_visible; }
    public void setVisible(boolean v) { m_visible = v; }
    public boolean shouldAutoFitZoomByMinTickSpacing() { return m_autoFitZoom; }
    public void setShouldAutoFitZoomByMinTickSpacing(boolean v) { m_autoFitZoom = v; }
    public boolean isFlipped() { return m_flipped; }
    public void setIsFlipped(boolean v) { m_flipped = v; }
    public boolean referenceValueInZero() { return m_referenceValueInZero; }
    public void setReferenceValueInZero(boolean v) { m_referenceValueInZero = v; }
    public boolean isCaptionReversed() { return m_captionReversed; }
    public void setIsCaptionReversed(boolean v) { m_captionReversed = v; }

    public void addMark(Chart3DValueAxisMark mark) { m_marks.add(mark); }
    public void removeMark(Chart3DValueAxisMark mark) { m_marks.remove(mark); }
    public void removeAllMarks() { m_marks.clear(); }

    // Spacing and zoom fitting measure drawn labels; with nothing drawn there is nothing to fit.
    public void calcOptimalMinTickSpacing() {}
    public void fitZoomByMinTickSpacing(float duration, float delay) {}

    /** Zooms at once (no animation) to [start, end]. */
    public void zoomToRegion(double start, double end, float duration, float delay) { m_zoomStart = start; m_zoomEnd = end; }

    /** The zoomed region if any, else the whole range, as two NNumbers (min, max). */
    public NArray visibleValuesRangeDroid() {
        boolean zoomed = !Double.isNaN(m_zoomStart);
        NMutableArray range = NMutableArray.mutableArray();
        range.addObject(NNumber.numberWithDouble(zoomed ? m_zoomStart : m_min));
        range.addObject(NNumber.numberWithDouble(zoomed ? m_zoomEnd : m_max));
        return range;
    }
}
