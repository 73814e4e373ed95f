/*
 * Checks the argument, calibration, memory-region and event rules of the DAQ classes with no
 * hardware connected. Each call either fails validation with a known ErrorInfo or gets far enough
 * to need the device and reports DEVNOTCONNECTED. setUp builds a fresh manager and one Ethernet
 * device before each test. The tests call the modules' check_ and calibration methods directly,
 * and set coefficient lists and scan state by hand. assertError is the shared harness: it runs a
 * lambda and compares the ULException's error code.
 */
package com.ixronix.ul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Rules the library's classes hold, checked without a device attached. */
@RunWith(RobolectricTestRunner.class)
public class UlRulesTest {

    /**
     * Lets lambdas that throw checked exceptions be passed to assertError, which Runnable would
     * not allow.
     */
    interface Call {
        void run() throws Exception;
    }

    private DaqDeviceManager mManager;
    private DaqDevice mE1608;

    /**
     * Passes only if the call throws ULException with exactly this code. fail() raises
     * AssertionError, which is not a ULException, so a call that returns normally escapes the
     * catch and fails the test. Any other exception type propagates as well.
     */
    private static void assertError(ErrorInfo expected, Call call) throws Exception {
        try {
            call.run();
            fail("expected " + expected);
        } catch (ULException e) {
            assertEquals(expected, e.getErrorInfo());
        }
    }

    private DaqDevice create(int productId, DaqDeviceInterface devInterface) throws ULException {
        // Builds a device from a hand-made descriptor, so the manager never has to find hardware;
        // the product id decides whether creation succeeds and which modules the device has.
        return mManager.createDaqDevice(new DaqDeviceDescriptor(productId, "", devInterface, "dev", "00:11:22:33:44:55", false));
    }

    @Before
    public void setUp() throws Exception {
        // Robolectric supplies the application context the manager needs.
        mManager = new DaqDeviceManager(RuntimeEnvironment.getApplication());
        mE1608 = create(303, DaqDeviceInterface.ETHERNET);
    }

    @Test
    public void argumentChecks() throws Exception {
        final Ai_Module ai = mE1608.getAiModule();
        final double[][] data = new double[2][100];
        final EnumSet<AiScanOption> none = EnumSet.noneOf(AiScanOption.class);

        // An unknown product id is rejected when the device is created.
        assertError(ErrorInfo.BADDEVICETYPE, () -> create(9999, DaqDeviceInterface.USB));
        assertTrue(create(282, DaqDeviceInterface.USB).getInfo().hasAoDev());
        // Product 282 reports an analog output subsystem, while mE1608 has none, so its getAoDev
        // returns null.
        assertNull(mE1608.getAoDev());
        // aIn goes through the device and fails on the missing connection before any I/O.
        assertError(ErrorInfo.DEVNOTCONNECTED, () -> mE1608.getAiDev().aIn(0, AiChanMode.SINGLE_ENDED, Range.BIP10VOLTS, AiUnit.VOLTS));

        // Each failing call breaks one rule, so the code shows which check fires: a null mode,
        // channel 4 in differential mode, a range the device lacks, and a null unit. Channel 7 in
        // single-ended mode passes the channel check, so the unit check is reached.
        assertError(ErrorInfo.BADCHANMODE, () -> ai.check_AIn_Args(0, null, Range.BIP10VOLTS, AiUnit.VOLTS));
        assertError(ErrorInfo.BADADCHAN, () -> ai.check_AIn_Args(4, AiChanMode.DIFFERENTIAL, Range.BIP10VOLTS, AiUnit.VOLTS));
        assertError(ErrorInfo.BADRANGE, () -> ai.check_AIn_Args(0, AiChanMode.SINGLE_ENDED, Range.BIP20VOLTS, AiUnit.VOLTS));
        assertError(ErrorInfo.BADUNIT, () -> ai.check_AIn_Args(7, AiChanMode.SINGLE_ENDED, Range.BIP1VOLTS, null));

        // The baseline scan passes: channels 0..1 match the two rows of data, and 100 samples fit
        // each 100-long row. Each following call changes one argument: SINGLEIO is refused, the
        // low channel is above the high one, the count is zero, 125001 Hz is refused unless
        // EXTCLOCK is set, and channels 0..2 need three rows where data has two.
        ai.check_AInScan_Args(0, 1, AiChanMode.SINGLE_ENDED, Range.BIP5VOLTS, 100, 1000, none, data);
        assertError(ErrorInfo.BADOPTION, () -> ai.check_AInScan_Args(0, 1, AiChanMode.SINGLE_ENDED, Range.BIP5VOLTS, 100, 1000, EnumSet.of(AiScanOption.SINGLEIO), data));
        assertError(ErrorInfo.BADADCHAN, () -> ai.check_AInScan_Args(2, 1, AiChanMode.SINGLE_ENDED, Range.BIP5VOLTS, 100, 1000, none, data));
        assertError(ErrorInfo.BADCOUNT, () -> ai.check_AInScan_Args(0, 1, AiChanMode.SINGLE_ENDED, Range.BIP5VOLTS, 0, 1000, none, data));
        assertError(ErrorInfo.BADRATE, () -> ai.check_AInScan_Args(0, 1, AiChanMode.SINGLE_ENDED, Range.BIP5VOLTS, 100, 125001, none, data));
        ai.check_AInScan_Args(0, 1, AiChanMode.SINGLE_ENDED, Range.BIP5VOLTS, 100, 125001, EnumSet.of(AiScanOption.EXTCLOCK), data);
        assertError(ErrorInfo.BADBUFFERSIZE, () -> ai.check_AInScan_Args(0, 2, AiChanMode.SINGLE_ENDED, Range.BIP5VOLTS, 100, 1000, none, data));

        final Ao_Module ao = create(282, DaqDeviceInterface.USB).getAoModule();
        // 4095 counts is accepted and 4096 is not, so the top code is 4095; 2.6 V lies outside the
        // 0–2.5 V range, and channel 2 is past the last output channel.
        ao.check_AOut_Args(1, Range.UNI2PT5VOLTS, AoUnit.COUNTS, 4095);
        assertError(ErrorInfo.BADDACHAN, () -> ao.check_AOut_Args(2, Range.UNI2PT5VOLTS, AoUnit.VOLTS, 1.0));
        assertError(ErrorInfo.BADARG, () -> ao.check_AOut_Args(0, Range.UNI2PT5VOLTS, AoUnit.VOLTS, 2.6));
        assertError(ErrorInfo.BADARG, () -> ao.check_AOut_Args(0, Range.UNI2PT5VOLTS, AoUnit.COUNTS, 4096));
    }

