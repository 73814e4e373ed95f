/*
 * Builds a two-page Letter-size PDF report from two image files in the app's internal files
 * directory and the report settings stored in the "AppDefaults" preferences. It writes the report
 * to vibration_report.pdf in that directory and shows that file in a PDFView. onCreateView drives
 * the flow: it inflates the layout, calls generatePDF, and only then wires the buttons, whose
 * share popup leads to emailPdf or savePdf. The pdfDocument field is the shared state: generatePDF
 * fills it and savePdf writes it again under a new name, while emailPdf sends the file generatePDF
 * wrote. A host activity can implement OnFragmentInteractionListener to be told when this view is
 * created.
 */
package valreria.roto1233;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupMenu;

import com.github.barteksc.pdfviewer.PDFView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ReportView extends Fragment {


    SharedPreferences.Editor editor;
    /**
     * Set only in onAttach, and only when the host implements OnFragmentInteractionListener;
     * otherwise it stays null, so each use checks it first.
     */
    private OnFragmentInteractionListener mListener;

    View view;
    Button buttonBack;
    Button buttonShare;
    Button buttonConfig;

    /**
     * Holds the document built by the latest generatePDF call. savePdf writes from it, so it must
     * already exist when the share menu is used; onCreateView ensures this by generating before it
     * wires the buttons.
     */
    PdfDocument pdfDocument;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Kept in a field because viewPdfInWeb, reached from generatePDF below, looks up the
        // PDFView through it, so it must be assigned before generatePDF runs.
        view = inflater.inflate(R.layout.report_view, container, false);

        if (mListener != null) {
            // Sends the host the name "ReportView" each time the view is created.
            mListener.onFragmentInteraction("ReportView");
        }

        SharedPreferences prefs = getContext().getSharedPreferences("AppDefaults", Context.MODE_PRIVATE);
        editor = prefs.edit();

        // Runs on every view creation, so returning to this screen rebuilds the report with the
        // current preferences and a new timestamp and rewrites the preview file.
        generatePDF();

        buttonBack = (Button) view.findViewById(R.id.buttonBack);
        buttonShare = (Button) view.findViewById(R.id.buttonShare);
        buttonConfig = (Button) view.findViewById(R.id.buttonConfig);


        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Pops only when the back stack has an entry; with an empty stack the button does
                // nothing.
                if (getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack();
                }
            }
        });


        buttonShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup;
                popup = new PopupMenu(getContext(), buttonShare);
                popup.getMenuInflater().inflate(R.menu.pdf_menu, popup.getMenu());

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        // Items are matched by their displayed title, so these strings must equal
                        // the titles in the pdf_menu resource exactly. Any other item calls
                        // nothing, but returning true still marks the click as handled.
                        if (item.getTitle().equals("Email PDF Report"))
                            emailPdf();
                        if (item.getTitle().equals("Save PDF Report"))
                            savePdf();


                        return true;
                    }
                });

                popup.show();

            }
        });


        return view;
    }

    /**
     * Each page follows the same sequence: start the page, draw on its canvas, finish it.
     * startPage needs the previous page finished, and writeTo needs every page finished, so this
     * order must hold. Page 1 shows tmp_img_twf and page 2 shows tmp_img_fft, and both draw the
     * same header text with the same paints.
     */
    private void generatePDF() {

        SharedPreferences prefs = getContext().getSharedPreferences("AppDefaults", Context.MODE_PRIVATE);

        // create a new document
        if (pdfDocument != null) {
            // Releases the previous document before the field is replaced, which matters when the
            // view is created again.
            pdfDocument.close();
        }
        pdfDocument = new PdfDocument();

        // create paint
        Paint paint = new Paint();
        Paint leftText = new Paint();
        Paint rightText = new Paint();

        // crate a page description
        PdfDocument.PageInfo reportPage = new PdfDocument.PageInfo.Builder(612, 792, 1).create(); // Letter Size
        // Page sizes are in points (1/72 inch), so 612 x 792 is 8.5 x 11 inches; the third Builder
        // argument is the page number.
        PdfDocument.Page myPage = pdfDocument.startPage(reportPage);

        Canvas canvas = myPage.getCanvas();

        //Image
        String filePath = getContext().getFilesDir().getPath() + "/tmp_img_twf";
        Bitmap bMap = BitmapFactory.decodeFile(filePath);

        // Scaled to 550 points wide and drawn at x=20, the image's right edge lands at 570, inside
        // the 612-point page and left of the text edge at 580. Its top at y=130 sits below the
        // last header line at y=100.
        Bitmap bMap1 = scaleImageDFromWidth(bMap, 550, true);
        canvas.drawBitmap(bMap1, 20, 130, paint);

        //String Time Stamp
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss", Locale.getDefault());
        String currentDateandTime = sdf.format(new Date());

        // write text on it (right justified)
        rightText.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        rightText.setTextSize(15);
        rightText.setTextAlign(Paint.Align.RIGHT);
        rightText.setColor(ContextCompat.getColor(getContext(), R.color.black_overlay));

        leftText.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        leftText.setTextSize(15);
        leftText.setTextAlign(Paint.Align.LEFT);
        leftText.setColor(ContextCompat.getColor(getContext(), R.color.black_overlay));

        rightText.setTextSize(20);
        String report_title_Str = prefs.getString("defReportTitle", "Vibration Report");
        // With right alignment, x=580 is where each string ends, so header lines of any length
        // share a 32-point right margin. The title uses 20-point text at y=50; the timestamp and
        // machine ID use 15-point text at y=75 and y=100.
        canvas.drawText(report_title_Str, 580, 50, rightText);

        rightText.setTextSize(15);
        canvas.drawText("Timestamp: " + currentDateandTime, 580, 75, rightText);

        String machine_id_str = prefs.getString("defReportMachineId", "N/A");
        canvas.drawText("Machine ID: " + machine_id_str, 580, 100, rightText);

        String report_notes_Str = prefs.getString("defReportNotes", "");
        // An empty or unset notes value skips this line. Notes are drawn as a single line at y=730
        // and are not wrapped.
        if (!report_notes_Str.equals("")){
            leftText.setTextAlign(Paint.Align.LEFT);
            canvas.drawText("Notes: " + report_notes_Str, 40, 730, leftText);
        }

        rightText.setTextSize(12);
        canvas.drawText("Page 1", 580, 780, rightText);

        //Draw Footer Line
        canvas.drawLine(0, 792, 612, 791, paint);

        // finish the page
        pdfDocument.finishPage(myPage);

        // create second page
        PdfDocument.PageInfo reportPage1 = new PdfDocument.PageInfo.Builder(612, 792, 1).create(); // Letter Size
        // Page 2 repeats the header drawing. Its timestamp is formatted again, so it can differ
        // from page 1 if the clock passes a second boundary in between.
        PdfDocument.Page myPage1 = pdfDocument.startPage(reportPage1);

        Canvas canvas1 = myPage1.getCanvas();

        //Image
        String filePath2 = getContext().getFilesDir().getPath() + "/tmp_img_fft";
        Bitmap bMap2 = BitmapFactory.decodeFile(filePath2);

        Bitmap bMap21 = scaleImageDFromWidth(bMap2, 550, true);
        canvas1.drawBitmap(bMap21, 20, 130, paint);

        //String Time Stamp
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss", Locale.getDefault());
        String currentDateandTime1 = sdf1.format(new Date());

        // write text on it (right justified)
        rightText.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        rightText.setTextSize(15);
        rightText.setTextAlign(Paint.Align.RIGHT);
        rightText.setColor(ContextCompat.getColor(getContext(), R.color.black_overlay));

        leftText.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        leftText.setTextSize(15);
        leftText.setTextAlign(Paint.Align.LEFT);
        leftText.setColor(ContextCompat.getColor(getContext(), R.color.black_overlay));

        rightText.setTextSize(20);
        String report_title_Str1 = prefs.getString("defReportTitle", "Vibration Report");
        canvas1.drawText(report_title_Str1, 580, 50, rightText);

        rightText.setTextSize(15);
        canvas1.drawText("Timestamp: " + currentDateandTime1, 580, 75, rightText);

        String machine_id_str1 = prefs.getString("defReportMachineId", "N/A");
        canvas1.drawText("Machine ID: " + machine_id_str1, 580, 100, rightText);

        String report_notes_Str1 = prefs.getString("defReportNotes", "");
        if (!report_notes_Str1.equals("")){
            leftText.setTextAlign(Paint.Align.LEFT);
            canvas1.drawText("Notes: " + report_notes_Str1, 40, 730, leftText);
        }

        rightText.setTextSize(12);
        canvas1.drawText("Page 2", 580, 780, rightText);

        //Draw Footer Line
        canvas1.drawLine(0, 792, 612, 791, paint);

        // finish the page
        pdfDocument.finishPage(myPage1);


        //Write PDF to file system for Preview - Will rewrite this single file
        String dirStr = getContext().getFilesDir().getPath();
        File dir = new File(dirStr);

        String dirSubTemp = getContext().getFilesDir().getPath();
        File pathToOpen = new File(dirSubTemp, "vibration_report.pdf");

        if (dir.exists()) {
            File temp = new File(dirSubTemp, "vibration_report.pdf");

            // Try-with-resources closes the stream even when writeTo fails, and FileOutputStream
            // replaces any earlier content. On failure the trace is printed, and the preview below
            // still loads whatever vibration_report.pdf holds, which may be a file from an earlier
            // run.
            try (FileOutputStream out = new FileOutputStream(temp)) {
                pdfDocument.writeTo(out);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        //PDF View
        viewPdfInWeb(pathToOpen.getAbsolutePath());

    }

    private void viewPdfInWeb(String filepath) {

        PDFView pdfView = (PDFView) view.findViewById(R.id.pdfView);
        File pdfFile = new File(filepath);
        pdfView.fromFile(pdfFile).enableSwipe(true).load();


    }

    /**
     * Keeps the aspect ratio while fixing the width: the width becomes imageWidth and the height
     * becomes ratio * imageWidth, both rounded. h1 carries the width and w1 the height, which
     * matches the argument order of createScaledBitmap(src, width, height, filter). For example, a
     * 1100 x 800 bitmap with imageWidth 550 has a ratio of about 0.727 and becomes 550 x 400.
     */
    public Bitmap scaleImageDFromWidth(Bitmap realImage, float imageWidth, boolean filter) {


        float ratio = (float) realImage.getHeight() / realImage.getWidth();

        double w1 = 0;
        // A ratio of 0 (a bitmap with height 0) would give a zero height, so the result becomes a
        // square of imageWidth on each side.
        if (ratio == 0) {
            w1 = Math.round(imageWidth);
        } else {
            w1 = Math.round(ratio * imageWidth);
        }

        double h1 = Math.round(imageWidth);

        return Bitmap.createScaledBitmap(realImage, (int) h1, (int) w1, filter);
    }


    /**
     * Shares the previewed vibration_report.pdf with a fixed subject and an empty body. EXTRA_STREAM
     * holds a content Uri for it, readable by the app that receives it.
     */
    public void emailPdf() {
        String fileName = "vibration_report.pdf";
        String msgBody = "";

        String dirSub = getContext().getFilesDir().getPath();

        File pathToOpen = new File(dirSub, fileName);

            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("application/pdf");
            shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "UltraIII - Vibration Report");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, msgBody);


            // getUriForFile needs a FileProvider declared for this authority whose paths include
            // the files directory; without one it throws IllegalArgumentException.
            shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getContext(), "valreria.roto1233.fileprovider", pathToOpen));
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(shareIntent);

        }

    /**
     * Writes the in-memory pdfDocument, not the preview file, into Reports/ under the files
     * directory. The file name is the report title plus a yyyyMMdd-HHmmss stamp, with no
     * extension; the default title gives "Vibration Report_" followed by the stamp. Two saves in
     * the same second get the same name, and the later one replaces the earlier.
     */
    public void savePdf() {

        SharedPreferences prefs = getContext().getSharedPreferences("AppDefaults", Context.MODE_PRIVATE);

        String report_title_Str = prefs.getString("defReportTitle", "Vibration Report");

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault());
        String currentDateandTime = sdf.format(new Date());

        String fileName = report_title_Str + "_" + currentDateandTime;

        String dirStr = getContext().getFilesDir().getPath();
        File dir = new File(dirStr);

        String dirStrToOpen = getContext().getFilesDir().getPath();
        File dirToOpen = new File(dirStr);

        String dirSub = getContext().getFilesDir().getPath() + "/Reports/";

        File subDirectory = new File(dirSub);

        if (!subDirectory.exists()){
            subDirectory.mkdirs();
        }

        // Checked again after mkdirs, so if the folder could not be created the write is skipped
        // without any notice.
        if (subDirectory.exists()) {
            File to = new File(dirSub, fileName);

            try (FileOutputStream out = new FileOutputStream(to)) {
                pdfDocument.writeTo(out);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * Implemented by the host activity to learn which screen is showing; onAttach picks it up by
     * checking the type.
     */
    public interface OnFragmentInteractionListener {

        void onFragmentInteraction(String fragment_name);
    }


}
