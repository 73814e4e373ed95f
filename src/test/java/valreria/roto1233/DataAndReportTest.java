/*
 * Drives the app through Phone commands to check the Data menu and the Report menu. The Data menu
 * saves a capture as CSV under files/Data and loads it back into the screen. The Report menu
 * writes a PDF preview, saves a copy under files/Reports and hands it on with a SEND intent. Each
 * test first calls capture(), which picks a sensor family in Configuration, sets the BluVib
 * signal, opens a dashboard card and taps Go. Later steps rely on the screen that call leaves
 * open. saved() and orbitPoints() read results back from the files folder and from the chart, and
 * loadOrbit() chains the Load Data steps.
 */
package valreria.roto1233;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import com.quanotec.NChart.NChartPoint;

import phone.Phone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The Data menu (DataSave, DataLoad) and the Report menu (ReportView, ReportView2) after a BluVib capture. */
@RunWith(RobolectricTestRunner.class)
public class DataAndReportTest {

    /**
     * JUnit makes a new test object for each test method, so each test gets its own Phone. files
     * is that activity's internal files folder, where both the Data and Reports folders appear.
     */
    Phone phone = new Phone();
    File files = phone.activity.getFilesDir();

    /** Opens a BluVib P-V-T screen with a sine of FREQ Hz, 1 g in range and takes one capture. */
    String capture(String card, int freq) {
        // The one-sine form is "<freq> 1" under the card_viewBV1 family. For example,
        // capture("card_twffft", 100) sends "bluvib 100 1".
        return capture("card_viewBV1", freq + " 1", card);
    }

    /** Opens a screen of the sensor FAMILY card with the BluVib stand-in's SINES in range and takes one capture. */
    String capture(String family, String sines, String card) {
        // The family is chosen first because the dashboard card opens the screen of the selected
        // family, as MainActivityTest checks.
        phone.run("menu Configuration");
        phone.run("tap " + family);
        phone.run("bluvib " + sines);
        phone.run("menu Dashboard");
        phone.run("tap " + card);
        // The first wait lets the screen connect before Go. The dump returned by the wait after Go
        // is what callers inspect.
        phone.run("wait 300");
        phone.run("tap buttonGo");
        return phone.run("wait 500");
    }

    String[] saved() {
        // list() gives null while the Data folder does not exist yet, for example before the first
        // save. That case becomes an empty array, so length checks read 0.
        String[] names = new File(files, "Data").list();
        return names == null ? new String[0] : names;
    }

    @Test
    public void saveDataKeepsTheCaptureUnderTheDateAndTimeAndBackSavesNothing() throws Exception {
        capture("card_twffft", 100);
        // Leaving Save Data by Back must write no file.
        phone.run("tap buttonData");
        phone.run("menu Save Data");
        phone.run("tap buttonBack");
        assertEquals(0, saved().length);

        phone.run("tap buttonData");
        String screen = phone.run("menu Save Data");
        // The proposed name is the local time as yyyyMMdd_HHmmss. Parsing it back and subtracting
        // from now checks that it was made within the last minute.
        String name = ((android.widget.EditText) phone.view("file_name")).getText().toString();
        long age = System.currentTimeMillis() - new SimpleDateFormat("yyyyMMdd_HHmmss").parse(name).getTime();
        assertTrue(screen, age >= 0 && age < 60_000);
        screen = phone.run("tap buttonSave");
        // After a save the app returns to the capture screen, recognised by its Go button.
        assertTrue(screen, screen.contains("buttonGo"));
        assertArrayEquals(new String[]{name}, saved());
        List<String> rows = Files.readAllLines(new File(files, "Data/" + name).toPath());
        // 1025 rows are the header plus 1024 samples.
        assertEquals(1025, rows.size());
        assertEquals("time, data", rows.get(0));
        // The second sample's time is 3.90625E-5 s = 1/25600, so the saved times step by the
        // sample period at 25600 Hz.
        assertEquals("3.90625E-5", rows.get(2).split(",")[0]);
    }

