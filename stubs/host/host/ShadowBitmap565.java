// Stand-in for a piece of the host's Bitmap: Robolectric's (legacy) bitmaps copy pixels to and from buffers only
// at 4 bytes a pixel. This adds RGB_565 bitmaps with a ShortBuffer (one 5-6-5 short a pixel, as on a phone),
// which chart screenshots use; every other case is left to Robolectric.
package host;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLegacyBitmap;

import java.nio.Buffer;
import java.nio.ShortBuffer;

@Implements(Bitmap.class)
public class ShadowBitmap565 extends ShadowLegacyBitmap {
    @RealObject Bitmap bitmap;

    @Implementation
    @Override
    protected void copyPixelsToBuffer(Buffer dst) {
        if (bitmap.getConfig() != Bitmap.Config.RGB_565 || !(dst instanceof ShortBuffer)) {
            super.copyPixelsToBuffer(dst);
            return;
        }
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        ShortBuffer out = (ShortBuffer) dst;
        for (int c : argb) {
            out.put((short) (((c >> 8) & 0xF800) | ((c >> 5) & 0x07E0) | ((c >> 3) & 0x001F)));
        }
    }

    @Implementation
    @Override
    protected void copyPixelsFromBuffer(Buffer src) {
        if (bitmap.getConfig() != Bitmap.Config.RGB_565 || !(src instanceof ShortBuffer)) {
            super.copyPixelsFromBuffer(src);
            return;
        }
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] argb = new int[w * h];
        ShortBuffer in = (ShortBuffer) src;
        for (int i = 0; i < argb.length; i++) {
            int v = in.get() & 0xFFFF;
            int r = (v >> 11) & 0x1F, g = (v >> 5) & 0x3F, b = v & 0x1F;
            argb[i] = 0xFF000000 | ((r << 3 | r >> 2) << 16) | ((g << 2 | g >> 4) << 8) | (b << 3 | b >> 2);
        }
        bitmap.setPixels(argb, 0, w, 0, 0, w, h);
    }
}
