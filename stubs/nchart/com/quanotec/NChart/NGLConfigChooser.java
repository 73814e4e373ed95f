// Part of the chart stand-in for the native chart library: picks an OpenGL ES 2 config with the given channel sizes (samples < 0: no multisampling asked).
package com.quanotec.NChart;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

class NGLConfigChooser implements GLSurfaceView.EGLConfigChooser {
    private static final int EGL_OPENGL_ES2_BIT = 4;
    private final int[] m_attribs;

    NGLConfigChooser(int r, int g, int b, int a, int depth, int stencil, int samples) {
        int[] base = {EGL10.EGL_RED_SIZE, r, EGL10.EGL_GREEN_SIZE, g, EGL10.EGL_BLUE_SIZE, b, EGL10.EGL_ALPHA_SIZE, a,
                EGL10.EGL_DEPTH_SIZE, depth, EGL10.EGL_STENCIL_SIZE, stencil, EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT};
        int[] ms = samples < 0 ? new int[0] : new int[]{EGL10.EGL_SAMPLE_BUFFERS, samples > 0 ? 1 : 0, EGL10.EGL_SAMPLES, samples};
        m_attribs = new int[base.length + ms.length + 1];
        System.arraycopy(base, 0, m_attribs, 0, base.length);
        System.arraycopy(ms, 0, m_attribs, base.length, ms.length);
        m_attribs[m_attribs.length - 1] = EGL10.EGL_NONE;
    }

    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        if (!egl.eglChooseConfig(display, m_attribs, configs, 1, count) || count[0] == 0)
            throw new IllegalArgumentException("no EGL config matches");
        return configs[0];
    }
}
