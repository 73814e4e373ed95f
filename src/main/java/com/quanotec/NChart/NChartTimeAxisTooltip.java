/*
 * Exposes a native tooltip widget through the NChartLabel API. createInternals builds or adopts
 * the native tooltip and copies its background, border colour, font, text colour and text into the
 * inherited fields; the matching setters update those fields through assign methods and then push
 * the stored value to the native side, keeping both in step. Radius, thickness, margins, padding,
 * opacity, wrapping and maximum width are not cached and pass straight through.
 */
package com.quanotec.NChart;

import com.quanotec.NFoundation.NObject;
import com.quanotec.NFoundation.NString;
import com.quanotec.NWidgets.NWTooltip;

public class NChartTimeAxisTooltip extends NChartLabel {
    /**
     * Casts the inherited object3D, so it throws ClassCastException if that object is not an
     * NWTooltip.
     */
    NWTooltip getTooltip3D() {
        return (NWTooltip)object3D;
    }

    public NChartTimeAxisTooltip() {
        
    }

    NChartTimeAxisTooltip(NObject object, NChart enclosingChart) {
        super(object, enclosingChart);
    }
    
    @Override
    void createInternals() {
        // Builds a fresh native tooltip and hands it to the adopting overload, so both paths read
        // defaults the same way.
        NWTooltip tooltip = new NWTooltip();
        createInternals(tooltip);
    }

    @Override
    void createInternals(NObject object) {
        // Must come first because every following read goes through getTooltip3D.
        assignObject3D(object);
        
        NWTooltip tooltip = getTooltip3D();
        assignBackground(NChart.createBrushForBrush3D(tooltip.background()));
        assignBorderColor(NChartTypesConverter.convertColor(tooltip.borderColor()));
        assignFont(NChartTypesConverter.convertFont(tooltip.font()));
        assignTextColor(NChartTypesConverter.convertColor(tooltip.textColor()));
        assignText(NChartTypesConverter.convertStringNullProof(tooltip.text()));
    }

    public boolean isVisible() {
        return getTooltip3D().visible();
    }

    public void setVisible(boolean new_value) {
        getTooltip3D().setVisible(new_value);
    }

    @Override
    public void setBackground(NChartBrush c) {
        assignBackground(c);
        // Pushes the stored field rather than the argument, so the native side gets whatever
        // assignBackground kept; a null background clears the native one.
        getTooltip3D().setBackground(background == null ? null : background.getBrush3D());
    }
    
    @Override
    public void setBorderColor(int c) {
        assignBorderColor(c);
        getTooltip3D().setBorderColor(NChartTypesConverter.convertColor(borderColor));
    }

    public float getBorderRadius() {
        return getTooltip3D().borderRadius();
    }

    public void setBorderRadius(float new_value) {
        getTooltip3D().setBorderRadius(new_value);
    }

    public float getBorderThickness() {
        return getTooltip3D().borderThickness();
    }

    public void setBorderThickness(float new_value) {
        getTooltip3D().setBorderThickness(new_value);
    }

    public NChartMargin getMargin() {
        return NChartTypesConverter.convertMargin(getTooltip3D().margin());
    }

    public void setMargin(NChartMargin new_value) {
        // The native setter takes left, right, bottom, top.
        getTooltip3D().setMarginDouble(new_value.left, new_value.right, new_value.bottom, new_value.top);
    }

    public NChartMargin getPadding() {
        return NChartTypesConverter.convertMargin(getTooltip3D().padding());
    }

    public void setPadding(NChartMargin new_value) {
        getTooltip3D().setPaddingDouble(new_value.left, new_value.right, new_value.bottom, new_value.top);
    }

    public float getOpacity() {
        return getTooltip3D().opacity();
    }

    public void setOpacity(float new_value) {
        getTooltip3D().setOpacity(new_value);
    }

    @Override
    public void setFont(NChartFont f) {
        assignFont(f);
        getTooltip3D().setFont(NChartTypesConverter.convertFont(font));
    }

    @Override
    public void setTextColor(int c) {
        assignTextColor(c);
        getTooltip3D().setTextColor(NChartTypesConverter.convertColor(textColor));
    }

    @Override
    public void setText(String text) {
        assignText(text);
        getTooltip3D().setText(NString.stringWithJString(this.text));
    }
    
    @Override
    public NChartLineBreakMode getTextWrapping() {
        // The native int indexes NChartLineBreakMode.values(), so the enum order must match the
        // native numbering.
        return NChartLineBreakMode.values()[getTooltip3D().textWrapping()];
    }

    @Override
    public void setTextWrapping(NChartLineBreakMode new_value) {
        getTooltip3D().setTextWrapping(new_value.ordinal());
    }

    @Override
    public float getMaxWidth() {
        return getTooltip3D().maxWidth();
    }

    @Override
    public void setMaxWidth(float new_value) {
        getTooltip3D().setMaxWidth(new_value);
    }
}