    @Test
    public void calibrationArithmetic() throws Exception {
        Ai_Module ai = mE1608.getAiModule();
        // Replaces the coefficient table with eight entries, slope 1 + i/1000 and offset -i, so
        // the index calData picks can be read back from the result.
        ai.mCalCoefs = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            CalCoef coef = new CalCoef();
            coef.slope = 1.0 + i / 1000.0;
            coef.offset = -i;
            ai.mCalCoefs.add(coef);
        }
        // differential ±10 V is coefficient 0, single-ended ±5 V coefficient 5
        assertEquals(40000, ai.calData(1, AiChanMode.DIFFERENTIAL, Range.BIP10VOLTS, 40000, AiUnit.COUNTS), 0);
        // Coefficient 5 gives 40000 × 1.005 − 5 = 40195. For 65535 the product, 65857.7, is held
        // at the top code 65535. In volts the corrected count is then scaled to ±5 V: 40195 × 10 /
        // 65536 − 5.
        assertEquals(40195, ai.calData(1, AiChanMode.SINGLE_ENDED, Range.BIP5VOLTS, 40000, AiUnit.COUNTS), 0);
        assertEquals(65535, ai.calData(1, AiChanMode.SINGLE_ENDED, Range.BIP5VOLTS, 65535, AiUnit.COUNTS), 0);
        assertEquals(40195.0 * 10 / 65536 - 5, ai.calData(1, AiChanMode.SINGLE_ENDED, Range.BIP5VOLTS, 40000, AiUnit.VOLTS), 1e-12);

        // For a scan, each channel gets one coefficient that folds calibration and unit scaling
        // together. Slope 1.005 × 10/65536 and offset −5 × 10/65536 − 5 give, through count ×
        // slope + offset, the same volts as calData. Channels 2..3 give two entries.
        CalCoef[] coefs = ai.getScanCalCoefs(2, 3, AiChanMode.SINGLE_ENDED, Range.BIP5VOLTS, EnumSet.noneOf(AiScanOption.class), AiUnit.VOLTS);
        assertEquals(2, coefs.length);
        assertEquals(1.005 * 10 / 65536, coefs[1].slope, 1e-15);
        assertEquals(-5.0 * 10 / 65536 - 5, coefs[1].offset, 1e-12);
        // NOCALIBRATEDATA leaves only the scaling: slope 10/65536 and offset −5 for the ±5 V
        // range.
        coefs = ai.getScanCalCoefs(2, 3, AiChanMode.SINGLE_ENDED, Range.BIP5VOLTS, EnumSet.of(AiScanOption.NOCALIBRATEDATA), AiUnit.VOLTS);
        assertEquals(10.0 / 65536, coefs[0].slope, 1e-15);
        assertEquals(-5, coefs[0].offset, 0);

        AQueueElement element = new AQueueElement();
        element.channel = 3;
        element.mode = AiChanMode.DIFFERENTIAL;
        element.range = Range.BIP1VOLTS;
        // A loaded queue overrides the channels, mode and range passed to getScanCalCoefs. The
        // single queue entry yields one coefficient, index 3 for differential ±1 V (slope 1.003,
        // offset −3), and COUNTS adds no scaling.
        ai.aLoadQueue(new AQueueElement[]{element});
        coefs = ai.getScanCalCoefs(0, 7, AiChanMode.SINGLE_ENDED, Range.BIP10VOLTS, EnumSet.noneOf(AiScanOption.class), AiUnit.COUNTS);
        assertEquals(1, coefs.length);
        assertEquals(1.003, coefs[0].slope, 0);
        assertEquals(-3, coefs[0].offset, 0);

