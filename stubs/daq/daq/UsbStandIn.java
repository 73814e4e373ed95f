// Stand-in for a USB DAQ device of the com.ixronix.ul library (vendor 0x09DB), for Robolectric runs:
// it plays the device of a given product id on Android's USB host API, which UsbShadows completes.
// It answers the standard requests the library sends (device descriptor, endpoint status) and its
// vendor requests (LED, status, analog input with its configuration or channel queue, scan start,
// stop, FIFO clear and bulk flush, analog output, memory in single- or multi-command form, and the
// USB-BTH-1208LS battery, pairing code and radio version) from the input voltages it is given per
// terminal, from its memory (calibration coefficients that correct a small gain and offset error of
// its converters, a calibration date, user and settings areas) and from its state. Scan samples
// are paced by the scan's pacer settings and go out in packets: full endpoint packets, or one
// sample or one scan per packet in single-I/O mode, a finite scan ending in a short packet; a
// flush ends pending requests with empty packets. Scan commands of the USB-1208HS and USB-1608G
// families are not served: the library stops those scans at its FPGA check before they are sent.
package daq;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Host calls from UsbShadows and the Scan thread both lock this instance. Only the device and the
 * scan state are modelled, with no bus timing. The scan thread fills the FIFO at the pacer's rate.
 * deliver moves samples, low byte first, into the pending IN requests and places finished requests
 * on the claiming connection's completed queue. Without a claim, requests are refused, and
 * releasing the claim drops the scan and any pending requests.
 */
public class UsbStandIn {

    public static final int VENDOR_ID = 0x09DB;
    /** Every calibration coefficient the device holds: its converters read raw = (ideal - offset) / slope. */
    public static final float CAL_SLOPE = 1.0025f;
    public static final float CAL_OFFSET = -3.0f;
    /** Calibration date the device holds: 2024-03-15 10:30:00. */
    public static final int[] CAL_DATE = {2024, 3, 15, 10, 30, 0};

    static final Map<String, UsbStandIn> ATTACHED = new ConcurrentHashMap<>();
    private static int sNextAddress = 2;
    private static final int FIFO_SAMPLES = 32768;
    private static final int SE = 0, DIFF = 1, DIFF_REVERSED = 2;

    private enum Kind { HS1208, G1608, X26, FS1208, FS1608, U7202, U7204, BTH }

    public final int productId;
    public final String serial;
    public final UsbDevice usbDevice;
    /** Calibration area of a multi-command device; on the others the whole EEPROM, by address. */
    public final byte[] cal;
    public final byte[] user;
    public final byte[] settings;
    /** Where the analog input calibration coefficients start in the CAL region. */
    public final int calAddress;
    /** Whether the person asked for permission lets the app use the device. */
    public volatile boolean grantOnRequest = true;
    public volatile double batteryVolts = 3.7;

    private final Kind mKind;
    private final int mResolution;
    private final int mMaxPacket;
    private final int mAoResolution;
    private final double mAoMin;
    private final double mAoMax;
    private final boolean mAoCalibrated;
    private final double mClock;
    private final double[] mVolts = new double[64];
    private final int[] mAoCounts = new int[4];
    private byte[] mPairingCode = new byte[0];
    private int mBlinkCount;
    private final byte[] mAiConfig = new byte[64];
    private int mAiConfigLast = -1;
    private byte[] mQueue = new byte[0];
    private int mMemAddress;

    private UsbShadows.Connection mClaimedBy;
    private final ArrayDeque<UsbShadows.Request> mPendingIn = new ArrayDeque<>();
    private final ArrayDeque<Integer> mFifo = new ArrayDeque<>();
    private Scan mScan;
    private boolean mRunning;
    private boolean mOverrun;

