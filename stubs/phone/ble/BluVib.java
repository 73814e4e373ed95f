// Stand-in for a BluVib vibration sensor (the three-axis M-V-T-3; the P-V-T screens use its first
// axis). It advertises service 1C930001 and offers the vibration (1C930002), config (1C930003) and
// system (1C930004) services. The axis (002B), sample-count (0024) and rate (0023) writes set what it
// captures; a capture starts on the release write 0x15 (0030), on notifications of the data
// characteristic (0020) being enabled, or on a read of it, whichever comes first, and further
// starts are ignored until that capture is sent. It then notifies N samples per axis, axis after
// axis, 64 to a notification, each a uint16 little-endian offset-binary count (32768 is 0 g; with
// its calibration 3810 a count is 1/1000 g), computed from the sine given for that axis.
package ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BluVib extends Peripheral {

    static BluVib sensor;

    static UUID uuid(String part) {
        return UUID.fromString("1C93" + part + "-D459-11E7-9296-B8E856369374");
    }

    static final UUID INFO = uuid("0001"), VIBRATION = uuid("0002"), CONFIG = uuid("0003"), SYSTEM = uuid("0004"),
            DATA = uuid("0020"), RATE = uuid("0023"), SAMPLES = uuid("0024"), CALIBRATION = uuid("0029"),
            AXIS = uuid("002B"), RELEASE = uuid("0030"), MODE = uuid("0031"), SHUTDOWN = uuid("0040"),
            RESET = uuid("0041");
    static final int CAL = 3810;
    /** Sampling rate per rate code 1..6. */
    static final int[] RATES = {0, 25600, 12800, 5120, 2560, 1280, 512};
    static final int VALUE_NOT_ALLOWED = 0x13;
    /** Time from the start of a capture to its first notification, in ms. */
    static final long CAPTURE_MS = 50;

    final double[] freq = new double[3], amp = new double[3], phase = new double[3];
    int axes, samplesCode, rateCode;
    boolean capturing;
    final BluetoothGattCharacteristic data;

    BluVib() {
        super("C4:B1:0B:00:00:03", "BluVib");
        int rw = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
        BluetoothGattService vib = service(VIBRATION);
        data = characteristic(vib, DATA, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, true);
        characteristic(vib, RATE, rw, false);
        characteristic(vib, SAMPLES, rw, false);
        characteristic(vib, CALIBRATION, BluetoothGattCharacteristic.PROPERTY_READ, false)
                .setValue(new byte[] {(byte) (CAL & 0xFF), (byte) (CAL >> 8)});
        characteristic(vib, AXIS, rw, false);
        BluetoothGattService config = service(CONFIG);
        characteristic(config, RELEASE, BluetoothGattCharacteristic.PROPERTY_WRITE, false);
        characteristic(config, MODE, rw, false);
        BluetoothGattService system = service(SYSTEM);
        characteristic(system, SHUTDOWN, BluetoothGattCharacteristic.PROPERTY_WRITE, false);
        characteristic(system, RESET, BluetoothGattCharacteristic.PROPERTY_WRITE, false);
        defaults();
    }

    /** Puts the sensor in range with a sine per axis (frequency in Hz, amplitude in g, phase in degrees). */
    static void inRange(double[] freq, double[] amp, double[] phase) {
        Air.sameSession();
        if (sensor == null) sensor = new BluVib();
        for (int a = 0; a < 3; a++) {
            sensor.freq[a] = a < freq.length ? freq[a] : 0;
            sensor.amp[a] = a < amp.length ? amp[a] : 0;
            sensor.phase[a] = a < phase.length ? phase[a] : 0;
        }
        Air.arrive(sensor);
    }

    /** Each connection starts from the power-on settings: one axis, 1024 samples, 25600 Hz. */
    void defaults() {
        axes = 1;
        samplesCode = 4;
        rateCode = 1;
    }

    @Override
    List<UUID> advertisedServices() {
        return Collections.singletonList(INFO);
    }

    @Override
    boolean accept(ShadowGatt central) {
        if (!super.accept(central)) return false;
        defaults();
        return true;
    }

    @Override
    byte[] read(ShadowGatt central, BluetoothGattCharacteristic c) {
        byte[] value = super.read(central, c);
        if (c == data) capture(central);
        return value;
    }

    @Override
    int write(ShadowGatt central, BluetoothGattCharacteristic c, byte[] value) {
        if (c == null || value.length != 1) return BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH;
        int v = value[0] & 0xFF;
        UUID u = c.getUuid();
        if (u.equals(AXIS)) {
            if (v != 1 && v != 3) return VALUE_NOT_ALLOWED;
            axes = v;
        } else if (u.equals(SAMPLES)) {
            if (v < 3 || v > 9) return VALUE_NOT_ALLOWED;
            samplesCode = v;
        } else if (u.equals(RATE)) {
            if (v < 1 || v >= RATES.length) return VALUE_NOT_ALLOWED;
            rateCode = v;
        } else if (u.equals(RELEASE)) {
            if (v != 0x15) return VALUE_NOT_ALLOWED;
            capture(central);
        } else if (u.equals(SHUTDOWN) || u.equals(RESET)) {
            if (v != 0x15) return VALUE_NOT_ALLOWED;
            defaults();
        }
        return super.write(central, c, value);
    }

    @Override
    int writeDescriptor(ShadowGatt central, BluetoothGattDescriptor d, byte[] value) {
        int status = super.writeDescriptor(central, d, value);
        if (status == BluetoothGatt.GATT_SUCCESS && d.getCharacteristic() == data && enables(value)) capture(central);
        return status;
    }

    /** Captures N samples on each axis and sends them. */
    void capture(ShadowGatt central) {
        if (capturing) return;
        capturing = true;
        int n = 1 << (samplesCode + 6);
        double fs = RATES[rateCode];
        int perNotification = Math.min(64, (central.mtu - 3) / 2);
        List<byte[]> out = new ArrayList<>();
        byte[] value = null;
        int k = 0;
        for (int a = 0; a < axes; a++) {
            for (int i = 0; i < n; i++) {
                if (k % perNotification == 0) {
                    value = new byte[2 * Math.min(perNotification, axes * n - k)];
                    out.add(value);
                }
                double g = amp[a] * Math.sin(2 * Math.PI * freq[a] * i / fs + Math.toRadians(phase[a]));
                int raw = (int) Math.max(0, Math.min(65535, 32768 + Math.round(g * CAL / 3.81)));
                int at = 2 * (k % perNotification);
                value[at] = (byte) raw;
                value[at + 1] = (byte) (raw >> 8);
                k++;
            }
        }
        central.notify(data, out, CAPTURE_MS, () -> capturing = false);
    }
}
