package com.quanotec.NChart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.WindowManager;

import com.quanotec.NFoundation.NObject;
import com.quanotec.NGraphics.GL.NGLRenderManager;
import com.quanotec.NGraphics.GL.NGLRenderManagerDroidFacade;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * OpenGL ES 2 view based on {@link android.view.TextureView}. It owns its own EGL context and surface;
 * frames are rendered by the shared rendering thread of {@link NGLTextureViewManager}.
 */
public abstract class NGLTextureView extends android.view.TextureView implements android.view.TextureView.SurfaceTextureListener, NGLViewCallbacks{

	private static final String TAG = "NGLTextureView";
	/**
	 * Switches the debug log lines in this class on and off.
	 */
	private boolean NEED_LOOG = false;
	private int m_width = 0;
	private int m_height = 0;

	private float m_scale = 1.0f;

	private boolean			m_needReinit = false;
	private boolean			m_isInManager = false;

	NGLRenderManagerDroidFacade  m_renderManagerFacade;
	NGLRenderManager 		m_renderManager;

	/** Shows whether the EGL context exists **/
	volatile boolean		m_contextIsAlive = false;

    /** EGL private objects **/
    private EGL10 m_egl;
    private EGLDisplay m_eglDisplay;
    private EGLConfig m_eglConfig;
    private EGLSurface m_eglSurface;
    
    private EGLContext m_eglSharedContext;
    private EGLContext m_eglRenderContext;

    private NGLView.SpeedQueue			mPanSpeedQueue;
    private NGLViewOneFingerRecognizer mNGLViewOneFingerRecognizer;
    private GestureDetector mOneFingerDetector;
    private NGLViewTwoFingerRecognizer mNGLVIEWTwoFingerRecognizer;
    private NGLSlimScaleRecognizer mTwoFingerDetector;

    private GL10 m_gl;
    
    private boolean m_needsInit;

	/**
	 * Returns the queue of pan speeds.
	 */
	public NGLView.SpeedQueue getPanSpeedQueue() { return mPanSpeedQueue; }

	/**
	 * Returns width in pixels of view.
	 */
	int width() { return m_width; }

	/**
	 * Returns height in pixels of view.
	 */
	int height() { return m_height; }

	/**
	 * Override this method to do actions when the surface texture becomes available
	 */
	void onTextureAvailable()
	{
	}

	/**
	 * Override this method to do actions when the surface texture is destroyed
	 */
	void onTextureDestroyed()
	{
	}

	/**
	 * Normal constructor
	 */
	public NGLTextureView(Context context) {
		super(context);

		baseInit();

		if (NEED_LOOG) {
			Log.d("QUANOTEC_DEBUG_LOG", "TextureView created");
		}
	}

	/**
	 * Constructor on Attribute set
	 */
	public NGLTextureView(Context context, AttributeSet attrs) {
		super(context, attrs);

		baseInit();

		if (NEED_LOOG) {
			Log.d("QUANOTEC_DEBUG_LOG", "TextureView created");
		}
	}

	/**
	 * Do main initialization here
	 */
	private void baseInit() {
		// set context
		NObject.setContext(getContext());
		// set SurfaceTextureListener to get callbacks
		setSurfaceTextureListener(this);
		//create manager
		createNGLManager();
		// notify that the view was created
		NGLDroidViewCreated();
		// set pan speed queue
		mPanSpeedQueue = new NGLView.SpeedQueue();
		// initialize gesture recognizers
		tuneGestureListeners();

		if (NEED_LOOG) {
			Log.d("QUANOTEC_DEBUG_LOG", "TextureView inited");
		}
	}

	private void reInit() {
		// The context was recreated, so the state cached by the state manager no longer matches GL
		// and is reset on the new context.
		makeCurrentContext(m_eglSharedContext);

		m_renderManager.stateManager().invalidateState();
		m_renderManager.stateManager().onResetContext();

		removeCurrentContext();

		if (NEED_LOOG) {
			Log.d("QUANOTEC_DEBUG_LOG", "TextureView re-inited");
		}
	}

	/**
	 * Method is called after context creation, when openGL is accessible from outside code
	 */
	void setupGL() {
		if (NEED_LOOG) {
			Log.d("QUANOTEC_DEBUG_LOG", "GL inited");
		}
    }

