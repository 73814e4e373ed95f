// Stand-in for the phone's Bluetooth stack on the client side (a Robolectric shadow of
// BluetoothGatt): connects to a stand-in peripheral of Air, discovers its GATT table, passes reads,
// writes and descriptor writes to it one at a time (a request made while another is outstanding is
// refused, as Android's busy flag does), delivers notifications only for characteristics the app
// registered with setCharacteristicNotification, and answers through the app's
// BluetoothGattCallback on the binder thread in the phone's time.
package ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

@Implements(BluetoothGatt.class)
public class ShadowGatt extends ShadowBluetoothGatt {

    /** Notifications handed to the app per radio event. */
    static final int NOTIFICATIONS_PER_EVENT = 64;
    static final int ERROR_BUSY = 201; // BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY

    @RealObject BluetoothGatt gatt;
    Peripheral peripheral;
    int state = BluetoothProfile.STATE_DISCONNECTED;
    boolean closed, busy;
    int mtu = 23;
    final List<BluetoothGattService> found = new ArrayList<>();
    final List<BluetoothGattCharacteristic> registered = new ArrayList<>();

    /** The app called connectGatt on a stand-in's device. */
    void open(Peripheral p) {
        peripheral = p;
        synchronized (Air.class) {
            Air.links.add(this);
        }
        attempt();
    }

    void attempt() {
        Air.later(Air.CONNECT_MS, () -> {
            if (closed || state == BluetoothProfile.STATE_CONNECTED) return;
            if (!Air.inRange(peripheral) || !peripheral.accept(this)) {
                // A direct connection gives up after 30 s.
                Air.later(30000, () -> {
                    if (!closed && state != BluetoothProfile.STATE_CONNECTED) {
                        call("onConnectionStateChange", cb -> cb.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED));
                    }
                });
                return;
            }
            state = BluetoothProfile.STATE_CONNECTED;
            mtu = 23;
            call("onConnectionStateChange", cb -> cb.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
            // The peripheral starts an MTU exchange of its own.
            Air.later(Air.INTERVAL_MS, () -> {
                if (live()) {
                    mtu = peripheral.mtu();
                    call("onMtuChanged", cb -> cb.onMtuChanged(gatt, mtu, BluetoothGatt.GATT_SUCCESS));
                }
            });
        });
    }

    boolean live() {
        return !closed && state == BluetoothProfile.STATE_CONNECTED;
    }

    void call(String what, Consumer<BluetoothGattCallback> c) {
        final BluetoothGattCallback cb = getGattCallback();
        if (cb == null || closed) return;
        Air.onBinder(what, () -> c.accept(cb));
    }

    /** Starts a request if the link is up and no other request is outstanding. */
    synchronized boolean take() {
        if (!live() || busy) return false;
        busy = true;
        return true;
    }

    synchronized void free() {
        busy = false;
    }

