// The com.ixronix.ul library's example, run under Robolectric like the phone (the library needs an
// Android Context): finds each device, connects, flashes its LED, reads channel 0, runs a short
// scan with data events, reads and writes user memory and prints what came back. One method per
// kind of device. Settings: -Dul.e1608.host (127.0.0.1) and -Dul.e1608.port (54211); on
// 127.0.0.1 it starts the E-1608 stand-in there first.
package daq;

import android.content.Context;

import com.ixronix.ul.AiChanMode;
import com.ixronix.ul.AiDevice;
import com.ixronix.ul.AiScanOption;
import com.ixronix.ul.AiUnit;
import com.ixronix.ul.DaqDevice;
import com.ixronix.ul.DaqDeviceDescriptor;
import com.ixronix.ul.DaqDeviceManager;
import com.ixronix.ul.DaqEventType;
import com.ixronix.ul.FirmwareModule;
import com.ixronix.ul.MemoryRegion;
import com.ixronix.ul.Range;
import com.ixronix.ul.ScanStatus;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class UlExample {

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        org.junit.runner.Result result = JUnitCore.runClasses(Session.class);
        for (org.junit.runner.notification.Failure failure : result.getFailures()) System.out.println("! " + failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The session that main runs. */
    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        @Test
        public void run() throws Exception {
            Context context = RuntimeEnvironment.getApplication();
            e1608(context, System.getProperty("ul.e1608.host", "127.0.0.1"), Integer.getInteger("ul.e1608.port", 54211));
            bth1208ls(context);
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
