/*
 * Hosts one native 3D chart in an Android texture view and turns platform gesture callbacks into
 * chart events. Lifecycle callbacks build the chart once the render manager exists, resize its
 * frame and tear it down; every gesture handler first resolves the chart through chartForPoint and
 * does nothing while none exists. Pinch and pan are filtered against bit flags from the chart's
 * user interaction mode before dispatch, and pan keeps a move flag across the calls of one
 * gesture.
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

public class NChartTextureView extends NGLTextureView {
    static final boolean DEBUG_LOG = false;
    private static final String TAG = "NChartTextureView";

    static {
        // Initialize native library
        NChart.initNativeLibrary();
    }

    /**
     * The single chart this view drives; null before NGLDroidViewCreated, after a failed creation
     * and after NGLDroidViewDeleted.
     */
    NChart m_chart;

    public NChartTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NChartTextureView(Context context) {
        super(context);
    }

    public NChart getChart() {
        return m_chart;
    }

    /**
     * Ignores the point and returns the one chart, so every handler acts the same wherever the
     * touch lands.
     */
    NChart chartForPoint(NPoint point) {
        return m_chart;
    }

    /**
     * The render manager must exist first because Chart3D.chart3D builds the chart on it; if that
     * returns null, m_chart is left unchanged.
     */
    void createChart() {
        createNGLManager();
        Chart3D chart3D = Chart3D.chart3D(m_renderManager);
        if (chart3D != null)
            m_chart = new NChart(chart3D);
    }

    /**
     * Requires m_chart from createChart, as it is dereferenced without a null check.
     */
    void setupGL() {
        m_chart.getChart3D().initGL();
    }

    public void NGLDroidViewChanged(int newWidth, int newHeight) {
        if (m_chart == null)
            return;

        m_chart.getChart3D().setFrame(new NRect(0, 0, newWidth, newHeight));
    }

    public void NGLDroidViewCreated() {
        createChart();
    }

    /**
     * Clearing m_touch too makes the first raw touch after recreation build a fresh touch object.
     */
    public void NGLDroidViewDeleted() {
        if (m_chart != null)
            m_chart.cleanup();
        m_chart = null;
        m_touch = null;
    }

    public void NGLDroidViewRendering() {
    }

    /**
     * Only a two-touch pinch uses an angle; otherwise tAngle stays 0. When the chart converts zoom
     * to what is allowed and exactly one zoom flag is set, the angle is forced to 1.0, 0 or 2.0
     * instead of the gesture's; with none set the pinch is dropped. Example: uiMode 0x20 alone
     * forces tAngle 0.
     */
    public void NGLDroidViewPinch(int state, NPoint location, int numTouches,
                                  float scale, float velocity, float angle) {
        NChart chart = chartForPoint(location);
        if (chart == null)
            return;

        int uiMode = chart.getUserInteractionMode();
        boolean allowZoomX = ((uiMode & 0x20) != 0);
        boolean allowZoomY = ((uiMode & 0x10) != 0);
        boolean allowZoom = ((uiMode & 0x40) != 0);

        float tAngle = 0;
        boolean detectAngle = true;

        if (numTouches == 2) {
            if (chart.shouldConvertZoomToAllowed()) {
                if (allowZoom || allowZoomX || allowZoomY) {
                    if (allowZoom && !allowZoomX && !allowZoomY) {
                        tAngle = 1.0f;
                        detectAngle = false;
                    } else if (!allowZoom && allowZoomX && !allowZoomY) {
                        tAngle = 0;
                        detectAngle = false;
                    } else if (!allowZoom && !allowZoomX && allowZoomY) {
                        tAngle = 2.0f;
                        detectAngle = false;
                    }
                }
                else {
                    // zoom is not allowed at all
                    return;
                }
            }
            
            if (detectAngle)
                tAngle = angle;
        }

        Chart3D chart3D = chart.getChart3D();

        // The direction code decides which flag is needed: 2 needs allowZoomX, 3 allowZoomY, 1 and
        // 4 allowZoom; 0 sends nothing and any other code is sent unconditionally.
        switch (chart3D.zoomDirectionForAngle(tAngle)) {
            case 2:
                if (!allowZoomX)
                    return;

                chart3D.dispatchEvent(NGLDirectionalZoomEvent.directionalZoomEvent(location, state, numTouches, scale, velocity, tAngle));
                break;

            case 3:
                if (!allowZoomY)
                    return;

                chart3D.dispatchEvent(NGLDirectionalZoomEvent.directionalZoomEvent(location, state, numTouches, scale, velocity, tAngle));
                break;

            case 1:
            case 4:
                if (!allowZoom)
                    return;

                chart3D.dispatchEvent(NGLDirectionalZoomEvent.directionalZoomEvent(location, state, numTouches, scale, velocity, tAngle));
                break;

            case 0:
                break;

            default:
                chart3D.dispatchEvent(NGLDirectionalZoomEvent.directionalZoomEvent(location, state, numTouches, scale, velocity, tAngle));
                break;
        }
    }

    /**
     * Decided once at state 0 and cleared when state reaches 2 or more, so it selects which mode
     * bits gate every callback of one gesture.
     */
    private boolean m_isMove;

    public void NGLDroidViewPan(int state, NPoint location, int numTouches,
                                NPoint translation, NPoint velocity) {
        NChart chart = chartForPoint(location);
        if (chart == null)
            return;

        NPoint tTranslation = translation;
        NPoint tVelocity = velocity;
        int tNumTouches = numTouches;

        if (state == 0) {
            m_isMove = !chart.isDrawIn3D() || tNumTouches >= 2;
        }

        // Outside move mode a multi-finger pan is reported as one finger.
        if (!m_isMove && tNumTouches > 1)
            tNumTouches = 1;

        // drop translation and velocity along axes where moving is not allowed
        if (m_isMove && (chart.getUserInteractionMode() & 2) == 0 ||
                !m_isMove && (chart.getUserInteractionMode() & 8) == 0) {
            // Because && binds tighter than ||, this runs when move mode lacks bit 2 or non-move
            // mode lacks bit 8, zeroing x; velocity x survives in wheel mode. Example: move mode,
            // uiMode 1, translation (5, 7) becomes (0, 7).
            tTranslation = new NPoint(0, tTranslation.y());

            if (!chart.getChart3D().isInWheelMode())
                tVelocity = new NPoint(0, tVelocity.y());
        }
        // Same test for y, using bit 1 in move mode and bit 4 otherwise.
        if (m_isMove && (chart.getUserInteractionMode() & 1) == 0 ||
                !m_isMove && (chart.getUserInteractionMode() & 4) == 0) {
            tTranslation = new NPoint(tTranslation.x(), 0);

            if (!chart.getChart3D().isInWheelMode())
                tVelocity = new NPoint(tVelocity.x(), 0);
        }

        NGLPanEvent panEvent = NGLPanEvent.panEvent(location, state, tNumTouches, tTranslation, tVelocity);
        chart.getChart3D().dispatchEvent(panEvent);

        if (state >= 2)
            m_isMove = false;
    }

    public void NGLDroidViewTap(NPoint location) {
        NChart chart = chartForPoint(location);
        if (chart == null)
            return;

        NGLTapEvent event = NGLTapEvent.tapEvent(location, 1, 1);
        event.setShouldPickColor(true);
        chart.getChart3D().dispatchEvent(event);
    }

    /**
     * One touch object reused for every raw touch: later calls only update its location and phase,
     * and each is dispatched as a multi-touch event with count 1.
     */
    private NGLTouch m_touch;
    public void NGLDroidViewRawTouch(int state, float locX, float locY) {
        NChart chart = chartForPoint(new NPoint(locX, locY));
        if (chart == null)
            return;

        if (m_touch == null)
            m_touch = NGLTouch.touch(new NPoint(locX, locY), state);
        else {
            m_touch.setLocation(new NPoint(locX, locY));
            m_touch.setPhase(state);
        }

        chart.getChart3D().dispatchEvent(NGLMultiTouchEvent.multiTouchEvent(m_touch, 1));
    }

    public void setLicenseKey(String key) {
        m_chart.setLicenseKey(key);
    }

    public Bitmap createScreenshot() {
        return NGLTextureViewManager.getInstance().createScreenshot(this);
    }

    /**
     * The old graphics context is finished before initView builds a new one.
     */
    public void recreateGraphicContext() {
        finishView();
        initView();
    }
}
