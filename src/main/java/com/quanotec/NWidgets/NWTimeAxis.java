package com.quanotec.NWidgets;

import com.quanotec.NFoundation.NDictionary;
import com.quanotec.NFoundation.NMutableDictionary;
import com.quanotec.NFoundation.NObjectNonExistent;
import com.quanotec.NFoundation.NSize;
import com.quanotec.NGraphics.GL.NGLHiLevelEvent;
import com.quanotec.NGraphics.NBitmap;
import com.quanotec.NGraphics.NColor;
import com.quanotec.NGraphics.NFont;

/**
 * Java handle for a native time axis widget; apart from the constructors, every member is a native
 * method. The int constants are the codes taken by the int setters: labels position, labels
 * layout, animation type and tick shape. The animation codes follow name order, not speed (Fast 0,
 * Fastest 1, None 2, Normal 3, Slow 4, Slowest 5), so comparing them numerically says nothing
 * about how fast an animation runs.
 */
public class NWTimeAxis extends NWPlaced
{		
	/**
	 * Defines driven axis labels position relative to driven axis graph.
	 */	
	public final static int LabelsAbove = 0;
	
	/**
	 * Defines driven axis labels position relative to driven axis graph.
	 */	
	public final static int LabelsBeneath = 1;
	
	/**
	 * Defines driven axis labels layout.
	 */	
	public final static int ShowAllLabels = 0;
	
	/**
	 * Defines driven axis labels layout.
	 */	
	public final static int ShowFirstLastLabelsOnly = 1;
	
	/**
	 *  Defines driven axis animation types.
	 */	
	public final static int AnimateTypeFast = 0;
	
	/**
	 *  Defines driven axis animation types.
	 */	
	public final static int AnimateTypeFastest = 1;
	
	/**
	 *  Defines driven axis animation types.
	 */	
	public final static int AnimateTypeNone = 2;
	
	/**
	 *  Defines driven axis animation types.
	 */	
	public final static int AnimateTypeNormal = 3;
	
	/**
	 *  Defines driven axis animation types.
	 */	
	public final static int AnimateTypeSlow = 4;

	/**
	 *  Defines driven axis animation types.
	 */	
	public final static int AnimateTypeSlowest = 5;

	/**
	 * Defines driven axis tick shape.
	 */	
	public final static int TickShapeLine = 0;

	/**
	 * Defines driven axis tick shape.
	 */	
	public final static int TickShapeTriangle = 1;

	/**
	 * @hide
	 */
	public native void setDelegates(MWChartSettingsDelegate delegateChartSettings,
            MWTimeAxisDrivenDelegate timeAxisDrivenDelegate);
	
    /**
     * Gets the time axis delegate
     */
	public native MWTimeAxisDrivenDelegate delegateTimeAxis();
	
	/**
	 * Stops prev. play action and starts it from the beginning.
	 */
	public native void startPlaying();
	
	/**
	 * Stops playing.
	 */
	public native void stopPlaying();
 
	/**
	 * Go to first tick.
	 */
	public native void goToFirstTick();
	
	/**
	 * Go to last tick.
	 */
	public native void goToLastTick();
	
	/**
	 * Go to next tick.
	 */
	public native void goToNextTick();	
	
	/**
	 * Go to previous tick.
	 */
	public native void goToPreviousTick();
	
	/**
	 * Defines time axis labels color.
	 */
	public native void setLabelsColor(NColor labelsColor);
	
	/**
	 * Defines time axis labels color.
	 */
	public native NColor labelsColor();
	
	/**
	 * Defines time axis labels distance from axis.
	 */
	public native void setLabelsOffset(float labelsOffset);
	
	/**
	 * Defines time axis labels distance from axis.
	 */
	public native float labelsOffset();
	
	/**
	 * Defines time axis labels position relative to driven axis graph.
	 */
	public native void setLabelsPosition(int labelsPosition);
	
	/**
	 * Defines time axis labels position relative to driven axis graph.
	 */
	public native int labelsPosition();
	
	/**
	 * Defines time axis labels layout.
	 */
	public native void setLabelsLayout(int labelsLayout);
	
	/**
	 * Defines time axis labels layout.
	 */
	public native int labelsLayout();

	/**
	 * Defines time axis font.
	 */
	public native void setFont(NFont font);
	
	/**
	 * Defines time axis font.
	 */
	public native NFont font();
	
	/**
	 * Defines time axis tooltip.
	 */
	public native void setTooltip(NWTooltip tooltip);

	/**
	 * Defines time axis tooltip.
	 */
	public native NWTooltip tooltip();
	
	/**
	 * Defines minimal tick spacing.
	 */
	public native void setMinTickSpacing(float minTickSpacing);

	/**
	 * Defines minimal tick spacing.
	 */
	public native float minTickSpacing();	
	
	
	/**
	 * Defines whether the tooltip is hidden automatically.
	 */
	public native void setAutohideTooltip(boolean autohideTooltip);

