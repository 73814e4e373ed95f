/*
 * Checks the main activity's navigation through Phone commands. It covers the start screen and
 * which fragment each dashboard card opens under each sensor family chosen in Configuration. It
 * also covers the unit choices kept in the AppDefaults preferences, and the scanning spinner and
 * Bluetooth-off toast. shown() reads the fragment in mainFrame, and pref() reads an int
 * preference.
 */
package valreria.roto1233;

import android.content.Context;
import android.support.v4.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    Phone phone = new Phone();

    Fragment shown() {
        return phone.activity.getSupportFragmentManager().findFragmentById(R.id.mainFrame);
    }

    int pref(String key) {
        // The -1 default tells a missing key apart from a stored choice, because the values
        // checked here are 0 and up.
        return phone.activity.getSharedPreferences("AppDefaults", Context.MODE_PRIVATE).getInt(key, -1);
    }

    @Test
    public void opensOnTheDashboardWithItsCards() {
        String screen = phone.screen();
        assertTrue(screen, screen.startsWith("== Vibration Studio =="));
        assertTrue(shown() instanceof Dashboard);
        for (String card : new String[]{"card_meter", "card_twffft", "card_difference", "card_polartwf",
                "card_orbit", "card_phase", "card_logger", "card_waterfall"}) {
            assertTrue(card, screen.contains(card + ": card"));
        }
    }

    @Test
    public void eachFamilyOpensItsOwnScreenOrNotFound() {
        String[] familyCards = {"card_viewWM", "card_viewBV3", "card_viewBV1"};
        String[] cards = {"card_meter", "card_twffft", "card_difference", "card_polartwf", "card_orbit",
                "card_phase", "card_logger", "card_waterfall"};
        // Rows follow familyCards and columns follow cards. NotFound marks a card that has no
        // screen for that family.
        Class<?>[][] expected = {
                {WiserMiniMeter.class, WiserMiniTwfFft.class, WiserMiniDifference.class, NotFound.class,
                        NotFound.class, NotFound.class, NotFound.class, NotFound.class},
                {BluVib3Meter.class, BluVib3TwfFft.class, NotFound.class, NotFound.class,
                        BluVib3Orbit.class, NotFound.class, BluVib3Logger.class, NotFound.class},
                {BluVib1Meter.class, BluVib1TwfFft.class, NotFound.class, BluVib1PolarTwf.class,
                        NotFound.class, BluVib1Phase.class, NotFound.class, BluVib1Waterfall.class}};
        for (int family = 0; family < 3; family++) {
            phone.run("menu Configuration");
            String screen = phone.run("tap " + familyCards[family]);
            // The family's index 0..2 is stored as sensorType, so tapping card_viewBV1 stores 2.
            assertEquals(family, pref("sensorType"));
            assertTrue(screen, screen.contains(familyCards[family] + ": card (marked)"));
            // A limit of -1 keeps trailing pieces, so the number of "(marked)" marks is the pieces
            // less one. Exactly one family card may be marked.
            assertEquals(1, screen.split("\\(marked\\)", -1).length - 1);
            for (int card = 0; card < cards.length; card++) {
                phone.run("menu Dashboard");
                phone.run("tap " + cards[card]);
                assertEquals(cards[card], expected[family][card], shown().getClass());
            }
        }
    }

    @Test
    public void settingsStoreEachUnitAndShowItCheckedAgain() {
        phone.run("menu Settings");
        phone.run("tap units_amp_metric");
        phone.run("tap units_amp_pk");
        phone.run("tap units_freq_cpm");
        // Metric, Pk and CPM are each stored as 1. The other choices store 0, which the sum of 0
        // at the end checks.
        assertEquals(1, pref("unitsAmplitude"));
        assertEquals(1, pref("unitsPkRms"));
        assertEquals(1, pref("unitsFrequency"));
        phone.run("menu Dashboard");
        // Reopening Settings must show the stored choices as checked.
        String screen = phone.run("menu Settings");
        assertTrue(screen, screen.startsWith("== Settings =="));
        assertTrue(screen, screen.contains("units_amp_metric: (x)") && screen.contains("units_amp_pk: (x)")
                && screen.contains("units_freq_cpm: (x)") && screen.contains("units_amp_imperial: ( )"));
        phone.run("tap units_amp_imperial");
        phone.run("tap units_amp_rms");
        phone.run("tap units_freq_hz");
        assertEquals(0, pref("unitsAmplitude") + pref("unitsPkRms") + pref("unitsFrequency"));
    }

    @Test
    public void screensComeUpScanningAndSayWhenBluetoothIsOff() {
        String[][] screens = {{"card_viewWM", "card_meter"}, {"card_viewWM", "card_twffft"},
                {"card_viewWM", "card_difference"}, {"card_viewBV3", "card_meter"}, {"card_viewBV3", "card_twffft"},
                {"card_viewBV3", "card_logger"}, {"card_viewBV3", "card_orbit"}, {"card_viewBV1", "card_meter"},
                {"card_viewBV1", "card_twffft"}, {"card_viewBV1", "card_phase"}, {"card_viewBV1", "card_polartwf"},
                {"card_viewBV1", "card_waterfall"}};
        for (String[] s : screens) {
            phone.run("menu Configuration");
            phone.run("tap " + s[0]);
            phone.run("menu Dashboard");
            String screen = phone.run("tap " + s[1]);
            // No sensor is set up in this test, so after a second each screen must still show the
            // scanning spinner.
            screen = phone.run("wait 1000");
            assertTrue(s[1] + screen, screen.contains("loading_spinner: ProgressBar"));
        }
        for (String menu : new String[]{"Fault Detection", "Surface"}) {
            String screen = phone.run("menu " + menu);
            assertTrue(menu + screen, screen.contains("loading_spinner: ProgressBar"));
        }
        // After Bluetooth is turned off, only these four chart screens and Surface are checked for
        // the toast.
        phone.run("bt off");
        String[][] charts = {{"card_viewBV1", "card_twffft"}, {"card_viewBV1", "card_phase"},
                {"card_viewBV1", "card_polartwf"}, {"card_viewBV3", "card_orbit"}};
        for (String[] s : charts) {
            phone.run("menu Configuration");
            phone.run("tap " + s[0]);
            phone.run("menu Dashboard");
            String screen = phone.run("tap " + s[1]);
            assertTrue(s[1] + screen, screen.contains("toast: Turn Bluetooth ON in your device"));
        }
        String screen = phone.run("menu Surface");
        assertTrue(screen, screen.contains("toast: Turn Bluetooth ON in your device"));
    }
}
