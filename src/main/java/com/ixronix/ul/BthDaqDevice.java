package com.ixronix.ul;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.ixronix.ul.debug.ULLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A device on a Bluetooth serial (RFCOMM) link to a paired device, addressed by its MAC (the
 * descriptor's uniqueId). Commands and replies are CmdFrame frames. One exchange runs at a time:
 * the scan thread polls with query, everything else goes through query_async, and the scan
 * thread holds off (suspendScanThread) while such a command waits. One receiver thread reads the
 * link for as long as the connection lasts (a Bluetooth stream read blocks with no timeout, and
 * ends only when the socket closes); a command waits for its reply in what it received.
 *
 * A resend command asks the device for its last reply again, which it sends unchanged (with the
 * command byte it answered).
 *
 * Commands of this class: 0x40 blink [count]; memory read [address u16, count u16] with 0x30 CAL,
 * 0x31 USER, 0x33 SETTINGS; memory write [address u16, data] with 0x32 USER, 0x34 SETTINGS.
 */
abstract class BthDaqDevice extends DaqDevice {

    private static final String TAG = "UL->" + BthDaqDevice.class.getSimpleName();

    static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static final byte CMD_BLINKLED = 0x40;
    private static final byte CMD_MEM_CAL_R = 0x30;
    private static final byte CMD_MEM_USER_R = 0x31;
    private static final byte CMD_MEM_USER_W = 0x32;
    private static final byte CMD_MEM_SETTINGS_R = 0x33;
    private static final byte CMD_MEM_SETTINGS_W = 0x34;
    private static final int MAX_MEM_TRANSFER = 256;
    private static final int MAX_RESENDS = 3;
    private static final int TIMEOUT_MS = 1000;

    private BluetoothSocket mSocket = null;
    private Receiver mReceiver;
    private OutputStream mOutput;
    private final Object mLinkLock = new Object();
    private final AtomicInteger mCommandsWaiting = new AtomicInteger();

    BthDaqDevice(DaqDeviceDescriptor daqDeviceDescriptor, Context context) {
        super(daqDeviceDescriptor, context);
    }

    /**
     * Paired devices whose name starts with the name of a supported Bluetooth product.
     */
    static ArrayList<DaqDeviceDescriptor> getBthDeviceInfoList(Context context) {
        ArrayList<DaqDeviceDescriptor> descriptors = new ArrayList<>();
        BluetoothAdapter adapter = getAdapter(context);
        if (adapter == null)
            return descriptors;
        try {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                String name = device.getName();
                for (int productId : DaqDeviceManager.BLUETOOTH_PRODUCT_IDS) {
                    String productName = DaqDevice.getDaqDeviceName(context, productId);
                    if (name != null && name.startsWith(productName))
                        descriptors.add(new DaqDeviceDescriptor(productId, productName,
                                DaqDeviceInterface.BLUETOOTH, name, device.getAddress(), false));
                }
            }
        } catch (SecurityException e) {
            ULLog.d(TAG, "### Need the Bluetooth connect permission to list paired devices");
        }
        return descriptors;
    }

    private static BluetoothAdapter getAdapter(Context context) {
        if (context == null)
            return null;
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    @Override
    public boolean hasConnectionPermission() {
        return true;
    }

    @Override
    public synchronized void connect() throws ULException {
        if (mConnected)
            disconnect();
        BluetoothAdapter adapter = getAdapter(mContext);
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(mDescriptor.uniqueId))
            throw new ULException(getAppContext(), ErrorInfo.DEVNOTFOUND);
        try {
            BluetoothDevice device = adapter.getRemoteDevice(mDescriptor.uniqueId);
            mSocket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
            mSocket.connect();
            mReceiver = new Receiver(mSocket.getInputStream());
            mOutput = mSocket.getOutputStream();
        } catch (IOException | SecurityException e) {
            ULLog.d(TAG, "Bluetooth connection failed: " + e);
            closeSocket();
            throw new ULException(getAppContext(), ErrorInfo.DEVNOTFOUND);
        }
        mReceiver.start();
        mConnected = true;
        initializeIOModules();
    }

    /** A Bluetooth link has no connection code or timeout to set. */
    @Override
    public void connect(int connectionCode, int timeout) throws ULException {
        connect();
    }

    @Override
    public synchronized void disconnect() {
        super.disconnect();
        closeSocket();
    }

    @Override
    synchronized void release() {
        super.release();
        closeSocket();
    }

    private void closeSocket() {
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        mSocket = null;
        if (mReceiver != null)
            mReceiver.interrupt();
    }

    @Override
    public void flashLed(int flashCount) throws ULException {
        super.flashLed(flashCount);
        ByteBuffer params = DaqDevice.createByteBuffer(1);
        params.put((byte) flashCount);
        ErrorInfo errInfo = query_async(CMD_BLINKLED, params, null, null, TIMEOUT_MS, (byte) 0);
        if (errInfo != ErrorInfo.NOERROR)
            throw new ULException(getAppContext(), errInfo);
    }

    /**
     * One exchange on the link. When the reply does not come or is damaged, resendCmd (if not 0)
     * asks the device for the same reply again, up to three times. Never throws.
     */
    ErrorInfo query(byte cmd, ByteBuffer params, ByteBuffer resp, LongRef status, int timeoutMs, byte resendCmd) {
        synchronized (mLinkLock) {
            if (!mConnected || mSocket == null)
                return ErrorInfo.DEVNOTCONNECTED;
            byte sentCmd = cmd;
            ByteBuffer sentParams = params;
            ErrorInfo errInfo = ErrorInfo.DEADDEV;
            for (int attempt = 0; attempt <= MAX_RESENDS; attempt++) {
                try {
                    mOutput.write(CmdFrame.build(sentCmd, sentParams));
                    mOutput.flush();
                    errInfo = CmdFrame.readReply(mReceiver.until(System.currentTimeMillis() + timeoutMs), cmd, resp, status);
                    if (errInfo != ErrorInfo.DEADDEV)
                        return errInfo;
                } catch (SocketTimeoutException e) {
                    errInfo = ErrorInfo.DEADDEV;
                } catch (IOException e) {
                    ULLog.d(TAG, "Link failed: " + e);
                    return ErrorInfo.DEADDEV;
                }
                if (resendCmd == 0)
                    break;
                sentCmd = resendCmd;
                sentParams = null;
            }
            return errInfo;
        }
    }

    /**
     * A command from outside the scan thread: it waits for the link, and the scan thread stays
     * off the link meanwhile.
     */
    ErrorInfo query_async(byte cmd, ByteBuffer params, ByteBuffer resp, LongRef status, int timeoutMs, byte resendCmd) {
        mCommandsWaiting.incrementAndGet();
        try {
            return query(cmd, params, resp, status, timeoutMs, resendCmd);
        } finally {
            mCommandsWaiting.decrementAndGet();
        }
    }

    boolean suspendScanThread() {
        return mCommandsWaiting.get() > 0;
    }

    @Override
    protected int memRead(MemoryType memoryType, MemoryRegion memoryRegion, int address, ByteBuffer buffer, int count)
            throws ULException {
        check_MemRW_Args(memoryRegion, address, buffer, count);
        byte cmd;
        if (memoryRegion == MemoryRegion.CAL)
            cmd = CMD_MEM_CAL_R;
        else if (memoryRegion == MemoryRegion.USER)
            cmd = CMD_MEM_USER_R;
        else
            cmd = CMD_MEM_SETTINGS_R;
        if (buffer == null)
            throw new ULException(getAppContext(), ErrorInfo.BADARG);
        if (buffer.remaining() < count)
            throw new ULException(getAppContext(), ErrorInfo.BADBUFFERSIZE);

        ByteBuffer params = DaqDevice.createByteBuffer(4);
        ByteBuffer chunk = DaqDevice.createByteBuffer(MAX_MEM_TRANSFER);
        int total = 0;
        while (total < count) {
            int n = Math.min(MAX_MEM_TRANSFER, count - total);
            params.clear();
            params.putShort((short) (address + total));
            params.putShort((short) n);
            ErrorInfo errInfo = query_async(cmd, params, chunk, null, TIMEOUT_MS, (byte) 0);
            if (errInfo != ErrorInfo.NOERROR)
                throw new ULException(getAppContext(), errInfo);
            if (chunk.position() != n)
                throw new ULException(getAppContext(), ErrorInfo.DEADDEV);
            buffer.put(chunk.array(), 0, n);
            total += n;
        }
        return total;
    }

    /**
     * Writes count bytes from the start of buffer's array.
     */
    @Override
    protected int memWrite(MemoryType memoryType, MemoryRegion memoryRegion, int address, ByteBuffer buffer, int count)
            throws ULException {
        check_MemRW_Args(memoryRegion, address, buffer, count);
        byte cmd;
        if (memoryRegion == MemoryRegion.USER)
            cmd = CMD_MEM_USER_W;
        else if (memoryRegion == MemoryRegion.SETTINGS)
            cmd = CMD_MEM_SETTINGS_W;
        else
            throw new ULException(getAppContext(), ErrorInfo.MEMACCESSDENIED);
        if (buffer == null)
            throw new ULException(getAppContext(), ErrorInfo.BADARG);
        if (buffer.capacity() < count)
            throw new ULException(getAppContext(), ErrorInfo.BADBUFFERSIZE);

        ByteBuffer params = DaqDevice.createByteBuffer(2 + MAX_MEM_TRANSFER);
        int total = 0;
        while (total < count) {
            int n = Math.min(MAX_MEM_TRANSFER, count - total);
            params.clear();
            params.putShort((short) (address + total));
            params.put(buffer.array(), total, n);
            ErrorInfo errInfo = query_async(cmd, params, null, null, TIMEOUT_MS, (byte) 0);
            if (errInfo != ErrorInfo.NOERROR)
                throw new ULException(getAppContext(), errInfo);
            total += n;
        }
        return total;
    }

    /**
     * Reads the link into a buffer until the link ends; until(deadline) gives a stream of what it
     * received whose reads time out at the deadline.
     */
    private static class Receiver extends Thread {
        private final InputStream mInput;
        private byte[] mReceived = new byte[4096];
        private int mStart;
        private int mEnd;
        private boolean mEnded;

        Receiver(InputStream input) {
            super("BTH receiver");
            setDaemon(true);
            mInput = input;
        }

        @Override
        public void run() {
            byte[] chunk = new byte[1024];
            try {
                int n;
                while ((n = mInput.read(chunk)) >= 0)
                    add(chunk, n);
            } catch (IOException e) {
                ULLog.d(TAG, "Link ended: " + e);
            }
            synchronized (this) {
                mEnded = true;
                notifyAll();
            }
        }

        private synchronized void add(byte[] chunk, int n) {
            if (mEnd + n > mReceived.length) {
                byte[] received = new byte[Math.max(mReceived.length, 2 * (mEnd - mStart + n))];
                System.arraycopy(mReceived, mStart, received, 0, mEnd - mStart);
                mEnd -= mStart;
                mStart = 0;
                mReceived = received;
            }
            System.arraycopy(chunk, 0, mReceived, mEnd, n);
            mEnd += n;
            notifyAll();
        }

        private synchronized int take(byte[] buf, int offset, int count, long deadline) throws IOException {
            while (mStart == mEnd) {
                long wait = deadline - System.currentTimeMillis();
                if (mEnded)
                    throw new IOException("link ended");
                if (wait <= 0)
                    throw new SocketTimeoutException("no reply");
                try {
                    wait(wait);
                } catch (InterruptedException e) {
                    throw new SocketTimeoutException("interrupted");
                }
            }
            int n = Math.min(count, mEnd - mStart);
            System.arraycopy(mReceived, mStart, buf, offset, n);
            mStart += n;
            if (mStart == mEnd)
                mStart = mEnd = 0;
            return n;
        }

        InputStream until(final long deadline) {
            return new InputStream() {
                @Override
                public int read() throws IOException {
                    byte[] b = new byte[1];
                    take(b, 0, 1, deadline);
                    return b[0] & 0xFF;
                }

                @Override
                public int read(byte[] buf, int offset, int count) throws IOException {
                    return take(buf, offset, count, deadline);
                }
            };
        }
    }
}
