package com.ixronix.ul;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import daq.Bth1208lsStandIn;

/** The BTH-1208LS jobs, run against the stand-in on Robolectric's Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class BthDaqTest {

    /**
     * One count of a 12-bit converter over the 20 V span of BIP10VOLTS is 20/4096, about 4.88 mV;
     * volt readings are allowed half a count of error.
     */
    private static final double LSB = 20.0 / 4096;

    private Bth1208lsStandIn mStandIn;
    private DaqDeviceManager mManager;
    private DaqDevice mDevice;

    @Before
    public void setUp() throws Exception {
        mStandIn = new Bth1208lsStandIn(RuntimeEnvironment.getApplication());
        mManager = new DaqDeviceManager(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        if (mDevice != null)
            mManager.releaseDaqDevice(mDevice);
        mStandIn.close();
    }

    private DaqDevice connected() throws Exception {
        mDevice = mManager.createDaqDevice(mManager.getDaqDeviceInventory(DaqDeviceInterface.BLUETOOTH).get(0));
        mDevice.connect();
        return mDevice;
    }

    @Test
    public void findsAndConnectsThePairedDevice() throws Exception {
        ArrayList<DaqDeviceDescriptor> found = mManager.getDaqDeviceInventory(DaqDeviceInterface.BLUETOOTH);
        assertEquals(1, found.size());
        DaqDeviceDescriptor descriptor = found.get(0);
        assertEquals(283, descriptor.productId);
        assertEquals("BTH-1208LS", descriptor.productName);
        assertEquals(Bth1208lsStandIn.NAME, descriptor.devString);
        assertEquals(Bth1208lsStandIn.ADDRESS, descriptor.uniqueId);

        DaqDevice device = connected();
        assertTrue(device.isConnected());
        device.flashLed(2);
        assertEquals(2, mStandIn.blinkCount());
        device.disconnect();
        assertFalse(device.isConnected());
    }

    @Test
    public void readsOneInputAndTheBattery() throws Exception {
        mStandIn.setInputVolts(3, 7.25);
        mStandIn.setInputVolts(7, 1.25);
        mStandIn.setBatteryVolts(2.87);
        AiDevice ai = connected().getAiDev();
        assertEquals(7.25, ai.aIn(3, AiChanMode.SINGLE_ENDED, Range.BIP10VOLTS, AiUnit.VOLTS), LSB / 2);
        assertEquals(mStandIn.sample(3, false, 0), ai.aIn(3, AiChanMode.SINGLE_ENDED, Range.BIP10VOLTS, AiUnit.COUNTS), 0);
        // Differential channel 3 reads channel 3 minus channel 7: 7.25 - 1.25 = 6.0 V.
        assertEquals(6.0, ai.aIn(3, AiChanMode.DIFFERENTIAL, Range.BIP10VOLTS, AiUnit.VOLTS), LSB / 2);
        // Channel 0x80 returns the battery voltage, and the 1e-9 tolerance expects it back without
        // converter quantisation.
        assertEquals(2.87, ai.aIn(0x80, AiChanMode.SINGLE_ENDED, Range.BIP10VOLTS, AiUnit.VOLTS), 1e-9);
    }

    @Test
    public void scansWithEventsStatusStopAndOverrun() throws Exception {
        mStandIn.setInputVolts(0, 2.5);
        mStandIn.setInputVolts(1, -6.0);
        DaqDevice device = connected();
        AiDevice ai = device.getAiDev();
        final ArrayBlockingQueue<String> events = new ArrayBlockingQueue<>(1000);
        device.enableEvent(EnumSet.of(DaqEventType.ON_DATA_AVAILABLE, DaqEventType.ON_END_OF_INPUT_SCAN,
                DaqEventType.ON_INPUT_SCAN_ERROR), 50, (dev, type, data, error) -> events.add(type + " " + error));

        double[][] ring = new double[2][100];
        // Continuous scan of channels 0 and 1 into a 100-sample ring per channel; the returned
        // rate must be the 500 S/s requested.
        assertEquals(500, ai.aInScan(0, 1, AiChanMode.SINGLE_ENDED, Range.BIP10VOLTS, 100, 500,
                EnumSet.of(AiScanOption.CONTINUOUS), AiUnit.VOLTS, ring), 0.01);
        assertEquals("ON_DATA_AVAILABLE NOERROR", events.poll(5, TimeUnit.SECONDS));
        // Polls every 10 ms, at most 300 times (about 3 s), until 150 samples per channel have
        // arrived, so the ring has wrapped at least once.
        for (int i = 0; i < 300 && ai.getStatus().currentCount < 150; i++)
            Thread.sleep(10);
        ScanStatus status = ai.getStatus();
        assertEquals(1, status.currentStatus);
        assertTrue(status.currentCount >= 150);
        // The status must be idle as soon as stopBackground returns, with no wait.
        ai.stopBackground();
        assertEquals(0, ai.getStatus().currentStatus);
        // With constant inputs, the last ring slot holds the set voltage no matter how often it
        // has been overwritten.
        assertEquals(2.5, ring[0][99], LSB / 2);
        assertEquals(-6.0, ring[1][99], LSB / 2);

        mStandIn.setExternalClock(2e6);   // faster than the link can carry: the FIFO fills
        // Channel 0 alone on the external clock; the loop below skips data events until the error
        // event arrives, and gives null if 5 s pass with no event.
        ai.aInScan(0, 0, AiChanMode.SINGLE_ENDED, Range.BIP10VOLTS, 100, 1000,
                EnumSet.of(AiScanOption.CONTINUOUS, AiScanOption.EXTCLOCK), AiUnit.COUNTS, ring);
        String event;
        do
            event = events.poll(5, TimeUnit.SECONDS);
        while (event != null && !event.startsWith("ON_INPUT_SCAN_ERROR"));
        // The overrun must show both in the error event and in the scan status.
        assertEquals("ON_INPUT_SCAN_ERROR OVERRUN", event);
        assertEquals(ErrorInfo.OVERRUN, ai.getStatus().errorInfo);
        ai.stopBackground();
    }

    @Test
    public void writesAndReadsUserMemory() throws Exception {
        DaqDevice device = connected();
        byte[] bytes = new byte[200];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) (i * 7);
        device.memWrite(MemoryRegion.USER, 0x30, ByteBuffer.wrap(bytes), bytes.length);
        assertArrayEquals(bytes, Arrays.copyOfRange(mStandIn.user, 0x30, 0x30 + bytes.length));
        ByteBuffer back = ByteBuffer.allocate(bytes.length);
        assertEquals(bytes.length, device.memRead(MemoryRegion.USER, 0x30, back, bytes.length));
        assertArrayEquals(bytes, back.array());
    }

    @Test
    public void readsTheCalibrationDate() throws Exception {
        // java.util.Date's constructor counts years from 1900 and months from 0, and it uses local
        // time.
        assertEquals(new Date(123, 5, 20, 8, 15, 0), connected().getAiDev().getCalDate());
    }
}
