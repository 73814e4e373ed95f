/*
 * Turns single-finger GestureDetector callbacks into tap and pan callbacks on a weakly held
 * NGLViewCallbacks. A pan starts only after the finger travels more than THRESHOLD from the down
 * point, then reports began, changed and, through finish, ended phases with translation from the
 * start point and the shared queue's moving-average speed. NGLView calls finish on finger lift,
 * and onScroll calls it when a second finger appears, leaving the gesture to the two-finger
 * recognizer.
 */
package com.quanotec.NChart;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.quanotec.NFoundation.NPoint;

import java.lang.ref.WeakReference;

/* package */ class NGLViewOneFingerRecognizer extends GestureDetector.SimpleOnGestureListener {

    public NGLViewOneFingerRecognizer(NGLViewCallbacks view)
    {
        // A weak reference does not keep the view reachable, so every callback checks get() first.
        nglView = new WeakReference<>(view);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Coordinates arrive already scaled and flipped by NGLView.
        mGestureDetected = false;
        mStartX = e.getX();
        mStartY = e.getY();
        return true;
    }

    @Override
	public boolean onDoubleTap(MotionEvent e) {
    	return true;
    }
    
    /**
     * Confirmed taps and double taps are consumed silently; taps are reported from onSingleTapUp,
     * which fires on lift without waiting for the double-tap timeout.
     */
    @Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return true;  
	}
    
    @Override
	public boolean onSingleTapUp(MotionEvent e) {
    	if (nglView != null && nglView.get() != null) {
    		nglView.get().NGLDroidViewTap(new NPoint(e.getX(), e.getY()));
    		return true;
    	} else {
    		return false;
    	}
	}

	@Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        if (nglView != null && nglView.get() != null)
        {
            if (e2.getPointerCount() > 1)
            {
                // Finish Gesture if Second finger detected
                finish(e2);
                // Switch to Scale & Rotate
                return false;
            }

            if (!mGestureDetected)
            {
                // Dead zone: from (0, 0), a move to (10, 10) is 14.14 away and starts the pan,
                // while (9, 10) at 13.45 is ignored.
                if (Math.sqrt(Math.pow(mStartX - e2.getX(), 2) + Math.pow(mStartY - e2.getY(), 2)) <= THRESHOLD)
                {
                    return true;
                }
                // Resets the start point to where the pan was detected, so the began event carries
                // a zero translation.
                mGestureDetected = true;
                mStartX = e2.getX();
                mStartY = e2.getY();
                mLastScrollTime = System.currentTimeMillis();
                sendEvent(e2, 0);
            }
            // On the first detected step mLastScrollTime was just set, so the span is near 0 and
            // that speed sample becomes 0, which the average skips.
            final double timeSpan = ((double)(System.currentTimeMillis() - mLastScrollTime)) / 1000;
            nglView.get().getPanSpeedQueue().push(-distanceX, distanceY, timeSpan);

            if (mGestureDetected)
            {
                sendEvent(e2, 1);
            }
            // Only updated once the pan is detected, since dead-zone scrolls return earlier.
            mLastScrollTime = System.currentTimeMillis();
            return true;
        }
        return false;
    }

    // phase: 0 - began, 1 - changed, 2 - ended
    private void sendEvent(MotionEvent event, int phase)
    {
        NPoint location = new NPoint(event.getX(), event.getY());
        NPoint translation = new NPoint(event.getX() - mStartX, mStartY - event.getY());
        if (nglView != null && nglView.get() != null)
        {
            nglView.get().NGLDroidViewPan(phase, location, 1, translation, nglView.get().getPanSpeedQueue().getMovingAverage());
        }
    }

    /**
     * Sends the ended phase only for a detected pan, and always resets detection.
     */
    public void finish(MotionEvent event)
    {
        if (mGestureDetected)
        {
            sendEvent(event, 2);
        }
        mGestureDetected = false;
    }

    private boolean mGestureDetected;
    private float mStartX;
    private float mStartY;
    private long  mLastScrollTime;
    private WeakReference<NGLViewCallbacks> nglView;
    /**
     * Measured in the scaled coordinates NGLView passes in.
     */
    private static final double THRESHOLD = 14;

}