	/**
	 * Method is called from rendering thread each tick
     * @return true if some changes were rendered
     */
    boolean renderFrameInRenderThread() {
		// In the layout editor, and after cleanup(), nothing is rendered.
		if (!isInEditMode() && m_renderManager != null) {

			boolean renderRes = false;

			// make context current in this thread
			makeCurrentContext(m_eglSharedContext);
            // if we need initialization - do it
			if (m_needsInit) {
				// do initialization
				setupGL();
				// set viewport
				m_renderManager.stateManager().setViewPort(0,0,m_width, m_height, false);
				// initialization is done
				m_needsInit = false;
			}
			// render frame
			if (m_renderManager.renderFrame()){
                // swap buffers
				m_egl.eglSwapBuffers(m_eglDisplay, m_eglSurface);
                renderRes = true;
			}
			// remove current context
			removeCurrentContext();

            return renderRes;
		}
        return false;
    }

	/**
	 * Method is called from Main thread when user interacts with view
	 * @return true if some changes were rendered
	 */
	boolean renderFrameInMainThread() {
		// make context current in this thread
		makeCurrentContext(m_eglSharedContext);

		m_gl.glFlush();
		// setup GL
		setupGL();
		// render frame in main thread
		m_renderManager.performMainThreadTick();
		// set "need render flag"
		m_renderManager.setNeedsRender();
		// set viewport
		m_renderManager.stateManager().setViewPort(0,0,m_width, m_height, false);
		// render frame
		m_renderManager.renderFrame();
		// swap buffers
		m_egl.eglSwapBuffers(m_eglDisplay, m_eglSurface);
		// invalidate state
		m_renderManager.stateManager().invalidateState();
		// remove current context
		removeCurrentContext();

		return true;
	}

	/**
	 * Method is called from Main thread to render view in memory. The rendered frame is read back into a bitmap.
	 */
	Bitmap renderFrameToContext() {

		// Returns null when no context was ever created, when the context was destroyed, or after
		// cleanup() cleared the render manager.
		if (m_contextIsAlive && m_eglSharedContext != null && m_renderManager != null) {
			// make context current in this thread
			makeCurrentContext(m_eglSharedContext);
			// render frame
			m_renderManager.renderFrame();

			// m_gl is only assigned at the end of initGL, so it can still be null here.
			if (m_gl == null) m_gl = (GL10)m_eglSharedContext.getGL();
			// flush gl
			m_gl.glFlush();
			int w = m_width;
			int h = m_height;
			// create buffer
			int screenSize = w*h;
			// Each RGBA pixel takes 4 bytes, so a 1080x1920 view needs 8,294,400 bytes.
			ByteBuffer buf = ByteBuffer.allocateDirect(screenSize * 4);
			buf.order(ByteOrder.nativeOrder());
			// copy pixels into buffer
			m_gl.glReadPixels(0, 0, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buf);
			int pixelsBuffer[] = new int[screenSize];
			buf.asIntBuffer().get(pixelsBuffer);

			// create bitmap from buffer and Flip image
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
			// glReadPixels returns the bottom row first, so starting at the last row (offset
			// screenSize-w) with stride -w flips the image. For w=4, h=3, the first bitmap row
			// comes from ints 8..11 and the next from 4..7.
			bitmap.setPixels(pixelsBuffer, (screenSize-w), -w, 0, 0, w, h);

			// Swap R and B channels of the RGB_565 pixels
			short[] bitmapBuffer = new short[w*h];
			ShortBuffer sb = ShortBuffer.wrap(bitmapBuffer);
			bitmap.copyPixelsToBuffer(sb);
			for (int i = 0; i < screenSize; ++i) {
				short v = bitmapBuffer[i];
				// The bytes were read as R,G,B,A, but setPixels reads each int as ARGB, so with
				// little-endian native order red and blue arrive swapped. This swaps the 5-bit
				// fields back: 0xF800 (all red bits) becomes 0x001F.
				bitmapBuffer[i] = (short)((v&0x001f) << 11 |  // B
						(v&0x07e0) |         // G
						(v&0xf800) >> 11);   // R
			}
			sb.rewind();
			bitmap.copyPixelsFromBuffer(sb);

			// remove current context
			removeCurrentContext();

			return bitmap;
		}

		return null;
	}

	/**
	 * TextureView specific event
     */
	@Override
	protected void onAttachedToWindow () {
		super.onAttachedToWindow();

		if (NEED_LOOG) {
			Log.d("QUANOTEC_DEBUG_LOG", "onAttachedToWindow");
		}
	}

	/**
	 * TextureView specific event
	 */
	@Override
	protected void onDetachedFromWindow () {
		super.onDetachedFromWindow();

		if (NEED_LOOG) {
			Log.d("QUANOTEC_DEBUG_LOG", "onDetachedFromWindow");
		}
	}