        Ao_Module ao = create(282, DaqDeviceInterface.USB).getAoModule();
        // 1.25 V, half of the 0–2.5 V range, maps to 2048, and the full 2.5 V maps to the top code
        // 4095. The scan coefficients give the same 2048 through slope × volts + offset.
        assertEquals(2048, ao.calData(0, Range.UNI2PT5VOLTS, 1.25, AoUnit.VOLTS), 0);
        assertEquals(4095, ao.calData(0, Range.UNI2PT5VOLTS, 2.5, AoUnit.VOLTS), 0);
        CalCoef[] aoCoefs = ao.getScanCalCoefs(0, 1, Range.UNI2PT5VOLTS, EnumSet.noneOf(AoScanOption.class), AoUnit.VOLTS);
        assertEquals(2048, aoCoefs[1].slope * 1.25 + aoCoefs[1].offset, 1e-9);
    }

    @Test
    public void memoryRegionChecks() throws Exception {
        final ByteBuffer buffer = ByteBuffer.allocate(16);
        // Product 196 has no user region.
        assertError(ErrorInfo.BADMEMREGION, () -> create(196, DaqDeviceInterface.USB).memRead(MemoryRegion.USER, 0, buffer, 4));
        // The user region of mE1608 ends at 0x3FF: address 0x400 is past it, and 0x3FF with count
        // 2 would run one byte over. Four bytes from 0x3FC end exactly at the boundary and are
        // allowed.
        assertError(ErrorInfo.BADMEMADDRESS, () -> mE1608.memRead(MemoryRegion.USER, 0x400, buffer, 1));
        assertError(ErrorInfo.BADCOUNT, () -> mE1608.memRead(MemoryRegion.USER, 0x3FF, buffer, 2));
        // The cal region refuses writes.
        assertError(ErrorInfo.MEMACCESSDENIED, () -> mE1608.memWrite(MemoryRegion.CAL, 0, buffer, 4));
        // arguments inside the region pass the checks and reach the device
        assertError(ErrorInfo.DEVNOTCONNECTED, () -> mE1608.memRead(MemoryRegion.USER, 0x3FC, buffer, 4));
    }

    @Test
    public void enablingEvents() throws Exception {
        final Event_Module events = mE1608.getEventModule();
        final ArrayBlockingQueue<Object> heard = new ArrayBlockingQueue<>(4);
        // The listener records each call as "type data". The queue holds four entries, and add
        // throws once it is full.
        final DaqEventListener listener = (dev, type, data, error) -> heard.add(type + " " + data);
        final EnumSet<DaqEventType> dataAvailable = EnumSet.of(DaqEventType.ON_DATA_AVAILABLE);

        // Enabling through the device checks the connection first; calling the event module
        // directly skips that check, so the later calls reach the module's own rules.
        assertError(ErrorInfo.DEVNOTCONNECTED, () -> mE1608.enableEvent(dataAvailable, 10, listener));
        // mE1608 has no analog output, so an output-scan event is refused.
        assertError(ErrorInfo.BADEVENTTYPE, () -> events.enableEvent(EnumSet.of(DaqEventType.ON_END_OF_OUTPUT_SCAN), 0, listener));
        // The event parameter must be a non-null whole number: 10 and 10.0 both pass, 2.5 does
        // not. The listener may not be null either.
        assertError(ErrorInfo.BADEVENTPARAMETER, () -> events.enableEvent(dataAvailable, 2.5, listener));
        assertError(ErrorInfo.BADEVENTPARAMETER, () -> events.enableEvent(dataAvailable, null, listener));
        assertError(ErrorInfo.BADEVENTLISTENER, () -> events.enableEvent(dataAvailable, 10, null));
        // A running input scan (state 1) blocks enabling; the state goes back to 0 so the next
        // call can succeed.
        mE1608.getAiModule().setScanState(1);
        assertError(ErrorInfo.ALREADYACTIVE, () -> events.enableEvent(dataAvailable, 10, listener));
        mE1608.getAiModule().setScanState(0);

        events.enableEvent(dataAvailable, 10.0, listener);
        assertError(ErrorInfo.ALREADYENABLED, () -> events.enableEvent(dataAvailable, 10, listener));
        // Only ON_DATA_AVAILABLE is enabled, so the end-of-scan event is not delivered. Delivery
        // may not happen on the calling thread, hence the timed poll. The queue is empty after
        // disableEvent, which shows exactly one call was made.
        events.setCurrentEventAndData(DaqEventType.ON_END_OF_INPUT_SCAN, 5, ErrorInfo.NOERROR);
        events.setCurrentEventAndData(DaqEventType.ON_DATA_AVAILABLE, 20, ErrorInfo.NOERROR);
        assertEquals("ON_DATA_AVAILABLE 20", heard.poll(2, TimeUnit.SECONDS));
        events.disableEvent(dataAvailable);
        assertTrue(heard.isEmpty());
    }
}
