// Robolectric shadows that complete Android's USB host classes for UsbStandIn, where Robolectric's
// own fall short (their control transfers fill no data, and a queued request blocks its caller).
// The manager opens a connection to an attached stand-in (refusing it, as Android does, without
// permission) and answers a permission request as the person at the screen would, granting it
// unless the stand-in says otherwise; the connection passes claims and control transfers to the
// device and hands back the requests it completed; a request queues its buffer with the device and
// returns at once. Use them with @Config(shadows = {UsbShadows.Manager.class,
// UsbShadows.Connection.class, UsbShadows.Request.class}).
package daq;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class UsbShadows {

    @Implements(UsbManager.class)
    public static class Manager extends ShadowUsbManager {

        @Implementation
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            if (UsbStandIn.attached(device.getDeviceName()) == null)
                return null;
            if (!hasPermission(device))
                throw new SecurityException("User has not given permission to device " + device.getDeviceName());
            return ReflectionHelpers.callConstructor(UsbDeviceConnection.class,
                    ReflectionHelpers.ClassParameter.from(UsbDevice.class, device));
        }

        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
            UsbStandIn standIn = UsbStandIn.attached(device.getDeviceName());
            boolean granted = standIn != null && standIn.grantOnRequest;
            if (granted)
                grantPermission(device);
            Intent answer = new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
            try {
                pendingIntent.send(RuntimeEnvironment.getApplication(), 0, answer);
            } catch (PendingIntent.CanceledException e) {
                // nobody waits for the answer any more
            }
        }
    }

    @Implements(UsbDeviceConnection.class)
    public static class Connection {
        @RealObject
        private UsbDeviceConnection mReal;
        final LinkedBlockingQueue<UsbRequest> completed = new LinkedBlockingQueue<>();
        private volatile boolean mClosed;

        UsbStandIn standIn() {
            UsbDevice device = ReflectionHelpers.getField(mReal, "mDevice");
            return mClosed ? null : UsbStandIn.attached(device.getDeviceName());
        }

        @Implementation
        protected boolean claimInterface(UsbInterface intf, boolean force) {
            UsbStandIn standIn = standIn();
            return standIn != null && standIn.claim(this);
        }

        @Implementation
        protected boolean releaseInterface(UsbInterface intf) {
            UsbStandIn standIn = standIn();
            if (standIn != null)
                standIn.release(this);
            return standIn != null;
        }

        @Implementation
        protected void close() {
            releaseInterface(null);
            mClosed = true;
        }

        @Implementation
        protected String getSerial() {
            UsbStandIn standIn = standIn();
            return standIn == null ? null : standIn.serial;
        }

        @Implementation
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length,
                                      int timeout) {
            return controlTransfer(requestType, request, value, index, buffer, 0, length, timeout);
        }

        @Implementation
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset,
                                      int length, int timeout) {
            UsbStandIn standIn = standIn();
            return standIn == null ? -1 : standIn.control(requestType, request, value, index, buffer, offset, length);
        }

        /** The next request the device completed; null once the connection is closed or the caller interrupted. */
        @Implementation
        protected UsbRequest requestWait() {
            try {
                while (!mClosed) {
                    UsbRequest request = completed.poll(50, TimeUnit.MILLISECONDS);
                    if (request != null)
                        return request;
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return null;
        }

        @Implementation
        protected UsbRequest requestWait(long timeout) throws TimeoutException {
            try {
                UsbRequest request = completed.poll(timeout, TimeUnit.MILLISECONDS);
                if (request == null)
                    throw new TimeoutException();
                return request;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
    }

    @Implements(UsbRequest.class)
    public static class Request {
        @RealObject
        UsbRequest real;
        Connection connection;
        UsbEndpoint endpoint;
        ByteBuffer buffer;
        int length;
        int filled;

        /**
         * Android's setup of a request can fail and return false, but here it always reports
         * success without opening anything.
         */
        @Implementation
        protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
            this.connection = Shadow.extract(connection);
            this.endpoint = endpoint;
            ReflectionHelpers.setField(real, "mEndpoint", endpoint);
            return true;
        }

        @Implementation
        protected boolean queue(ByteBuffer buffer, int length) {
            UsbStandIn standIn = connection == null ? null : connection.standIn();
            this.buffer = buffer;
            this.length = Math.min(length, buffer.capacity());
            filled = 0;
            return standIn != null && standIn.queue(this);
        }

        @Implementation
        protected boolean queue(ByteBuffer buffer) {
            return queue(buffer, buffer.remaining());
        }

        @Implementation
        protected boolean cancel() {
            UsbStandIn standIn = connection == null ? null : connection.standIn();
            return standIn != null && standIn.cancel(this);
        }

        @Implementation
        protected void close() {
            cancel();
            connection = null;
        }
    }
}
