package com.ixronix.ul;

/**
 * A long that a method fills in for its caller.
 */
class LongRef {

    private long mValue;

    LongRef() {
        mValue = 0;
    }

    void setValue(long value) {
        mValue = value;
    }

    long getValue() {
        return mValue;
    }
}