    /** The link went down without the app asking (out of range, peripheral hung up). */
    void lost(int status) {
        if (!live()) return;
        state = BluetoothProfile.STATE_DISCONNECTED;
        free();
        peripheral.dropped(this);
        Air.later(100, () -> call("onConnectionStateChange", cb -> cb.onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED)));
    }

    @Implementation
    protected boolean connect() {
        if (closed || peripheral == null) return false;
        if (state != BluetoothProfile.STATE_CONNECTED) attempt();
        return true;
    }

    @Implementation
    protected void disconnect() {
        if (!live()) return;
        state = BluetoothProfile.STATE_DISCONNECTED;
        free();
        peripheral.dropped(this);
        Air.later(Air.INTERVAL_MS, () -> call("onConnectionStateChange", cb -> cb.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)));
    }

    @Implementation
    protected void close() {
        if (peripheral != null && state == BluetoothProfile.STATE_CONNECTED) peripheral.dropped(this);
        closed = true;
        state = BluetoothProfile.STATE_DISCONNECTED;
        synchronized (Air.class) {
            Air.links.remove(this);
        }
    }

    @Implementation
    protected boolean requestMtu(int wanted) {
        if (!live()) return false;
        Air.later(Air.INTERVAL_MS, () -> {
            if (!live()) return;
            mtu = Math.max(23, Math.min(wanted, peripheral.mtu()));
            call("onMtuChanged", cb -> cb.onMtuChanged(gatt, mtu, BluetoothGatt.GATT_SUCCESS));
        });
        return true;
    }

    @Implementation
    protected boolean discoverServices() {
        if (!live()) return false;
        Air.later(2 * Air.INTERVAL_MS, () -> {
            if (!live()) return;
            synchronized (this) {
                found.clear();
                for (BluetoothGattService s : peripheral.services) found.add(copy(s));
            }
            call("onServicesDiscovered", cb -> cb.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS));
        });
        return true;
    }

    static BluetoothGattService copy(BluetoothGattService s) {
        BluetoothGattService c = new BluetoothGattService(s.getUuid(), s.getType());
        for (BluetoothGattCharacteristic ch : s.getCharacteristics()) {
            BluetoothGattCharacteristic cc = new BluetoothGattCharacteristic(ch.getUuid(), ch.getProperties(), ch.getPermissions());
            for (BluetoothGattDescriptor d : ch.getDescriptors()) cc.addDescriptor(new BluetoothGattDescriptor(d.getUuid(), d.getPermissions()));
            c.addCharacteristic(cc);
        }
        return c;
    }

    @Implementation
    protected synchronized List<BluetoothGattService> getServices() {
        return new ArrayList<>(found);
    }

    @Implementation
    protected synchronized BluetoothGattService getService(UUID uuid) {
        for (BluetoothGattService s : found) {
            if (s.getUuid().equals(uuid)) return s;
        }
        return null;
    }

    @Implementation
    protected synchronized boolean setCharacteristicNotification(BluetoothGattCharacteristic ch, boolean enable) {
        if (closed || ch == null) return false;
        registered.remove(ch);
        if (enable) registered.add(ch);
        return true;
    }

    @Implementation
    protected boolean readCharacteristic(BluetoothGattCharacteristic ch) {
        if ((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0) return false;
        if (!take()) return false;
        Air.later(Air.INTERVAL_MS, () -> {
            if (!live()) return;
            byte[] value = peripheral.read(this, peripheral.find(ch));
            int status = value == null ? BluetoothGatt.GATT_READ_NOT_PERMITTED : BluetoothGatt.GATT_SUCCESS;
            byte[] v = value == null ? new byte[0] : value;
            free();
            if (status == BluetoothGatt.GATT_SUCCESS) ch.setValue(v);
            call("onCharacteristicRead", cb -> cb.onCharacteristicRead(gatt, ch, v, status));
        });
        return true;
    }

    @Implementation
    protected boolean writeCharacteristic(BluetoothGattCharacteristic ch) {
        try {
            return writeCharacteristic(ch, ch.getValue(), ch.getWriteType()) == BluetoothStatusCodes.SUCCESS;
        } catch (RuntimeException e) {
            return false;
        }
    }

    @Implementation
    protected int writeCharacteristic(BluetoothGattCharacteristic ch, byte[] value, int writeType) {
        if (value == null) throw new IllegalArgumentException("value should not be null");
        if ((ch.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) == 0) {
            return BluetoothStatusCodes.ERROR_GATT_WRITE_NOT_ALLOWED;
        }
        if (!live()) return BluetoothStatusCodes.ERROR_PROFILE_SERVICE_NOT_BOUND;
        if (!take()) return ERROR_BUSY;
        final byte[] sent = value.clone();
        // writeType is never read here: a no-response write still waits for peripheral.write and
        // reports that status in onCharacteristicWrite, while Android sends such a write as an ATT
        // write command, which the peripheral does not answer.
        Air.later(Air.INTERVAL_MS, () -> {
            if (!live()) return;
            int status = peripheral.write(this, peripheral.find(ch), sent);
            free();
            call("onCharacteristicWrite", cb -> cb.onCharacteristicWrite(gatt, ch, status));
        });
        return BluetoothStatusCodes.SUCCESS;
    }

    @Implementation
    protected boolean readDescriptor(BluetoothGattDescriptor d) {
        if (!take()) return false;
        Air.later(Air.INTERVAL_MS, () -> {
            if (!live()) return;
            BluetoothGattDescriptor server = peripheral.find(d);
            // Every read here ends in GATT_SUCCESS, with an empty value when the peripheral finds
            // no such descriptor or it has no value; Android passes on whatever status the remote
            // device answers with.
            byte[] v = server == null || server.getValue() == null ? new byte[0] : server.getValue().clone();
            free();
            d.setValue(v);
            call("onDescriptorRead", cb -> cb.onDescriptorRead(gatt, d, BluetoothGatt.GATT_SUCCESS, v));
        });
        return true;
    }

    @Implementation
    protected boolean writeDescriptor(BluetoothGattDescriptor d) {
        try {
            return writeDescriptor(d, d.getValue()) == BluetoothStatusCodes.SUCCESS;
        } catch (RuntimeException e) {
            return false;
        }
    }

    @Implementation
    protected int writeDescriptor(BluetoothGattDescriptor d, byte[] value) {
        if (value == null) throw new IllegalArgumentException("value should not be null");
        if (!live()) return BluetoothStatusCodes.ERROR_PROFILE_SERVICE_NOT_BOUND;
        if (!take()) return ERROR_BUSY;
        final byte[] sent = value.clone();
        Air.later(Air.INTERVAL_MS, () -> {
            if (!live()) return;
            int status = peripheral.writeDescriptor(this, peripheral.find(d), sent);
            free();
            call("onDescriptorWrite", cb -> cb.onDescriptorWrite(gatt, d, status));
        });
        return BluetoothStatusCodes.SUCCESS;
    }

    /**
     * The peripheral notifies the values of one of its characteristics, starting after ms; the app
     * gets those it registered for. done runs on the main thread once all are sent or the link is down.
     */
    void notify(BluetoothGattCharacteristic server, List<byte[]> values, long ms, Runnable done) {
        BluetoothGattCharacteristic client = null;
        synchronized (this) {
            for (BluetoothGattService s : found) {
                if (s.getUuid().equals(server.getService().getUuid()) && s.getCharacteristic(server.getUuid()) != null) {
                    client = s.getCharacteristic(server.getUuid());
                }
            }
        }
        final BluetoothGattCharacteristic ch = client;
        Air.later(ms, () -> event(ch, values, 0, done));
    }

    void event(BluetoothGattCharacteristic ch, List<byte[]> values, int from, Runnable done) {
        if (!live() || from >= values.size()) {
            done.run();
            return;
        }
        int to = Math.min(values.size(), from + NOTIFICATIONS_PER_EVENT);
        final BluetoothGattCallback cb = getGattCallback();
        Air.onBinder("onCharacteristicChanged", () -> {
            for (int i = from; i < to; i++) {
                boolean wanted;
                synchronized (this) {
                    wanted = ch != null && registered.contains(ch) && !closed;
                }
                if (!wanted || cb == null) continue;
                byte[] v = values.get(i).length > mtu - 3 ? java.util.Arrays.copyOf(values.get(i), mtu - 3) : values.get(i);
                try {
                    ch.setValue(v);
                    cb.onCharacteristicChanged(gatt, ch, v);
                } catch (Throwable e) {
                    android.util.Log.w("BluetoothGatt", "Unhandled exception in callback onCharacteristicChanged", e);
                }
            }
        });
        Air.later(1, () -> event(ch, values, to, done));
    }
}
