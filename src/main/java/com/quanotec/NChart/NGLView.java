/*
 * Sets up a transparent OpenGL ES 2 surface whose drawing is driven by a render manager obtained
 * from NGLRenderManagerDroidFacade, and turns touches into the gesture callbacks of
 * NGLViewCallbacks for a subclass to handle. Both constructors run initSurface, which configures
 * EGL, installs NGLDroidRenderer, builds the manager and creates the gesture recognizers. The
 * package-level onSurfaceCreated, onSurfaceChanged and onDrawFrame forward surface events to the
 * manager and the subclass. Touch points are divided by the rounded display density m_scale and
 * flipped against the surface height, so recognizers and callbacks see bottom-up, density-scaled
 * coordinates. The manager's rendering callback is set while the view is attached to a window and
 * cleared on detach or cleanup.
 */
package com.quanotec.NChart;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.quanotec.NFoundation.NObject;
import com.quanotec.NFoundation.NPoint;
import com.quanotec.NGraphics.GL.NGLRenderManager;
import com.quanotec.NGraphics.GL.NGLRenderManagerDroidFacade;

/* package */ abstract class NGLView extends GLSurfaceView implements NGLViewCallbacks {
    /**
     * Empty by default, so subclasses need not implement the deletion callback.
     */
    @Override
    public void NGLDroidViewDeleted(){}

    protected NGLView(Context context) {
        super(context);
        initSurface();
    }

    protected NGLView(Context context, AttributeSet attrs)
    {
        super(context,attrs);
        initSurface();
	}

	/**
	 * Nulls the manager after tearing it down, so a second call does nothing and onSurfaceChanged
	 * and onDrawFrame return early afterwards; it also clears the context that initSurface gave
	 * NObject.
	 */
	public void cleanup()
	{
		if (mNGLRenderManager != null) {
            mNGLRenderManager.requestRenderingCB(null, null, false);
            mNGLRenderManager.cleanup();
            mNGLRenderManager = null;
            NObject.setContext(null);
        }
	}

	/* package */ NGLRenderManager getNGLRenderManager(){
		return mNGLRenderManager;
	}

    private void initSurface() {
        // In the layout editor preview no GL, context or gesture setup happens; onDrawFrame checks
        // the same flag.
        if (this.isInEditMode()) {
            return;
        }
        NObject.setContext(getContext());

        setEGLContextFactory(new NGLContextFactory());

        // With the surface on top of the window and an RGBA_8888 holder format, transparent pixels
        // show whatever lies behind the view.
        setZOrderOnTop(true);
        setEGLConfigChooser(new NGLConfigChooser(8,8,8,8,16,0,-1));

        getHolder().setFormat(PixelFormat.RGBA_8888);
        setEGLContextClientVersion(2);

        // Asks GLSurfaceView to keep the EGL context across onPause so GL resources need not be
        // rebuilt, where the device allows it.
        setPreserveEGLContextOnPause(true);
        // Created before tuneGestureListeners because both recognizers push speed samples into it
        // through getPanSpeedQueue.
        mPanSpeedQueue = new SpeedQueue();

        setRenderer(mDroidRenderer = new NGLDroidRenderer(this));
        // RENDER_ON_DEMAND is true, so frames are drawn only after requestRender, which
        // onTouchEvent, requestRenderingCB and onDrawFrame issue.
        setRenderMode(RENDER_ON_DEMAND ? RENDERMODE_WHEN_DIRTY : RENDERMODE_CONTINUOUSLY);

        createNGLManager();

        tuneGestureListeners();
    }

    /**
     * Clears the callback of any existing manager before replacing it. m_scale is the density
     * rounded to a whole number: 2.625 gives 3, 1.5 gives 2, 0.75 gives 1.
     */
    private void createNGLManager() {
        if (mNGLRenderManager != null) {
            mNGLRenderManager.requestRenderingCB(null, null, false);
        }
        m_scale = Math.round(getContentScale());
        mNGLRenderManagerFacade = new NGLRenderManagerDroidFacade(1, m_scale);

        mNGLRenderManager = mNGLRenderManagerFacade.renderManager();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Passes this view and the method name requestRenderingCB to the manager;
        // onDetachedFromWindow and cleanup undo it by passing nulls.
        if (mNGLRenderManager!=null)
            mNGLRenderManager.requestRenderingCB(this, "requestRenderingCB",false);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mNGLRenderManager!=null)
            mNGLRenderManager.requestRenderingCB(null, null, false);
        super.onDetachedFromWindow();
    }

    /**
     * Reads the default display's density, falling back to 1.0 when there is no context or the
     * service is not a WindowManager.
     */
    private float getContentScale() {
        DisplayMetrics metrics = new DisplayMetrics();
        Object windowManager = (getContext() == null)?(null):(getContext().getSystemService(Context.WINDOW_SERVICE));
        if (windowManager != null && windowManager instanceof WindowManager) {
            Display display = ((WindowManager) windowManager).getDefaultDisplay();
            display.getMetrics(metrics);
            return metrics.density;
        }
        else {
            return 1.0f;
        }
    }


    /**
     * Public target named to the render manager in onAttachedToWindow; it only schedules a frame.
     */
    public void requestRenderingCB()
    {
        requestRender();
    }

    /**
     * Pixel size from onSurfaceChanged; m_height stays 0 until then, so earlier touches are
     * flipped against 0.
     */
    private int m_width = 0;
    private int m_height = 0;
    private float m_scale = 1.0f;

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Example: height 1920, scale 3, raw y 1800 gives (1920 - 1800) / 3 = 40.
        final float x1 = event.getX(0) / m_scale;
        final float y1 = (m_height - event.getY(0)) / m_scale;
        // call the base gesture detectors with invert Y values for coordinates
        MotionEvent eventCopy = MotionEvent.obtain(event);
        if (eventCopy != null)
        {
            // setLocation moves the whole event so the first pointer lands at (x1, y1); other
            // pointers are only shifted, which is why the two-finger detector gets x2 and y2
            // computed directly.
            eventCopy.setLocation(x1, y1);
            // GestureDetector reports no scroll on lift, so without this call a pan would never
            // send its ended phase.
            if (event.getActionMasked() == MotionEvent.ACTION_UP)
            {
                mNGLViewOneFingerRecognizer.finish(eventCopy);
            }

            mOneFingerDetector.onTouchEvent(eventCopy);

            // With one finger the second point is (0, 0).
            final float x2 = event.getPointerCount() > 1 ? (event.getX(1) / m_scale) : 0;
            final float y2 = event.getPointerCount() > 1 ? ((m_height - event.getY(1)) / m_scale) : 0;
            mTwoFingerDetector.onTouchEvent(x1, y1, x2, y2, event.getPointerCount());
            eventCopy.recycle();
        }
        else
        {
            throw new AssertionError();
        }

        // raw touch actions: 0 - down, 1 - move, 2 - up
        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
            {
                NGLDroidViewRawTouch(0, x1, y1);
                break;
            }
            case MotionEvent.ACTION_MOVE:
            {
                NGLDroidViewRawTouch(1, x1, y1);
                break;
            }
            case MotionEvent.ACTION_UP:
            {
                NGLDroidViewRawTouch(2, x1, y1);
                // Empties the speed queue so the next gesture's average does not include samples
                // from this one.
                mPanSpeedQueue.zero();
                break;
            }
        }

        // Every touch schedules a frame and is consumed.
        requestRender();
        return true;
    }

    private GestureDetector mOneFingerDetector;
    private NGLViewOneFingerRecognizer mNGLViewOneFingerRecognizer;

    private NGLSlimScaleRecognizer mTwoFingerDetector;
    private NGLViewTwoFingerRecognizer mNGLVIEWTwoFingerRecognizer;

    /**
     * Each recognizer holds the view weakly and reports back through NGLViewCallbacks.
     */
    void tuneGestureListeners()
    {
        mNGLViewOneFingerRecognizer = new NGLViewOneFingerRecognizer(this);
        mOneFingerDetector = new GestureDetector(getContext(), mNGLViewOneFingerRecognizer);

        mNGLVIEWTwoFingerRecognizer = new NGLViewTwoFingerRecognizer(this);
        mTwoFingerDetector = new NGLSlimScaleRecognizer(getContext(), mNGLVIEWTwoFingerRecognizer);
    }

    /* package */ void onSurfaceCreated() {
        NGLDroidViewCreated();
    }

    /* package */ void onSurfaceChanged(int width, int height) {
        // Stored before the null check so the Y flip in onTouchEvent works even without a manager.
        // Example: 1080 x 1920 pixels at scale 3 gives 360 x 640.
        m_height = height;
        m_width = width;
        final float scale = m_scale;

        final int translationWidth = (int)(width / scale);
        final int translationHeight = (int)(height / scale);

        if (mNGLRenderManager == null) {
            return;
        }

        mNGLRenderManagerFacade.setScreenDim(width, height, translationWidth, translationHeight);

        NGLDroidViewChanged(translationWidth, translationHeight);
    }

    private static final boolean RENDER_ON_DEMAND = true;
    /* package */ void onDrawFrame() {
        if (this.isInEditMode()) {
            return;
        }
        if (mNGLRenderManager == null) {
            return;
        }

        // When renderFrame returns true another frame is queued; when false the manager is marked
        // as needing a render and renderFrame runs once more in this same call without queuing.
        if (mNGLRenderManager.renderFrame()) {
            requestRender();
        } else {
            mNGLRenderManager.setNeedsRender();
            mNGLRenderManager.renderFrame(); // force additional render
        }
    }

    /**
     * Ring buffer of the last five per-axis speeds; zero entries count as empty when averaging.
     */
    public static class SpeedQueue
    {
        private final int QUEUE_LENGTH = 5;
        private final double mDataX[] = new double[QUEUE_LENGTH];
    private final double mDataY[] = new double[QUEUE_LENGTH];
        private int mNext;

        public SpeedQueue()
        {
            zero();
            mNext = 0;
        }

        /**
         * Leaves mNext where it is; since zeros are skipped when averaging, the slot position does
         * not matter.
         */
        public void zero()
        {
            for (int i = 0; i < QUEUE_LENGTH; ++i)
            {
                mDataX[i] = 0.0;
                mDataY[i] = 0.0;
            }
        }

        /**
         * Overwrites the oldest slot and wraps after five pushes.
         */
        public void push(final double shiftX, final double shiftY, final double spanTime)
        {
            mDataX[mNext] = getSpeed(shiftX, spanTime);
            mDataY[mNext] = getSpeed(shiftY, spanTime);
            if (++mNext >= QUEUE_LENGTH)
            {
                mNext = 0;
            }
        }

        /**
         * Averages each axis over its non-zero entries only; X entries 100, 0, 200, 0, 0 give 150,
         * and an axis with no non-zero entry gives 0.
         */
        public NPoint getMovingAverage()
        {
            float avgX = 0;
            float avgY = 0;
            int countX = 0;
            int countY = 0;
            for (int i = 0; i < QUEUE_LENGTH; ++i)
            {
                if (mDataX[i] != 0)
                {
                    avgX += mDataX[i];
                    ++countX;
                }
                if (mDataY[i] != 0)
                {
                    avgY += mDataY[i];
                    ++countY;
                }
            }
            NPoint result = new NPoint((countX == 0) ? (0) : (avgX/countX), (countY == 0) ? (0) : (avgY/countY));
            return result;
        }

        /**
         * Returns 0 when spanTime is 0, which the average then skips; otherwise divides and clamps
         * to plus or minus 5000, so a shift of 30 over 0.004 s (7500) becomes 5000.
         */
        static double getSpeed(double lastLength, double spanTime)
        {
            if (spanTime == 0)
            {
                return 0;
            }
            double result = lastLength / spanTime;

            if (result < -5000)
            {
                result = -5000;
            }
            else if (result > 5000)
            {
                result = 5000;
            }
            return result;
        }
    }

    /**
     * Shared by both recognizers, which push into it and read its average through
     * getPanSpeedQueue.
     */
    private SpeedQueue mPanSpeedQueue;
    NGLDroidRenderer mDroidRenderer;
    @Override
    public SpeedQueue getPanSpeedQueue() {
        return mPanSpeedQueue;
    }
    private NGLRenderManager mNGLRenderManager;
    private NGLRenderManagerDroidFacade mNGLRenderManagerFacade;
}
