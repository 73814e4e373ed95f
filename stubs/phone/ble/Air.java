// Stand-in for the air between the phone and the stand-in sensors: which peripherals are in range,
// which scans are running, advertising, and the clock of the radio. Radio events happen in the
// phone's (virtual) time on the main looper; each call into the app's BluetoothGattCallback runs on
// a "binder" thread as on Android, and what it throws is caught and logged as Android does.
package ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class Air {

    /** Advertising interval, link set-up time and one connection interval, in ms. */
    static final long ADVERTISING_MS = 100, CONNECT_MS = 30, INTERVAL_MS = 8;

    static final List<Peripheral> inRange = new ArrayList<>();
    static final List<Scan> scans = new ArrayList<>();
    static final List<ShadowGatt> links = new ArrayList<>();
    static Handler handler;
    static boolean advertising;
    static ExecutorService binder;

    static class Scan {
        final List<ScanFilter> filters;
        final ScanCallback callback;

        Scan(List<ScanFilter> filters, ScanCallback callback) {
            this.filters = filters;
            this.callback = callback;
        }

        boolean matches(ScanResult result) {
            if (filters == null || filters.isEmpty()) return true;
            for (ScanFilter f : filters) {
                if (f.matches(result)) return true;
            }
            return false;
        }
    }

    /** The application of the phone this state belongs to; each test has a new one. */
    static Object phone;

    /** Forgets the sensors, scans and links of an earlier phone. */
    static synchronized void sameSession() {
        if (phone != RuntimeEnvironment.getApplication()) {
            reset();
            phone = RuntimeEnvironment.getApplication();
        }
    }

    /** Runs r on the main looper after ms of the phone's time. */
    static void later(long ms, Runnable r) {
        if (handler == null) handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(r, ms);
    }

    /** Calls into the app on the binder thread and waits for it; what it throws is logged. */
    static void onBinder(final String what, final Runnable call) {
        if (binder == null) {
            binder = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "Binder:gatt");
                t.setDaemon(true);
                return t;
            });
        }
        Future<?> done = binder.submit(() -> {
            try {
                call.run();
            } catch (Throwable e) {
                Log.w("BluetoothGatt", "Unhandled exception in callback " + what, e);
            }
        });
        try {
            done.get(10, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            Log.w("BluetoothGatt", "callback " + what + " still running after 10 s");
        } catch (Exception e) {
            Log.w("BluetoothGatt", "callback " + what, e);
        }
    }

    static boolean bluetoothOn() {
        return BluetoothAdapter.getDefaultAdapter().isEnabled();
    }

    /** Puts a peripheral in range; it advertises while it has no connection. */
    static synchronized void arrive(Peripheral p) {
        sameSession();
        if (!inRange.contains(p)) inRange.add(p);
        advertise();
    }

    /** Takes every peripheral out of range; their links drop as a supervision timeout. */
    public static synchronized void allLeave() {
        sameSession();
        inRange.clear();
        for (ShadowGatt link : new ArrayList<>(links)) link.lost(8 /* GATT_CONN_TIMEOUT */);
    }

    static synchronized void scanStarted(List<ScanFilter> filters, ScanCallback callback) {
        sameSession();
        scans.add(new Scan(filters, callback));
        advertise();
    }

    static synchronized void scanStopped(ScanCallback callback) {
        for (int i = scans.size() - 1; i >= 0; i--) {
            if (scans.get(i).callback == callback) scans.remove(i);
        }
    }

    /** Starts the advertising ticks if a scan and a peripheral meet and none are running. */
    static void advertise() {
        if (advertising || scans.isEmpty() || inRange.isEmpty()) return;
        advertising = true;
        later(ADVERTISING_MS / 5, Air::tick);
    }

    /** One advertising event of each free peripheral in range, heard by each running scan (main thread). */
    static void tick() {
        List<Scan> heard;
        List<Peripheral> advertisers = new ArrayList<>();
        synchronized (Air.class) {
            if (scans.isEmpty() || inRange.isEmpty()) {
                advertising = false;
                return;
            }
            heard = new ArrayList<>(scans);
            for (Peripheral p : inRange) {
                if (!p.connected()) advertisers.add(p);
            }
        }
        if (bluetoothOn()) {
            for (Peripheral p : advertisers) {
                ScanResult result = new ScanResult(p.device, ScanRecord.parseFromBytes(p.advertisement()), -60,
                        SystemClock.elapsedRealtimeNanos());
                for (Scan s : heard) {
                    boolean running;
                    synchronized (Air.class) {
                        running = scans.contains(s);
                    }
                    if (running && s.matches(result)) s.callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
        }
        later(ADVERTISING_MS, Air::tick);
    }

    static synchronized boolean inRange(Peripheral p) {
        return inRange.contains(p) && bluetoothOn();
    }

    /** Forgets everything between tests. */
    static synchronized void reset() {
        inRange.clear();
        scans.clear();
        links.clear();
        handler = null;
        advertising = false;
        BluVib.sensor = null;
        Wiser.sensor = null;
    }
}
