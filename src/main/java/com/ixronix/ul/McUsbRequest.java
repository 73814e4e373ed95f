package com.ixronix.ul;

import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A bulk request with its own little-endian buffer, large enough for the biggest stage (16384
 * bytes), and its slot index.
 */
class McUsbRequest extends UsbRequest {

    private static final int BUFFER_SIZE = 16384;

    private final ByteBuffer mBuffer;
    private int mIndex;

    McUsbRequest() {
        mBuffer = ByteBuffer.allocateDirect(BUFFER_SIZE);
        mBuffer.order(ByteOrder.LITTLE_ENDIAN);
    }

    ByteBuffer getBuffer() {
        return mBuffer;
    }

    void setIndex(int index) {
        mIndex = index;
    }

    int getIndex() {
        return mIndex;
    }
}