    /** A device of the product (one the library supports) with its serial number, not yet attached. */
    public UsbStandIn(int productId, String serial) {
        this.productId = productId;
        this.serial = serial;
        mKind = kindOf(productId);
        boolean highSpeed = mKind == Kind.HS1208 || mKind == Kind.G1608 || mKind == Kind.X26;
        mMaxPacket = highSpeed ? 512 : 64;
        mResolution = mKind == Kind.HS1208 ? 13 : mKind == Kind.FS1208 ? (productId == 233 ? 14 : 12)
                : mKind == Kind.U7204 || mKind == Kind.BTH ? 12 : 16;
        mClock = mKind == Kind.G1608 || mKind == Kind.X26 ? 64e6 : mKind == Kind.U7202 || mKind == Kind.U7204 ? 12e6 : 40e6;
        int aoChannels = productId == 197 || productId == 274 || productId == 310 || productId == 282 ? 2 : productId == 198 ? 4 : 0;
        mAoResolution = mKind == Kind.G1608 ? 16 : 12;
        mAoMin = mKind == Kind.BTH ? 0 : -10;
        mAoMax = mKind == Kind.BTH ? 2.5 : 10;
        mAoCalibrated = mKind != Kind.BTH;

        boolean multiCmd = mKind == Kind.FS1208 || mKind == Kind.FS1608 || mKind == Kind.BTH;
        cal = new byte[multiCmd ? 0x300 : 0x10000];
        user = new byte[multiCmd ? 0x100 : 0];
        settings = new byte[mKind == Kind.BTH ? 0x400 : 0];
        calAddress = mKind == Kind.HS1208 ? 0x4000 : mKind == Kind.G1608 ? 0x7000 : mKind == Kind.X26 ? 0x7500
                : mKind == Kind.U7202 || mKind == Kind.U7204 ? 0xB0 : 0;
        switch (mKind) {
            case HS1208:
                putCoefs(calAddress, 16 + aoChannels);
                break;
            case G1608:
                putCoefs(calAddress, 4);
                putCoefs(0x7080, aoChannels);
                putDate12(0x7098);
                putDate12(0x70A4);
                break;
            case X26:
                putCoefs(calAddress, 4);
                putDate6(0x75A0);
                break;
            case U7202:
            case U7204:
                putCoefs(calAddress, mKind == Kind.U7202 ? 32 : 40);
                putDate6(0x50);
                break;
            default:
                putCoefs(calAddress, mKind == Kind.FS1608 ? 64 : 40);
                putDate6(0x200);
        }
        if (mKind == Kind.BTH)
            settings[0x0E] = 1;                             // charging while connected

        UsbEndpoint in = new UsbEndpoint(0x81, 2, mMaxPacket, 0);
        UsbEndpoint out = new UsbEndpoint(0x02, 2, mMaxPacket, 0);
        UsbInterface intf = new UsbInterface(0, 0, "", 0xFF, 0, 0);
        intf.setEndpoints(aoChannels > 0 ? new Parcelable[]{in, out} : new Parcelable[]{in});
        UsbConfiguration config = new UsbConfiguration(1, "", 0x80, 250);
        config.setInterfaces(new Parcelable[]{intf});
        String name;
        synchronized (UsbStandIn.class) {
            name = String.format("/dev/bus/usb/001/%03d", sNextAddress++);
        }
        usbDevice = new UsbDevice.Builder(name, VENDOR_ID, productId, 0xFF, 0, 0, null, null, "2.00",
                new UsbConfiguration[]{config}, serial, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
    }

    private static Kind kindOf(int productId) {
        switch (productId) {
            case 196: case 197: case 198: return Kind.HS1208;
            case 272: case 273: case 274: case 308: case 309: case 310: return Kind.G1608;
            case 232: case 233: return Kind.FS1208;
            case 234: return Kind.FS1608;
            case 242: return Kind.U7202;
            case 240: return Kind.U7204;
            case 282: return Kind.BTH;
            default: return Kind.X26;
        }
    }

    private void putCoefs(int address, int count) {
        ByteBuffer b = ByteBuffer.wrap(cal).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < count; i++)
            b.putFloat(address + 8 * i, CAL_SLOPE).putFloat(address + 8 * i + 4, CAL_OFFSET);
    }

    private void putDate6(int address) {
        for (int i = 0; i < 6; i++)
            cal[address + i] = (byte) (i == 0 ? CAL_DATE[0] - 2000 : CAL_DATE[i]);
    }

    private void putDate12(int address) {
        ByteBuffer b = ByteBuffer.wrap(cal).order(ByteOrder.BIG_ENDIAN);
        for (int i = 0; i < 6; i++)
            b.putShort(address + 2 * i, (short) CAL_DATE[i]);
    }

