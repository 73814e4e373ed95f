/*
 * Receives GLSurfaceView render callbacks and forwards them to an NGLView held weakly. It also
 * takes screenshots by a handshake between threads. createScreenshot sets a flag under a lock,
 * requests a render and waits. The next onDrawFrame draws, reads the pixels into a Bitmap, clears
 * the flag and notifies the waiter.
 */
package com.quanotec.NChart;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class NGLDroidRenderer implements GLSurfaceView.Renderer
{
	/**
	 * Each callback skips its work once the view has been collected.
	 */
	private WeakReference<NGLView> view;
	/**
	 * Guards needScreenshot and is the monitor the caller waits on.
	 */
	private Object locker;
	private boolean needScreenshot;
	private Bitmap lastScreenshot;
	
	NGLDroidRenderer(NGLView _view) 
	{
	    view = new WeakReference<NGLView>(_view);
	    locker = new Object();
    }
	
	@Override
    public void onDrawFrame(GL10 gl) 
	{
		if(view != null && view.get() != null) view.get().onDrawFrame();
        // Reads pixels in the same GL call right after the view draws, so the capture is the frame
        // just rendered.
        if(needScreenshot && view != null && view.get() != null)
        {
        	int width = view.get().getWidth();
        	int height = view.get().getHeight();
        	// Uses 4 bytes per pixel, so a 100x50 view needs 20000 bytes, read back as 5000 ints.
        	ByteBuffer bb = ByteBuffer.allocateDirect(width * height * 4);
            bb.order(ByteOrder.nativeOrder());
            gl.glReadPixels(0, 0, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, bb);
            int pixelsBuffer[] = new int[width * height];
            bb.asIntBuffer().get(pixelsBuffer);
            // swap red and blue channels
            for (int i = 0; i < pixelsBuffer.length; ++i) 
            {
            	// Example: 0x11223344 keeps 0x11003300, moves 0x44 up to 0x00440000 and moves 0x22
            	// down, giving 0x11443322.
            	pixelsBuffer[i] = ((pixelsBuffer[i] & 0xff00ff00)) | ((pixelsBuffer[i] & 0x000000ff) << 16) | ((pixelsBuffer[i] & 0x00ff0000) >> 16);
            }
            lastScreenshot = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // GL rows run bottom-up, so fill the bitmap from the last row with a negative stride
            lastScreenshot.setPixels(pixelsBuffer, width * (height - 1), -width, 0, 0, width, height);
            // Clearing the flag under the lock is what ends the caller's wait loop.
            synchronized(locker)
            {
            	needScreenshot = false;
            	locker.notify();
            }
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) 
    {
    	if(view != null && view.get() != null) view.get().onSurfaceChanged(width, height);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) 
    {
    	if(view != null && view.get() != null) view.get().onSurfaceCreated();
    }
    
    public Bitmap createScreenshot()
    {
    	// wait() releases locker, so the GL thread can enter its synchronized block and notify.
    	synchronized(locker)
		{
    		needScreenshot = true;
    		view.get().requestRender();
    		try 
    		{
    			while(needScreenshot) locker.wait();
			} 
    		catch (InterruptedException e) 
			{
    			// Clears the request, restores the thread's interrupt status and gives up.
    			needScreenshot = false;
    			Thread.currentThread().interrupt();
    			return null;
			}
		}
    	return lastScreenshot;
    }
}
