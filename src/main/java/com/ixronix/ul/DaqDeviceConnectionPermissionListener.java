package com.ixronix.ul;

/**
 * Told whether the user let the app connect to a device.
 */
public interface DaqDeviceConnectionPermissionListener {
    void onDaqDevicePermission(DaqDeviceDescriptor descriptor, boolean permissionGranted);
}
