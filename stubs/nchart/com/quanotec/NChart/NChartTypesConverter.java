// Part of the chart stand-in for the native chart library: converts between chart-side and engine-side value types (nulls stay null).
package com.quanotec.NChart;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

import com.quanotec.NFoundation.NRect;
import com.quanotec.NFoundation.NSize;
import com.quanotec.NFoundation.NString;
import com.quanotec.NGraphics.GL.NGLMargin;
import com.quanotec.NGraphics.NBitmap;
import com.quanotec.NGraphics.NColor;
import com.quanotec.NGraphics.NFont;

/**
 * Converts fonts, colours, bitmaps, sizes, margins, rects, strings and line-break modes between
 * the two sides. Null maps to null, except that a colour becomes 0 and a string becomes "". A rect
 * becomes left, top, right, bottom.
 */
class NChartTypesConverter {
    static NChartFont convertFont(NFont f) { return f == null ? null : new NChartFont(f.size()); }
    static NFont convertFont(NChartFont f) { return f == null ? null : new NFont(f.size); }

    /** A missing colour reads as 0 (transparent). */
    static int convertColor(NColor c) { return c == null ? 0 : c.argb(); }
    static NColor convertColor(int argb) { return new NColor(argb); }

    static NBitmap convertBitmap(Bitmap b) { return b == null ? null : new NBitmap(b); }

    static PointF convertSize(NSize s) { return s == null ? null : new PointF((float) s.width(), (float) s.height()); }
    static NSize convertSize(PointF p) { return p == null ? null : new NSize(p.x, p.y); }

    static NChartMargin convertMargin(NGLMargin m) {
        return m == null ? null : new NChartMargin((float) m.left, (float) m.right, (float) m.bottom, (float) m.top);
    }

    static RectF convertRect(NRect r) {
        return r == null ? null : new RectF((float) r.x(), (float) r.y(), (float) (r.x() + r.width()), (float) (r.y() + r.height()));
    }

    /** Never null: a missing string reads as "". */
    static String convertStringNullProof(NString s) {
        String j = s == null ? null : s.jString();
        return j == null ? "" : j;
    }

    static NChartLineBreakMode convertLineBreakMode(int mode) { return NChartLineBreakMode.values()[mode]; }
    static int convertLineBreakMode(NChartLineBreakMode mode) { return mode.ordinal(); }
}
