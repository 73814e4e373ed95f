package com.ixronix.ul;

import android.content.Context;

import java.util.ArrayList;

/**
 * Finds devices and makes the device object for a descriptor.
 */
public class DaqDeviceManager {

    static final int[] USB_PRODUCT_IDS = {196, 197, 198, 232, 233, 234, 240, 242, 272, 273, 274, 280, 281, 282,
            288, 289, 290, 292, 293, 294, 308, 309, 310};
    static final int[] ETHERNET_PRODUCT_IDS = {303};
    static final int[] BLUETOOTH_PRODUCT_IDS = {283};

    private final Context mContext;

    public DaqDeviceManager(Context context) {
        mContext = context;
    }

    public static boolean isDeviceSupported(int productId) {
        for (int[] ids : new int[][]{USB_PRODUCT_IDS, ETHERNET_PRODUCT_IDS, BLUETOOTH_PRODUCT_IDS}) {
            for (int id : ids) {
                if (id == productId)
                    return true;
            }
        }
        return false;
    }

    /**
     * The supported devices attached by USB, heard on the network (a broadcast on port 54211 from
     * the Ethernet and Wi-Fi interfaces) or paired over Bluetooth.
     */
    public ArrayList<DaqDeviceDescriptor> getDaqDeviceInventory(DaqDeviceInterface devInterface) {
        switch (devInterface) {
            case USB:
                return UsbDaqDevice.getUSBDeviceInfoList(mContext);
            case ETHERNET:
                return NetDaqDevice.getNetDeviceInfoList(mContext);
            default:
                return BthDaqDevice.getBthDeviceInfoList(mContext);
        }
    }

    /**
     * Asks one address for its device (directed discovery) and returns its descriptor, or null
     * when nothing supported answered within timeoutMs. ifcType may be null to try the
     * interfaces in turn.
     */
    public DaqDeviceDescriptor getNetDaqDeviceDescriptor(String host, int port, NetInterfaceType ifcType,
                                                         int timeoutMs) throws ULException {
        return NetDaqDevice.getNetDeviceInfo(mContext, ifcType, host, port, timeoutMs);
    }

    /**
     * The device object for a descriptor from an inventory; BADDEVICETYPE for an unsupported
     * product.
     */
    public DaqDevice createDaqDevice(DaqDeviceDescriptor descriptor) throws ULException {
        if (descriptor == null || !isDeviceSupported(descriptor.productId))
            throw new ULException(mContext, ErrorInfo.BADDEVICETYPE);
        switch (descriptor.productId) {
            case 196:
            case 197:
            case 198:
                return new Usb_1208hs(descriptor, mContext);
            case 232:
            case 233:
                return new Usb_1208fs_Plus(descriptor, mContext);
            case 234:
                return new Usb_1608fs_Plus(descriptor, mContext);
            case 240:
                return new Usb_7204(descriptor, mContext);
            case 242:
                return new Usb_7202(descriptor, mContext);
            case 272:
            case 273:
            case 274:
            case 308:
            case 309:
            case 310:
                return new Usb_1608g(descriptor, mContext);
            case 282:
                return new Usb_Bth1208ls(descriptor, mContext);
            case 283:
                return new Bth_1208ls(descriptor, mContext);
            case 303:
                return new Net_E1608(descriptor, mContext);
            default:
                return new Usb_26xx(descriptor, mContext);
        }
    }

    /**
     * Stops the device's scans, closes its connection and drops its subsystems.
     */
    public void releaseDaqDevice(DaqDevice daqDevice) {
        if (daqDevice != null)
            daqDevice.release();
    }
}
