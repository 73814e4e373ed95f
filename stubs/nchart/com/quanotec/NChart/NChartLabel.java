// Part of the chart stand-in for the native chart library: a text label; this base keeps every property on the Java side, subclasses mirror them to an engine object.
package com.quanotec.NChart;

import com.quanotec.NFoundation.NObject;

/**
 * Keeps every label property in plain fields. Background, border colour, font, text colour and
 * text are set through package-private assign methods that subclasses can override, while the
 * other setters write their fields directly. Here createInternals() does nothing, and the
 * engine-object constructor only stores the object and ignores the chart.
 */
public class NChartLabel {
    NObject object3D;
    NChartBrush background;
    int borderColor;
    NChartFont font;
    int textColor;
    String text;
    private boolean m_visible = true;
    private float m_borderRadius, m_borderThickness, m_opacity = 1, m_maxWidth;
    private NChartMargin m_margin = new NChartMargin(0, 0, 0, 0), m_padding = new NChartMargin(0, 0, 0, 0);
    private NChartLineBreakMode m_textWrapping = NChartLineBreakMode.WordWrap;

    public NChartLabel() { createInternals(); }

    NChartLabel(NObject object3D, NChart chart) { createInternals(object3D); }

    /** Hooks for subclasses backed by an engine object; this base has none to make. */
    void createInternals() {}
    void createInternals(NObject object3D) { assignObject3D(object3D); }

    void assignObject3D(NObject object3D) { this.object3D = object3D; }
    void assignBackground(NChartBrush background) { this.background = background; }
    void assignBorderColor(int color) { borderColor = color; }
    void assignFont(NChartFont font) { this.font = font; }
    void assignTextColor(int color) { textColor = color; }
    void assignText(String text) { this.text = text; }

    public boolean isVisible() { return m_visible; }
    public void setVisible(boolean visible) { m_visible = visible; }
    public NChartBrush getBackground() { return background; }
    public void setBackground(NChartBrush background) { assignBackground(background); }
    public void setBorderColor(int color) { assignBorderColor(color); }
    public float getBorderRadius() { return m_borderRadius; }
    public void setBorderRadius(float radius) { m_borderRadius = radius; }
    public float getBorderThickness() { return m_borderThickness; }
    public void setBorderThickness(float thickness) { m_borderThickness = thickness; }
    public NChartMargin getMargin() { return m_margin; }
    public void setMargin(NChartMargin margin) { m_margin = margin; }
    public NChartMargin getPadding() { return m_padding; }
    public void setPadding(NChartMargin padding) { m_padding = padding; }
    public float getOpacity() { return m_opacity; }
    public void setOpacity(float opacity) { m_opacity = opacity; }
    public void setFont(NChartFont font) { assignFont(font); }
    public void setTextColor(int color) { assignTextColor(color); }
    public void setText(String text) { assignText(text); }
    public String getText() { return text; }
    public NChartLineBreakMode getTextWrapping() { return m_textWrapping; }
    public void setTextWrapping(NChartLineBreakMode mode) { m_textWrapping = mode; }
    public float getMaxWidth() { return m_maxWidth; }
    public void setMaxWidth(float width) { m_maxWidth = width; }
}