    /** Plugs the device in; with permitted, the app may already open it. */
    public UsbStandIn attach(boolean permitted) {
        ATTACHED.put(usbDevice.getDeviceName(), this);
        ShadowUsbManager manager = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(android.content.Context.USB_SERVICE));
        manager.addOrUpdateUsbDevice(usbDevice, permitted);
        return this;
    }

    static UsbStandIn attached(String deviceName) {
        return deviceName == null ? null : ATTACHED.get(deviceName);
    }

    /** Sets the voltage on terminal 0..63. Single-ended channel c reads terminal c; differential
     * channel c reads terminal c less terminal c + 4 (c + 8 on the USB-1608G family; 2c less 2c + 1
     * on the USB-1208HS family). */
    public synchronized void setInputVolts(int terminal, double volts) {
        mVolts[terminal] = volts;
    }

    public synchronized int blinkCount() {
        return mBlinkCount;
    }

    /** The voltage analog output channel ch drives. */
    public synchronized double outputVolts(int ch) {
        double counts = mAoCounts[ch];
        if (mAoCalibrated)
            counts = (counts - CAL_OFFSET) / CAL_SLOPE;
        return counts * (mAoMax - mAoMin) / (1 << mAoResolution) + mAoMin;
    }

    public synchronized String pairingCode() {
        return new String(mPairingCode);
    }

    public synchronized boolean isClaimed() {
        return mClaimedBy != null;
    }

    public synchronized boolean isScanRunning() {
        return mRunning;
    }

    /*
     * Host side, called by UsbShadows.
     */

    synchronized boolean claim(UsbShadows.Connection connection) {
        if (mClaimedBy != null && mClaimedBy != connection)
            return false;
        mClaimedBy = connection;
        return true;
    }

    synchronized void release(UsbShadows.Connection connection) {
        if (mClaimedBy != connection)
            return;
        stopScan();
        mPendingIn.clear();
        mClaimedBy = null;
    }

    synchronized boolean queue(UsbShadows.Request request) {
        if (mClaimedBy == null || request.connection != mClaimedBy)
            return false;
        if ((request.endpoint.getAddress() & 0x80) == 0) {
            complete(request, request.length);              // the device takes output data at once
            return true;
        }
        mPendingIn.add(request);
        deliver();
        return true;
    }

    synchronized boolean cancel(UsbShadows.Request request) {
        return mPendingIn.remove(request);
    }

    private void complete(UsbShadows.Request request, int bytes) {
        request.buffer.position(bytes);
        request.connection.completed.add(request.real);
    }

    /** Answers one control transfer: the bytes moved, or -1 (a stall) for a request it doesn't know. */
    synchronized int control(int requestType, int request, int value, int index, byte[] data, int offset, int length) {
        value &= 0xFFFF;
        // Only the device descriptor is served here. A request for the configuration descriptor
        // falls through to -1, where a real USB device answers it.
        if (requestType == 0x80 && request == 6 && value == 0x0100) {
            byte[] d = {18, 1, 0, 2, (byte) 0xFF, 0, 0, 64, (byte) 0xDB, 0x09, (byte) productId, (byte) (productId >> 8),
                    0x10, 0x02, 1, 2, 3, 1};                // bcdDevice 0x0210: firmware 2.10
            return reply(d, data, offset, length);
        }
        if (requestType == 0x82 && request == 0)
            return reply(new byte[2], data, offset, length);    // endpoint not halted
        // CLEAR_FEATURE on an endpoint succeeds with nothing to clear, because no endpoint ever
        // halts here.
        if (requestType == 0x02 && request == 1)
            return 0;
        byte[] out = requestType == 0x40 ? Arrays.copyOfRange(data == null ? new byte[0] : data, offset, offset + length) : null;
        if (requestType == 0x40)
            return vendorOut(request, value, index, out) ? length : -1;
        if (requestType == 0xC0) {
            byte[] in = vendorIn(request, value, index & 0xFFFF, length);
            return in == null ? -1 : reply(in, data, offset, length);
        }
        return -1;
    }

    private static int reply(byte[] d, byte[] data, int offset, int length) {
        int n = Math.min(d.length, length);
        System.arraycopy(d, 0, data, offset, n);
        return n;
    }

    private boolean vendorOut(int request, int value, int index, byte[] out) {
        boolean fs = mKind == Kind.FS1208 || mKind == Kind.FS1608 || mKind == Kind.BTH;
        boolean u7000 = mKind == Kind.U7202 || mKind == Kind.U7204;
        if (request == (mKind == Kind.BTH ? 0x41 : 0x40)) {
            mBlinkCount = out[0] & 0xFF;
        } else if (request == (mKind == Kind.BTH ? 0x42 : 0x41)) {
            stopScan();
        } else if (request == 0x14 && !u7000) {
            System.arraycopy(out, 0, mAiConfig, 0, Math.min(out.length, mAiConfig.length));
            mAiConfigLast = (short) index;
        } else if (request == 0x13 && u7000) {
            mQueue = out;
        } else if ((request == 0x11 && (fs || u7000)) || (request == 0x12 && mKind == Kind.X26)) {
            startScan(ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN));
        } else if ((request == 0x12 && (fs || u7000)) || (request == 0x13 && !u7000)) {
            stopScan();
            mFifo.clear();
        } else if (request == 0x15 && !u7000) {
            mFifo.clear();
            mOverrun = false;
        } else if ((request == 0x16 && (mKind == Kind.HS1208 || mKind == Kind.FS1608)) || (request == 0x18 && u7000)) {
            for (int i = 0; i < value && !mPendingIn.isEmpty(); i++) {
                UsbShadows.Request r = mPendingIn.poll();
                complete(r, r.filled);                      // an empty packet ends the transfer
            }
        } else if (request == 0x18 && (mKind == Kind.HS1208 || mKind == Kind.G1608 || mKind == Kind.BTH)) {
            mAoCounts[index] = value;
        } else if (request == 0x43 || (request == 0x42 && u7000)) {
            return true;                                    // trigger or clock-sync set-up: no outside signals here
        } else if (request >= 0x30 && request <= 0x32 && fs) {
            byte[] area = area(request);
            if (area == null || value + out.length > area.length)
                return false;
            System.arraycopy(out, 0, area, value, out.length);
        } else if (request == 0x31 && !fs) {
            mMemAddress = (out[0] & 0xFF) | (out[1] & 0xFF) << 8;
        } else if (request == 0x30 && !fs) {
            System.arraycopy(out, 0, cal, mMemAddress, out.length);
            mMemAddress += out.length;
        } else if (request == 0x46 && mKind == Kind.BTH) {
            mPairingCode = out;
        } else {
            return false;
        }
        return true;
    }

    private byte[] vendorIn(int request, int value, int index, int length) {
        boolean fs = mKind == Kind.FS1208 || mKind == Kind.FS1608 || mKind == Kind.BTH;
        ByteBuffer b = ByteBuffer.allocate(Math.max(length, 2)).order(ByteOrder.LITTLE_ENDIAN);
        if (request == 0x10) {
            b.putShort(0, (short) ain(value, index));
        } else if (request == 0x44) {
            b.putShort(0, (short) ((mRunning ? 0x02 : 0) | (mOverrun ? 0x04 : 0)));
        } else if (request >= 0x30 && request <= 0x32 && fs) {
            byte[] area = area(request);
            if (area == null || value >= area.length)
                return null;
            return Arrays.copyOfRange(area, value, Math.min(area.length, value + length));
        } else if (request == 0x30 && !fs) {
            int from = mMemAddress;
            mMemAddress += length;
            return Arrays.copyOfRange(cal, from, from + length);
        } else if (request == 0x46 && mKind == Kind.BTH) {
            return Arrays.copyOf(mPairingCode, 16);
        } else if (request == 0x47 && mKind == Kind.BTH) {
            b.putShort(0, (short) Math.round(batteryVolts * 1000));
        } else if (request == 0x49 && mKind == Kind.BTH) {
            b.putShort(0, (short) 0x0102);                  // radio firmware 1.02
        } else {
            return null;
        }
        return Arrays.copyOf(b.array(), length);
    }

    private byte[] area(int request) {
        return request == 0x30 ? cal : request == 0x31 ? user : mKind == Kind.BTH ? settings : null;
    }

    /*
     * Analog input
     */

    private int ain(int value, int index) {
        int ch = value & 0xFF;
        switch (mKind) {
            case HS1208: {
                boolean diff = mAiConfig[0] == 2;
                return adc(diff ? DIFF : SE, ch, mAiConfig[1 + (diff ? 2 * ch : ch)]);
            }
            case G1608:
            case X26:
                for (int i = 0; i < (mKind == Kind.G1608 ? 16 : mAiConfigLast + 1); i++) {
                    int e = mAiConfig[i] & 0xFF;
                    if (mKind == Kind.X26 && (e & 0x3F) == (ch & 0x3F))
                        return adc(SE, ch, e >> 6 & 3);
                    if (mKind == Kind.G1608 && (e & 7) == (ch & 7)) {
                        int mode = e >> 5 & 3;
                        return adc(mode == 0 ? DIFF : SE, (ch & 7) + (mode == 2 ? 8 : 0), e >> 3 & 3);
                    }
                    if ((e & 0x80) != 0 && mKind == Kind.G1608)
                        break;
                }
                return adc(SE, ch, 0);
            case FS1208:
            case BTH:
                return adc((value >> 8) == 1 ? DIFF : SE, ch, index);
            case FS1608:
                return adc(SE, ch, index);
            case U7202:
                return adc(SE, ch, value >> 8);
            default:
                return adc7204(ch, value >> 8);
        }
    }

    /** The 7204's channel codes: 0-3 differential, 4-7 differential reversed, 8-15 single-ended. */
    private int adc7204(int chanCode, int rangeCode) {
        if (chanCode >= 8)
            return adc(SE, chanCode - 8, rangeCode);
        return adc(chanCode >= 4 ? DIFF_REVERSED : DIFF, chanCode & 3, rangeCode);
    }

    private int adc(int mode, int ch, int rangeCode) {
        double v;
        int low = ch, high = ch + 4;
        if (mKind == Kind.G1608)
            high = ch + 8;
        else if (mKind == Kind.HS1208) {
            low = 2 * ch;
            high = 2 * ch + 1;
        }
        if (mode == SE)
            v = mVolts[ch];
        else
            v = (mVolts[low] - mVolts[high]) * (mode == DIFF_REVERSED ? -1 : 1);
        double[] r = range(mode, rangeCode);
        double ideal = (v - r[0]) / (r[1] - r[0]) * (1 << mResolution);
        long raw = Math.round((ideal - CAL_OFFSET) / CAL_SLOPE);
        return (int) Math.max(0, Math.min((1 << mResolution) - 1, raw));
    }

    private double[] range(int mode, int code) {
        double[] spans;
        switch (mKind) {
            case HS1208:
                if (mode == SE && code == 3)
                    return new double[]{0, 10};
                spans = mode == SE ? new double[]{10, 5, 2} : new double[]{20, 10, 5};
                break;
            case G1608:
            case X26:
                spans = new double[]{10, 5, 2, 1};
                break;
            case FS1608:
            case U7202:
                spans = new double[]{10, 5, 0, 2, 0, 1};
                break;
            default:
                spans = mode == SE ? new double[]{10} : new double[]{20, 10, 5, 4, 2.5, 2, 1.25, 1};
        }
        double span = code >= 0 && code < spans.length && spans[code] > 0 ? spans[code] : 10;
        return new double[]{-span, span};
    }

    /*
     * Scans
     */

    /** Reads the start command: the channels in scan order ({mode, channel, range code} each),
     * the samples to take (0 = until stopped), the time per sample and the samples per packet. */
    private void startScan(ByteBuffer cfg) {
        stopScan();
        int[][] chans;
        long count;
        double perSample;
        boolean singleIO;
        int perPacket = mMaxPacket / 2;
        switch (mKind) {
            case FS1208:
            case BTH:
            case FS1608: {
                boolean fs1608 = mKind == Kind.FS1608;
                int mask = cfg.get(fs1608 ? 8 : 12) & 0xFF;
                int opts = cfg.get(fs1608 ? 9 : 13);
                chans = new int[Integer.bitCount(mask)][];
                for (int ch = 0, i = 0; ch < 8; ch++) {
                    if ((mask & 1 << ch) != 0)
                        chans[i++] = new int[]{(opts & 2) != 0 && !fs1608 ? DIFF : SE, ch, mAiConfig[ch]};
                }
                long period = cfg.getInt(fs1608 ? 4 : 8) & 0xFFFFFFFFL;
                count = (cfg.getInt(0) & 0xFFFFFFFFL) * (fs1608 ? chans.length : 1);
                perSample = (period + 1) / mClock / (fs1608 ? chans.length : 1);
                singleIO = (opts & 1) != 0;
                if (singleIO)
                    perPacket = fs1608 ? chans.length : 1;
                break;
            }
            case X26: {
                chans = new int[Math.max(0, mAiConfigLast + 1)][];
                for (int i = 0; i < chans.length; i++)
                    chans[i] = new int[]{SE, mAiConfig[i] & 0x3F, mAiConfig[i] >> 6 & 3};
                count = (cfg.getInt(0) & 0xFFFFFFFFL) * chans.length;
                perSample = ((cfg.getInt(8) & 0xFFFFFFFFL) + 1) / mClock / chans.length;
                perPacket = (cfg.get(12) & 0xFF) + 1;
                break;
            }
            default: {
                boolean u7202 = mKind == Kind.U7202;
                if (u7202) {
                    int first = cfg.get(0), last = cfg.get(1);
                    chans = new int[last - first + 1][];
                    for (int ch = first; ch <= last; ch++)
                        chans[ch - first] = new int[]{SE, ch, mQueue[ch]};
                } else {
                    chans = new int[mQueue[0]][];
                    for (int i = 0; i < chans.length; i++)
                        chans[i] = new int[]{-1, mQueue[1 + 2 * i], mQueue[2 + 2 * i]};
                }
                int opts = cfg.get(9);
                count = (opts & 1) == 0 ? 0 : (cfg.getInt(2) & 0xFFFFFFFFL) * chans.length;
                double tick = (1 << cfg.get(6)) * ((cfg.getShort(7) & 0xFFFF) + 1) / mClock;
                perSample = u7202 ? tick / chans.length : tick;
                if ((opts & (u7202 ? 4 : 2)) != 0)
                    perPacket = chans.length;
            }
        }
        if (chans.length == 0)
            return;
        mOverrun = false;
        mRunning = true;
        mScan = new Scan(chans, count, perSample, perPacket);
        mScan.start();
    }

    private void stopScan() {
        if (mScan != null)
            mScan.stop = true;
        mScan = null;
        mRunning = false;
    }

    /** One scan sample as the bulk pipe carries it. */
    private int scanSample(int[] chan) {
        if (mKind != Kind.U7204)
            return adc(chan[0], chan[1], chan[2]);
        int code = adc7204(chan[1], chan[2]);
        return chan[1] >= 8 ? 0x8000 | (code & 0xFFE) << 3 : code << 4;
    }

    /** Sends what the FIFO holds to the pending requests, in packets. */
    private void deliver() {
        int packet = mScan != null ? mScan.perPacket : 1;
        while (!mPendingIn.isEmpty() && !mFifo.isEmpty() && (mFifo.size() >= packet || !mRunning)) {
            UsbShadows.Request r = mPendingIn.peek();
            int n = Math.min(Math.min(packet, mFifo.size()), (r.length - r.filled) / 2);
            for (int i = 0; i < n; i++) {
                int s = mFifo.poll();
                r.buffer.put(r.filled++, (byte) s);
                r.buffer.put(r.filled++, (byte) (s >> 8));
            }
            if (r.filled + 1 >= r.length || 2 * n < mMaxPacket) {
                mPendingIn.poll();
                complete(r, r.filled);
            }
        }
    }

    private final class Scan extends Thread {
        final int[][] chans;
        final long count;
        final double perSample;
        final int perPacket;
        volatile boolean stop;

        Scan(int[][] chans, long count, double perSample, int perPacket) {
            super("USB stand-in scan");
            setDaemon(true);
            this.chans = chans;
            this.count = count;
            this.perSample = perSample;
            this.perPacket = perPacket;
        }

        @Override
        public void run() {
            long start = System.nanoTime();
            long made = 0;
            while (!stop) {
                synchronized (UsbStandIn.this) {
                    if (stop)
                        return;
                    long due = (long) ((System.nanoTime() - start) / 1e9 / perSample) + 1;
                    if (count > 0)
                        due = Math.min(due, count);
                    for (; made < due; made++) {
                        if (mFifo.size() >= FIFO_SAMPLES) {
                            mOverrun = true;
                            stop = true;
                            break;
                        }
                        mFifo.add(scanSample(chans[(int) (made % chans.length)]));
                    }
                    if (stop || (count > 0 && made >= count))
                        mRunning = false;
                    deliver();
                    if (!mRunning)
                        return;
                }
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