	/**
	 * Method is called on the context creation
	 */
	protected void initView()
	{
        // initialize GL
    	initGL();

        // context is alive
        m_contextIsAlive = true;
    
        // if we need reinitialization - reinitialize
        if (m_needReinit) {
        	reInit();
        	m_needReinit = false;
        }

        // The next render-thread frame must run setupGL and set the viewport.
        m_needsInit = true;
    	
        // add view into rendering manager
        if (!m_isInManager) {
        	// The view is registered only after its context and surface exist. addView blocks on
        	// the manager's mutex, so the render thread never sees a half-built view.
        	NGLTextureViewManager.getInstance().addView(this);
        	m_isInManager = true;
        }
        if (NEED_LOOG) {
			Log.d("QUANOTEC_DEBUG_LOG", "GL context created");
		}
    }

	/**
	 * Method is called on the context destroying
	 */
	protected void finishView()
	{
 		// remove view from rendering manager
    	if (m_isInManager) {
    		// Removal waits for the render thread's current pass to finish, so the EGL objects
    		// below are not destroyed while that thread has them current.
    		NGLTextureViewManager.getInstance().removeView(this);
    		m_isInManager = false;
    	}
    	// notify the render manager about the lost context, then destroy EGL objects
        if (m_contextIsAlive) {
			// The context is made current so onLostContext can still issue GL calls before it is
			// destroyed.
			makeCurrentContext(m_eglSharedContext);

			if (m_renderManager != null) {
				m_renderManager.stateManager().onLostContext();
			}
			removeCurrentContext();

			finishGL();

			m_contextIsAlive = false;
		}

        // Set even when no context existed, so the next initView resets the state manager.
        m_needReinit = true;
		if (NEED_LOOG) {
			Log.d("QUANOTEC_DEBUG_LOG", "GL context destroyed");
		}
	}
    
    /** 
     * Calling to completely clean the renderer 
     */
    public void cleanup()
    {
    	// The context is torn down only if it is alive. After this call the manager and facade are
    	// null.
    	if (m_contextIsAlive) {
    		finishView();
    	}
    	NGLDroidViewDeleted();
    	if (m_renderManager != null) m_renderManager.cleanup();
    	NObject.setContext(null);

    	m_renderManagerFacade = null;
        m_renderManager = null;

		if (NEED_LOOG) {
			Log.d("QUANOTEC_DEBUG_LOG", "Total cleanup");
		}
    }
		
	/**
	 * Creates Manager if necessary
	 */
	void createNGLManager() {
		if (m_renderManager == null) {
			// The density is rounded to a whole number: 2.625 gives 3, 1.5 gives 2, and 0.75 gives
			// 1. Every touch and size conversion divides by this value.
			m_scale = (float)Math.round(getContentScale());

			m_renderManagerFacade = new NGLRenderManagerDroidFacade(1, m_scale);
			m_renderManager = m_renderManagerFacade.renderManager();
		}
	}

	/**
	 * Get current content scale
	 */
	private float getContentScale() {
		DisplayMetrics metrics = new DisplayMetrics();
		Object windowManager = getContext() == null ? null : getContext().getSystemService(Context.WINDOW_SERVICE);
		if (windowManager != null && windowManager instanceof WindowManager) {
			((WindowManager) windowManager).getDefaultDisplay().getMetrics(metrics);
			return metrics.density;
		}

		return 1.0f;
	}
	
	/**
	 * Initialize gesture listeners to handle redrawing and panning
	 */
    void tuneGestureListeners(){
    	mNGLViewOneFingerRecognizer = new NGLViewOneFingerRecognizer(this);
    	mOneFingerDetector = new GestureDetector(getContext(), mNGLViewOneFingerRecognizer);
    	
    	mNGLVIEWTwoFingerRecognizer = new NGLViewTwoFingerRecognizer(this);   	
    	mTwoFingerDetector = new NGLSlimScaleRecognizer(getContext(), mNGLVIEWTwoFingerRecognizer);
    }

