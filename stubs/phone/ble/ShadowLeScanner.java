// Stand-in for the phone's Bluetooth LE scanner (a Robolectric shadow of BluetoothLeScanner): a
// running scan hears the advertisements of the stand-in sensors in range (see Air), through the
// scan's filters, for as long as it runs.
package ble;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.List;

@Implements(BluetoothLeScanner.class)
public class ShadowLeScanner extends ShadowBluetoothLeScanner {

    @Override
    @Implementation
    protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
        super.startScan(filters, settings, callback);
        Air.scanStarted(filters, callback);
    }

    @Override
    @Implementation
    protected void stopScan(ScanCallback callback) {
        super.stopScan(callback);
        Air.scanStopped(callback);
    }
}
