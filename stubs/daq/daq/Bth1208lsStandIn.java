// Stand-in for a BTH-1208LS Bluetooth DAQ device, on Robolectric's Bluetooth: it pairs itself with
// the adapter (a bonded device named BTH-1208LS-<serial>) and answers the command frames the
// com.ixronix.ul library writes to Robolectric's Bluetooth socket (ShadowBluetoothSocket): single
// inputs, scans paced by its 40 MHz clock or by the external clock it is given, scan data from its
// FIFO (overrun when the FIFO fills), the battery voltage, LED blinks, and reads and writes of its
// calibration, user and settings memory, all from the input and battery voltages it is given.
package daq;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class Bth1208lsStandIn implements Closeable {

    public static final String ADDRESS = "00:06:66:4B:1C:2D";
    public static final String NAME = "BTH-1208LS-4B1C2D";
    static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    static final double CLOCK_FREQ = 40.0e6;
    static final int FIFO_SAMPLES = 0x6000 / 2;
    static final int MAX_SAMPLES_PER_REPLY = 512;
    static final double[] DIFF_SPAN = {40, 20, 10, 8, 5, 4, 2.5, 2};   // range codes 0..7: ±20 .. ±1 V

    /** Areas of the device's memory. */
    public final byte[] cal = new byte[0x300];
    public final byte[] user = new byte[0x100];
    public final byte[] settings = new byte[0x400];

    private final double[] mVolts = new double[8];
    private double mBatteryVolts = 2.95;
    private double mExternalClock;
    private int mBlinks;
    private final byte[] mDiffRanges = new byte[4];

    private int[] mScanChans = new int[0];
    private boolean mScanDiff;
    private long mScanCount;
    private double mScanRate;
    private long mScanStart;
    private long mDelivered;
    private boolean mScanning;
    private boolean mOverrun;

    private final BluetoothSocket mSocket;
    private final InputStream mFromHost;
    private final OutputStream mToHost;
    private final Thread mServer;
    private volatile boolean mClosed;
    private boolean mWasConnected;

    /** Pairs the device with the context's Bluetooth adapter and waits for the host to connect. */
    public Bth1208lsStandIn(Context context) throws IOException {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(NAME);
        shadowDevice.setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        ((ShadowBluetoothAdapter) Shadow.extract(adapter)).setBondedDevices(bonded);

        // Robolectric gives every RFCOMM connection the same socket; its pipes are our radio.
        mSocket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
        ShadowBluetoothSocket shadowSocket = Shadow.extract(mSocket);
        mFromHost = shadowSocket.getOutputStreamSink();
        mToHost = shadowSocket.getInputStreamFeeder();

        ByteBuffer c = ByteBuffer.wrap(cal).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 40; i++)
            c.putFloat(1.0f).putFloat(0.0f);                   // slope 1, offset 0 for every channel and gain
        System.arraycopy(new byte[]{23, 6, 20, 8, 15, 0}, 0, cal, 0x200, 6);   // 2023-06-20 08:15:00

        mServer = new Thread(this::serve, "BTH-1208LS stand-in");
        mServer.setDaemon(true);
        mServer.start();
    }

    /** Sets the voltage on terminal 0..7. Single-ended channel c reads terminal c; differential
     * channel c reads terminal c less terminal c + 4. */
    public synchronized void setInputVolts(int terminal, double volts) {
        mVolts[terminal] = volts;
    }

    public synchronized void setBatteryVolts(double volts) {
        mBatteryVolts = volts;
    }

    /** The frequency on the external clock input, which paces a scan started with period 0. */
    public synchronized void setExternalClock(double hz) {
        mExternalClock = hz;
    }

    public synchronized int blinkCount() {
        return mBlinks;
    }

    /** The 12-bit code the converter gives for a channel, its mode and a range code (single-ended:
     * ±10 V only, code 0). */
    public synchronized int sample(int channel, boolean differential, int rangeCode) {
        double v = differential ? mVolts[channel] - mVolts[channel + 4] : mVolts[channel];
        double span = differential ? DIFF_SPAN[rangeCode] : 20;
        long code = Math.round((v + span / 2) / span * 4096);
        return (int) Math.max(0, Math.min(4095, code));
    }

    /** Turns the device off: the link ends. */
    @Override
    public void close() {
        mClosed = true;
        try {
            mServer.join(1000);
            mToHost.close();
        } catch (InterruptedException | IOException e) {
            // already gone
        }
    }

    /* Frames: command 0xDB, cmd, length u16, params, checksum; reply 0xDB, cmd, status, length u16,
     * data, checksum (the low byte of the sum of the bytes before it). Resend 0x18 repeats the last
     * reply unchanged. */
    private void serve() {
        byte[] lastReply = null;
        try {
            while (true) {
                if (readByte() != 0xDB)
                    continue;                                   // not a frame start: skipped
                int cmd = readByte();
                int length = readByte() | (readByte() << 8);
                byte[] params = new byte[length];
                int sum = 0xDB + cmd + (length & 0xFF) + (length >> 8);
                for (int i = 0; i < length; i++) {
                    params[i] = (byte) readByte();
                    sum += params[i] & 0xFF;
                }
                if ((byte) sum != (byte) readByte())
                    continue;                                   // damaged frame: no reply
                if (cmd != 0x18 || lastReply == null) {
                    ByteBuffer data = ByteBuffer.allocate(2 * MAX_SAMPLES_PER_REPLY).order(ByteOrder.LITTLE_ENDIAN);
                    int status = command(cmd, ByteBuffer.wrap(params).order(ByteOrder.LITTLE_ENDIAN), data);
                    lastReply = E1608StandIn.frame(cmd, status, data);
                }
                mToHost.write(lastReply);
                mToHost.flush();
            }
        } catch (IOException e) {
            // the link ended
        }
        synchronized (this) {
            mScanning = false;
        }
    }

    /** The next byte from the host; an IOException once the host closed the link or the device is off. */
    private int readByte() throws IOException {
        while (mFromHost.available() == 0) {
            boolean connected = mSocket.isConnected();
            mWasConnected |= connected;
            if (mClosed || (mWasConnected && !connected))
                throw new IOException("link ended");
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        return mFromHost.read();
    }

    /** Carries out one command; its reply data goes into reply. Returns 0 done, 1 bad parameters,
     * 2 busy, 4 overrun. */
    private synchronized int command(int cmd, ByteBuffer p, ByteBuffer reply) {
        int n = p.remaining();
        switch (cmd) {
            case 0x10: {                                        // AIN [chan, mode, range] -> u16
                if (n != 3 || !validInput(p.get(0), p.get(1) == 1, p.get(2)))
                    return 1;
                reply.putShort((short) sample(p.get(0), p.get(1) == 1, p.get(2)));
                return 0;
            }
            case 0x15:                                          // AINCONFIG_W: a range code per channel
                if (mScanning)
                    return 2;
                if (n != 8 && n != 4)
                    return 1;
                for (int i = 0; i < n; i++)
                    if (!validInput(i, n == 4, p.get(i)))
                        return 1;
                if (n == 4)
                    p.get(mDiffRanges);
                return 0;
            case 0x11:                                          // AINSCAN_START [count, retrig, period, mask, options]
                return n == 14 ? startScan(p.getInt(0) & 0xFFFFFFFFL, p.getInt(8) & 0xFFFFFFFFL,
                        p.get(12) & 0xFF, (p.get(13) & 0x02) != 0) : 1;
            case 0x12:                                          // AINSCAN_SENDDATA -> samples from the FIFO
                return sendData(reply);
            case 0x13:                                          // AINSTOP
                mScanning = false;
                mOverrun = false;
                return 0;
            case 0x47:                                          // battery -> i16 millivolts
                reply.putShort((short) Math.round(mBatteryVolts * 1000));
                return 0;
            case 0x40:                                          // BLINK [count]
                mBlinks += n > 0 ? p.get(0) & 0xFF : 0;
                return 0;
            case 0x30: return memory(cal, false, p, reply);
            case 0x31: return memory(user, false, p, reply);
            case 0x33: return memory(settings, false, p, reply);
            case 0x32: return memory(user, true, p, reply);
            case 0x34: return memory(settings, true, p, reply);
            default:
                return 1;
        }
    }

    private static boolean validInput(int channel, boolean differential, int rangeCode) {
        return differential ? channel >= 0 && channel < 4 && rangeCode >= 0 && rangeCode < 8
                : channel >= 0 && channel < 8 && rangeCode == 0;
    }

    /** count conversions in all (0 = until stopped) over the channels of mask in ascending order,
     * one every period + 1 clock ticks, or one per external clock edge for period 0. No trigger
     * input: a triggered scan starts at once. */
    private int startScan(long count, long period, int mask, boolean differential) {
        if (mScanning)
            return 2;
        int[] chans = new int[Integer.bitCount(mask)];
        for (int c = 0, i = 0; c < 8; c++)
            if ((mask & (1 << c)) != 0)
                chans[i++] = c;
        if (chans.length == 0 || (differential && chans[chans.length - 1] >= 4))
            return 1;
        mScanChans = chans;
        mScanDiff = differential;
        mScanCount = count;
        mScanRate = period == 0 ? mExternalClock : CLOCK_FREQ / (period + 1);
        mScanStart = System.nanoTime();
        mDelivered = 0;
        mOverrun = false;
        mScanning = true;
        return 0;
    }

    /** Up to 512 samples converted and not yet sent; status 4 once more than the FIFO holds were
     * waiting (the scan then stops). */
    private int sendData(ByteBuffer reply) {
        if (mScanning) {
            long converted = (long) ((System.nanoTime() - mScanStart) / 1e9 * mScanRate);
            if (mScanCount > 0)
                converted = Math.min(converted, mScanCount);
            if (converted - mDelivered > FIFO_SAMPLES) {
                mOverrun = true;
                mScanning = false;
            }
            int count = (int) Math.min(converted - mDelivered, MAX_SAMPLES_PER_REPLY);
            for (int i = 0; i < count && !mOverrun; i++) {
                int chan = mScanChans[(int) ((mDelivered + i) % mScanChans.length)];
                reply.putShort((short) sample(chan, mScanDiff, mScanDiff ? mDiffRanges[chan] : 0));
            }
            mDelivered += reply.position() / 2;
            if (mScanCount > 0 && mDelivered == mScanCount)
                mScanning = false;
        }
        return mOverrun ? 4 : 0;
    }

    /** Read [address u16, count u16] -> the bytes; write [address u16, data...]. */
    private static int memory(byte[] area, boolean write, ByteBuffer p, ByteBuffer reply) {
        int n = p.remaining();
        int address = n < 2 ? 0 : p.getShort(0) & 0xFFFF;
        int count = write ? n - 2 : n == 4 ? p.getShort(2) & 0xFFFF : -1;
        if (count < 0 || address + count > area.length || count > reply.capacity())
            return 1;
        if (write)
            System.arraycopy(p.array(), 2, area, address, count);
        else
            reply.put(area, address, count);
        return 0;
    }
}