	/**
	 * Handle touch events
	 * @param e Motion event for handling
	 */
	@Override
	public boolean onTouchEvent(final MotionEvent e) {

		// Touch coordinates are turned into bottom-origin units divided by the scale. With
		// m_height 1920 and scale 3, y=0 maps to 640 and y=1920 maps to 0.
		final float x1 = e.getX(0) / m_scale;
		final float y1 = (m_height-e.getY(0)) / m_scale;

		// The copy carries the converted location, so the caller's event is left unchanged.
		MotionEvent invMotionEvent = MotionEvent.obtain(e);
		if(invMotionEvent == null) throw new AssertionError();
		
		invMotionEvent.setLocation(x1,y1);

		// finish() must see ACTION_UP before the gesture detector handles it.
		if (e.getActionMasked() == MotionEvent.ACTION_UP) {
			mNGLViewOneFingerRecognizer.finish(invMotionEvent);
		}

		mOneFingerDetector.onTouchEvent(invMotionEvent);
		
		final int pointerCount = e.getPointerCount();
		
		// With one finger, the second point is passed as (0,0).
		final float x2 = (pointerCount > 1) ? e.getX(1) / m_scale : 0.f;
		final float y2 = (pointerCount > 1)  ? (m_height - e.getY(1)) / m_scale : 0.f;			
		
		mTwoFingerDetector.onTouchEvent(x1, y1, x2, y2, pointerCount);
		invMotionEvent.recycle();

        // Only down, move and up become raw touches (codes 0, 1 and 2). Pointer and cancel actions
        // are not forwarded.
        switch (e.getActionMasked()) {
            // Usual event handler for touch methods
            case MotionEvent.ACTION_DOWN: {
                NGLDroidViewRawTouch(0, x1, y1);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                NGLDroidViewRawTouch(1, x1, y1);
                break;
            }
            case MotionEvent.ACTION_UP: {
                NGLDroidViewRawTouch(2, x1, y1);
                mPanSpeedQueue.zero();
                break;
            }
        }

		// Every event is consumed, so this view keeps receiving the rest of the gesture.
		return true;
	}
	
