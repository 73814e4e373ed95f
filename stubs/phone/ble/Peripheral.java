// Stand-in for a Bluetooth LE sensor's radio side, shared by the stand-in sensors: its address and
// advertisement, its GATT table, one connection at a time, and the answers to a central's reads and
// writes, which each sensor gives in its own way.
package ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public abstract class Peripheral {

    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    final BluetoothDevice device;
    final String name;
    final List<BluetoothGattService> services = new ArrayList<>();
    ShadowGatt link;

    protected Peripheral(String address, String name) {
        this.name = name;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(name);
        shadow.setGattConnectionInterceptor(gatt -> ((ShadowGatt) Shadow.extract(gatt)).open(this));
    }

    /** The advertising data: flags, the complete local name and the complete list of 128-bit service UUIDs. */
    byte[] advertisement() {
        ByteArrayOutputStream ad = new ByteArrayOutputStream();
        ad.write(2);
        ad.write(0x01);
        ad.write(0x06);
        byte[] n = name.getBytes();
        ad.write(n.length + 1);
        ad.write(0x09);
        ad.write(n, 0, n.length);
        List<UUID> uuids = advertisedServices();
        if (!uuids.isEmpty()) {
            ad.write(16 * uuids.size() + 1);
            ad.write(0x07);
            for (UUID u : uuids) {
                byte[] le = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                        .putLong(u.getLeastSignificantBits()).putLong(u.getMostSignificantBits()).array();
                ad.write(le, 0, 16);
            }
        }
        return ad.toByteArray();
    }

    abstract List<UUID> advertisedServices();

    /** The ATT MTU this peripheral asks for once connected. */
    int mtu() {
        return 247;
    }

    boolean connected() {
        return link != null;
    }

    /** A central connects; one at a time. */
    boolean accept(ShadowGatt central) {
        if (link != null) return false;
        link = central;
        return true;
    }

    void dropped(ShadowGatt central) {
        if (link == central) {
            link = null;
            disconnected();
        }
    }

    void disconnected() {
    }

    BluetoothGattService service(UUID uuid) {
        BluetoothGattService s = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        services.add(s);
        return s;
    }

    static BluetoothGattCharacteristic characteristic(BluetoothGattService s, UUID uuid, int properties, boolean cccd) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if (cccd) {
            BluetoothGattDescriptor d = new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
            d.setValue(new byte[] {0, 0});
            c.addDescriptor(d);
        }
        s.addCharacteristic(c);
        return c;
    }

    /** This peripheral's own characteristic for one the central discovered. */
    BluetoothGattCharacteristic find(BluetoothGattCharacteristic client) {
        for (BluetoothGattService s : services) {
            if (s.getUuid().equals(client.getService().getUuid())) return s.getCharacteristic(client.getUuid());
        }
        return null;
    }

    BluetoothGattDescriptor find(BluetoothGattDescriptor client) {
        BluetoothGattCharacteristic c = find(client.getCharacteristic());
        return c == null ? null : c.getDescriptor(client.getUuid());
    }

    /** A read: the value, or null when it may not be read. */
    byte[] read(ShadowGatt central, BluetoothGattCharacteristic c) {
        if (c == null || (c.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0) return null;
        return c.getValue() == null ? new byte[0] : c.getValue().clone();
    }

    /** A write: the ATT status of the answer. */
    int write(ShadowGatt central, BluetoothGattCharacteristic c, byte[] value) {
        if (c == null) return BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
        c.setValue(value);
        return BluetoothGatt.GATT_SUCCESS;
    }

    int writeDescriptor(ShadowGatt central, BluetoothGattDescriptor d, byte[] value) {
        if (d == null) return BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
        d.setValue(value);
        return BluetoothGatt.GATT_SUCCESS;
    }

    static boolean enables(byte[] cccd) {
        return cccd.length >= 2 && (cccd[0] & 0x03) != 0;
    }
}
