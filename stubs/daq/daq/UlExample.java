// The com.ixronix.ul library's example, run under Robolectric like the phone (the library needs an
// Android Context): finds each device, connects, flashes its LED, reads channel 0, runs a short
// scan with data events, reads and writes user memory and prints what came back. One method per
// kind of device. Settings: -Dul.e1608.host (127.0.0.1) and -Dul.e1608.port (54211); on
// 127.0.0.1 it starts the E-1608 stand-in there first. USB devices run on the USB stand-in.
package daq;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.ixronix.ul.AiChanMode;
import com.ixronix.ul.AiDevice;
import com.ixronix.ul.AiScanOption;
import com.ixronix.ul.AiUnit;
import com.ixronix.ul.AlarmType;
import com.ixronix.ul.AoAlarmSettings;
import com.ixronix.ul.AoDevice;
import com.ixronix.ul.AoScanOption;
import com.ixronix.ul.AoUnit;
import com.ixronix.ul.AutoShutdownCriteria;
import com.ixronix.ul.ChargingCriteria;
import com.ixronix.ul.DaqDevice;
import com.ixronix.ul.DaqDeviceConfig;
import com.ixronix.ul.DaqDeviceDescriptor;
import com.ixronix.ul.DaqDeviceInterface;
import com.ixronix.ul.DaqDeviceManager;
import com.ixronix.ul.DaqEventType;
import com.ixronix.ul.FirmwareModule;
import com.ixronix.ul.MemoryRegion;
import com.ixronix.ul.Range;
import com.ixronix.ul.ScanStatus;
import com.ixronix.ul.ULException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class UlExample {

    public static void main(String[] args) {
        phone.Phone.runSession(Session.class);
    }

    /** The session that main runs. */
    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = {UsbShadows.Manager.class, UsbShadows.Connection.class, UsbShadows.Request.class})
    public static class Session {
        @Test
        public void run() throws Exception {
            Context context = RuntimeEnvironment.getApplication();
            e1608(context, System.getProperty("ul.e1608.host", "127.0.0.1"), Integer.getInteger("ul.e1608.port", 54211));
            bth1208ls(context);
            usb(context);
        }
    }

    /** An E-1608 on Ethernet, found by its address. */
    static void e1608(Context context, String host, int port) throws Exception {
        E1608StandIn standIn = null;
        if (host.equals("127.0.0.1")) {
            standIn = new E1608StandIn(port);
            standIn.setInputVolts(0, 1.25);
            standIn.setInputVolts(1, -3.5);
        }
        try {
            DaqDeviceManager manager = new DaqDeviceManager(context);
            DaqDeviceDescriptor descriptor = manager.getNetDaqDeviceDescriptor(host, port, null, 1000);
            System.out.println("found: " + descriptor);
            if (descriptor == null)
                return;
            DaqDevice device = manager.createDaqDevice(descriptor);
            device.connect();
            System.out.println("connected: serial " + device.getConfig().getSerialNumber()
                    + ", firmware " + device.getConfig().getFirmwareVersion(FirmwareModule.MAIN));
            device.flashLed(2);
            System.out.println("LED flashed twice");
            exercise(device);
            device.disconnect();
            manager.releaseDaqDevice(device);
            System.out.println("disconnected");
        } finally {
            if (standIn != null)
                standIn.close();
        }
    }

    /** A BTH-1208LS over Bluetooth, found among the paired devices: the stand-in pairs itself with
     * Robolectric's adapter. After the common jobs, an external clock faster than the link can
     * carry overruns its FIFO. */
    static void bth1208ls(Context context) throws Exception {
        Bth1208lsStandIn standIn = new Bth1208lsStandIn(context);
        standIn.setInputVolts(0, 1.25);
        standIn.setInputVolts(1, -3.5);
        try {
            DaqDeviceManager manager = new DaqDeviceManager(context);
            for (DaqDeviceDescriptor descriptor : manager.getDaqDeviceInventory(com.ixronix.ul.DaqDeviceInterface.BLUETOOTH)) {
                System.out.println("found: " + descriptor);
                DaqDevice device = manager.createDaqDevice(descriptor);
                device.connect();
                AiDevice ai = device.getAiDev();
                System.out.printf("connected: battery %.2f V, calibrated %s%n",
                        ai.aIn(0x80, AiChanMode.SINGLE_ENDED, Range.BIP10VOLTS, AiUnit.VOLTS), ai.getCalDate());
                device.flashLed(2);
                System.out.println("LED flashed twice");
                exercise(device);

                standIn.setExternalClock(2e6);
                final CountDownLatch failed = new CountDownLatch(1);
                device.enableEvent(EnumSet.of(DaqEventType.ON_INPUT_SCAN_ERROR), 0, (dev, type, data, error) -> {
                    System.out.println("event " + type + ": " + error + " after " + data + " samples per channel");
                    failed.countDown();
                });
                ai.aInScan(0, 0, AiChanMode.SINGLE_ENDED, Range.BIP10VOLTS, 100, 1000,
                        EnumSet.of(AiScanOption.CONTINUOUS, AiScanOption.EXTCLOCK), AiUnit.VOLTS, new double[1][100]);
                failed.await(5, TimeUnit.SECONDS);
                ai.stopBackground();
                device.disconnect();
                manager.releaseDaqDevice(device);
                System.out.println("disconnected");
            }
        } finally {
            standIn.close();
        }
    }

    /** One USB device of each product family the library holds, on the USB stand-in: the devices are
     * listed, then each is given permission, connected and put through its jobs. A job the library
     * refuses prints its error (the USB-1208HS and USB-1608G families' scans stop at NOFPGA). */
    static void usb(Context context) throws Exception {
        HashMap<String, UsbStandIn> standIns = new HashMap<>();
        for (int productId : new int[]{197, 274, 293, 232, 233, 234, 242, 240, 282}) {
            UsbStandIn standIn = new UsbStandIn(productId, String.format("01D3%04X", productId)).attach(false);
            standIn.setInputVolts(0, 1.25);
            standIn.setInputVolts(1, -3.5);
            standIns.put(standIn.usbDevice.getDeviceName(), standIn);
        }
        DaqDeviceManager manager = new DaqDeviceManager(context);
        ArrayList<DaqDeviceDescriptor> descriptors = manager.getDaqDeviceInventory(DaqDeviceInterface.USB);
        System.out.println("USB devices: " + descriptors);
        for (DaqDeviceDescriptor descriptor : descriptors) {
            final UsbStandIn standIn = standIns.get(descriptor.devString);
            final DaqDevice device = manager.createDaqDevice(descriptor);
            device.requestConnectionPermission((d, granted) -> System.out.println(d.productName + ": permission " + granted));
            // Robolectric's main looper runs posted work only when it is idled, unlike a phone's
            // main thread, which runs it on its own; idling here lets the queued permission answer
            // be handled before connecting.
            shadowOf(Looper.getMainLooper()).idle();
            device.connect();
            final DaqDeviceConfig config = device.getConfig();
            System.out.println("  connected: serial " + config.getSerialNumber() + ", firmware " + config.getFirmwareVersion(FirmwareModule.MAIN));
            final AiDevice ai = device.getAiDev();
            final AoDevice ao = device.getAoDev();
            final Range aoRange = descriptor.productId == 282 ? Range.UNI2PT5VOLTS : Range.BIP10VOLTS;
            LinkedHashMap<String, Callable<Object>> jobs = new LinkedHashMap<>();
            jobs.put("LED", () -> { device.flashLed(2); return "flashed " + standIn.blinkCount() + " times"; });
            jobs.put("channel 0", () -> String.format("%.4f V", ai.aIn(0, AiChanMode.SINGLE_ENDED, Range.BIP10VOLTS, AiUnit.VOLTS)));
            jobs.put("finite scan", () -> {
                final CountDownLatch ended = new CountDownLatch(1);
                final int[] dataEvents = new int[1];
                device.enableEvent(EnumSet.of(DaqEventType.ON_DATA_AVAILABLE, DaqEventType.ON_END_OF_INPUT_SCAN), 50,
                        (dev, type, data, error) -> { if (type == DaqEventType.ON_END_OF_INPUT_SCAN) ended.countDown(); else dataEvents[0]++; });
                try {
                    double[][] data = new double[2][200];
                    double rate = ai.aInScan(0, 1, AiChanMode.SINGLE_ENDED, Range.BIP10VOLTS, 200, 1000,
                            EnumSet.noneOf(AiScanOption.class), AiUnit.VOLTS, data);
                    boolean end = ended.await(5, TimeUnit.SECONDS);
                    ScanStatus status = ai.getStatus();
                    ai.stopBackground();
                    return String.format("%.1f S/s, %d data events, end %b, %d samples per channel, %s; last %.4f V, %.4f V",
                            rate, dataEvents[0], end, status.currentCount, status.errorInfo, data[0][199], data[1][199]);
                } finally {
                    device.disableEvent(EnumSet.allOf(DaqEventType.class));
                }
            });
            jobs.put("continuous scan", () -> {
                double[][] ring = new double[1][100];
                ai.aInScan(1, 1, AiChanMode.SINGLE_ENDED, Range.BIP10VOLTS, 100, 2000,
                        EnumSet.of(AiScanOption.CONTINUOUS), AiUnit.VOLTS, ring);
                Thread.sleep(300);
                ScanStatus status = ai.getStatus();
                ai.stopBackground();
                return String.format("status %d with %d samples, then %d; channel 1 %.4f V", status.currentStatus,
                        status.currentCount, ai.getStatus().currentStatus, ring[0][Math.max(0, status.currentIndex)]);
            });
            if (ao != null) {
                jobs.put("output value", () -> {
                    ao.aOut(0, aoRange, AoUnit.VOLTS, 1.5);
                    return String.format("channel 0 drives %.4f V", standIn.outputVolts(0));
                });
                if (descriptor.productId != 282)        // the USB-BTH-1208LS outputs have no pacer
                    jobs.put("output scan", () -> {
                        double rate = ao.aOutScan(0, 0, aoRange, 100, 1000, EnumSet.noneOf(AoScanOption.class), AoUnit.VOLTS, new double[1][100]);
                        ao.stopBackground();
                        return String.format("%.1f S/s", rate);
                    });
            }
            jobs.put("user memory", () -> {
                device.memWrite(MemoryRegion.USER, 0x10, ByteBuffer.wrap("hello".getBytes(StandardCharsets.US_ASCII)), 5);
                ByteBuffer back = ByteBuffer.allocate(5);
                device.memRead(MemoryRegion.USER, 0x10, back, 5);
                return "wrote and read \"" + new String(back.array(), StandardCharsets.US_ASCII) + "\"";
            });
            jobs.put("calibration memory", () -> {
                ByteBuffer coef = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
                device.memRead(MemoryRegion.CAL, standIn.calAddress, coef, 8);
                return String.format("first coefficient: slope %.4f, offset %.2f", coef.getFloat(0), coef.getFloat(4));
            });
            if (descriptor.productId < 196 || descriptor.productId > 198)   // the USB-1208HS family keeps no date
                jobs.put("calibration date", ai::getCalDate);
            if (descriptor.productId == 282) {
                jobs.put("battery", () -> config.readBatteryVoltage() + " V, radio firmware " + config.getFirmwareVersion(FirmwareModule.RADIO));
                jobs.put("pairing code", () -> { config.setPairingCode("4321"); return config.getPairingCode().trim(); });
                jobs.put("auto-shutdown", () -> {
                    config.enableAutoShutdown(AutoShutdownCriteria.BLUETOOTH_CONNECTION_LOST, 30);
                    return "delay " + config.getAutoShutdownDelay(AutoShutdownCriteria.BLUETOOTH_CONNECTION_LOST);
                });
                jobs.put("charging", () -> {
                    config.disableCharging(ChargingCriteria.BLUETOOTH_CONNECTED);
                    boolean off = !config.isChargingEnabled(ChargingCriteria.BLUETOOTH_CONNECTED);
                    config.enableCharging(ChargingCriteria.BLUETOOTH_CONNECTED);
                    return "off " + off + ", on again " + config.isChargingEnabled(ChargingCriteria.BLUETOOTH_CONNECTED);
                });
                jobs.put("output alarm", () -> {
                    AoAlarmSettings settings = new AoAlarmSettings();
                    settings.alarmStateOutput = 2.5;
                    ao.enableAlarm(1, AlarmType.BLUETOOTH_CONNECTION, settings);
                    AoAlarmSettings back = ao.getAlarmSettings(1, AlarmType.BLUETOOTH_CONNECTION);
                    return String.format("channel 1 enabled %b: %.3f V, %.3f V on alarm", ao.isAlarmEnabled(1, AlarmType.BLUETOOTH_CONNECTION),
                            back.normalStateOutput, back.alarmStateOutput);
                });
            }
            for (Map.Entry<String, Callable<Object>> job : jobs.entrySet()) {
                try {
                    System.out.println("  " + job.getKey() + ": " + job.getValue().call());
                } catch (ULException e) {
                    System.out.println("  " + job.getKey() + ": " + e.getErrorInfo());
                }
            }
            device.disconnect();
            manager.releaseDaqDevice(device);
        }
    }

    /** What every device kind runs once connected: channel 0, a short scan, user memory. */
    static void exercise(DaqDevice device) throws Exception {
        AiDevice ai = device.getAiDev();
        System.out.printf("channel 0: %.4f V, %.0f counts%n",
                ai.aIn(0, AiChanMode.SINGLE_ENDED, Range.BIP10VOLTS, AiUnit.VOLTS),
                ai.aIn(0, AiChanMode.SINGLE_ENDED, Range.BIP10VOLTS, AiUnit.COUNTS));

        final CountDownLatch ended = new CountDownLatch(1);
        device.enableEvent(EnumSet.of(DaqEventType.ON_DATA_AVAILABLE, DaqEventType.ON_END_OF_INPUT_SCAN), 50,
                (dev, type, data, error) -> {
                    System.out.println("event " + type + ": " + data + " samples per channel");
                    if (type == DaqEventType.ON_END_OF_INPUT_SCAN)
                        ended.countDown();
                });
        double[][] data = new double[2][200];
        double rate = ai.aInScan(0, 1, AiChanMode.SINGLE_ENDED, Range.BIP10VOLTS, 200, 500,
                EnumSet.noneOf(AiScanOption.class), AiUnit.VOLTS, data);
        ended.await(5, TimeUnit.SECONDS);
        ScanStatus status = ai.getStatus();
        ai.stopBackground();
        device.disableEvent(EnumSet.allOf(DaqEventType.class));
        System.out.printf("scan at %.1f S/s: %d samples per channel, %s; channel 0 %.4f V, channel 1 %.4f V%n",
                rate, status.currentCount, status.errorInfo, data[0][199], data[1][199]);

        byte[] text = "hello".getBytes(StandardCharsets.US_ASCII);
        device.memWrite(MemoryRegion.USER, 0x10, ByteBuffer.wrap(text), text.length);
        ByteBuffer back = ByteBuffer.allocate(text.length);
        device.memRead(MemoryRegion.USER, 0x10, back, text.length);
        System.out.println("user memory at 0x10: " + new String(back.array(), StandardCharsets.US_ASCII));
    }
}
