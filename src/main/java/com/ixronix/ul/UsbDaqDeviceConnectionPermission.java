/*
 * Finds the descriptor's device in the system's USB device list and, if permission is already
 * granted, tells the listener at once. Otherwise it registers a broadcast receiver and then asks
 * the system to show its dialog. The answer comes back as a broadcast on a private action; the
 * receiver checks that it concerns this device, unregisters itself and passes the result on. The
 * return value tells only whether the request could be made, not what the user answered.
 */
package com.ixronix.ul;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

/**
 * Asks the user, through the system's USB dialog, to let the app open a USB device. The listener
 * hears the answer; a device that already has permission is reported at once.
 */
class UsbDaqDeviceConnectionPermission extends DaqDeviceConnectionPermission {

    private static final String ACTION_USB_PERMISSION = "com.ixronix.ul.USB_PERMISSION";

    UsbDaqDeviceConnectionPermission() {
    }

    ErrorInfo requestPermission(final DaqDeviceDescriptor descriptor,
                                final DaqDeviceConnectionPermissionListener listener, Context context) {
        if (listener == null || context == null)
            return ErrorInfo.BADARG;
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null)
            return ErrorInfo.DEVNOTFOUND;
        // getDeviceList is keyed by device name, so devString must hold that name; a name that is
        // not listed gives DEVNOTFOUND.
        UsbDevice device = usbManager.getDeviceList().get(descriptor.devString);
        if (device == null)
            return ErrorInfo.DEVNOTFOUND;
        if (usbManager.hasPermission(device)) {
            listener.onDaqDevicePermission(descriptor, true);
            return ErrorInfo.NOERROR;
        }

        // Registering on the application context keeps the receiver usable after a short-lived
        // caller context, such as an activity, goes away.
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                UsbDevice answered = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // A broadcast naming another device is skipped and the receiver keeps waiting; one
                // with no device extra is taken as this device's answer.
                if (answered != null && !device.getDeviceName().equals(answered.getDeviceName()))
                    return;
                // Unregistering on the first matching answer means each request's receiver
                // delivers a single result.
                appContext.unregisterReceiver(this);
                listener.onDaqDevicePermission(descriptor,
                        intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        // From API 33 a receiver for a non-system broadcast must state whether it is exported;
        // this one is not, because only this app sends the action.
        if (Build.VERSION.SDK_INT >= 33)
            appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            appContext.registerReceiver(receiver, filter);
        // Setting the package keeps the broadcast inside this app, and FLAG_MUTABLE lets the
        // system add the device and grant extras to the intent.
        Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(appContext.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        usbManager.requestPermission(device, pendingIntent);
        return ErrorInfo.NOERROR;
    }
}
