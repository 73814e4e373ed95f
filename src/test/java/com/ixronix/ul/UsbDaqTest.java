/*
 * Runs the library's USB paths end to end against UsbStandIn objects. Shadows from daq.UsbShadows
 * replace Android's USB manager, connection and request classes. Each test builds a UsbStandIn for
 * one product id, attaches it, and reaches it through the normal inventory, create and connect
 * calls. Assertions then read back what the UsbStandIn recorded, such as its claimed state, LED
 * blinks, output volts, memory arrays and settings bytes. tearDown releases whatever device the
 * test created.
 */
package com.ixronix.ul;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.concurrent.ArrayBlockingQueue;

import daq.UsbShadows;
import daq.UsbStandIn;

/** The USB jobs, each on one product, run against the USB device stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbShadows.Manager.class, UsbShadows.Connection.class, UsbShadows.Request.class})
public class UsbDaqTest {

    private DaqDeviceManager mManager;
    // Set by connected() or by the test itself, so tearDown can release the device even when an
    // assertion fails.
    private DaqDevice mDevice;

    @Before
    public void setUp() {
        mManager = new DaqDeviceManager(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        if (mDevice != null)
            mManager.releaseDaqDevice(mDevice);
    }

    private DaqDevice connected(UsbStandIn standIn) throws Exception {
        standIn.attach(true);
        // Takes the first inventory entry, so each test attaches a single device before calling
        // this. connected() attaches with true; the permission test attaches with false and sees
        // no permission until it asks.
        mDevice = mManager.createDaqDevice(mManager.getDaqDeviceInventory(DaqDeviceInterface.USB).get(0));
        mDevice.connect();
        return mDevice;
    }

    @Test
    public void listsTheSupportedDevices() throws Exception {
        // Product 999 is attached but left out of the inventory. The names are sorted so the
        // inventory's order does not matter.
        new UsbStandIn(234, "01D3A2F0").attach(false);
        new UsbStandIn(282, "01D3A2F1").attach(false);
        new UsbStandIn(999, "01D3A2F2").attach(false);
        ArrayList<String> names = new ArrayList<>();
        for (DaqDeviceDescriptor descriptor : mManager.getDaqDeviceInventory(DaqDeviceInterface.USB))
            names.add(descriptor.productId + " " + descriptor.productName + " " + descriptor.devInterface);
        names.sort(null);
        assertEquals(Arrays.asList("234 USB-1608FS-PLUS USB", "282 USB-BTH-1208LS USB"), names);
    }

    @Test
    public void asksForAndGetsPermission() throws Exception {
        new UsbStandIn(242, "01D3A2F0").attach(false);
        final DaqDevice device = mManager.createDaqDevice(mManager.getDaqDeviceInventory(DaqDeviceInterface.USB).get(0));
        mDevice = device;
        assertFalse(device.hasConnectionPermission());
        final ArrayBlockingQueue<Boolean> answers = new ArrayBlockingQueue<>(1);
        device.requestConnectionPermission((descriptor, granted) -> answers.add(granted));
        // Idling the main looper runs any posted work. The answer must already be in the queue
        // afterwards, because this poll does not wait and returns null when empty.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.TRUE, answers.poll());
        assertTrue(device.hasConnectionPermission());
    }

    @Test
    public void connectsAndDisconnects() throws Exception {
        UsbStandIn standIn = new UsbStandIn(293, "01D3A2F0");
        DaqDevice device = connected(standIn);
        // Connecting claims the device and disconnecting releases it. The serial number read from
        // the device matches the descriptor's uniqueId.
        assertTrue(device.isConnected() && standIn.isClaimed());
        assertEquals("01D3A2F0", device.getConfig().getSerialNumber());
        assertEquals("01D3A2F0", device.getDescriptor().uniqueId);
        assertEquals(2.10f, device.getConfig().getFirmwareVersion(FirmwareModule.MAIN), 1e-6);
        device.disconnect();
        assertFalse(device.isConnected() || standIn.isClaimed());
    }

    @Test
    public void flashesTheLed() throws Exception {
        UsbStandIn standIn = new UsbStandIn(282, "01D3A2F0");
        connected(standIn).flashLed(3);
        assertEquals(3, standIn.blinkCount());
    }

    @Test
    public void readsOneInput() throws Exception {
        UsbStandIn standIn = new UsbStandIn(240, "01D3A2F0");
        // Differential channel 1 reads 2.0, which is input 1 at 1.5 V minus input 5 at −0.5 V. In
        // counts on the 12-bit ±4 V range: (2.0 + 4) / 8 × 4096 = 3072. Each tolerance is one
        // code: 20/4096 for ±10 V and 8/4096 for ±4 V.
        standIn.setInputVolts(2, 4.2);
        standIn.setInputVolts(1, 1.5);
        standIn.setInputVolts(5, -0.5);
        AiDevice ai = connected(standIn).getAiDev();
        assertEquals(4.2, ai.aIn(2, AiChanMode.SINGLE_ENDED, Range.BIP10VOLTS, AiUnit.VOLTS), 20.0 / 4096);
        assertEquals(2.0, ai.aIn(1, AiChanMode.DIFFERENTIAL, Range.BIP4VOLTS, AiUnit.VOLTS), 8.0 / 4096);
        assertEquals(3072, ai.aIn(1, AiChanMode.DIFFERENTIAL, Range.BIP4VOLTS, AiUnit.COUNTS), 1);
    }

    @Test
    public void readsAHighChannelAtItsRangeOnA64ChannelModel() throws Exception {
        UsbStandIn standIn = new UsbStandIn(294, "01D3A2F0");
        // Channel 40 on the ±2 V range, with a tolerance of one 16-bit code, 4/65536.
        standIn.setInputVolts(40, 1.5);
        AiDevice ai = connected(standIn).getAiDev();
        assertEquals(1.5, ai.aIn(40, AiChanMode.SINGLE_ENDED, Range.BIP2VOLTS, AiUnit.VOLTS), 4.0 / 65536);
    }

    @Test
    public void scansFiniteAndContinuousWithEventsStatusAndStop() throws Exception {
        UsbStandIn standIn = new UsbStandIn(232, "01D3A2F0");
        standIn.setInputVolts(0, 1.25);
        standIn.setInputVolts(1, -3.5);
        DaqDevice device = connected(standIn);
        AiDevice ai = device.getAiDev();
        // finiteScanWithEvents, from E1608Test, returns one row per channel; index 299 is the last
        // of 300 samples. The scan is stopped before the continuous one starts.
        double[][] data = E1608Test.finiteScanWithEvents(device, 1, 300);
        assertEquals(1.25, data[0][299], 20.0 / 4096);
        assertEquals(-3.5, data[1][299], 20.0 / 4096);
        ai.stopBackground();

        // A continuous scan of channel 1 fills a 100-sample buffer. The loop waits up to 300 × 10
        // ms for currentCount to pass 1000, by which time the buffer has wrapped at least ten
        // times.
        double[][] ring = new double[1][100];
        ai.aInScan(1, 1, AiChanMode.SINGLE_ENDED, Range.BIP10VOLTS, 100, 5000,
                EnumSet.of(AiScanOption.CONTINUOUS), AiUnit.VOLTS, ring);
        for (int i = 0; i < 300 && ai.getStatus().currentCount < 1000; i++)
            Thread.sleep(10);
        ScanStatus status = ai.getStatus();
        // Status 1 while running and 0 after stopBackground; the UsbStandIn's own scan must stop
        // too.
        assertEquals(1, status.currentStatus);
        assertTrue(status.currentCount >= 1000 && standIn.isScanRunning());
        ai.stopBackground();
        assertEquals(0, ai.getStatus().currentStatus);
        assertFalse(standIn.isScanRunning());
        assertEquals(-3.5, ring[0][99], 20.0 / 4096);
        // Disables every event type so none stays enabled into tearDown.
        device.disableEvent(EnumSet.allOf(DaqEventType.class));
    }

    @Test
    public void writesAnalogOutput() throws Exception {
        UsbStandIn standIn = new UsbStandIn(197, "01D3A2F0");
        AoDevice ao = connected(standIn).getAoDev();
        // The tolerance is one code, 20/4096, on the ±10 V range.
        ao.aOut(1, Range.BIP10VOLTS, AoUnit.VOLTS, -2.5);
        assertEquals(-2.5, standIn.outputVolts(1), 20.0 / 4096);
    }

    @Test
    public void readsAndWritesMemory() throws Exception {
        UsbStandIn standIn = new UsbStandIn(234, "01D3A2F0");
        DaqDevice device = connected(standIn);
        // 300 bytes are prepared, but only 0xF0 (240) are written, at 0x10. The UsbStandIn's user
        // bytes 0x10..0xFF must equal the first 240, and memRead returns the count it read.
        byte[] bytes = new byte[300];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) (i * 7);
        device.memWrite(MemoryRegion.USER, 0x10, ByteBuffer.wrap(bytes), 0xF0);
        ByteBuffer back = ByteBuffer.allocate(0xF0);
        assertEquals(0xF0, device.memRead(MemoryRegion.USER, 0x10, back, 0xF0));
        assertArrayEquals(Arrays.copyOf(bytes, 0xF0), back.array());
        assertArrayEquals(back.array(), Arrays.copyOfRange(standIn.user, 0x10, 0x100));

        // 0x280 bytes read from 0x10 end at 0x290, and the whole read must match the UsbStandIn's
        // cal array over that span.
        ByteBuffer cal = ByteBuffer.allocate(0x280);
        device.memRead(MemoryRegion.CAL, 0x10, cal, 0x280);
        assertArrayEquals(Arrays.copyOfRange(standIn.cal, 0x10, 0x290), cal.array());
    }

    @Test
    public void readsTheCalibrationDate() throws Exception {
        // Date's deprecated constructor counts years from 1900 and months from 0. The AI and AO
        // subsystems must report the same calibration date.
        Date date = new Date(124, 2, 15, 10, 30, 0);
        DaqDevice device = connected(new UsbStandIn(274, "01D3A2F0"));
        assertEquals(date, device.getAiDev().getCalDate());
        assertEquals(date, device.getAoDev().getCalDate());
    }

    @Test
    public void readsTheBatteryAndSetsThePairingCode() throws Exception {
        UsbStandIn standIn = new UsbStandIn(282, "01D3A2F0");
        // The battery voltage set before connecting is what readBatteryVoltage returns, and aIn on
        // channel 128 with no mode or range returns the same value.
        standIn.batteryVolts = 3.85;
        DaqDevice device = connected(standIn);
        assertEquals(3.85, device.getConfig().readBatteryVoltage(), 1e-9);
        assertEquals(3.85, device.getAiDev().aIn(128, null, null, AiUnit.VOLTS), 1e-9);
        assertEquals(1.02f, device.getConfig().getFirmwareVersion(FirmwareModule.RADIO), 1e-6);
        // The pairing code written is read back from the device; trim makes the check ignore
        // padding around the stored code.
        device.getConfig().setPairingCode("4321");
        assertEquals("4321", standIn.pairingCode());
        assertEquals("4321", device.getConfig().getPairingCode().trim());
    }

    @Test
    public void keepsAutoShutdownAndCharging() throws Exception {
        UsbStandIn standIn = new UsbStandIn(282, "01D3A2F0");
        DaqDeviceConfig config = connected(standIn).getConfig();
        assertFalse(config.isAutoShutdownEnabled(AutoShutdownCriteria.BLUETOOTH_CONNECTION_LOST));
        // The delay is stored in settings byte 0x0D. 200 does not fit a signed byte, so the
        // comparison casts it to (byte) 200, which is −56.
        config.enableAutoShutdown(AutoShutdownCriteria.BLUETOOTH_CONNECTION_LOST, 200);
        assertEquals(200, config.getAutoShutdownDelay(AutoShutdownCriteria.BLUETOOTH_CONNECTION_LOST));
        assertEquals((byte) 200, standIn.settings[0x0D]);
        config.disableAutoShutdown(AutoShutdownCriteria.BLUETOOTH_CONNECTION_LOST);
        assertFalse(config.isAutoShutdownEnabled(AutoShutdownCriteria.BLUETOOTH_CONNECTION_LOST));

        assertTrue(config.isChargingEnabled(ChargingCriteria.BLUETOOTH_CONNECTED));
        // Disabling charging writes 0 to settings byte 0x0E.
        config.disableCharging(ChargingCriteria.BLUETOOTH_CONNECTED);
        assertEquals(0, standIn.settings[0x0E]);
        assertFalse(config.isChargingEnabled(ChargingCriteria.BLUETOOTH_CONNECTED));
        config.enableCharging(ChargingCriteria.BLUETOOTH_CONNECTED);
        assertTrue(config.isChargingEnabled(ChargingCriteria.BLUETOOTH_CONNECTED));
    }

    @Test
    public void keepsOutputAlarms() throws Exception {
        UsbStandIn standIn = new UsbStandIn(282, "01D3A2F0");
        AoDevice ao = connected(standIn).getAoDev();
        AoAlarmSettings settings = new AoAlarmSettings();
        settings.normalStateOutput = 0.5;
        settings.alarmStateOutput = 2.0;
        // Enabling the alarm on channel 1 sets settings byte 8 to 1 and leaves channel 0 disabled.
        // The outputs read back within 2.5/4096, one 12-bit code over 2.5 V.
        ao.enableAlarm(1, AlarmType.BLUETOOTH_CONNECTION, settings);
        assertEquals(1, standIn.settings[8]);
        assertTrue(ao.isAlarmEnabled(1, AlarmType.BLUETOOTH_CONNECTION));
        assertFalse(ao.isAlarmEnabled(0, AlarmType.BLUETOOTH_CONNECTION));
        AoAlarmSettings back = ao.getAlarmSettings(1, AlarmType.BLUETOOTH_CONNECTION);
        assertEquals(0.5, back.normalStateOutput, 2.5 / 4096);
        assertEquals(2.0, back.alarmStateOutput, 2.5 / 4096);
        ao.disableAlarm(1, AlarmType.BLUETOOTH_CONNECTION);
        assertFalse(ao.isAlarmEnabled(1, AlarmType.BLUETOOTH_CONNECTION));
    }
}
