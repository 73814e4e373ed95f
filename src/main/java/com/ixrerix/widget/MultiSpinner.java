package com.ixrerix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * A spinner for picking several items; the screens keep it only as a field type.
 */
public class MultiSpinner extends Spinner {

    public MultiSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
