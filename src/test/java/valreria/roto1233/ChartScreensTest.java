/*
 * Opens each chart screen through Phone commands and checks the NChart objects the screens build:
 * point counts, axis limits, peaks, cursors and axis names. Four helpers are shared: open selects
 * a sensor and screen, go starts a measurement, chart fetches the single NChart in a layout, and
 * top finds the highest point of a series. The expected numbers follow from the sample rate and
 * length picked in the menus. For example, 2048 samples over 0.08 s is 25600 Hz, or 12.5 Hz a bin.
 */
package valreria.roto1233;

import android.view.ViewGroup;
import android.widget.TextView;

import com.quanotec.NChart.NChart;
import com.quanotec.NChart.NChartCrosshair;
import com.quanotec.NChart.NChartPoint;
import com.quanotec.NChart.NChartPointState;
import com.quanotec.NChart.NChartSeries;
import com.quanotec.NChart.NChartTextureView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The six chart screens measure from the BluVib stand-in and hand their results to the chart stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChartScreensTest {

    /** A phone on the screen behind that Dashboard card, the sensor giving the sine(s), connected. */
    static Phone open(String sensorCard, String card, String sine) {
        Phone phone = new Phone();
        phone.run("menu Configuration");
        phone.run("tap " + sensorCard);
        phone.run("menu Dashboard");
        phone.run("bluvib " + sine);
        phone.run("tap " + card);
        phone.run("wait 500");
        return phone;
    }

    static void go(Phone phone) {
        phone.run("tap buttonGo");
        phone.run("wait 500");
    }

    /** The chart in that layout (its only one). */
    static NChart chart(Phone phone, String layout) {
        ViewGroup group = (ViewGroup) phone.view(layout);
        // Fails unless the layout holds exactly one child, and that child must be an
        // NChartTextureView.
        assertEquals(1, group.getChildCount());
        return ((NChartTextureView) group.getChildAt(0)).getChart();
    }

    /**
     * Keeps the state with the highest Y. The comparison is strict, so on ties the first point
     * wins, and an empty series gives null.
     */
    static NChartPointState top(NChartSeries series) {
        NChartPointState top = null;
        for (NChartPoint p : series.getPoints()) {
            if (top == null || p.getState().getY() > top.getY()) top = p.getState();
        }
        return top;
    }

    /** The sensor leaves: GO is disabled while the screen scans again; the sensor comes back with SINES: GO is enabled again. */
    static void reconnects(Phone phone, String sines, String go) {
        phone.run("sensors off");
        phone.run("wait 300");
        // The control checked is buttonGo on most screens, and card_view1 where captures start
        // from the card.
        assertFalse(phone.view(go).isEnabled());
        phone.run("bluvib " + sines);
        phone.run("wait 300");
        assertTrue(phone.view(go).isEnabled());
    }

    @Test
    public void twfAndSpectrumFollowTheMenus() {
        Phone phone = open("card_viewBV1", "card_twffft", "100 1");
        phone.run("tap buttonConfig");
        // 2048 samples with Peak units. The TWF's x axis ends at 0.08 s, so the rate is 25600 Hz,
        // and the spectrum shows 800 bins of 12.5 Hz. The 100 Hz sine therefore peaks at bin 8
        // with 1 G, below the y axis maximum.
        phone.run("menu 2048");
        phone.run("tap buttonUnits");
        phone.run("menu Peak");
        go(phone);
        assertEquals(2048, chart(phone, "linearLayoutTWF").getSeries()[0].getPoints().length);
        assertEquals(0.08, chart(phone, "linearLayoutTWF").getCartesianSystem().getXAxis().getMaxValue(), 1e-9); // s
        NChart fft = chart(phone, "linearLayoutFFT");
        NChartPointState peak = top(fft.getSeries()[0]);
        assertEquals(800, fft.getSeries()[0].getPoints().length);
        assertEquals(8, peak.getX(), 0); // 100 Hz at 12.5 Hz a bin
        assertEquals(1.0, peak.getY(), 1e-3); // the 1 G sine
        assertTrue(fft.getCartesianSystem().getYAxis().getMaxValue() > peak.getY());

        phone.run("tap buttonUnits");
        // After Add, Add and Remove, two harmonic crosshairs remain. The second sits on bin 16,
        // which is 200 Hz, labelled 200 × 60 = 12000 RPM; the axis tick at index 16 shows the same
        // value with grouping.
        phone.run("menu RPM");
        phone.run("tap buttonCursors");
        phone.run("menu Harmonic Cursor");
        phone.run("tap buttonCursors");
        phone.run("menu Add");
        phone.run("tap buttonCursors");
        phone.run("menu Add");
        phone.run("tap buttonCursors");
        phone.run("menu Remove");
        NChartCrosshair[] cursors = chart(phone, "linearLayoutFFT").getCartesianSystem().getCrosshairs();
        assertEquals(2, cursors.length);
        assertEquals(16, cursors[1].getXHair().getValue(), 0);
        assertEquals("12000", cursors[1].getXHair().getTooltip().getText());
        assertEquals("1.00", cursors[1].getYHair().getTooltip().getText());
        assertEquals("12,000", chart(phone, "linearLayoutFFT").getCartesianSystem().getXAxis().getTicks()[16]);

        phone.run("tap buttonSpectrum");
        phone.run("menu Velocity");
        fft = chart(phone, "linearLayoutFFT");
        assertEquals(0.6142, top(fft.getSeries()[0]).getY(), 1e-3); // ips, peak: 386 / (2 pi 100)
        // The y axis name carries both the units and the peak choice.
        assertEquals("Velocity ips (pk)", fft.getAxis3D(fft.getCartesianSystem().getYAxis()).name());
        reconnects(phone, "100 1", "buttonGo");

        // In Continuous mode captures keep coming in. A new 200 Hz sine moves the peak to bin 16
        // without another GO, and GO stays disabled while the run continues.
        phone.run("tap buttonConfig");
        phone.run("menu Continuous");
        go(phone);
        phone.run("bluvib 200 1");
        phone.run("wait 500");
        assertEquals(16, top(chart(phone, "linearLayoutFFT").getSeries()[0]).getX(), 0);
        assertFalse(phone.view("buttonGo").isEnabled());
    }

    @Test
    public void phaseChartShowsThePhaseOfEachFrequency() {
        Phone phone = open("card_viewBV1", "card_phase", "100 1");
        go(phone);
        // There are 400 points, and the 100 Hz sine peaks at bin 4, so each bin is 25 Hz. The
        // harmonic cursor shows 100 and 0.71, the rms of 1 G.
        NChartPoint[] phase = chart(phone, "linearLayoutTWF").getSeries()[0].getPoints();
        assertEquals(400, phase.length);
        assertEquals(90.0, phase[4].getState().getY(), 0.05); // a sine that starts at 0
        assertEquals(4, top(chart(phone, "linearLayoutFFT").getSeries()[0]).getX(), 0);

        phone.run("tap buttonCursors");
        phone.run("menu Harmonic Cursor");
        NChartCrosshair cursor = chart(phone, "linearLayoutFFT").getCartesianSystem().getCrosshairs()[0];
        assertEquals("100", cursor.getXHair().getTooltip().getText());
        assertEquals("0.71", cursor.getYHair().getTooltip().getText());

        phone.run("tap buttonConfig");
        phone.run("menu 16384"); // for the next measurement; the kept one is still drawn
        phone.run("tap buttonUnits");
        phone.run("menu Peak");
        assertEquals(400, chart(phone, "linearLayoutFFT").getSeries()[0].getPoints().length);
        reconnects(phone, "100 1", "buttonGo");
    }

    @Test
    public void polarTwfShowsOneShaftTurn() {
        Phone phone = open("card_viewBV1", "card_polartwf", "25 1");
        // 1500 RPM is 25 Hz, the sine's frequency, so one turn is 25600 / 25 = 1024 samples spread
        // over 0 to 359 degrees, with the peak near 90 degrees.
        phone.run("type rpm_value 1500");
        go(phone);
        NChartPoint[] turn = chart(phone, "linearLayoutTWF").getSeries()[0].getPoints();
        assertEquals(1024, turn.length); // 25600 Hz / 25 Hz
        assertEquals(359, turn[turn.length - 1].getState().getX(), 0);
        assertEquals(90, top(chart(phone, "linearLayoutTWF").getSeries()[0]).getX(), 2);
        reconnects(phone, "25 1", "buttonGo");

        // Clearing the field, leaving and reopening the screen shows 1500 again, so the last RPM
        // used is kept.
        phone.run("type rpm_value ");
        phone.run("menu Dashboard");
        phone.run("tap card_polartwf");
        assertEquals("1500", ((TextView) phone.view("rpm_value")).getText().toString());
    }

    @Test
    public void waterfallPlotsOneLineACaptureEachTime() {
        Phone phone = open("card_viewBV1", "card_waterfall", "100 1");
        // Captures run between the two taps, and each one adds a numbered log line. After three
        // taps on button_plot there must be one series per capture, each peaking at bin 32 (100 Hz
        // at 3.125 Hz a bin) with Z equal to its capture index.
        phone.run("tap card_view1");
        phone.run("wait 1100");
        phone.run("tap card_view1");
        phone.run("wait 1100");
        String log = ((TextView) phone.view("tv1")).getText().toString();
        assertTrue(log.contains("2:") && log.contains("Overall Acc: 0.7071 G(rms)"));
        int captures = log.split("\n").length;
        phone.run("tap button_plot");
        phone.run("tap button_plot");
        phone.run("tap button_plot");
        NChartSeries[] lines = chart(phone, "waterfall_view").getSeries();
        assertEquals(captures, lines.length);
        for (int j = 0; j < captures; j++) {
            assertEquals(32, top(lines[j]).getX(), 0); // 100 Hz at 3.125 Hz a bin
            assertEquals(0.7071, top(lines[j]).getY(), 1e-3);
            assertEquals(j, top(lines[j]).getZ(), 0);
        }
        phone.run("tap card_view1"); // the sensor leaves mid-capture
        reconnects(phone, "100 1", "card_view1");
    }

    @Test
    public void surfaceOfOneCapture() {
        Phone phone = new Phone();
        phone.run("bluvib 100 1");
        // Surface opens from the menu rather than a Dashboard card. Its single series of 320
        // points must peak at bin 32 with Z of 1.
        phone.run("menu Surface");
        phone.run("wait 500");
        phone.run("tap card_view1");
        phone.run("tap card_view1");
        phone.run("wait 1500");
        phone.run("tap button_plot");
        NChartSeries surface = chart(phone, "waterfall_view").getSeries()[0];
        assertEquals(320, surface.getPoints().length);
        assertEquals(32, top(surface).getX(), 0);
        assertEquals(1, top(surface).getZ(), 0);
        phone.run("tap card_view1"); // the sensor leaves mid-capture
        reconnects(phone, "100 1", "card_view1");
    }

    @Test
    public void orbitOfSinesNinetyDegreesApartIsACircle() {
        Phone phone = open("card_viewBV3", "card_orbit", "25 1 90 25 1 0");
        phone.run("tap buttonConfig");
        phone.run("menu 2048");
        go(phone);
        // Two sines 90 degrees apart trace a circle. From point 1000 on, the radius scaled down by
        // 1e6 stays above 0.8 and varies by less than 0.01. The series holds 100 points fewer than
        // the 2048 samples.
        NChartPoint[] orbit = chart(phone, "linearLayoutTWF").getSeries()[0].getPoints();
        assertEquals(2048 - 100, orbit.length);
        double min = Double.MAX_VALUE, max = 0;
        for (int i = 1000; i < orbit.length; i++) {
            double r = Math.hypot(orbit[i].getState().getX(), orbit[i].getState().getY()) / 1e6;
            min = Math.min(min, r);
            max = Math.max(max, r);
        }
        assertTrue(min > 0.8 && max - min < 0.01);
        reconnects(phone, "25 1 90 25 1 0", "buttonGo");

        phone.run("tap buttonConfig");
        phone.run("menu Continuous");
        go(phone);
        // Halving both amplitudes during the continuous run shrinks the radius to about 0.43 at
        // point 1500, once new captures have replaced the old ones.
        phone.run("bluvib 25 0.5 90 25 0.5 0");
        phone.run("wait 1000");
        NChartPointState last = chart(phone, "linearLayoutTWF").getSeries()[0].getPoints()[1500].getState();
        assertEquals(0.43, Math.hypot(last.getX(), last.getY()) / 1e6, 0.02); // the next captures came in
    }
}
