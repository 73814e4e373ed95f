package com.ixronix.ul;

/**
 * State of a background scan: currentStatus is 1 while it runs, currentCount the samples per
 * channel moved so far, currentIndex the last complete row of the buffer (-1 before the first)
 * and errorInfo what stopped it, if anything.
 */
public class ScanStatus {
    public int currentStatus;
    public int currentCount;
    public int currentIndex;
    public ErrorInfo errorInfo = ErrorInfo.NOERROR;
}
