/*
 * Turns touch callbacks from the GL view into chart events and passes them to the Chart3D owned by
 * a lazily created NChart. Every callback first calls getChart() and does nothing when no chart
 * exists yet. Pinches and pans are first filtered by bits of the chart's user interaction mode.
 * Pinches become directional zoom events, pans become pan events with masked components, and taps
 * become color-picking tap events. Raw touches reuse a single touch object. Pan gestures share the
 * m_isMove flag, which is set when a pan starts and cleared when it ends.
 */
package com.quanotec.NChart;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.quanotec.Chart3D.Chart3D;
import com.quanotec.NFoundation.NPoint;
import com.quanotec.NFoundation.NRect;
import com.quanotec.NGraphics.GL.NGLDirectionalZoomEvent;
import com.quanotec.NGraphics.GL.NGLMultiTouchEvent;
import com.quanotec.NGraphics.GL.NGLPanEvent;
import com.quanotec.NGraphics.GL.NGLTapEvent;
import com.quanotec.NGraphics.GL.NGLTouch;

public class NChartView extends NGLView {
	static final boolean DEBUG_LOG = false;
	private static final String TAG = "NChartView";

	/**
	 * Created on the first raw touch and then updated in place, so every multi-touch event carries
	 * this same object.
	 */
	private NGLTouch m_touch;
	private NChart m_chart;
	/**
	 * Chosen at pan phase 0 and kept for the rest of the gesture; it picks which interaction bits
	 * mask the pan components.
	 */
	private boolean m_isMove;

	static {
		// Runs once at class initialization, so the native library is loaded before any
		// constructor or chart call.
		NChart.initNativeLibrary();
	}
	
	public NChartView(Context context) {
		super(context);
	}
	
