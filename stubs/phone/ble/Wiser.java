// Stand-in for a Wiser vibration sensor: advertises the name "WS" and service 27741400, and offers
// one characteristic 27741401 (read, write, notify with its 0x2902 descriptor). The 8-byte write
// 05 08 RR 01 00 00 00 00 sets the sampling rate, 25600 Hz >> RR; enabling notifications starts a
// record of 47 901 words (15 967 frames of Z, X, Y), sent 7 words to a 20-byte notification: a
// 4-byte packet counter, the words as signed 16-bit big-endian counts (4000 a g) computed from the
// sine given on one axis, and a 2-byte sum of the word bytes.
package ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class Wiser extends Peripheral {

    static Wiser sensor;

    static final UUID SERVICE = UUID.fromString("27741400-BBB9-4791-A240-8CE20A2B6D8D");
    static final UUID CHARACTERISTIC = UUID.fromString("27741401-BBB9-4791-A240-8CE20A2B6D8D");
    static final int COUNTS_PER_G = 4000, WORDS_PER_NOTIFICATION = 7, RECORD_WORDS = 47901;
    /** Position of X, Y and Z in a frame. */
    static final int[] SLOT = {1, 2, 0};
    static final int VALUE_NOT_ALLOWED = 0x13;
    static final long CAPTURE_MS = 50;

    int axis;
    double freq, amp;
    int rateCode;
    boolean streaming;
    final BluetoothGattCharacteristic info;

    Wiser() {
        super("C4:5E:00:00:00:01", "WS");
        BluetoothGattService s = service(SERVICE);
        info = characteristic(s, CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_READ
                | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, true);
        info.setValue(new byte[] {'W', 'S', 1, 0});
    }

    /** Puts the sensor in range with a sine on one axis (0 X, 1 Y, 2 Z; Hz; g). */
    static void inRange(int axis, double freq, double amp) {
        Air.sameSession();
        if (sensor == null) sensor = new Wiser();
        sensor.axis = axis;
        sensor.freq = freq;
        sensor.amp = amp;
        Air.arrive(sensor);
    }

    @Override
    List<UUID> advertisedServices() {
        return Collections.singletonList(SERVICE);
    }

    @Override
    int write(ShadowGatt central, BluetoothGattCharacteristic c, byte[] value) {
        if (c != info) return BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
        if (value.length != 8) return BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH;
        if (value[0] != 0x05 || (value[2] & 0xFF) > 4) return VALUE_NOT_ALLOWED;
        rateCode = value[2];
        return BluetoothGatt.GATT_SUCCESS;
    }

    @Override
    int writeDescriptor(ShadowGatt central, BluetoothGattDescriptor d, byte[] value) {
        int status = super.writeDescriptor(central, d, value);
        if (status == BluetoothGatt.GATT_SUCCESS && enables(value)) record(central);
        return status;
    }

    /** Samples a record and sends it. */
    void record(ShadowGatt central) {
        if (streaming) return;
        streaming = true;
        double fs = 25600 >> rateCode;
        int slot = SLOT[axis];
        List<byte[]> out = new ArrayList<>();
        for (int w = 0; w < RECORD_WORDS; w += WORDS_PER_NOTIFICATION) {
            byte[] v = new byte[4 + 2 * WORDS_PER_NOTIFICATION + 2];
            int packet = out.size();
            v[0] = (byte) (packet >> 24);
            v[1] = (byte) (packet >> 16);
            v[2] = (byte) (packet >> 8);
            v[3] = (byte) packet;
            int sum = 0;
            for (int j = 0; j < WORDS_PER_NOTIFICATION; j++) {
                int word = w + j, frame = word / 3;
                double g = word % 3 == slot ? amp * Math.sin(2 * Math.PI * freq * frame / fs) : 0;
                int count = (int) Math.max(-32768, Math.min(32767, Math.round(g * COUNTS_PER_G)));
                v[4 + 2 * j] = (byte) (count >> 8);
                v[5 + 2 * j] = (byte) count;
                sum += (v[4 + 2 * j] & 0xFF) + (v[5 + 2 * j] & 0xFF);
            }
            v[v.length - 2] = (byte) (sum >> 8);
            v[v.length - 1] = (byte) sum;
            out.add(v);
        }
        central.notify(info, out, CAPTURE_MS, () -> streaming = false);
    }
}
