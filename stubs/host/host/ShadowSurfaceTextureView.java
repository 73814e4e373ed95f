// Stand-in for the host's hardware renderer as a TextureView sees it: on a phone the renderer gives a
// TextureView its SurfaceTexture once the view is attached and has a size, and tells the view's listener
// (onSurfaceTextureAvailable). Robolectric draws nothing in hardware, so this does it when the view gets its size.
package host;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(TextureView.class)
public class ShadowSurfaceTextureView extends ShadowTextureView {
    @RealObject TextureView textureView;

    @Implementation
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        reflector(TextureViewReflector.class, textureView).onSizeChanged(w, h, oldw, oldh);
        if (textureView.getSurfaceTexture() == null && w > 0 && h > 0 && textureView.isAttachedToWindow()) {
            SurfaceTexture surface = new SurfaceTexture(false);
            ReflectionHelpers.setField(textureView, "mSurface", surface);
            TextureView.SurfaceTextureListener listener = textureView.getSurfaceTextureListener();
            if (listener != null) listener.onSurfaceTextureAvailable(surface, w, h);
        }
    }

    /** No native window was made for the surface, so there is none to destroy when the view is detached. */
    @Implementation
    protected void nDestroyNativeWindow() {
    }

    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct
        void onSizeChanged(int w, int h, int oldw, int oldh);
    }
}