    /**
	 * Defines whether the tooltip is hidden automatically.
	 */
	public native boolean autohideTooltip();
	
	/**
	 * Defines animation time.
	 */
	public native float animationTime();
	
	/**
	 * Defines time interval to wait before change tick in auto play mode.
	 */
	public native int delayTime();
	
	/** 
	 * Defines time interval to wait before change tick in auto play mode.
	 */
	public native void setDelayTime(int delayTime);
	
	/**
	 * Defines animation time.
	 */
	public native void setAnimationTime(float animationTime);
	
	
	/**
	 * Defines tick color.
	 */	
	public native void setTickColor(NColor tickColor);	
	
	/**
	 * Defines tick color.
	 */	
	public native NColor tickColor();
	
	/**
	 * Defines tick shape.
	 */	
	public native void setTickShape(int tickShape);
	
	/**
	 * Defines tick shape.
	 */	
	public native int tickShape();

	/**
	 * Defines tick size.
	 */	
	public native void setTickSize(NSize tickSize);
	
	/**
	 * Defines tick size.
	 */	
	public native NSize tickSize();
	
	/**
	 * Defines tick offset.
	 */	
	public native void setTickOffset(float tickOffset);	
	
	/**
	 * Defines tick offset.
	 */	
	public native float tickOffset();
	
	/**
	 * Defines how labels will appears on timeline.
	 */	
	public native void setPlayTimelineStepByStep(boolean playTimelineStepByStep);	

	/**
	 * Defines how labels will appears on timeline.
	 */	
	public native boolean playTimelineStepByStep();
	
	
	/**
	 * Defines delta value of number of tick for forward/backward jumps
	 */	
	public native void setJumpTime(int jumpTime);	
	
	/**
	 * Defines delta value of number of tick for forward/backward jumps
	 */	
	public native int jumpTime();
	
	/**
	 * Defines buttons texture 
	 */
	public native void setBitmaps(NBitmap begin_button_normal,
            NBitmap begin_button_pressed,
            NBitmap end_button_normal,
            NBitmap end_button_pressed,
            NBitmap play_button_normal,
            NBitmap play_button_pressed,
            NBitmap forward_button_normal,
            NBitmap forward_button_pressed,
            NBitmap backward_button_normal,
            NBitmap backward_button_pressed);
	
	/**
	 * Each button takes a normal and a pressed bitmap. setBitmaps covers begin, end, play, forward
	 * and backward but has no pause pair, so the pause images can only be given through
	 * setPauseButtonBitmaps.
	 */
	public native void setBeginButtonBitmaps(NBitmap beginButtonNormal,
            NBitmap beginButtonPressed);
	public native void setEndButtonBitmaps(NBitmap endButtonNormal,
            NBitmap endButtonPressed);
	public native void setPlayButtonBitmaps(NBitmap playButtonNormal,
            NBitmap playButtonPressed);
	public native void setPauseButtonBitmaps(NBitmap pauseButtonNormal,
            NBitmap pauseButtonPressed);
	
    /**
     * Sets handler bitmap
     */	
	public native void setHandlerBitmap(NBitmap handlerBitmap);
	
	/**
	 * Defines timeline bar texture.
	 */
	public native void setBarBitmapWithTexCoord(NBitmap barTextureBitmap,
            float minTexCoordX,
            float minTexCoordY,
            float maxTexCoordX,
            float maxTexCoordY);

	/**
	 * Gets minimal tick index.
	 */
	public native int minIndex();
	
	/**  
	 * Gets maximal tick index.  
	 */
	public native int maxIndex();
	
	/**  
	 * Gets index of current tick.  
	 */
	public native int currentIndex();
	
	/**  
	 * Sets index of current tick.  
	 */
	public native void setCurrentIndex(int currentIndex);

	/**
	 * Gets axis' layer height.
	 */	
	public native float height();
	
	/**
	 * Gets axis' layer minimal width.
	 */		
	public native float minimalWidth();	
	
	/**
	 * @hidden
	 */	
	@Override
	public native void serializeToDict(NMutableDictionary dict);

	/**
	 * @hidden
	 */	
	@Override
	public native void deserializeFromDict(NDictionary dict);
	
	/**
	 * Creates new Timeline Axis object.
	 */
	public NWTimeAxis()
	{
		// Java requires the super call first, so ctor0 always runs after the base constructor has
		// finished with null. This constructor is the only place ctor0 is called.
		super(null);
		this.ctor0();
	}

	/**
	 * Forwards the marker to the base and never calls ctor0, so none of the work ctor0 does in the
	 * public constructor happens for objects built this way.
	 */
	public NWTimeAxis(NObjectNonExistent non_existent)
	{
		super(non_existent);
	}

	/**
	 * Private, and called only from the no-argument constructor.
	 */
	private native void ctor0();	
	/**
	 * Overrides of base class methods; both are native here as well.
	 */
	@Override
	public native void updateData();
	@Override
	public native void handleHiLevelEvent(NGLHiLevelEvent event);
}
