// Stand-in for the host's native OpenGL ES binding class, part of the EGL stand-in (see EGLImpl here): the
// "no context" constants of EGL10 each hold one, and the native one cannot load on the plain class path.
// Nothing draws through it; the contexts EGLImpl makes carry their own blank GL10.
package com.google.android.gles_jni;

import javax.microedition.khronos.opengles.GL;

public class GLImpl implements GL {
}
