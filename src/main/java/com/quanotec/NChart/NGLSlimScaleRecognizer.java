/*
 * Drives a ScaleGestureDetector listener from finger coordinates passed in directly, not from
 * MotionEvents. onTouchEvent stores two points and fires begin, scale or end; the overridden
 * getters work out focus and span from those stored points. mFired tracks whether a gesture is
 * open.
 */
package com.quanotec.NChart;

import android.content.Context;
import android.graphics.PointF;
import android.view.ScaleGestureDetector;

class NGLSlimScaleRecognizer extends ScaleGestureDetector
{
	private final OnScaleGestureListener mListener;
	private boolean mFired;
	private final PointF mFinger1;
	private final PointF mFinger2;  
	  
	public NGLSlimScaleRecognizer(Context context, OnScaleGestureListener listener) 
	{
		super(context, listener);
		mListener = listener;
	    mFired = false;
	    mFinger1 = new PointF();
	    mFinger2 = new PointF();
	}
	  
	/**
	 * With two touches the first call begins and later calls scale. One touch ends only an open
	 * gesture. Any other count always calls onScaleEnd.
	 */
	public boolean onTouchEvent(float x1, float y1, float x2, float y2, int numOfTouches)
	{
		if (numOfTouches == 2) 
		{
			mFinger1.set(x1, y1);
		    mFinger2.set(x2, y2);
		    if (mFired) 
		    {
		    	mListener.onScale(this);
		    } 
		    else 
		    {
		    	mListener.onScaleBegin(this);
		        mFired = true;
		    }
		} 
		else if(numOfTouches == 1)
		{
			if(mFired)
			{
		        mListener.onScaleEnd(this);
		        mFired = false;
		    }
		}
		else 
		{
		    mListener.onScaleEnd(this);
		    mFired = false;
		}
		return true;
	}
	  
	@Override
	public float getFocusX() 
	{
	    // Midpoint of the two fingers. Example: (0,0) and (3,4) give focus (1.5, 2).
	    return (float) ((mFinger1.x + mFinger2.x) / 2.0);
	}
	  
	@Override
	public float getFocusY() 
	{
	    return (float) ((mFinger1.y + mFinger2.y) / 2.0);
	}
	  
	@Override
	public float getCurrentSpan() 
	{
		// Distance between the fingers. For (0,0) and (3,4) this is 5.
		PointF point = new PointF(mFinger1.x - mFinger2.x, mFinger1.y - mFinger2.y);
	    return point.length();
	}
	
	@Override
	public float getCurrentSpanX() 
	{
		// Signed, so the value is negative when finger 1 is left of finger 2.
		return (float) mFinger1.x - mFinger2.x;
	}
	
	@Override
	public float getCurrentSpanY() 
	{
	    return (float) mFinger1.y - mFinger2.y;
	}
}