    @Test
    public void loadDataListsTheCapturesAndShowsThePickedOneAgain() {
        capture("card_twffft", 100);
        phone.run("tap buttonData");
        String screen = phone.run("menu Load Data");
        // The Load button only appears once something is saved.
        assertFalse("nothing saved, nothing to load:\n" + screen, screen.contains("buttonLoad"));
        phone.run("tap buttonBack");
        phone.run("tap buttonData");
        phone.run("menu Save Data");
        phone.run("type file_name first");
        phone.run("tap buttonSave");

        // A second capture at 200 Hz changes the chart, so the later reload can be told apart from
        // it.
        phone.run("bluvib 200 1");
        phone.run("tap buttonGo");
        screen = phone.run("wait 300");
        assertTrue(screen, screen.contains("NChartLineSeries 400 points, highest (8.000"));
        phone.run("tap buttonData");
        screen = phone.run("menu Load Data");
        assertTrue(screen, screen.contains("buttonLoad: \"Load\"") && screen.contains("listFiles: list [first]"));
        screen = phone.run("tap buttonLoad"); // no row picked: nothing to load, and no crash
        assertTrue(screen, screen.contains("NChartLineSeries 0 points"));

        phone.run("tap buttonData");
        phone.run("menu Load Data");
        phone.run("row listFiles first");
        screen = phone.run("tap buttonLoad");
        // Loading the picked file restores the 1024-point waveform and a 400-point spectrum.
        assertTrue(screen, screen.contains("NChartLineSeries 1024 points, highest (63.00, 1.0000"));
        assertTrue(screen, screen.contains("NChartLineSeries 400 points, highest (4.000, 0.7071"));
        BluVib1TwfFft shown = (BluVib1TwfFft) phone.activity.getSupportFragmentManager().findFragmentById(R.id.mainFrame);
        // Loading also sets the screen's rate to 25600, which matches the 1/25600 s time step in
        // the file.
        assertEquals(25600, shown.SAMPLE_RATE);
    }

    @Test
    public void pdfReportHoldsTheHeaderAndBothChartsAndIsSavedAndEmailed() throws Exception {
        capture("card_twffft", 100);
        phone.run("tap buttonReport");
        String screen = phone.run("menu PDF Report");
        // PDF Report writes vibration_report.pdf in the files folder and shows it in a PDFView.
        assertTrue(screen, screen.contains("pdfView: PDFView"));
        File preview = new File(files, "vibration_report.pdf");
        try (PDDocument pdf = Loader.loadPDF(preview)) {
            assertEquals(2, pdf.getNumberOfPages());
            String text = new PDFTextStripper().getText(pdf);
            // The page text must be nothing but the header, twice: the title, a
            // yyyy/MM/dd-HH:mm:ss timestamp, Machine ID N/A and the page number.
            assertTrue(text, text.matches("(?s)(Vibration Report\\s+Timestamp: \\d{4}/\\d\\d/\\d\\d-\\d\\d:\\d\\d:\\d\\d"
                    + "\\s+Machine ID: N/A\\s+Page \\d\\s+){2}"));
            for (PDPage page : pdf.getPages()) {
                // Only the first XObject of each page is checked. It must be the chart image, 550
                // pixels wide.
                COSName only = page.getResources().getXObjectNames().iterator().next();
                assertEquals(550, ((PDImageXObject) page.getResources().getXObject(only)).getWidth());
            }
        }

        phone.run("tap buttonShare");
        // Save PDF Report puts one copy in files/Reports, named from the title, an underscore and
        // the date and time digits.
        phone.run("menu Save PDF Report");
        String[] reports = new File(files, "Reports").list();
        assertEquals(1, reports.length);
        assertTrue(reports[0], reports[0].matches("Vibration Report_\\d{8}-\\d{6}"));
        try (PDDocument pdf = Loader.loadPDF(new File(files, "Reports/" + reports[0]))) {
            assertEquals(2, pdf.getNumberOfPages());
        }

        phone.run("tap buttonShare");
        screen = phone.run("menu Email PDF Report");
        // Email starts a SEND intent for application/pdf that streams the preview by a
        // FileProvider content URI. The byte count reported must equal the preview's length.
        assertTrue(screen, screen.contains("started: android.intent.action.SEND type=application/pdf "
                + "android.intent.extra.STREAM=content://valreria.roto1233.fileprovider/files/vibration_report.pdf ("
                + preview.length() + " bytes)"));
    }

