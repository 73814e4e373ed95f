/*
 * Wraps a Chart3DValueAxisMark so that a label-style mark can sit on a value axis;
 * NChartValueAxis.addMark and removeMark pass the object from getValueAxisMark3D to the native
 * axis. createInternals(NObject) binds the native object, copies its background, border color,
 * font, text color and text into the inherited cached fields, and wraps its tick. Setters for
 * those cached properties update the cache first and then push the converted cached value to the
 * native object. Other properties are read and written directly on the native object.
 */
package com.quanotec.NChart;

import com.quanotec.Chart3D.Chart3DValueAxisMark;
import com.quanotec.NFoundation.NObject;
import com.quanotec.NFoundation.NString;

/**
 * A subclass of a {@link NChartLabel} class that has all the same properties 
 * and capable of being used as a mark on value axes
 * @see NChartLabel
 * @see NChartValueAxis
 */
public class NChartValueAxisMark extends NChartLabel {
/**
 * The tick on an axis, associated with this mark 
 */
	NChartAxisTick m_tick;
	public NChartValueAxisMark() {
		super();
	}
	
	/**
	 * Casts the inherited object3D, so it throws ClassCastException if the bound object is not a
	 * Chart3DValueAxisMark.
	 */
	Chart3DValueAxisMark getValueAxisMark3D()
	{
		return (Chart3DValueAxisMark)object3D;
	}
	
	NChartValueAxisMark(NObject object3D, NChart chart)
	{
		super(object3D, chart);
	}
	
	/**
	 * Creates a new native mark and sends it through the same binding path that is used when
	 * wrapping an existing one.
	 */
	@Override
	void createInternals()
	{
		Chart3DValueAxisMark mark = new Chart3DValueAxisMark();
		createInternals(mark);
	}
	
	@Override
	void createInternals(NObject object3D)
	{
		// Must run first, because getValueAxisMark3D on the next line reads the object assigned
		// here.
		assignObject3D(object3D);
		
		Chart3DValueAxisMark mark = getValueAxisMark3D();
		
		assignBackground(NChart.createBrushForBrush3D(mark.background()));
		assignBorderColor(NChartTypesConverter.convertColor(mark.borderColor()));
		assignFont(NChartTypesConverter.convertFont(mark.font()));
		assignTextColor(NChartTypesConverter.convertColor(mark.textColor()));
		assignText(NChartTypesConverter.convertStringNullProof(mark.text()));
		
		// The tick wrapper is built once here, and tick() returns this same instance.
		m_tick = new NChartAxisTick(mark.tick());
	}
	
	public NChartAxisTick tick()
	{
		return m_tick;
	}
	
	public double getValue()
	{
		return getValueAxisMark3D().value();
	}
	
	public void setValue(double value)
	{
		getValueAxisMark3D().setValue(value);
	}
	
	@Override
	public boolean isVisible()
	{
		return getValueAxisMark3D().visible();
	}

	@Override
	public void setVisible(boolean value)
	{
		getValueAxisMark3D().setVisible(value);
	}
	
	@Override
	public void setBackground(NChartBrush newBackground)
	{
		assignBackground(newBackground);
		// Reads the field back rather than the argument, so the native mark gets whatever
		// assignBackground stored; a null brush clears it.
		getValueAxisMark3D().setBackground(background == null ? null : background.getBrush3D());
	}
	
	@Override
	public void setBorderColor(int newBorderColor)
	{
		assignBorderColor(newBorderColor);
		getValueAxisMark3D().setBorderColor(NChartTypesConverter.convertColor(borderColor));
	}
	
	@Override
	public float getBorderRadius()
	{
		return (float)getValueAxisMark3D().borderRadius();
	}
	
	@Override
	public void setBorderRadius(float newBorderRadius)
	{
		getValueAxisMark3D().setBorderRadius(newBorderRadius);
	}
	
	@Override
	public float getBorderThickness()
	{
		return (float)getValueAxisMark3D().borderThickness();
	}
	
	@Override
	public void setBorderThickness(float newBorderThickness)
	{
		getValueAxisMark3D().setBorderThickness(newBorderThickness);
	}
	
	@Override
	public NChartMargin getMargin()
	{
		return NChartTypesConverter.convertMargin(getValueAxisMark3D().margin());
	}
	
	@Override
	public void setMargin(NChartMargin newMargin)
	{
		// Arguments go in the order left, right, bottom, top; a null margin throws
		// NullPointerException.
		getValueAxisMark3D().setMarginDouble(newMargin.left, newMargin.right, newMargin.bottom, newMargin.top);
	}
	
	@Override
	public NChartMargin getPadding()
	{
		return NChartTypesConverter.convertMargin(getValueAxisMark3D().padding());
	}
	
	@Override
	public void setPadding(NChartMargin newPadding)
	{
		getValueAxisMark3D().setPaddingDouble(newPadding.left, newPadding.right, newPadding.bottom, newPadding.top);
	}
	
	@Override
	public float getOpacity()
	{
		return (float)getValueAxisMark3D().opacity();
	}
	
	@Override
	public void setOpacity(float newOpacity)
	{
		getValueAxisMark3D().setOpacity(newOpacity);
	}
	
	@Override
	public void setFont(NChartFont newFont)
	{
		assignFont(newFont);
		getValueAxisMark3D().setFont(NChartTypesConverter.convertFont(font));
	}

	@Override
	public void setTextColor(int newColor)
	{
		assignTextColor(newColor);
		getValueAxisMark3D().setTextColor(NChartTypesConverter.convertColor(textColor));
	}
	
	@Override
	public void setText(String newText)
	{
		assignText(newText);
		getValueAxisMark3D().setText(NString.stringWithJString(text));
	}
	
	@Override
	public NChartLineBreakMode getTextWrapping()
	{
		// Maps the native integer by enum ordinal, so the declaration order of NChartLineBreakMode
		// must match the native codes; an out-of-range value throws
		// ArrayIndexOutOfBoundsException.
		return NChartLineBreakMode.values()[getValueAxisMark3D().textWrapping()];
	}
	
	@Override
	public void setTextWrapping(NChartLineBreakMode newMode)
	{
		getValueAxisMark3D().setTextWrapping(newMode.ordinal());
	}
	
	@Override
	public float getMaxWidth()
	{
		return (float)getValueAxisMark3D().maxWidth();
	}
	
	@Override
	public void setMaxWidth(float maxW)
	{
		getValueAxisMark3D().setMaxWidth(maxW);
	}

}
