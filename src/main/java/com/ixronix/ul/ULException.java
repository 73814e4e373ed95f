package com.ixronix.ul;

import android.content.Context;

/**
 * The library's checked exception: it carries the ErrorInfo of the failure.
 */
public class ULException extends Exception {

    private final ErrorInfo mErrorInfo;

    ULException(Context context, ErrorInfo errorInfo) {
        super(errorInfo.name() + ": " + errorInfo.getDescription());
        mErrorInfo = errorInfo;
    }

    public ErrorInfo getErrorInfo() {
        return mErrorInfo;
    }
}