    @Test
    public void onePageReportFromPolarTwfHoldsItsChart() throws Exception {
        // The polar TWF screen has one chart, so its report has a single page.
        capture("card_polartwf", 30);
        phone.run("tap buttonReport");
        phone.run("menu PDF Report");
        try (PDDocument pdf = Loader.loadPDF(new File(files, "vibration_report.pdf"))) {
            assertEquals(1, pdf.getNumberOfPages());
            assertTrue(new PDFTextStripper().getText(pdf).contains("Machine ID: N/A"));
            COSName only = pdf.getPage(0).getResources().getXObjectNames().iterator().next();
            assertEquals(550, ((PDImageXObject) pdf.getPage(0).getResources().getXObject(only)).getWidth());
        }
        phone.run("tap buttonShare");
        String screen = phone.run("menu Email PDF Report");
        assertTrue(screen, screen.contains("vibration_report.pdf (") && screen.contains(" bytes)"));
    }

    @Test
    public void orbitIsTheSameAfterComingBackFromTheDataMenu() {
        String orbit = capture("card_viewBV3", "25 1 90 25 1 0", "card_orbit");
        // Only the dump from the first "chart |" on is compared, so the rest of the screen may
        // differ.
        orbit = orbit.substring(orbit.indexOf("chart |"));
        assertTrue(orbit, orbit.startsWith("chart | NChartLineSeries 924 points"));
        phone.run("tap buttonData");
        phone.run("menu Save Data");
        String back = phone.run("tap buttonBack");
        // Opening Save Data and going Back must redraw the same orbit rather than a cleared one.
        assertEquals(orbit, back.substring(back.indexOf("chart |")));
    }

    List<String> orbitPoints() {
        List<String> points = new ArrayList<>();
        // The first series of the chart in linearLayoutTWF becomes "x y" strings, so whole orbits
        // compare with equals.
        for (NChartPoint p : ChartScreensTest.chart(phone, "linearLayoutTWF").getSeries()[0].getPoints()) {
            points.add(p.getState().getX() + " " + p.getState().getY());
        }
        return points;
    }

    /**
     * Runs the full Load Data path for FILE from the current screen and returns the orbit's points
     * afterwards, whatever the load did.
     */
    List<String> loadOrbit(String file) {
        phone.run("tap buttonData");
        phone.run("menu Load Data");
        phone.run("row listFiles " + file);
        phone.run("tap buttonLoad");
        return orbitPoints();
    }

    @Test
    public void orbitSavedAndLoadedOnAFreshOrbitScreenIsTheSameOrbit() throws Exception {
        capture("card_viewBV3", "50 1 0 50 1 90", "card_orbit");
        List<String> measured = orbitPoints();
        assertEquals(924, measured.size());
        phone.run("tap buttonData");
        phone.run("menu Save Data");
        phone.run("type file_name orbit1");
        phone.run("tap buttonSave");
        // A hand-written file with the usual header and two rows, which cannot make an orbit.
        Files.write(new File(files, "Data/one_axis").toPath(), "time, data\n0.0,0.5\n1.0,0.25\n".getBytes());

        // A newly opened orbit screen has no points until something is captured or loaded.
        phone.run("menu Dashboard");
        phone.run("tap card_orbit");
        phone.run("wait 300");
        assertEquals(0, loadOrbit("one_axis").size()); // one axis makes no orbit: the screen stays as it was
        assertEquals(measured, loadOrbit("orbit1"));
        // Loading one_axis after orbit1 leaves orbit1's points, so a load that makes no orbit
        // changes nothing.
        assertEquals(measured, loadOrbit("one_axis"));
    }
}
