// Stand-in for an E-1608 Ethernet DAQ device: a UDP and TCP server on 127.0.0.1 that answers the
// commands of the com.ixronix.ul library (discovery, connection code, command frames, scan data)
// from the input voltages it is given per terminal and from its memory (calibration, user,
// settings and configuration areas). Ports: UDP and TCP commands on the port its caller chooses,
// scan data on the next one.
package daq;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class E1608StandIn implements Closeable {

    public static final int PRODUCT_ID = 303;
    static final double CLOCK_FREQ = 80.0e6;
    static final double[] RANGE_SPAN = {20, 10, 4, 2};      // range codes 0..3: ±10, ±5, ±2, ±1 V

    public final byte[] mac = {0x00, 0x11, 0x22, 0x33, 0x44, 0x55};
    public final String netBiosName = "E1608-334455";

    /** Areas of the device's memory. */
    public final byte[] cal = new byte[0x100];
    public final byte[] user = new byte[0x400];
    public final byte[] settings = new byte[0x20];
    public final byte[] configs = new byte[0x10];

    private final double[] mVolts = new double[8];
    private final InetAddress mAddress;
    private final DatagramSocket mUdp;
    private final ServerSocket mCmdServer;
    private final ServerSocket mDataServer;
    private volatile boolean mClosed;

    private Socket mCmdClient;
    private long mReservedUntil;
    private int mConnectionCode;
    private Socket mDataClient;
    private int[][] mQueue = new int[0][];
    private Thread mScan;
    private volatile boolean mStopScan;
    private int mBlinks;

    /** Starts the device on 127.0.0.1: UDP and commands on port, scan data on port + 1. */
    public E1608StandIn(int port) throws IOException {
        mAddress = InetAddress.getByName("127.0.0.1");
        mUdp = new DatagramSocket(port, mAddress);
        mCmdServer = new ServerSocket(port, 1, mAddress);
        mDataServer = new ServerSocket(port + 1, 1, mAddress);

        ByteBuffer c = ByteBuffer.wrap(cal).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 8; i++)
            c.putFloat(1.0f).putFloat(0.0f);               // slope 1, offset 0 for every range
        System.arraycopy(new byte[]{24, 3, 15, 10, 30, 0}, 0, cal, 0x50, 6);   // 2024-03-15 10:30:00
        ByteBuffer s = ByteBuffer.wrap(settings).order(ByteOrder.LITTLE_ENDIAN);
        s.putShort(0, (short) 0);                          // DHCP or link-local
        s.position(2);
        s.put(new byte[]{(byte) 192, (byte) 168, 0, 101}).put(new byte[]{(byte) 255, (byte) 255, (byte) 255, 0})
                .put(new byte[]{(byte) 192, (byte) 168, 0, 1});
        s.putInt(0x12, 0);                                 // connection code
        System.arraycopy("01F5A2C7".getBytes("US-ASCII"), 0, configs, 0, 8);
        reset();

        start("udp", this::serveUdp);
        start("cmd", this::serveCommands);
        start("data", this::serveData);
    }

    /** Sets the voltage on terminal 0..7. Single-ended channel c reads terminal c; differential
     * channel c reads terminal c less terminal c + 4. */
    public synchronized void setInputVolts(int terminal, double volts) {
        mVolts[terminal] = volts;
    }

    public synchronized int blinkCount() {
        return mBlinks;
    }

    public synchronized boolean inUse() {
        return mCmdClient != null;
    }

    /** The connection code in effect: the one in the settings at start or at the last reset. */
    public synchronized int connectionCode() {
        return mConnectionCode;
    }

    /** The 16-bit code the converter gives for a channel code (0..7 single-ended, 8..11
     * differential) and a range code. */
    public synchronized int sample(int chanCode, int rangeCode) {
        double v = chanCode < 8 ? mVolts[chanCode] : mVolts[chanCode - 8] - mVolts[chanCode - 4];
        double span = RANGE_SPAN[rangeCode];
        long code = Math.round((v + span / 2) / span * 65536);
        return (int) Math.max(0, Math.min(65535, code));
    }

    @Override
    public void close() {
        mClosed = true;
        stopScan(true);
        mUdp.close();
        closeQuietly(mCmdServer);
        closeQuietly(mDataServer);
        synchronized (this) {
            closeQuietly(mCmdClient);
        }
    }

    private synchronized void reset() {
        mConnectionCode = ByteBuffer.wrap(settings).order(ByteOrder.LITTLE_ENDIAN).getInt(0x12);
    }

    private void start(String name, Runnable body) {
        Thread t = new Thread(body, "E-1608 stand-in " + name);
        t.setDaemon(true);
        t.start();
    }

    /* UDP: discovery [0x44] -> 64 bytes; connection code [0x43, code] -> [0x43, status]. */
    private void serveUdp() {
        byte[] buf = new byte[64];
        while (!mClosed) {
            try {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                mUdp.receive(in);
                byte[] reply = null;
                if (in.getLength() == 1 && buf[0] == 0x44) {
                    ByteBuffer r = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
                    r.put((byte) 0x44).put(mac).putShort((short) PRODUCT_ID).putShort((short) 0x0105);
                    r.put(Arrays.copyOf(netBiosName.getBytes("US-ASCII"), 16));
                    reply = r.array();
                } else if (in.getLength() == 5 && buf[0] == 0x43) {
                    int code = ByteBuffer.wrap(buf, 1, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                    reply = new byte[]{0x43, connectionStatus(code)};
                }
                if (reply != null)
                    mUdp.send(new DatagramPacket(reply, reply.length, in.getSocketAddress()));
            } catch (IOException e) {
                if (!mClosed)
                    e.printStackTrace();
            }
        }
    }

    /** 3 in use, 1 wrong code, 0 accepted: the next command connection within 2 s is taken. */
    private synchronized byte connectionStatus(int code) {
        if (mCmdClient != null || System.currentTimeMillis() < mReservedUntil)
            return 3;
        if (code != mConnectionCode)
            return 1;
        mReservedUntil = System.currentTimeMillis() + 2000;
        return 0;
    }

    private void serveCommands() {
        while (!mClosed) {
            Socket client;
            try {
                client = mCmdServer.accept();
            } catch (IOException e) {
                return;
            }
            synchronized (this) {
                if (mCmdClient != null || System.currentTimeMillis() >= mReservedUntil) {
                    closeQuietly(client);
                    continue;
                }
                mCmdClient = client;
            }
            try {
                InputStream in = client.getInputStream();
                OutputStream out = client.getOutputStream();
                while (true) {
                    int b = in.read();
                    if (b < 0)
                        break;
                    if (b != 0xDB)
                        continue;                          // not a frame start: skipped
                    int cmd = readByte(in);
                    int length = readByte(in) | (readByte(in) << 8);
                    byte[] params = new byte[length];
                    for (int i = 0; i < length; i++)
                        params[i] = (byte) readByte(in);
                    int sum = 0xDB + cmd + (length & 0xFF) + (length >> 8);
                    for (byte p : params)
                        sum += p & 0xFF;
                    if ((byte) sum != (byte) readByte(in))
                        continue;                          // damaged frame: no reply
                    ByteBuffer reply = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
                    int status = command(cmd, ByteBuffer.wrap(params).order(ByteOrder.LITTLE_ENDIAN), reply);
                    if (cmd == 0x51 && status == 0)
                        reset();                           // in effect before the reply is seen
                    out.write(frame(cmd, status, reply));
                    out.flush();
                    if (cmd == 0x51 && status == 0)
                        break;                             // a reset drops the connection
                }
            } catch (IOException e) {
                // the client went away
            }
            stopScan(true);
            synchronized (this) {
                closeQuietly(mCmdClient);
                mCmdClient = null;
                mReservedUntil = 0;
            }
        }
    }

    /** A reply frame; the BTH-1208LS stand-in frames its replies alike. */
    static byte[] frame(int cmd, int status, ByteBuffer data) {
        int length = data.position();
        byte[] f = new byte[length + 6];
        f[0] = (byte) 0xDB;
        f[1] = (byte) cmd;
        f[2] = (byte) status;
        f[3] = (byte) length;
        f[4] = (byte) (length >> 8);
        System.arraycopy(data.array(), 0, f, 5, length);
        int sum = 0;
        for (int i = 0; i < f.length - 1; i++)
            sum += f[i] & 0xFF;
        f[f.length - 1] = (byte) sum;
        return f;
    }

    /** Carries out one command; the reply data goes into reply. Returns 0 done, 1 bad parameters,
     * 2 busy. */
    private int command(int cmd, ByteBuffer p, ByteBuffer reply) {
        int n = p.remaining();
        switch (cmd) {
            case 0x10:                                     // AIN [chan, range] -> u16
                if (n != 2 || !validChan(p.get(0)) || !validRange(p.get(1)))
                    return 1;
                reply.putShort((short) sample(p.get(0), p.get(1)));
                return 0;
            case 0x15: {                                   // AIQUEUE_W [count, (chan, range) x count]
                int count = n > 0 ? p.get(0) : 0;
                if (count < 1 || count > 8 || n < 1 + 2 * count)
                    return 1;
                int[][] queue = new int[count][];
                for (int i = 0; i < count; i++) {
                    queue[i] = new int[]{p.get(1 + 2 * i), p.get(2 + 2 * i)};
                    if (!validChan(queue[i][0]) || !validRange(queue[i][1]))
                        return 1;
                }
                synchronized (this) {
                    mQueue = queue;
                }
                return 0;
            }
            case 0x11:                                     // AINSCAN_START [count i32, period i32, options]
                if (n != 9)
                    return 1;
                return startScan(p.getInt(0), p.getInt(4) & 0xFFFFFFFFL);
            case 0x13:                                     // AINSTOP [1 = also close the data socket]
                stopScan(n > 0 && p.get(0) == 1);
                return 0;
            case 0x52:                                     // STATUS -> bit 0 data socket connected
                synchronized (this) {
                    reply.putShort((short) (mDataClient != null ? 1 : 0));
                }
                return 0;
            case 0x50:                                     // BLINK [count]
                synchronized (this) {
                    mBlinks += n > 0 ? p.get(0) & 0xFF : 0;
                }
                return 0;
            case 0x51:                                     // RESET
                return 0;
            case 0x54:                                     // NET_CFG -> address, mask, gateway
                reply.put(mAddress.getAddress());
                synchronized (this) {
                    reply.put(settings, 0x06, 4).put(settings, 0x0A, 4);
                }
                return 0;
            case 0x30: return read(cal, p, reply);
            case 0x32: return read(user, p, reply);
            case 0x34: return read(settings, p, reply);
            case 0x36: return read(configs, p, reply);
            case 0x33: return write(user, p);
            case 0x35: return write(settings, p);
            default:
                return 1;
        }
    }

    private static boolean validChan(int chanCode) {
        return chanCode >= 0 && chanCode < 12;
    }

    private static boolean validRange(int rangeCode) {
        return rangeCode >= 0 && rangeCode < 4;
    }

    /** [address u16, count u16]; only the count's low byte is used, as the library sends
     * (short)(byte)count. */
    private synchronized int read(byte[] area, ByteBuffer p, ByteBuffer reply) {
        if (p.remaining() != 4)
            return 1;
        int address = p.getShort(0) & 0xFFFF;
        int count = p.get(2) & 0xFF;
        if (address + count > area.length)
            return 1;
        reply.put(area, address, count);
        return 0;
    }

    /** [address u16, data...] */
    private synchronized int write(byte[] area, ByteBuffer p) {
        if (p.remaining() < 2)
            return 1;
        int address = p.getShort(0) & 0xFFFF;
        int count = p.remaining() - 2;
        if (address + count > area.length)
            return 1;
        System.arraycopy(p.array(), 2, area, address, count);
        return 0;
    }

    /** Takes the data connection and notes when the client closes it. */
    private void serveData() {
        while (!mClosed) {
            final Socket client;
            try {
                client = mDataServer.accept();
            } catch (IOException e) {
                return;
            }
            synchronized (this) {
                closeQuietly(mDataClient);
                mDataClient = client;
                notifyAll();
            }
            start("data watch", () -> {
                try {
                    while (client.getInputStream().read() >= 0) {
                        // the client sends nothing; reading waits for it to close
                    }
                } catch (IOException e) {
                    // closed
                }
                synchronized (E1608StandIn.this) {
                    if (mDataClient == client)
                        mDataClient = null;
                }
            });
        }
    }

    /** Streams the queue's samples on the data socket: count scans (0 = until stopped), one scan
     * every (queue length * period + 1) clock ticks. */
    private synchronized int startScan(final int scanCount, long period) {
        // The client's connect() returns once the handshake is done, when a device knows the
        // connection; the accept thread may not have stored it yet: up to 1 s is waited for that.
        long until = System.currentTimeMillis() + 1000;
        while (mDataClient == null && !mClosed && System.currentTimeMillis() < until) {
            try {
                wait(Math.max(1, until - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        if (mDataClient == null || mQueue.length == 0)
            return 1;
        if (mScan != null && mScan.isAlive())
            return 2;
        final int[][] queue = mQueue;
        final Socket data = mDataClient;
        final double scanRate = CLOCK_FREQ / (queue.length * period + 1);
        mStopScan = false;
        mScan = new Thread(() -> {
            long started = System.nanoTime();
            long sent = 0;
            try {
                OutputStream out = data.getOutputStream();
                while (!mStopScan && (scanCount == 0 || sent < scanCount)) {
                    long due = (long) ((System.nanoTime() - started) / 1e9 * scanRate) + 1;
                    if (scanCount != 0)
                        due = Math.min(due, scanCount);
                    if (due <= sent) {
                        Thread.sleep(5);
                        continue;
                    }
                    ByteBuffer chunk = ByteBuffer.allocate((int) (due - sent) * queue.length * 2).order(ByteOrder.LITTLE_ENDIAN);
                    for (long s = sent; s < due; s++)
                        for (int[] element : queue)
                            chunk.putShort((short) sample(element[0], element[1]));
                    out.write(chunk.array());
                    out.flush();
                    sent = due;
                }
            } catch (IOException | InterruptedException e) {
                // the client closed the data socket, or the scan was stopped
            }
        }, "E-1608 stand-in scan");
        mScan.setDaemon(true);
        mScan.start();
        return 0;
    }

    private void stopScan(boolean closeData) {
        Thread scan;
        synchronized (this) {
            mStopScan = true;
            scan = mScan;
        }
        if (scan != null) {
            try {
                scan.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (closeData) {
            synchronized (this) {
                closeQuietly(mDataClient);
                mDataClient = null;
            }
        }
    }

    private static int readByte(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0)
            throw new IOException("closed");
        return b;
    }

    private static void closeQuietly(Closeable c) {
        try {
            if (c != null)
                c.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
