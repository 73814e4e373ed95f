/*
 * Pairs an enabled event type with its listener and parameter, which are fixed at construction. It
 * also carries the changing state of the latest occurrence: its data, its error and an occurred
 * flag that setEvent raises and resetEvent clears. clone makes a shallow copy, so a snapshot keeps
 * the data and error of that moment even after this object is given new ones.
 */
package com.ixronix.ul;

/**
 * One enabled event: its listener and parameter, and the data of its latest occurrence.
 */
class DaqEvent implements Cloneable {

    private final DaqEventType mEventType;
    private final Object mEventParameter;
    private final DaqEventListener mListener;
    private Object mEventData;
    /**
     * Starts as NOERROR, so an event raised with no error set reports none.
     */
    private ErrorInfo mErrorInfo = ErrorInfo.NOERROR;
    /**
     * Stays true until resetEvent is called; storing new data does not clear it.
     */
    private boolean mEventOccured = false;

    DaqEvent(DaqEventType eventType, Object eventParameter, DaqEventListener listener) {
        mEventType = eventType;
        mEventParameter = eventParameter;
        mListener = listener;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    DaqEventType getEventType() {
        return mEventType;
    }

    Object getEventParameter() {
        return mEventParameter;
    }

    DaqEventListener getListener() {
        return mListener;
    }

    void setEventData(Object eventData) {
        mEventData = eventData;
    }

    Object getEventData() {
        return mEventData;
    }

    void setErrorInfo(ErrorInfo errorInfo) {
        mErrorInfo = errorInfo;
    }

    ErrorInfo getErrorInfo() {
        return mErrorInfo;
    }

    void setEvent() {
        mEventOccured = true;
    }

    void resetEvent() {
        mEventOccured = false;
    }

    boolean eventOccured() {
        return mEventOccured;
    }
}
