/*
 * Measures on the Wiser screens through Phone commands, with the Wiser signal set by the wiser
 * command. measure() runs the opening commands, waits for card_view1 to become enabled, then taps
 * it and waits for the result. reconnects() turns the sensors off and expects scanning, then
 * brings a Wiser back and expects the screen's label again. text() reads a TextView by id.
 */
package valreria.roto1233;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.Series;

import java.util.Iterator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import phone.Phone;

/** The Wiser screens measure from the Wiser stand-in, driven through the phone. */
@RunWith(RobolectricTestRunner.class)
public class WiserScreensTest {

    final Phone phone = new Phone();

    String text(String id) {
        return ((TextView) phone.view(id)).getText().toString();
    }

    /** Opens a screen, waits for the connection, then measures. */
    void measure(String... open) {
        for (String command : open) phone.run(command);
        phone.run("wait 300");
        // card_view1 is disabled while scanning (see reconnects). A failed connection therefore
        // stops the test here rather than at a later text check.
        assertTrue("connected", phone.view("card_view1").isEnabled());
        phone.run("tap card_view1");
        phone.run("wait 400");
    }

    /** The sensor leaves: the screen scans again; it comes back with WISER: the screen says LABEL again. */
    void reconnects(String wiser, String label) {
        phone.run("sensors off");
        phone.run("wait 300");
        assertEquals("Scanning BLE", text("btLabel"));
        assertFalse(phone.view("card_view1").isEnabled());
        phone.run("wiser " + wiser);
        phone.run("wait 300");
        assertEquals(label, text("btLabel"));
        assertTrue(phone.view("card_view1").isEnabled());
    }

    @Test
    public void meterShowsOverallsInTheSpinnersUnits() {
        // One sine on X of 1 g peak gives an overall of 0.7071 G rms, while Y and Z stay 0.
        phone.run("wiser X 100 1");
        measure("tap card_meter");
        assertEquals("X: 0.7071 G(rms)", text("textViewFFTX"));
        assertEquals("Y: 0.0000 G(rms)", text("textViewFFTY"));
        assertEquals("Z: 0.0000 G(rms)", text("textViewFFTZ"));
        // The velocity labels agree with each other: 15.6027 mm/s pk ÷ 25.4 × 0.7071 = 0.4344 ips
        // rms.
        assertEquals("X: 0.4344 ips(rms)", text("textViewVelFFTX"));
        phone.run("pick spinnerFFTtype Metric");
        phone.run("pick spinnerPeakRms Pk");
        // The new units show only after the next measurement, hence another tap and wait.
        phone.run("tap card_view1");
        phone.run("wait 400");
        assertEquals("X: 1.0000 G(pk)", text("textViewFFTX"));
        assertEquals("X: 15.6027 mm/s(pk)", text("textViewVelFFTX"));
    }

    @Test
    public void twfFftCapturesWithTheSpinnersSettings() {
        phone.run("wiser Z 1000 1");
        // The spinners are picked before measure's wait and tap, so the capture uses 2048 samples
        // at 12800 Hz. Its spectrum has 800 points with the peak at 1000 Hz.
        measure("tap card_twffft", "pick spinnerNS 2048", "pick spinnerSR 12800");
        String screen = phone.screen();
        assertTrue(screen, screen.contains("graph: graph \"TWF: Acceleration [G's] vs Time\" | 2048 points"));
        assertTrue(screen, screen.contains("| 800 points, highest (1000, "));
        assertTrue(text("textViewFFTZ"), text("textViewFFTZ").startsWith("Overall Z: 0.70"));
        assertTrue(text("textViewVelFFTZ"), text("textViewVelFFTZ").startsWith("Overall Z: 0.70"));
        assertEquals("Overall X: 0.0000 G(rms)", text("textViewFFTX"));
        assertEquals("Overall X: 0.0000 G's(rms)", text("textViewVelFFTX"));
    }

    @Test
    public void differenceOfTwoEqualCapturesIsAboutZero() {
        phone.run("wiser Y 100 1");
        measure("tap card_difference");
        // The difference screen takes two captures. The label moves from the first prompt to the
        // second and then to Click for Difference.
        assertEquals("Collect 2nd Spectrum", text("btLabel"));
        assertEquals("Overall Y: 0.7070 G's(rms)", text("textViewFFTY"));
        phone.run("tap card_view1");
        phone.run("wait 400");
        assertEquals("Click for Difference", text("btLabel"));
        phone.run("tap card_view1");
        GraphView graph = (GraphView) phone.view("graphFFT");
        assertTrue(graph.getTitle(), graph.getTitle().startsWith("Spectrum Diff.: Acceleration"));
        for (Series<?> series : graph.getSeries()) {
            int n = 0;
            // getValues over the full x range walks every point. Each 400-point series must be 0
            // within 1e-6, since both captures saw the same sine.
            Iterator<? extends DataPointInterface> it = series.getValues(series.getLowestValueX(), series.getHighestValueX());
            for (; it.hasNext(); n++) assertEquals(0, it.next().getY(), 1e-6);
            assertEquals(400, n);
        }
        // After the link returns, the screen starts over at the first spectrum.
        reconnects("Y 100 1", "Collect 1st Spectrum");
    }

    @Test
    public void faultDetectionMeasuresFromTheMenu() {
        phone.run("wiser Z 100 1");
        measure("menu Fault Detection");
        assertEquals("Z: 0.7071 G(rms)", text("textViewFFTZ"));
        assertEquals("X: 0.0000 G(rms)", text("textViewFFTX"));
        assertEquals("Z: 0.4344 ips(rms)", text("textViewVelFFTZ"));
        reconnects("Z 100 1", "Wiser Connected");
    }

    @Test
    public void withBluetoothOffEachScreenSaysSo() {
        phone.run("wiser X 100 1");
        phone.run("bt off");
        String[] screens = {"tap card_meter", "tap card_twffft", "tap card_difference", "menu Fault Detection"};
        for (int i = 0; i < screens.length; i++) {
            // Counting toasts first makes the check fail if this screen shows none, rather than
            // passing on a toast left from an earlier screen.
            int toasts = ShadowToast.shownToastCount();
            phone.run(screens[i]);
            assertTrue(ShadowToast.shownToastCount() > toasts);
            assertEquals("Turn Bluetooth ON in your device", ShadowToast.getTextOfLatestToast());
            phone.run("wait 300");
            // With Bluetooth off the screen still settles on scanning.
            assertTrue(text("btLabel").startsWith("Scanning"));
            // Returning to the Dashboard lets the next card tap work.
            phone.run("menu Dashboard");
        }
    }
}
