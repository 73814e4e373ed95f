package com.quanotec.NChart;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

/**
 * This class is a singleton, unified rendering manager. It renders the frames of all registered texture views
 * in one rendering thread
 */

class NGLTextureViewManager {
	
	public static final String TAG = "NGLTextureViewManager";
	
	// Semaphore for render thread 
	private final Semaphore				m_mutex = new Semaphore(1);

	// All managed views
	ArrayList<NGLTextureView>			m_views = new ArrayList<NGLTextureView>();
	// render thread
	Thread								m_renderThread;
	// shows is rendering thread running
    volatile boolean					m_isRenderThreadRunning = false;
	
	private volatile static NGLTextureViewManager instance;

    /**
     * Creates singleton
     * @return Instance
     */
	public static NGLTextureViewManager getInstance(){
		// Double-checked locking: the volatile field is read once into a local and read again
		// under the class lock before the singleton is created.
		NGLTextureViewManager inst = instance;
        if (inst == null) {
            synchronized (NGLTextureViewManager.class) {
            	inst = instance;
                if (inst == null) {
                    instance = inst = new NGLTextureViewManager();
                }
            }
        }
        return inst;
	}
	
	/**
	 * Adds rendering view to render thread pool <br> <br>
	 * @param view Rendering view. 
	 */
	public void addView(NGLTextureView view){
		// If the wait for the mutex is interrupted, the view is not added.
		if (!waitMutex()) return;
		m_views.add(view);
		updateRendering();
	    notifyMutex();
	}
	
	/**
	 * Removes rendering view from render thread pool <br> <br>
	 * @param view Rendering view. 
	 */
	public void removeView(NGLTextureView view){
		if (!waitMutex()) return;
		m_views.remove(view);
		updateRendering();
		notifyMutex();
	}

	/**
	 * Creates screenshot of the view. Rendering is done in the calling thread.
	 * @param view Rendering view.
	 * @return Screenshot bitmap.
	 */
	public Bitmap createScreenshot(NGLTextureView view) {

		if (!waitMutex()) return null;
		// Rendering runs under the mutex, so the render thread cannot have this view's context
		// current at the same time.
		Bitmap bmp = view.renderFrameToContext();
		notifyMutex();

		return bmp;
	}
	
	/** 
     * Starts the rendering thread when there are views, stops it otherwise
     */
    void updateRendering(){
        if(m_views.size() > 0) {
            if(!m_isRenderThreadRunning) {
                m_isRenderThreadRunning = true;
                m_renderThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        renderThreadProc();
                    }
                }, "Rendering thread");
                m_renderThread.start();
            }
        } else {
            if(m_isRenderThreadRunning) {
                // Stopping only clears the flag; the thread leaves its loop the next time it holds
                // the mutex and checks it.
                m_isRenderThreadRunning = false;
            }
        }
    }

    /**
     * Render thread method 
     */
    void renderThreadProc(){
        // The render thread holds the mutex for a whole pass over m_views. It releases the mutex
        // between passes so add, remove and screenshot calls can get in.
        if (!waitMutex()) return;
        while (m_isRenderThreadRunning && m_renderThread == Thread.currentThread()) {
        	// we sleep if there are no rendered frames  
        	boolean sleep = true;
            int n = m_views.size();
            // cycle through all the views
            for (int i = 0; i < n; ++i) {
                // render changes 
                if (m_views.get(i).renderFrameInRenderThread()) {
                	// there are some frames rendered
                	sleep = false;
                }
            }
            notifyMutex();
            // sleep a bit (only if there are no rendered frames)
            if (sleep) trySleep(10);
            // wait for semaphore until array of views will be unlocked
            waitMutex();
        }
        // The mutex acquired for the last loop check is released on exit.
        notifyMutex();
    } 

	/**
	 * Try get mutex
	 */
    boolean waitMutex(){
        try {
            // wait for semaphore
            m_mutex.acquire();
        } catch (Exception e) {
            // An interrupted acquire is logged, and the caller skips its work.
            Log.d(TAG, e.getLocalizedMessage());
            return false;
        }
        return true;
    }

	/**
	 * Release mutex
	 */
    void notifyMutex(){
        // release semaphore
        m_mutex.release();
    }

	/**
	 * Try to sleep
	 */
    void trySleep(long milSec){
        try {
            Thread.sleep(milSec);
        } catch (Exception e) {
            Log.d(TAG, e.getLocalizedMessage());
        }
    }
}
