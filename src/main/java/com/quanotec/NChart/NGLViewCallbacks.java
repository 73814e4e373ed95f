/*
 * Declares the callbacks through which NGLView and its one- and two-finger recognizers report
 * surface events, raw touches, taps, pans and pinches to a subclass, and reach the shared pan
 * speed queue.
 */
package com.quanotec.NChart;

import com.quanotec.NFoundation.NPoint;

 /* package */ interface NGLViewCallbacks {
    void NGLDroidViewCreated();

    void NGLDroidViewChanged(int w, int h);

    void NGLDroidViewRendering();

    NGLView.SpeedQueue getPanSpeedQueue();

    void NGLDroidViewPinch(int ge, NPoint locookie, int fingers, float h, float velocity, float pdr);

    void NGLDroidViewTap(final NPoint locookie);

    void NGLDroidViewDeleted();

    void NGLDroidViewPan(int ge, final NPoint locookie, int fingers, final NPoint translation, final NPoint speed);

    void NGLDroidViewRawTouch(int ge,float x, float y);
}
