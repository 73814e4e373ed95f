package com.ixronix.ul;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbRequest;

import com.ixronix.ul.debug.ULLog;

/**
 * Waits for the device's bulk requests to complete and hands each to the transfer object that
 * queued it (its client data). It ends once terminated and the connection stops returning
 * requests.
 */
class UsbTransferThread extends Thread {

    private static final String TAG = "UL->" + UsbTransferThread.class.getSimpleName();

    private final UsbDaqDevice mUsbDaqDevice;
    private volatile boolean mTerminate = false;

    UsbTransferThread(UsbDaqDevice usbDaqDevice) {
        mUsbDaqDevice = usbDaqDevice;
    }

    void terminateTransfer() {
        mTerminate = true;
    }

    @Override
    public void run() {
        while (!mTerminate) {
            UsbDeviceConnection connection = mUsbDaqDevice.getUsbDeviceConnection();
            if (connection == null)
                break;
            UsbRequest request = connection.requestWait();
            if (request == null) {
                // The connection was closed or failed; a live one is polled again shortly.
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    break;
                }
                continue;
            }
            Object client = request.getClientData();
            if (request instanceof McUsbRequest && client instanceof RequestCompletion)
                ((RequestCompletion) client).RequestCompletionRoutine((McUsbRequest) request);
            else
                ULLog.d(TAG, "Completed request without a handler");
        }
        ULLog.d(TAG, "Transfer thread ended");
    }
}
