package com.ixronix.ul;

/**
 * Connection permission for devices that need none (Ethernet, Bluetooth): it is granted at once.
 */
class DaqDeviceConnectionPermission {

    DaqDeviceConnectionPermission() {
    }

    ErrorInfo requestPermission(DaqDeviceDescriptor descriptor, DaqDeviceConnectionPermissionListener listener) {
        if (listener == null)
            return ErrorInfo.BADARG;
        listener.onDaqDevicePermission(descriptor, true);
        return ErrorInfo.NOERROR;
    }
}
