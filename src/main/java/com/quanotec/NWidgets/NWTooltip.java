package com.quanotec.NWidgets;

import com.quanotec.NFoundation.NDictionary;
import com.quanotec.NFoundation.NMutableDictionary;
import com.quanotec.NFoundation.NObject;
import com.quanotec.NFoundation.NObjectNonExistent;
import com.quanotec.NFoundation.NSize;
import com.quanotec.NFoundation.NString;
import com.quanotec.NGraphics.GL.NGLLayer;
import com.quanotec.NGraphics.GL.NGLMargin;
import com.quanotec.NGraphics.NColor;
import com.quanotec.NGraphics.NFont;

/**
 * Java handle for a native tooltip layer. Several properties come in a plain and a Nonatomic form.
 * Per the comments here, the Nonatomic ones (redrawNonatomic, setArrowOrientationNonatomic,
 * setTextNonatomic, contentSizeNonatomic) are meant for nonatomic mode. Margin and padding are
 * written as four doubles in left, up, right, down order but read back as one NGLMargin.
 */
public class NWTooltip extends NGLLayer
{			
	/**
	 * @hide
	 */		
	public native void setChartSettingsDelegate(MWChartSettingsDelegate chartSettingsDelegate);	
	/**
	 * @hide
	 */	
	public native MWChartSettingsDelegate delegateChartSettings();	
	/**
	 * Use this method to force redraw tooltip.
	 * Should be called in nonatomic mode only.
	 */	
	public native void redrawNonatomic();	
	/**
	 * Anchor object. Could be a instance of NGLObject
	 */
	public native void setAnchor(NObject anchor);
	/**
	 * Anchor object. Could be a instance of NGLObject
	 */
	public native NObject anchor();	
	/**
	 * Default arrow orientation.
	 */	
	public	native void setDefaultArrowOrientation(int defaultArrowOrientation);
	/**
	 * Default arrow orientation.
	 */	
	public	native int defaultArrowOrientation();
	/**
	 * Arrow orientation.
	 */	
	public	native void setArrowOrientation(int arrowOrientation);
	/**
	 * Arrow orienation.
	 */	
	public	native int arrowOrientation();	
	/**
	 * Arrow orientation in nonatomic mode.
	 */
	public	native void setArrowOrientationNonatomic(int arrowOrientation);
	/**
	 *  Automatically updated non-atomicly after setting new anchor
	 */
	public	native int arrowOrientationNonatomic();
	/**
	 * Read-only: there is no setter for the nonatomic default orientation.
	 */
	public	native int defaultArrowOrientationNonatomic();		
	/**
	 * Margin from layer to anchor.
	 */	
	public	native void setMarginDouble(double left, double up, double right, double down);	
	/**
	 * Margin from layer to anchor.
	 */	
	public	native NGLMargin margin();
	/**
	 * Padding.
	 */	
	public	native void setPaddingDouble(double left, double up, double right, double down);
	/**
	 * Padding.
	 */	
	public	native NGLMargin padding();	
	/**
	 * Background image.
	 */
	public	native void setBackground(NWBrush brush);
	/**
	 * Background image.
	 */	
	public	native NWBrush background();	
	/**
	 * Tooltip's text
	 */	
	public	native void setText(NString text);
	/**
	 * Tooltip's text color
	 */	
	public	native void setTextColor(NColor textColor);
	/**
	 * NColor of border
	 */	
	public	native void setBorderColor(NColor borderColor);
	/**
	 * Thickness of border
	 */	
	public	native void setBorderThickness(float borderThickness);
	/**
	 * Radius of border
	 */	
	public	native void setBorderRadius(float borderRadius);
	/**
	 * Tooltip's opacity
	 */
	public	native void setOpacity(float opacity);

	/**
	 * Font style
	 */
	public native NFont font();
	
	/**
	 * Font style
	 */
	public native void setFont(NFont font);	
	/**
	 * Currently set text
	 */
	public	native NString text();
	/**
	 * Color of text
	 */	
	public	native NColor textColor();
	/**
	 * Color of border
	 */	
	public	native NColor borderColor();
	/**
	 * Thickness of border
	 */	
	public	native float borderThickness();
	/**
	 * Radius of border
	 */	
	public	native float borderRadius();	
	/**
	 * Opacity
	 */
	public	native float opacity();
	/**
	 * These methods are callable in nonatomic mode
	 */	
	public	native void setTextNonatomic(NString text);
	/**
	 * Automatically updated non-atomicly after text
	 */		
	public	native NString textNonatomic();
	/**
	 * Automatically updated non-atomicly after setting property
	 */		
	@Override
	public	native void setVisible(boolean visible);
	/**
	 * Automatically updated non-atomicly after setting property
	 */		
	@Override
	public	native boolean visible();
	/**
	 * Automatically updated non-atomicly
	 */		
	public	native NGLMargin marginNonatomic();

	/**
	* Text alignment and wrapping.
	*/
	public	native void setTextAlignment(int alignment);
	/**
	 * Getter for the int set by setTextAlignment. Wrapping below is another int code with its own
	 * setter and getter.
	 */
	public	native int textAlignment();
	public	native void setTextWrapping(int wrapping);
	public	native int textWrapping();

	
	/**
	 * Returns actual tooltip's size. Calculated automatically 
	 */		
	public	native NSize contentSize();		
	/**
	 * Returns actual tooltip's size for the given text.
	 */		
	public	native NSize contentSize(NString text);
	
	/**
	 * Returns actual tooltip's size (must be called in nonatomic mode)
	 */	
	public	native NSize contentSizeNonatomic();
	/**
	 * Maximal tooltip's width.
	 */	
	public	native void setMaxWidth(float maxWidth);
	/**
	 * Maximal tooltip's width.
	 */	
	public	native float maxWidth();
	
	/**
	 * Same pattern as the time axis: the base gets null, then ctor0 runs. The NObjectNonExistent
	 * constructor skips ctor0.
	 */
	public	NWTooltip()
	{
		super(null);
		this.ctor0();
	}
	
	public NWTooltip(NObjectNonExistent non_existent)
	{
		super(non_existent);
	}	

	/**
	 * Private; only the no-argument constructor calls it.
	 */
	private native void ctor0();
	public native void serializeToDict(NMutableDictionary dict);
	public native void deserializeFromDict(NDictionary dict);	
}
