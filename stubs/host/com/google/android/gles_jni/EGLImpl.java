// Stand-in for the host's EGL and OpenGL ES bindings (a phone's native EGLImpl/GLImpl). EGLContext.getEGL()
// builds this class from the plain class path, where Robolectric neither instruments nor shadows, and the
// native one cannot load there; this one, ahead of android-all on the test class path, takes its place.
// One display with one config; contexts and window surfaces are handles that can be made current, swapped
// and destroyed. Nothing draws on them (the chart renderer stand-in draws nothing), so each context's GL
// reads pixels back as the blank of a fresh surface, opaque white, for the rectangle and format asked.
package com.google.android.gles_jni;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

public class EGLImpl implements EGL10 {
    private static final EGLDisplay DISPLAY = new EGLDisplay() { };
    private static final EGLConfig CONFIG = new EGLConfig() { };

    private final ThreadLocal<EGLContext> currentContext = new ThreadLocal<>();
    private final ThreadLocal<EGLSurface> currentSurface = new ThreadLocal<>();

    static class Context extends EGLContext {
        private final GL gl = blankGL();

        @Override
        public GL getGL() {
            return gl;
        }
    }

    static class Surface extends EGLSurface {
    }

    /** A GL10 whose only effect is glReadPixels giving blank pixels; every other call does nothing. */
    static GL blankGL() {
        return (GL) Proxy.newProxyInstance(EGLImpl.class.getClassLoader(), new Class<?>[] {GL10.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "glReadPixels":
                            readBlank((int) args[2], (int) args[3], (int) args[4], (int) args[5], (ByteBuffer) args[6]);
                            return null;
                        case "equals": return proxy == args[0];
                        case "hashCode": return System.identityHashCode(proxy);
                        case "toString": return "GL10 (blank)";
                        default: return method.getReturnType() == int.class ? 0 : null;
                    }
                });
    }

    static void readBlank(int width, int height, int format, int type, ByteBuffer out) {
        if (type != GL10.GL_UNSIGNED_BYTE) return;
        int perPixel = format == GL10.GL_RGBA ? 4 : format == GL10.GL_RGB ? 3 : 1;
        int start = out.position();
        for (int i = 0; i < width * height * perPixel; i++) out.put(start + i, (byte) 0xFF);
    }

    @Override
    public EGLDisplay eglGetDisplay(Object nativeDisplay) {
        return DISPLAY;
    }

    @Override
    public boolean eglInitialize(EGLDisplay display, int[] majorMinor) {
        if (majorMinor != null) {
            majorMinor[0] = 1;
            majorMinor[1] = 4;
        }
        return display == DISPLAY;
    }

    @Override
    public boolean eglTerminate(EGLDisplay display) {
        return display == DISPLAY;
    }

    /** The one config there is matches any request. */
    @Override
    public boolean eglChooseConfig(EGLDisplay display, int[] attributes, EGLConfig[] configs, int size, int[] count) {
        return eglGetConfigs(display, configs, size, count);
    }

    @Override
    public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int size, int[] count) {
        if (configs != null && size > 0) configs[0] = CONFIG;
        count[0] = 1;
        return display == DISPLAY;
    }

    @Override
    public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
        return false;
    }

    @Override
    public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share, int[] attributes) {
        return new Context();
    }

    @Override
    public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attributes) {
        return new Surface();
    }

    @Override
    public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attributes) {
        return new Surface();
    }

    @Override
    public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object pixmap, int[] attributes) {
        return new Surface();
    }

    @Override
    public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
        return context instanceof Context;
    }

    @Override
    public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        return surface instanceof Surface;
    }

    @Override
    public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
        currentContext.set(context);
        currentSurface.set(draw);
        return true;
    }

    @Override
    public boolean eglReleaseThread() {
        return eglMakeCurrent(DISPLAY, EGL_NO_SURFACE, EGL_NO_SURFACE, EGL_NO_CONTEXT);
    }

    @Override
    public EGLContext eglGetCurrentContext() {
        return currentContext.get();
    }

    @Override
    public EGLDisplay eglGetCurrentDisplay() {
        return currentContext.get() == null ? EGL_NO_DISPLAY : DISPLAY;
    }

    @Override
    public EGLSurface eglGetCurrentSurface(int readDraw) {
        return currentSurface.get();
    }

    @Override
    public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        return surface instanceof Surface;
    }

    @Override
    public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object pixmap) {
        return false;
    }

    @Override
    public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
        return false;
    }

    @Override
    public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
        return false;
    }

    @Override
    public String eglQueryString(EGLDisplay display, int name) {
        return name == EGL_VERSION ? "1.4" : null;
    }

    /** Nothing here fails, so there is never an error to report. */
    @Override
    public int eglGetError() {
        return EGL_SUCCESS;
    }

    @Override
    public boolean eglWaitGL() {
        return true;
    }

    @Override
    public boolean eglWaitNative(int engine, Object bindTarget) {
        return true;
    }
}
