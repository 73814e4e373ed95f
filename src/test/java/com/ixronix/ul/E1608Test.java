package com.ixronix.ul;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.EnumSet;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import daq.E1608StandIn;

/** The E-1608 jobs, run against the stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class E1608Test {

    /**
     * One count of a 16-bit converter over a 20 V span is 20/65536, about 0.305 mV.
     */
    private static final double LSB = 20.0 / 65536;

    private E1608StandIn mStandIn;
    private int mPort;
    private DaqDeviceManager mManager;
    private DaqDevice mDevice;

    @Before
    public void setUp() throws Exception {
        Random random = new Random();
        for (int i = 0; mStandIn == null; i++) {
            mPort = 20000 + 2 * random.nextInt(15000);
            try {
                mStandIn = new E1608StandIn(mPort);
            } catch (IOException e) {
                if (i == 20)
                    throw e;
            }
        }
        mManager = new DaqDeviceManager(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        if (mDevice != null)
            mManager.releaseDaqDevice(mDevice);
        mStandIn.close();
    }

    private DaqDevice connected() throws Exception {
        mDevice = mManager.createDaqDevice(mManager.getNetDaqDeviceDescriptor("127.0.0.1", mPort, null, 1000));
        mDevice.connect();
        return mDevice;
    }

    /**
     * Passes only when the call throws ULException with the expected ErrorInfo. Any other
     * exception propagates and fails the test, and returning normally reaches fail.
     */
    private static void assertError(ErrorInfo expected, UlRulesTest.Call call) throws Exception {
        try {
            call.run();
            fail("expected " + expected);
        } catch (ULException e) {
            assertEquals(expected, e.getErrorInfo());
        }
    }

    private void waitUntilFree() throws InterruptedException {
        for (int i = 0; i < 200 && mStandIn.inUse(); i++)
            Thread.sleep(10);
    }

    @Test
    public void findsTheDeviceAtAnAddress() throws Exception {
        DaqDeviceDescriptor descriptor = mManager.getNetDaqDeviceDescriptor("127.0.0.1", mPort, null, 1000);
        assertEquals(303, descriptor.productId);
        assertEquals("E-1608", descriptor.productName);
        assertEquals("E1608-334455", descriptor.devString);
        assertEquals("00:11:22:33:44:55", descriptor.uniqueId);
    }

    @Test
    public void connectsAndDisconnectsRefusingAWrongCode() throws Exception {
        final DaqDevice device = mManager.createDaqDevice(mManager.getNetDaqDeviceDescriptor("127.0.0.1", mPort, null, 1000));
        mDevice = device;
        // A connect with the wrong code 1234 must be refused and leave the device unconnected.
        assertError(ErrorInfo.INVALIDCONNECTIONCODE, () -> device.connect(1234, 1000));
        assertFalse(device.isConnected());

        device.connect();
        assertTrue(device.isConnected() && mStandIn.inUse());
        assertEquals("01F5A2C7", device.getConfig().getSerialNumber());
        // A second device object on the same descriptor must be refused with NETDEVINUSE while the
        // first holds the connection.
        final DaqDevice second = mManager.createDaqDevice(device.getDescriptor());
        assertError(ErrorInfo.NETDEVINUSE, second::connect);

        device.disconnect();
        assertFalse(device.isConnected());
        waitUntilFree();
        assertFalse(mStandIn.inUse());
    }

    @Test
    public void flashesTheLed() throws Exception {
        connected().flashLed(3);
        assertEquals(3, mStandIn.blinkCount());
    }

    @Test
    public void readsOneInputInVoltsAndCounts() throws Exception {
        mStandIn.setInputVolts(2, 4.2);
        mStandIn.setInputVolts(6, 1.2);
        AiDevice ai = connected().getAiDev();
        assertEquals(4.2, ai.aIn(2, AiChanMode.SINGLE_ENDED, Range.BIP5VOLTS, AiUnit.VOLTS), LSB / 2);
        assertEquals(mStandIn.sample(2, 1), ai.aIn(2, AiChanMode.SINGLE_ENDED, Range.BIP5VOLTS, AiUnit.COUNTS), 0);
        // Differential channel 2 pairs with channel 6: 4.2 - 1.2 = 3.0 V, within half a count.
        assertEquals(3.0, ai.aIn(2, AiChanMode.DIFFERENTIAL, Range.BIP5VOLTS, AiUnit.VOLTS), LSB / 2);
    }

    /**
     * A finite scan of channels 0..highChan at 2000 S/s: data events come first, then the end of
     * the scan, after which the status is idle with every sample counted. Returns the data.
     */
    static double[][] finiteScanWithEvents(DaqDevice device, int highChan, int samples) throws Exception {
        AiDevice ai = device.getAiDev();
        final ArrayBlockingQueue<String> events = new ArrayBlockingQueue<>(100);
        device.enableEvent(EnumSet.of(DaqEventType.ON_DATA_AVAILABLE, DaqEventType.ON_END_OF_INPUT_SCAN), 100,
                (dev, type, data, error) -> events.add(type + " " + error));

        double[][] data = new double[highChan + 1][samples];
        ai.aInScan(0, highChan, AiChanMode.SINGLE_ENDED, Range.BIP10VOLTS, samples, 2000,
                EnumSet.noneOf(AiScanOption.class), AiUnit.VOLTS, data);
        // The first event must be a data event. Later data events are drained, and the next event
        // must be the scan's end; null after 5 s with no event fails the assert.
        String event = events.poll(5, TimeUnit.SECONDS);
        assertEquals("ON_DATA_AVAILABLE NOERROR", event);
        while (event != null && event.startsWith("ON_DATA_AVAILABLE"))
            event = events.poll(5, TimeUnit.SECONDS);
        assertEquals("ON_END_OF_INPUT_SCAN NOERROR", event);
        ScanStatus status = ai.getStatus();
        assertEquals(0, status.currentStatus);
        // A finished finite scan reports every requested sample per channel, for example 500 for
        // scansFiniteAndContinuousWithEvents.
        assertEquals(samples, status.currentCount);
        return data;
    }

    @Test
    public void scansFiniteAndContinuousWithEvents() throws Exception {
        mStandIn.setInputVolts(3, -7.5);
        DaqDevice device = connected();
        AiDevice ai = device.getAiDev();
        double[][] data = finiteScanWithEvents(device, 3, 500);
        // The last sample of channel 3 must read the set -7.5 V within one count.
        assertEquals(-7.5, data[3][499], LSB);
        ai.stopBackground();

        double[][] ring = new double[1][100];
        // Continuous scan of channel 3 alone into a 100-sample ring, returned in counts.
        ai.aInScan(3, 3, AiChanMode.SINGLE_ENDED, Range.BIP10VOLTS, 100, 1000,
                EnumSet.of(AiScanOption.CONTINUOUS), AiUnit.COUNTS, ring);
        // Waits until 250 samples, two and a half times the ring, have arrived, or about 3 s have
        // passed.
        for (int i = 0; i < 300 && ai.getStatus().currentCount < 250; i++)
            Thread.sleep(10);
        ScanStatus status = ai.getStatus();
        assertEquals(1, status.currentStatus);
        assertTrue(status.currentCount >= 250);
        ai.stopBackground();
        device.disableEvent(EnumSet.allOf(DaqEventType.class));
        assertEquals(0, ai.getStatus().currentStatus);
        assertEquals(mStandIn.sample(3, 0), ring[0][99], 0);
    }

    @Test
    public void readsAndWritesUserMemory() throws Exception {
        final DaqDevice device = connected();
        byte[] bytes = new byte[300];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) (i * 7);
        device.memWrite(MemoryRegion.USER, 0x100, ByteBuffer.wrap(bytes), bytes.length);
        ByteBuffer back = ByteBuffer.allocate(bytes.length);
        assertEquals(300, device.memRead(MemoryRegion.USER, 0x100, back, bytes.length));
        assertArrayEquals(bytes, back.array());
        assertEquals(bytes[299], mStandIn.user[0x100 + 299]);
        // A write that starts at 0x400, just past the end of USER, must fail with BADMEMADDRESS.
        assertError(ErrorInfo.BADMEMADDRESS, () -> device.memWrite(MemoryRegion.USER, 0x400, ByteBuffer.allocate(4), 4));
    }

    @Test
    public void readsAndChangesTheNetworkSettings() throws Exception {
        DaqDevice device = connected();
        DaqDeviceConfig config = device.getConfig();
        assertEquals(IPAddressSetting.DHCP_OR_LINK_LOCAL, config.getIPAddressSetting());
        // The static address, mask and gateway are written and then read back. The non-default
        // getters must report the new mask and gateway too.
        config.setIPAddressSetting(IPAddressSetting.STATIC);
        config.setDefaultIPAddress(InetAddress.getByName("10.1.2.3"));
        config.setDefaultSubnetMask(InetAddress.getByName("255.255.0.0"));
        config.setDefaultGatewayAddress(InetAddress.getByName("10.1.0.1"));
        assertEquals(IPAddressSetting.STATIC, config.getIPAddressSetting());
        assertEquals(InetAddress.getByName("10.1.2.3"), config.getDefaultIPAddress());
        assertEquals(InetAddress.getByName("255.255.0.0"), config.getDefaultSubnetMask());
        assertEquals(InetAddress.getByName("10.1.0.1"), config.getDefaultGatewayAddress());
        assertEquals(InetAddress.getByName("255.255.0.0"), config.getSubnetMask());
        assertEquals(InetAddress.getByName("10.1.0.1"), config.getGatewayAddress());

        config.setConnectionCode(4321);
        assertEquals(4321, mStandIn.connectionCode());
        device.disconnect();
        waitUntilFree();
        device.connect(4321, 1000);
        assertEquals(4321, device.getConfig().getConnectionCode());
    }

    @Test
    public void readsTheCalibrationDate() throws Exception {
        // Years count from 1900 and months from 0, in local time, as for the Bluetooth device's
        // calibration date.
        assertEquals(new Date(124, 2, 15, 10, 30, 0), connected().getAiDev().getCalDate());
    }
}
