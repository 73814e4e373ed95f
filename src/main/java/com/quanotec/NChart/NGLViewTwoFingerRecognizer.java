/*
 * Turns ScaleGestureDetector callbacks into paired pinch and pan callbacks on a weakly held
 * NGLViewCallbacks. onScaleBegin records the focus point and span; once the focus moves or the
 * span changes by more than THRESHOLD, those start values are reset and began, changed and ended
 * phases follow. Each phase sends a pinch with the span ratio and finger angle, then a two-finger
 * pan with the focus translation and moving-average speed. Focus-to-focus speed samples go into
 * the same SpeedQueue the one-finger pan uses.
 */
package com.quanotec.NChart;

import android.graphics.PointF;
import android.view.ScaleGestureDetector;

import com.quanotec.NFoundation.NPoint;

import java.lang.ref.WeakReference;

/* package */ class NGLViewTwoFingerRecognizer implements ScaleGestureDetector.OnScaleGestureListener {

    public NGLViewTwoFingerRecognizer(NGLViewCallbacks view)
    {
        nglView = new WeakReference<>(view);
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        mStartX = detector.getFocusX();
        mStartY = detector.getFocusY();
        mStartSpan = detector.getCurrentSpan();
        mGestureDetected = false;
        detect(detector);
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Synchronize events
        if (!mGestureDetected)
        {
            // The step that first passes the threshold sends began and then changed in the same
            // call.
            if (detect(detector))
            {
                sendEvent(detector, 0);
            }
        }
        if (mGestureDetected)
        {
            sendEvent(detector, 1);
        }
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        // Ends only a detected gesture; detection always resets for the next one.
        if (mGestureDetected) {
            sendEvent(detector, 2);
        }
        mGestureDetected = false;
    }

    private boolean detect(ScaleGestureDetector detector)
    {
        // Example: focus moved by (6, 8) gives shift 10, span changed by 20, so max 20 > 14 and
        // the gesture is detected.
        final float shiftX = detector.getFocusX() - mStartX;
        final float shiftY = detector.getFocusY() - mStartY;
        final float shift =  new PointF(shiftX, shiftY).length();
        final float spanChange =  Math.abs(detector.getCurrentSpan() - mStartSpan);

        mGestureDetected =  Math.max(shift,spanChange) > THRESHOLD;
        if (mGestureDetected)
        {
            // Resetting the start values makes translation begin at zero and the span ratio begin
            // at 1.
            mStartX = detector.getFocusX();
            mStartY = detector.getFocusY();
            mStartSpan = detector.getCurrentSpan();
        }
        return mGestureDetected;
    }

    // phase: 0 - began, 1 - changed, 2 - ended
    private void sendEvent(ScaleGestureDetector detector, int phase)
    {
        final float shiftX = detector.getFocusX() - mStartX;
        final float shiftY = mStartY - detector.getFocusY();
        NPoint locookie = new NPoint(detector.getFocusX(), detector.getFocusY());
        NPoint translation = new NPoint(shiftX, shiftY);

        // Began pushes no speed sample since there is no earlier focus to measure from; later
        // phases push the focus movement over the seconds since the previous event.
        if (phase == 1 || phase == 2)
        {
            double dx = -mPrevEventFocus.x() + locookie.x();
            double dy = -mPrevEventFocus.y() + locookie.y();
            final double timeSpan = ((double)(System.currentTimeMillis() - mLastScaleTime)) / 1000;
            nglView.get().getPanSpeedQueue().push(dx, -dy, timeSpan);
        }
        mLastScaleTime = System.currentTimeMillis();
        mPrevEventFocus = locookie;

        if (nglView != null && nglView.get() != null)
        {
            // phi is the angle of the line between the fingers from horizontal, asin(|spanY| /
            // span), from 0 to pi/2; spans 3 and 4 give asin(0.8), about 0.93 rad.
            float dxa = Math.abs(detector.getCurrentSpanX());
            float dya = Math.abs(detector.getCurrentSpanY());
            float phi = (float)Math.asin(dya/Math.sqrt(dxa*dxa+dya*dya));

            // Scale is current span over start span, so 300 against 200 gives 1.5; velocity is
            // always sent as 0.
            nglView.get().NGLDroidViewPinch(phase, locookie, 2, detector.getCurrentSpan() / mStartSpan, 0, phi);
            nglView.get().NGLDroidViewPan(phase, locookie, 2, translation, nglView.get().getPanSpeedQueue().getMovingAverage());
        }
    }

    /**
     * Focus of the previous event, used for the next speed sample.
     */
    private NPoint mPrevEventFocus;
    private boolean mGestureDetected;
    private float mStartX;
    private float mStartY;
    private float mStartSpan;
    private long mLastScaleTime;
    private WeakReference<NGLViewCallbacks> nglView;
    private static final double THRESHOLD = 14;
}