	public NChartView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	}

	@Override
	public void cleanup() {
		// Reads the field rather than calling getChart(), so cleanup never creates a chart just to
		// destroy it.
		if(m_chart != null) {
			m_chart.cleanup();
		}
		super.cleanup();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void NGLDroidViewChanged(int width, int height) {
		// If the render manager cannot supply a Chart3D yet, this resize is dropped; a later size
		// change is needed to set the frame.
		if(getChart() == null) {
			return;
		}

		getChart().getChart3D().setFrame(new NRect(0, 0, width, height));
	}

	@Override
	public void NGLDroidViewCreated() {
		if(getChart() == null) {
			return;
		}

		getChart().getChart3D().initGL();
	}
	
	@Override
	public void NGLDroidViewRendering() {
	}

	@Override
	public void NGLDroidViewPinch(int phase, NPoint location, int numOfTouches, float scale, float velocity, float angle)
	{
		if(getChart() == null) {
			return;
		}
		
		int userInteractionMode = getChart().getUserInteractionMode();
		
		// interaction mode bits: 0x40 proportional, 0x20 horizontal, 0x10 vertical zoom
		boolean isProportionalAllowed = (userInteractionMode & 0x40) != 0;
		boolean isHorizontalAllowed = (userInteractionMode & 0x20) != 0;
		boolean isVerticalAllowed = (userInteractionMode & 0x10) != 0;
		int direction;
		
		// Stays 0 unless exactly two touches are reported.
		float resAngle = 0;
		
		int touchesCount = numOfTouches;
		boolean isComplete = false;
		
		// Example with conversion on: mode 0x10 sets resAngle to 2.0 and ignores the real angle.
		// Mode 0 returns with no event. Mode 0x60 leaves isComplete true, so the real angle is
		// used.
		if (touchesCount == 2) {
			
			isComplete = true;
			
			// convert the pinch to the only allowed zoom direction
			if(getChart().shouldConvertZoomToAllowed()) {
				if(isProportionalAllowed || isHorizontalAllowed || isVerticalAllowed) {
					if(isProportionalAllowed && !isHorizontalAllowed && !isVerticalAllowed) {
						resAngle = 1.0f;
						isComplete = false;
					}
					else if(!isProportionalAllowed && isHorizontalAllowed && !isVerticalAllowed) {
						isComplete = false;
					}
					else if(!isProportionalAllowed && !isHorizontalAllowed && isVerticalAllowed) {
						resAngle = 2.0f;
						isComplete = false;
					}
				}
				else {
					return;
				}
			}
				
			if(isComplete) {
				resAngle = angle;
			}
		}
		
		// Each direction case dispatches only when its bit is set. The event carries resAngle, not
		// the raw angle.
		direction = getChart().getChart3D().zoomDirectionForAngle(resAngle);
		
		// directions: 0 none, 1 proportional, 2 horizontal, 3 vertical, 4 diagonal
		switch (direction) {
		case 0:
			return;
		case 1:
			if (!isProportionalAllowed) {
				return;
			}
			NGLDirectionalZoomEvent event = NGLDirectionalZoomEvent.directionalZoomEvent(location, phase, numOfTouches, scale, velocity, resAngle);	
			getChart().getChart3D().dispatchEvent(event);
			return;
		case 3:
			if (!isVerticalAllowed) {
				return;
			}
			event = NGLDirectionalZoomEvent.directionalZoomEvent(location, phase, numOfTouches, scale, velocity, resAngle);	
			getChart().getChart3D().dispatchEvent(event);
			return;
		case 2:
			if (!isHorizontalAllowed) {
				return;
			}
			
			event = NGLDirectionalZoomEvent.directionalZoomEvent(location, phase, numOfTouches, scale, velocity, resAngle);	
			getChart().getChart3D().dispatchEvent(event);
			return;
		// When proportional zoom is allowed, case 4 falls into default and reaches the dispatch
		// below. A direction outside 0 to 4 also dispatches, with no bit check.
		case 4:
			if (!isProportionalAllowed) {
				return;
			}
		default:
			break;
		}
		
		NGLDirectionalZoomEvent event = NGLDirectionalZoomEvent.directionalZoomEvent(location, phase, numOfTouches, scale, velocity, resAngle);	
		getChart().getChart3D().dispatchEvent(event);
	}
	
	@Override
	public void NGLDroidViewPan(int phase, NPoint location, int numOfTouches, NPoint translation, NPoint velocity) {
		if(getChart() == null) {
			return;
		}

		NPoint trLocal = translation;
		NPoint velLocal = velocity;
		
		int touchesCount = numOfTouches;
		// Move mode is chosen when the chart is not drawn in 3D or when at least two fingers start
		// the pan.
		if(phase == 0) {
			m_isMove = (!getChart().isDrawIn3D() || touchesCount >= 2);
		}
		
		// Outside move mode, only one touch is reported to the chart.
		if(!m_isMove && touchesCount > 1) {
			touchesCount = 1;
		}
		
		// Zeroes the x component, checking bit 2 in move mode and bit 8 otherwise. In wheel mode
		// the velocity keeps its x. Example: move mode with mode 0x1 zeroes x here and keeps y.
		if((m_isMove && (getChart().getUserInteractionMode() & 2) == 0)
				|| (!m_isMove && (getChart().getUserInteractionMode() & 8) == 0)) {
			trLocal = new NPoint(0, trLocal.y());
			if(!getChart().getChart3D().isInWheelMode()) {
				velLocal = new NPoint(0, velLocal.y());
			}
		}
		
		// Same masking for y, using bit 1 in move mode and bit 4 otherwise.
		if((m_isMove && (getChart().getUserInteractionMode() & 1) == 0)
				|| (!m_isMove && (getChart().getUserInteractionMode() & 4) == 0)) {
			trLocal = new NPoint(trLocal.x(), 0);
			if(!getChart().getChart3D().isInWheelMode()) {
				velLocal = new NPoint(velLocal.x(), 0);
			}
		}
		
		NGLPanEvent event = NGLPanEvent.panEvent(location, phase, touchesCount, trLocal, velLocal);

		getChart().getChart3D().dispatchEvent(event);
		
		// Reset happens only after dispatch, so the final event of the gesture still uses the move
		// decision.
		if(phase >= 2) {
			m_isMove = false;
		}
	}

	@Override
	public void NGLDroidViewTap(NPoint location) {
		if(getChart() == null) {
			return;
		}
		
		NGLTapEvent event = NGLTapEvent.tapEvent(location, 1, 1);
		// Each tap is sent as a single tap with one touch and asks for color picking.
		event.setShouldPickColor(true);
		getChart().getChart3D().dispatchEvent(event);
	}
	
	@Override
	public void NGLDroidViewRawTouch(int phase, float locX, float locY) {
		if(getChart() == null) {
			return;
		}
		
		if(m_touch == null) {
			m_touch = NGLTouch.touch(new NPoint(locX, locY), phase);
		}
		else {
			m_touch.setLocation(new NPoint(locX, locY));
			m_touch.setPhase(phase);
		}
		NGLMultiTouchEvent event = NGLMultiTouchEvent.multiTouchEvent(m_touch, 1);
		getChart().getChart3D().dispatchEvent(event);
	}

	
	public NChart getChart() {
		if(m_chart == null) {
			// If this returns null, m_chart stays null and the next call tries again.
			Chart3D ch = Chart3D.chart3D(getNGLRenderManager());
			if(ch != null) {
				m_chart = new NChart(ch);
			}
		}
		
		return m_chart;
	}

	public Bitmap createScreenshot() {
		// Blocks the calling thread until the renderer has read back a frame. Returns null if the
		// wait is interrupted.
		return mDroidRenderer.createScreenshot();
	}
}