	/** 
	 * SurfaceTextureListener methods
	 */
	/**
	 * Invoked when a TextureView's SurfaceTexture is ready for use.
	 *
	 * @param surface The surface returned by
	 *                {@link android.view.TextureView#getSurfaceTexture()}
	 * @param width The width of the surface
	 * @param height The height of the surface
	 */
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		m_width = width;
		m_height = height;
		initView();
		// The engine gets the size in scaled units: a width of 1080 at scale 3 becomes 360.
		NGLDroidViewChanged((int)(width / m_scale), (int)(height / m_scale));
		onTextureAvailable();
	}


	/**
	 * Indicates that the size of a TextureView's SurfaceTexture has changed.
	 *
	 * @param surface The surface returned by
	 *                {@link android.view.TextureView#getSurfaceTexture()}
	 * @param width The new width of the surface
	 * @param height The new height of the surface
	 */
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		m_width = width;
		m_height = height;
		final int displayWidth = (int)(width / m_scale);
		final int displayHeight = (int)(height / m_scale);
		// The new size is stored even after cleanup(), but nothing is forwarded once the manager
		// is gone.
		if(m_renderManager == null) return;
		m_renderManagerFacade.setScreenDim(width, height, displayWidth, displayHeight);
		NGLDroidViewChanged(displayWidth, displayHeight);
	}


	/**
	 * Invoked when the specified {@link android.graphics.SurfaceTexture} is about to be destroyed.
	 * If returns true, no rendering should happen inside the surface texture after this method
	 * is invoked. If returns false, the client needs to call {@link android.graphics.SurfaceTexture#release()}.
	 *
	 * @param surface The surface about to be destroyed
	 */
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		onTextureDestroyed();
		finishView();
		// Returning true lets the system release the SurfaceTexture. finishView has already
		// removed this view from the render thread and destroyed its EGL objects.
		return true;
	}


	/**
	 * Invoked when the specified {@link android.graphics.SurfaceTexture} is updated.
	 *
	 * @param surface The surface just updated
	 */
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}

	/** 
	 * Private methods
	 */
    private void finishGL() {
        // Both objects are released while not current: finishView unbinds the context just before
        // calling this.
        m_egl.eglDestroyContext(m_eglDisplay, m_eglSharedContext);
        m_egl.eglDestroySurface(m_eglDisplay, m_eglSurface);
    }

    private void initGL() {
		m_egl = (EGL10)EGLContext.getEGL();

		m_eglDisplay = m_egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

		if (m_eglDisplay == EGL10.EGL_NO_DISPLAY) {
			throw new RuntimeException("eglGetDisplay failed " + GLUtils.getEGLErrorString(m_egl.eglGetError()));
		}
		
		int versions[] = new int[2];
		if (!m_egl.eglInitialize(m_eglDisplay, versions)) {
			throw new RuntimeException("eglInitialize failed " + GLUtils.getEGLErrorString(m_egl.eglGetError()));
		}

		m_eglConfig = chooseEglConfig();
		// Confirm with config was found
		if (m_eglConfig == null) {
			throw new RuntimeException("eglConfig not initialized");
		}

		// Cleared before createContext so that it passes EGL_NO_CONTEXT and the new context shares
		// with nothing.
		m_eglSharedContext = null;

		m_eglSharedContext = createContext(m_egl, m_eglDisplay, m_eglConfig);
		if (m_eglSharedContext == null || m_eglSharedContext == EGL10.EGL_NO_CONTEXT) {
			throw new RuntimeException("createContext failed " + GLUtils.getEGLErrorString(m_egl.eglGetError()));
		}

		// The window surface draws into this view's SurfaceTexture, so it can only be created once
		// that texture is available.
		m_eglSurface = m_egl.eglCreateWindowSurface(m_eglDisplay, m_eglConfig, getSurfaceTexture(), null);

        // A bad native window is only logged; any other failure throws
        if (m_eglSurface == null || m_eglSurface == EGL10.EGL_NO_SURFACE) {
            int error = m_egl.eglGetError();
            // This case only logs and returns, leaving m_eglSurface without a window surface and
            // m_gl unchanged.
            if (error == EGL10.EGL_BAD_NATIVE_WINDOW) {
                Log.e(TAG, "createWindowSurface returned EGL_BAD_NATIVE_WINDOW.");
                return;
            }
            throw new RuntimeException("createWindowSurface failed " + GLUtils.getEGLErrorString(error));
        }

        m_gl = (GL10)m_eglSharedContext.getGL();
	}
    
    
    /**
     * Unbinding lets another thread make the context current next; EGL allows a context to be
     * current in only one thread at a time.
     */
    private void removeCurrentContext() {
        // unbind
        if (!m_egl.eglMakeCurrent(m_eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT)) {
            throw new RuntimeException("eglMakeCurrent failed " + GLUtils.getEGLErrorString(m_egl.eglGetError()));
        }
    }

    private void makeCurrentContext(EGLContext glContext) {
        // bind
        if (!m_egl.eglMakeCurrent(m_eglDisplay, m_eglSurface, m_eglSurface, glContext)) {
            throw new RuntimeException("eglMakeCurrent failed " + GLUtils.getEGLErrorString(m_egl.eglGetError()));
        }
    }

	private EGLContext createContext(EGL10 egl, EGLDisplay eglDisplay, EGLConfig eglConfig) {
		// Attribute pairs end with EGL_NONE. Client version 2 requests an OpenGL ES 2 context.
		int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};
		return egl.eglCreateContext(eglDisplay, eglConfig, m_eglSharedContext == null ? EGL10.EGL_NO_CONTEXT : m_eglSharedContext, attrib_list);
	}

	/**
	 * Choose an appropriate Configuration that matches the current device
	 * @return a EGLConfig that matches the devices current screen
	 */
	private EGLConfig chooseEglConfig(){
		int[] configsCount = new int[1];
		// Only one config is requested. The first match is used, and null (no match) makes initGL
		// throw.
		EGLConfig[] configs = new EGLConfig[1];
		int[] configSpec = getConfig();
		if (!m_egl.eglChooseConfig(m_eglDisplay, configSpec, configs, 1, configsCount)) {
			throw new IllegalArgumentException("eglChooseConfig failed " +
					GLUtils.getEGLErrorString(m_egl.eglGetError()));
		}
		else if (configsCount[0] > 0) {
			return configs[0];
		}
		return null;
	}

	/**
	 * Get the EGL configuration attributes this view requests
	 * @return Integer array with the config attributes
	 */
	private int[] getConfig() {
		// Requests RGBA 8888 with a 16-bit depth buffer and no stencil buffer.
		return new int[]{
				EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
				EGL10.EGL_RED_SIZE, 8,
				EGL10.EGL_GREEN_SIZE, 8,
				EGL10.EGL_BLUE_SIZE, 8,
				EGL10.EGL_ALPHA_SIZE, 8,
				EGL10.EGL_DEPTH_SIZE, 16,
				EGL10.EGL_STENCIL_SIZE, 0,
				EGL10.EGL_NONE
		};

	}

	/* EGL_CONTEXT_CLIENT_VERSION */
    static final int EGL_CONTEXT_CLIENT_VERSION            = 0x3098;
	
	/* EGL_OPENGL_ES2_BIT */
    static final int EGL_OPENGL_ES2_BIT                    = 0x0004;
}
