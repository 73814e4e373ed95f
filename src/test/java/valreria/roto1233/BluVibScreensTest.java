/*
 * Drives the app through Phone text commands: pick a sensor family under Configuration, open a
 * screen from Dashboard, start a capture, then read TextViews and the described screen. Each
 * measuring test ends with reconnects, which removes the sensors and brings them back. The numbers
 * given to "bluvib" set the sine on each axis, and the expected overalls follow from them: a 1 G
 * peak sine is 0.7071 G rms.
 */
package valreria.roto1233;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import phone.Phone;

/** The BluVib meter, spectrum and logger screens measure from the BluVib stand-in, driven through the phone. */
@RunWith(RobolectricTestRunner.class)
public class BluVibScreensTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own Phone.
     */
    final Phone phone = new Phone();

    String text(String id) {
        return ((TextView) phone.view(id)).getText().toString();
    }

    /** Chooses the sensor family, opens a screen, waits for the connection, then measures. */
    void measure(String family, String... open) {
        phone.run("menu Configuration");
        phone.run("tap " + family);
        phone.run("menu Dashboard");
        for (String command : open) phone.run(command);
        phone.run("wait 300");
        assertEquals("BluVib Connected", text("btLabel"));
        // Tapping card_view1 once connected starts the measurement; the second wait gives it time
        // to show results.
        phone.run("tap card_view1");
        phone.run("wait 300");
    }

    /** The sensor leaves: the screen scans again; it comes back with SINES: the screen connects again. */
    void reconnects(String sines) {
        phone.run("sensors off");
        phone.run("wait 300");
        assertEquals("Scanning BT", text("btLabel"));
        assertFalse(phone.view("card_view1").isEnabled());
        phone.run("bluvib " + sines);
        phone.run("wait 300");
        assertEquals("BluVib Connected", text("btLabel"));
        assertTrue(phone.view("card_view1").isEnabled());
    }

    @Test
    public void threeAxisMeterShowsOverallsPerAxis() {
        // Only the second axis gets a 100 Hz, 1 G sine, so X and Z read 0 and Y reads 0.7071 G
        // rms. Its velocity is close to 9806.65 / (2π × 100) / √2 ≈ 11.04 mm/s rms.
        phone.run("bluvib 0 0 0 100 1");
        measure("card_viewBV3", "tap card_meter", "pick spinnerFFTtype Metric");
        assertEquals("X: 0.0000 G(rms)", text("textViewFFTX"));
        assertEquals("Y: 0.7071 G(rms)", text("textViewFFTY"));
        assertEquals("Z: 0.0000 G(rms)", text("textViewFFTZ"));
        assertEquals("Y: 11.0332 mm/s(rms)", text("textViewVelFFTY"));
        reconnects("0 0 0 100 1");
    }

    @Test
    public void oneAxisMeterShowsOveralls() {
        phone.run("bluvib 100 1");
        // Pk shows peak values: 1 G, and a velocity near 386.09 / (2π × 100) ≈ 0.614 ips.
        measure("card_viewBV1", "tap card_meter", "pick spinnerPeakRms Pk");
        assertEquals("X: 1.0000 G(pk)", text("textViewFFTX"));
        assertEquals("X: 0.6143 ips(pk)", text("textViewVelFFTX"));
        reconnects("100 1");
    }

    @Test
    public void twfSpectrumShowsTheSameVelocityOnEachAxis() {
        phone.run("bluvib 100 1 0 100 1 0");
        // 2048 samples at 12800 give a TWF of 2048 points and a spectrum of 1024, half as many,
        // with its highest point at 100 Hz.
        measure("card_viewBV3", "tap card_twffft", "pick spinnerNS 2048", "pick spinnerSR 12800",
                "pick spinnerFFTtype Velocity (mm/s)");
        assertEquals("Overall X: 0.7071 G(rms)", text("textViewFFTX"));
        assertEquals("Overall X: 11.0337 mm/s(rms)", text("textViewVelFFTX"));
        assertEquals("Overall Y: 11.0337 mm/s(rms)", text("textViewVelFFTY"));
        assertEquals("Overall Z: 0.0000 mm/s(rms)", text("textViewVelFFTZ"));
        String screen = phone.screen();
        assertTrue(screen, screen.contains("graph: graph \"TWF: Acceleration [G's] vs Time\" | 2048 points"));
        assertTrue(screen, screen.contains("graphFFT: graph \"Spectrum: Velocity [mm/s] vs Freq [Hz]\" | 1024 points, highest (100.0, 11.03"));
        reconnects("100 1 0 100 1 0");
    }

    @Test
    public void loggerAddsALinePerCaptureUntilTappedAgain() {
        phone.run("bluvib 0 0 0 0 0 0 100 1");
        // The tap inside measure starts logging, and the tap after the next wait stops it. Every
        // line must show the same values, with Z alone at 0.7071 G rms. Waiting another second
        // adds no line, which shows the logger has stopped.
        measure("card_viewBV3", "tap card_logger");
        phone.run("wait 300");
        phone.run("tap card_view1");
        phone.run("wait 300");
        String[] lines = text("tv1").split("\n");
        assertTrue(lines.length > 2);
        for (String line : lines) {
            assertTrue(line, line.matches("   \\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d - X: 0.0000 G\\(rms\\) - Y: 0.0000 G\\(rms\\) - Z: 0.7071 G\\(rms\\)"));
        }
        phone.run("wait 1000");
        assertEquals(lines.length, text("tv1").split("\n").length);

        phone.run("tap card_view1"); // the sensor leaves mid-capture
        reconnects("0 0 0 0 0 0 100 1");
    }

    @Test
    public void withBluetoothOffEachScreenSaysSo() {
        phone.run("bluvib 100 1");
        // With Bluetooth off, each screen tap raises the toast count by exactly one, and the
        // screen still goes on scanning.
        phone.run("bt off");
        String[][] screens = {{"card_viewBV3", "card_meter"}, {"card_viewBV3", "card_twffft"},
                {"card_viewBV3", "card_logger"}, {"card_viewBV1", "card_meter"}};
        for (String[] s : screens) {
            phone.run("menu Configuration");
            phone.run("tap " + s[0]);
            phone.run("menu Dashboard");
            int toasts = ShadowToast.shownToastCount();
            phone.run("tap " + s[1]);
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
            assertEquals("Turn Bluetooth ON in your device", ShadowToast.getTextOfLatestToast());
            phone.run("wait 300");
            assertEquals("Scanning BT", text("btLabel"));
        }
    }
}
