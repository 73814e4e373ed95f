package com.ixronix.ul;

/**
 * Identifies one device found by an inventory. devString is the USB device name, the NetBIOS name
 * of an Ethernet device or the Bluetooth name; uniqueId is the serial number (USB, once
 * connected) or the MAC address (Ethernet, Bluetooth).
 */
public class DaqDeviceDescriptor implements Cloneable {

    public int productId;
    public String productName;
    public DaqDeviceInterface devInterface;
    public String devString;
    public String uniqueId;
    /** Reserved; always false for the devices here. */
    public boolean reserved;

    DaqDeviceDescriptor(int productId, String productName, DaqDeviceInterface devInterface,
                        String devString, String uniqueId, boolean reserved) {
        this.productId = productId;
        this.productName = productName;
        this.devInterface = devInterface;
        this.devString = devString;
        this.uniqueId = uniqueId;
        this.reserved = reserved;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return productName + " (" + devInterface + " " + devString
                + (uniqueId == null || uniqueId.isEmpty() ? "" : ", " + uniqueId) + ")";
    }
}
