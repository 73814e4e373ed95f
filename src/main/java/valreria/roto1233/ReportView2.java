/*
 * Builds a one-page Letter-size PDF report from an image file in the app's internal files
 * directory and the report settings in the "AppDefaults" preferences. It writes the report to
 * vibration_report.pdf there and shows it in a PDFView. onCreateView inflates the layout, calls
 * generatePDF, then wires a back button and a share popup that calls emailPdf or savePdf.
 * generatePDF leaves the built document in pdfDocument; savePdf writes that document again under a
 * timestamped name, while emailPdf shares the preview file. A host implementing
 * OnFragmentInteractionListener is notified whenever the view is created.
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
import android.widget.Toast;

import com.github.barteksc.pdfviewer.PDFView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ReportView2 extends Fragment {


    SharedPreferences.Editor editor;
    /**
     * Null unless the host passed to onAttach implements OnFragmentInteractionListener, so the
     * call in onCreateView is guarded.
     */
    private OnFragmentInteractionListener mListener;

    View view;
    Button buttonBack;
    Button buttonShare;
    Button buttonConfig;

    /**
     * Filled by generatePDF before the buttons are wired, so savePdf always finds a built document
     * once the menu can be opened.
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

        // Assigned first because viewPdfInWeb, called at the end of generatePDF, finds the PDFView
        // through this field.
        view = inflater.inflate(R.layout.report_view, container, false);

        if (mListener != null) {
            // Reports the name "ReportView" to the host on each view creation.
            mListener.onFragmentInteraction("ReportView");
        }

        SharedPreferences prefs = getContext().getSharedPreferences("AppDefaults", Context.MODE_PRIVATE);
        editor = prefs.edit();

        generatePDF();

        buttonBack = (Button) view.findViewById(R.id.buttonBack);
        buttonShare = (Button) view.findViewById(R.id.buttonShare);
        buttonConfig = (Button) view.findViewById(R.id.buttonConfig);


        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With an empty back stack nothing is popped and the click has no effect.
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

                        // Matching is by visible title text, so a renamed menu title stops its
                        // action; unmatched items are still reported as handled by returning true.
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
     * Produces a single page: start, draw, finish, then write to the preview file and load it.
     * writeTo requires the page to be finished, so the write must come after finishPage.
     */
    private void generatePDF() {

        SharedPreferences prefs = getContext().getSharedPreferences("AppDefaults", Context.MODE_PRIVATE);

        // create a new document
        if (pdfDocument != null) {
            // Frees the document from a previous call before a new one replaces it.
            pdfDocument.close();
        }
        pdfDocument = new PdfDocument();

        // create paint
        Paint paint = new Paint();
        Paint leftText = new Paint();
        Paint rightText = new Paint();

        // crate a page description
        PdfDocument.PageInfo reportPage = new PdfDocument.PageInfo.Builder(612, 792, 1).create(); // Letter Size
        // Only one page may be open at a time, and it must be finished before the document can be
        // written.
        PdfDocument.Page myPage = pdfDocument.startPage(reportPage);

        Canvas canvas = myPage.getCanvas();

        //Image
        String filePath = getContext().getFilesDir().getPath() + "/tmp_img_twf";
        // A missing or undecodable tmp_img_twf gives null here, and the image is then left out.
        Bitmap bMap = BitmapFactory.decodeFile(filePath);

        // At 550 points wide from x=20, the image ends at x=570. Its top at y=110 sits 10 points
        // below the machine ID baseline at y=100.
        if (bMap != null) {
            Bitmap bMap1 = scaleImageDFromWidth(bMap, 550, true);
            canvas.drawBitmap(bMap1, 20, 110, paint);
        }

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
        // Header strings end at x=580 because the paint is right-aligned, leaving a 32-point right
        // margin on the 612-point page.
        canvas.drawText(report_title_Str, 580, 50, rightText);

        rightText.setTextSize(15);
        canvas.drawText("Timestamp: " + currentDateandTime, 580, 75, rightText);

        String machine_id_str = prefs.getString("defReportMachineId", "N/A");
        canvas.drawText("Machine ID: " + machine_id_str, 580, 100, rightText);

        String report_notes_Str = prefs.getString("defReportNotes", "");
        // Unset notes default to an empty string, and then no notes line is drawn; otherwise the
        // notes appear as one unwrapped line near the bottom.
        if (!report_notes_Str.equals("")){
            leftText.setTextAlign(Paint.Align.LEFT);
            canvas.drawText("Notes: " + report_notes_Str, 40, 730, leftText);
        }

        rightText.setTextSize(12);
        // The page label sits at y=780 in 12-point text, 12 points above the bottom edge.
        canvas.drawText("Page 1", 580, 780, rightText);

        //Draw Footer Line
        canvas.drawLine(0, 792, 612, 791, paint);

        // finish the page
        pdfDocument.finishPage(myPage);



        //Write PDF to file system for Preview - Will rewrite this single file
        String dirStr = getContext().getFilesDir().getPath();
        File dir = new File(dirStr);

        String dirSubTemp = getContext().getFilesDir().getPath();
        File pathToOpen = new File(dirSubTemp, "vibration_report.pdf");

        if (dir.exists()) {
            File temp = new File(dirSubTemp, "vibration_report.pdf");

            try {
                // The inner try-with-resources closes the stream. The outer catch receives an
                // IOException from opening, writing or closing, and the preview below then loads
                // whatever file is present.
                try (FileOutputStream out = new FileOutputStream(temp)) {
                    pdfDocument.writeTo(out);
                }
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
     * Fixes the width at imageWidth and derives the height from the aspect ratio. For a 640 x 480
     * image and 550, the ratio is 0.75 and 412.5 rounds up to 413, giving 550 x 413. The two
     * locals carry width (h1) and height (w1), matching createScaledBitmap's argument order.
     */
    public Bitmap scaleImageDFromWidth(Bitmap realImage, float imageWidth, boolean filter) {


        float ratio = (float) realImage.getHeight() / realImage.getWidth();

        double w1 = 0;
        if (ratio == 0) {
            w1 = Math.round(imageWidth);
        } else {
            w1 = Math.round(ratio * imageWidth);
        }

        double h1 = Math.round(imageWidth);

        return Bitmap.createScaledBitmap(realImage, (int) h1, (int) w1, filter);
    }


    /**
     * Shares the previewed vibration_report.pdf with a fixed subject and an empty body.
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


            // The authority must match a declared FileProvider whose paths cover the files
            // directory, or getUriForFile throws IllegalArgumentException.
            shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getContext(), "valreria.roto1233.fileprovider", pathToOpen));
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(shareIntent);

        }

    /**
     * Saves the in-memory document to Reports/ under the files directory, named from the title and
     * a second-resolution stamp with no extension. Saves in the same second share a name, and the
     * later save overwrites the earlier.
     */
    public void savePdf() {

        SharedPreferences prefs = getContext().getSharedPreferences("AppDefaults", Context.MODE_PRIVATE);

        String report_title_Str = prefs.getString("defReportTitle", "Vibration Report");

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault());
        String currentDateandTime = sdf.format(new Date());

        // Replacing the separator keeps the title as a single file name: "Pump/A" yields "Pump_A_"
        // plus the stamp rather than a subfolder path.
        String fileName = report_title_Str.replace(File.separatorChar, '_') + "_" + currentDateandTime;

        String dirStr = getContext().getFilesDir().getPath();
        File dir = new File(dirStr);

        String dirStrToOpen = getContext().getFilesDir().getPath();
        File dirToOpen = new File(dirStr);

        String dirSub = getContext().getFilesDir().getPath() + "/Reports/";

        File subDirectory = new File(dirSub);

        if (!subDirectory.exists()){
            subDirectory.mkdirs();
        }

        // Checked again after mkdirs, so a folder that could not be created skips the write.
        if (subDirectory.exists()) {
            File to = new File(dirSub, fileName);

            try {
                try (FileOutputStream out = new FileOutputStream(to)) {
                    pdfDocument.writeTo(out);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Tells the user the write failed; the stack trace alone would not be visible to
                // them.
                Toast.makeText(getContext(), "Report could not be saved", Toast.LENGTH_SHORT).show();
            }
        }

    }


    /**
     * The host activity implements this to learn which screen is shown; onAttach detects it by
     * type.
     */
    public interface OnFragmentInteractionListener {

        void onFragmentInteraction(String fragment_name);
    }


}
