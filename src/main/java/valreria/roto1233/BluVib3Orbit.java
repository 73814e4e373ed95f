/*
 * Drives a Bluetooth LE vibration sensor through one three-axis capture at a time and draws axis 1
 * against axis 2 as an orbit plot. A scan that sees the info service UUID connects, service
 * discovery reads the calibration factor, and that read enables Go. Go starts a chain of one-byte
 * writes (axis count, sample count, sample rate, release), each sent from the previous write's
 * callback; after the release write succeeds, notifications are enabled and each one adds 64
 * samples to the three raw buffers. Once NUM_SAMPLES × NUM_AXIS samples have arrived, saveResults
 * runs on the main thread: it removes offsets, filters, saves a CSV and redraws, and in Continuous
 * mode it starts the chain again. GATT callbacks run off the main thread and share the buffers,
 * counters and mGatt with the UI, so their UI work is posted through mHandler. The fragment is
 * also the chart's series and axis data source, so the chart reads the points, axis range and
 * labels back from these fields.
 */
package valreria.roto1233;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.PopupMenu;
import android.widget.ProgressBar;

import com.quanotec.NChart.NChartCrosshair;
import com.quanotec.NChart.NChartLineSeries;
import com.quanotec.NChart.NChartMargin;
import com.quanotec.NChart.NChartPoint;
import com.quanotec.NChart.NChartPointState;
import com.quanotec.NChart.NChartSeries;
import com.quanotec.NChart.NChartSeriesDataSource;
import com.quanotec.NChart.NChartSolidColorBrush;
import com.quanotec.NChart.NChartTextureView;
import com.quanotec.NChart.NChartValueAxis;
import com.quanotec.NChart.NChartValueAxisDataSource;
import com.quanotec.NChart.NChartZoomMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;

/**
 * A Fragment that owns the BLE connection, the sample buffers and the chart. It serves as its own
 * chart data source: the chart calls points, min, max, name and doubleToString on it whenever
 * updateData is called.
 */
public class BluVib3Orbit extends Fragment implements NChartSeriesDataSource, NChartValueAxisDataSource {

    //BLE
    public final static UUID kInfoServiceUUIDString = UUID.fromString("1C930001-D459-11E7-9296-B8E856369374");

    /**
     * Holds the data, calibration, axis, sample-count and sample-rate characteristics that the
     * write chain and the reads use.
     */
    public final static UUID kVibrationServicesUUIDString = UUID.fromString("1C930002-D459-11E7-9296-B8E856369374");
    /**
     * Holds the release characteristic, whose successful write starts the capture, and the mode
     * characteristic.
     */
    public final static UUID kConfigServicesUUIDString = UUID.fromString("1C930003-D459-11E7-9296-B8E856369374");
    /**
     * Holds the shutdown and reset characteristics used by the two system write helpers.
     */
    public final static UUID kSystemServicesUUIDSTring = UUID.fromString("1C930004-D459-11E7-9296-B8E856369374");

    public final static UUID kSysShutDownUUIDString = UUID.fromString("1C930040-D459-11E7-9296-B8E856369374");
    public final static UUID kVibeDataUUIDString = UUID.fromString("1C930020-D459-11E7-9296-B8E856369374");
    public final static UUID kVibeSampRateUUIDString = UUID.fromString("1C930023-D459-11E7-9296-B8E856369374");
    public final static UUID kVibeNSamplesUUIDString = UUID.fromString("1C930024-D459-11E7-9296-B8E856369374");
    public final static UUID kVibeCalFactor2UUIDString = UUID.fromString("1C930029-D459-11E7-9296-B8E856369374");
    public final static UUID kVibeAxisUUIDString = UUID.fromString("1C93002B-D459-11E7-9296-B8E856369374");

    public final static UUID kConfigReleaseUUIDString = UUID.fromString("1C930030-D459-11E7-9296-B8E856369374");
    public final static UUID kConfigResetUUIDString = UUID.fromString("1C930041-D459-11E7-9296-B8E856369374");
    public final static UUID kConfigModeUUIDString = UUID.fromString("1C930031-D459-11E7-9296-B8E856369374");

    /**
     * Looked up on the data characteristic and written with ENABLE_NOTIFICATION_VALUE so that the
     * sensor sends notifications.
     */
    public final static UUID kBluetoothGattDescriptor = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * The single open connection, or null. connectToDevice connects only while it is null;
     * shutDownSensor and the disconnect handler set it back to null, and onResume scans again when
     * it is null.
     */
    private BluetoothGatt mGatt;
    /**
     * Created on the main thread in onCreateView; GATT callbacks post UI changes and saveResults
     * through it, and scanLeDevice uses it to schedule the scan stop.
     */
    private Handler mHandler;
    private Handler scanHandler;
    /**
     * Delay in milliseconds passed to postDelayed: 1,000,000 ms is about 16.7 minutes before a
     * running scan is stopped on its own.
     */
    private static final long SCAN_PERIOD = 1000000;
    BluetoothAdapter mBluetoothAdapter;

    private ArrayAdapter<String> adapterObs;
    /**
     * True between startScan and stopScan; onResume and onPause check it so that they neither
     * start a second scan nor stop one that is not running.
     */
    private boolean mScanning;

    /**
     * The vibration data characteristic, set in onServicesDiscovered; notifications from it fill
     * the buffers.
     */
    BluetoothGattCharacteristic mCharacteristic;
    BluetoothGattCharacteristic mCharacteristicCal;
    /**
     * Built in onServicesDiscovered with the calibration characteristic at index 0 and the data
     * characteristic at index 1; readCharacteristicCall reads by these indexes.
     */
    private List<BluetoothGattCharacteristic> ReadQueue;
    ProgressBar progressBar;
    ProgressBar progressBarMeasure;

    double Resolution;

    /**
     * Raw samples per axis, already scaled by the calibration factor, in arrival order. Each must
     * hold at least NUM_SAMPLES values before calcOverallRMSfromRawData runs.
     */
    ArrayList<Double> readBuffer = new ArrayList<Double>();
    ArrayList<Double> readBuffer2 = new ArrayList<Double>();
    ArrayList<Double> readBuffer3 = new ArrayList<Double>();

    /**
     * Offset-removed and low-pass filtered copies of the raw buffers, rebuilt on each compute;
     * points() draws the first two.
     */
    ArrayList<Double> readBufferCorrected = new ArrayList<Double>();
    ArrayList<Double> readBufferCorrected2 = new ArrayList<Double>();
    ArrayList<Double> readBufferCorrected3 = new ArrayList<Double>();
    /**
     * Overwritten from rotoengine.bv_pvt_calc_samp_rate when Go is pressed or a menu item is
     * chosen, and derived from the timestamps when a file is loaded.
     */
    int SAMPLE_RATE = 25600;
    /**
     * Samples per axis. Incoming samples 1 to NUM_SAMPLES go to axis 1, the next NUM_SAMPLES to
     * axis 2 and the next to axis 3, so it must not change during a capture.
     */
    int NUM_SAMPLES = 16384;
    /**
     * Written to the sensor as the first step of the chain, and multiplied by NUM_SAMPLES to give
     * the sample count that ends a capture.
     */
    int NUM_AXIS = 3;
    /**
     * Stays 0 until the calibration characteristic is read. It is used as the divisor when raw
     * samples are scaled, and onCreateView checks that it is nonzero before hiding the spinner.
     */
    double calibrationFactor = 0;


    //Chart
    LinearLayout LinearLayoutTwf;
    private OnFragmentInteractionListener mListener;
    NChartCrosshair[] cs_twf_rs;
    NChartCrosshair[] cs_fft_hp;
    double[] fftMag;
    double[] maxFFTAmplitude;
    NChartTextureView chartTWF;
    /**
     * 0 selects the orbit plot in points() and name(); plotTWF sets it to 0 before each redraw.
     */
    int tag_for_chart = 0;

    //Buttons
    Button buttonGo;
    Button buttonConfig;
    Button buttonReport;
    Button buttonData;

    //Settings Constant
    int unitsFreqInt = 0;
    int integration_type = 0;
    int unitsAmpInt = 0;
    int cursor_type = 0;
    int unitsPkRmsInt = 0;
    int highpass_cutoff = 5;
    double rs_hz_value = 60.0;
    /**
     * Set in onCreateView from the frequency unit preference.
     */
    double hz_cpm_conv = 60.0;
    /**
     * The largest absolute filtered value over all axes. min and max scale it into the symmetric
     * range of both plot axes.
     */
    double maxPlotAmplitude = 0;
    int decPlacesAcc = 2;
    double higherPeakFreq = 0;
    int higherBinFreq = 0;

    /**
     * True once the buffers hold a capture or a loaded file; onResume then recomputes and redraws
     * from them, and the menu leaves NUM_SAMPLES alone while it is set.
     */
    boolean isMeasured = false;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    RotoEngine rotoengine = new RotoEngine();

    //Settings Constants - Equivalent
    int counterData = 0;
    /**
     * Byte codes sent to the sensor for the sample count and sample rate, taken from rotoengine
     * for the chosen menu indexes.
     */
    int numSamplesEq = 6;
    int samplingRateEq = 1;
    /**
     * Menu indexes 0 to 5 and 0 to 4, not rates or counts; they are stored as defSamplingRate and
     * defNumberOfSamples and turned into values through rotoengine.
     */
    int requestedSamplingRate;
    int requestedSamples;
    /**
     * 0 for Single Measurement, 1 for Continuous; saveResults starts a new capture when it is 1.
     */
    int live_mode = 0;
    int numberOfHarmonics = 1;
    /**
     * Set to false just before this screen opens the report, load or save screen, so that
     * shutDownSensor in onPause keeps the BLE link open; onCreateView sets it back to true.
     */
    boolean isReturnFromStack = true;

    private boolean zoomOut = false;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_bluvib3orbit, container, false);

        // Bound to the main thread because onCreateView runs there, which lets the GATT callbacks
        // reach the views through it.
        mHandler = new Handler();

        if (mListener != null) {
            mListener.onFragmentInteraction("Orbit / BluVib M-V-T-3");
        }

        // get preference info app
        prefs = getActivity().getSharedPreferences("AppDefaults", Context.MODE_PRIVATE);
        editor = prefs.edit();
        unitsFreqInt = prefs.getInt("unitsFrequency", 0);

        // Example: unitsFreqInt 0 gives 1, 3 gives 1 / 60 ≈ 0.0167 with rs_hz_value at 60, and any
        // other value keeps 60.
        hz_cpm_conv = 60;
        if (unitsFreqInt == 0) {
            hz_cpm_conv = 1;
        }
        if (unitsFreqInt == 3) {
            hz_cpm_conv = (1 / rs_hz_value);
        }

        unitsAmpInt = prefs.getInt("unitsAmplitude", 0);
        unitsPkRmsInt = prefs.getInt("unitsPkRms", 0);
        integration_type = prefs.getInt("defIntegrationType", 0);
        // Indexes saved by the config menu; Go turns them into SAMPLE_RATE, NUM_SAMPLES and the
        // byte codes.
        requestedSamplingRate = prefs.getInt("defSamplingRate", 0);
        requestedSamples = prefs.getInt("defNumberOfSamples", 0);
        cursor_type = prefs.getInt("defCursorType", 0);
        numberOfHarmonics = prefs.getInt("defNumberOfHarmonics", 1);

        //UI
        progressBar = (ProgressBar) rootView.findViewById(R.id.loading_spinner);
        progressBarMeasure = (ProgressBar) rootView.findViewById(R.id.measure_spinner);

        buttonGo = (Button) rootView.findViewById(R.id.buttonGo);
        buttonConfig = (Button) rootView.findViewById(R.id.buttonConfig);
        buttonReport = (Button) rootView.findViewById(R.id.buttonReport);
        buttonData = (Button) rootView.findViewById(R.id.buttonData);

        LinearLayoutTwf = (LinearLayout) rootView.findViewById(R.id.linearLayoutTWF);

        // The adapter is read once here; onResume and onPause use it later to check whether
        // Bluetooth is on.
        final BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // init bluetooth
        if (mBluetoothAdapter.isEnabled()) scanLeDevice(true);
        else Toast.makeText(getActivity(), "Turn Bluetooth ON in your device", Toast.LENGTH_LONG).show();

        // The spinner stays up until a connection exists and the calibration factor is known. On a
        // new view that happens in onCharacteristicRead, which hides it and enables Go.
        progressBar.setVisibility(ProgressBar.VISIBLE);
        progressBarMeasure.setVisibility(ProgressBar.GONE);
        buttonGo.setEnabled(false);
        if (mGatt != null && calibrationFactor != 0) {
            progressBar.setVisibility(ProgressBar.GONE);
            buttonGo.setEnabled(true);
        }

        // go button config
        buttonGo.setEnabled(false);
        // Any exit from this screen other than the three menu navigations below disconnects in
        // onPause.
        isReturnFromStack = true;
        // Each new view gets a new chart, added to the layout found above.
        buildTWF();

        // One popup holds the sampling rate, sample count and mode items.
        buttonConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(getContext(), buttonConfig);
                popup.getMenuInflater().inflate(R.menu.signal_menu, popup.getMenu());

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {

                        // Items are matched by title text, so each click changes at most one of
                        // the three settings. The save and rate lines after each group still run
                        // on every click. Example: choosing "2048" leaves requestedSamplingRate as
                        // it was, saves it again, recomputes SAMPLE_RATE from it and sets
                        // requestedSamples to 1.
                        if (item.getTitle().equals("25600")) {
                            requestedSamplingRate = 0;
                        }
                        if (item.getTitle().equals("12800")) {
                            requestedSamplingRate = 1;
                        }
                        if (item.getTitle().equals("5120")) {
                            requestedSamplingRate = 2;
                        }
                        if (item.getTitle().equals("2560")) {
                            requestedSamplingRate = 3;
                        }
                        if (item.getTitle().equals("1280")) {
                            requestedSamplingRate = 4;
                        }
                        if (item.getTitle().equals("512")) {
                            requestedSamplingRate = 5;
                        }

                        // commit writes the preference synchronously, so the choice survives the
                        // next onCreateView.
                        editor.putInt("defSamplingRate", requestedSamplingRate);
                        editor.commit();
                        SAMPLE_RATE = rotoengine.bv_pvt_calc_samp_rate(requestedSamplingRate);
                        samplingRateEq = rotoengine.bv_pvt_calc_samp_rate_byte(requestedSamplingRate);

                        // Set requested samples
                        if (item.getTitle().equals("1024")) {
                            requestedSamples = 0;
                        }
                        if (item.getTitle().equals("2048")) {
                            requestedSamples = 1;
                        }
                        if (item.getTitle().equals("4096")) {
                            requestedSamples = 2;
                        }
                        if (item.getTitle().equals("8192")) {
                            requestedSamples = 3;
                        }
                        if (item.getTitle().equals("16384")) {
                            requestedSamples = 4;
                        }

                        editor.putInt("defNumberOfSamples", requestedSamples);
                        editor.commit();
                        // While a capture is kept, NUM_SAMPLES must keep matching the buffers that
                        // points() and the compute read; Go recomputes it before the next capture.
                        if (isMeasured == false) {
                            NUM_SAMPLES = rotoengine.bv_pvt_calc_num_samples(requestedSamples);
                        }
                        numSamplesEq = rotoengine.bv_pvt_calc_num_samples_byte(requestedSamples);

                        // Set Live or Manual Mode
                        if (item.getTitle().equals("Single Measurement")) {
                            live_mode = 0;
                        }
                        if (item.getTitle().equals("Continuous")) {
                            live_mode = 1;
                        }

                        return true;
                    }
                });

                popup.show();
            }
        });

        // The report popup saves a chart image and then opens the report screen.
        buttonReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(getContext(), buttonReport);
                popup.getMenuInflater().inflate(R.menu.report_menu, popup.getMenu());

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {

                        if (item.getTitle().equals("PDF Report")) {

                            // The PNG is written to the files directory under a fixed name before
                            // ReportView2 replaces this fragment.
                            if (takeImageFromScreen() == true) {

                                // Keeps the BLE link open through the onPause that the replace
                                // below causes.
                                isReturnFromStack = false;
                                Fragment mFragment = new ReportView2();
                                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                                ft.replace(R.id.mainFrame, mFragment);
                                // Pressing back returns to this fragment, and onResume then
                                // redraws the kept capture.
                                ft.addToBackStack("bv1Fragment");
                                ft.commit();
                            }
                        }

                        return true;
                    }
                });

                popup.show();
            }
        });

        // data button config
        buttonData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(getContext(), buttonData);
                popup.getMenuInflater().inflate(R.menu.data_menu, popup.getMenu());

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {

                        // After returning, onResume loads a file when the preference
                        // defLoadFromFile is 1.
                        if (item.getTitle().equals("Load Data")) {

                            isReturnFromStack = false;
                            Fragment mFragment = new DataLoad();
                            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                            ft.replace(R.id.mainFrame, mFragment);
                            ft.addToBackStack("bv1Fragment");
                            ft.commit();
                        }

                        if (item.getTitle().equals("Save Data")) {

                            isReturnFromStack = false;
                            Fragment mFragment = new DataSave();
                            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                            ft.replace(R.id.mainFrame, mFragment);
                            ft.addToBackStack("bv1Fragment");
                            ft.commit();
                        }

                        return true;
                    }
                });

                popup.show();
            }
        });

        // go button config
        buttonGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                progressBarMeasure.setVisibility(ProgressBar.VISIBLE);
                // Go stays disabled until saveResults runs, so a second chain cannot start while
                // one is running.
                buttonGo.setEnabled(false);
                // Cleared so that the onResume after a capture redraws the buffers instead of
                // loading a file over them.
                editor.putInt("defLoadFromFile", 0);
                editor.commit();

                // The settings are recomputed from the saved indexes, so the chain sends what the
                // menu last chose.
                NUM_SAMPLES = rotoengine.bv_pvt_calc_num_samples(requestedSamples);
                numSamplesEq = rotoengine.bv_pvt_calc_num_samples_byte(requestedSamples);

                SAMPLE_RATE = rotoengine.bv_pvt_calc_samp_rate(requestedSamplingRate);
                samplingRateEq = rotoengine.bv_pvt_calc_samp_rate_byte(requestedSamplingRate);

                // Only the first write is sent here. onCharacteristicWrite then sends the sample
                // count, the sample rate and the release write, each after the previous one
                // succeeds.
                writeCharacteristicVibrationAxis();

            }
        });

        return rootView;
    }

    /**
     * Runs after creation and after return from the report, load or save screens.
     */
    @Override
    public void onResume() {
        super.onResume();

        // A file picked on the load screen is plotted, and Go stays disabled until saveResults
        // enables it again.
        if (prefs.getInt("defLoadFromFile", 0) == 1) {
            loadFromFile();
            buttonGo.setEnabled(false);
            editor.putInt("defLoadFromFile", 0);
            editor.commit();
        } else {
            try {
                // The view and chart are new after a return, so the kept buffers are computed and
                // drawn again.
                if (isMeasured == true) { // if measurement has been done and there is data in the buffer
                    saveResults();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        // Reconnects when the link was closed in onPause or lost, unless a scan is already
        // running.
        if (mGatt == null && !mScanning && mBluetoothAdapter.isEnabled()) {
            progressBar.setVisibility(ProgressBar.VISIBLE);
            buttonGo.setEnabled(false);
            scanLeDevice(true);
        }

    }

    /**
     * Expects a CSV with a header row, then rows of time in column 0 and raw axes 1, 2 and 3 in
     * columns 1 to 3, as calcOverallRMSfromRawData saves them. A file with fewer columns (one axis,
     * saved on another screen) leaves the buffers as they were.
     */
    public void loadFromFile() {
        String fileName = prefs.getString("defFileNameToLoad", "");

        // Saved data files live in a Data folder under the app's files directory.
        String filePath = getContext().getFilesDir().getPath() + "/Data/";
        File file = new File(filePath);

        if (file.exists()) {
            File fileAux = new File(file, fileName);
            if (fileAux.exists()) {
                CSVReader csvReader = new CSVReader(getContext());
                List<String[]> content = null;
                try {
                    // If opening fails, content stays null and the size check below skips parsing.
                    content = csvReader.read(new FileInputStream(fileAux));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                // NUM_SAMPLES is the row count minus the header, and the last timestamp is
                // (samples - 1) / rate. Example: 1025 rows ending at 0.03996 give 1024 samples and
                // 1023 / 0.03996 = 25600 (rounded).
                if (content != null && content.size() > 1 && content.get(1).length > 3) {
                    // Cleared only after the file is known to hold three axes, so a rejected file
                    // leaves the earlier capture in place.
                    readBuffer.clear(); readBuffer2.clear(); readBuffer3.clear();
                    NUM_SAMPLES = (content.size()) - 1;
                    double lastTimeStamp = Double.valueOf(content.get(content.size() - 1)[0]);
                    SAMPLE_RATE = (int) Math.round(((content.size()) - 2) / lastTimeStamp);

                    for (int i = 1; i < content.size(); i++) {
                        String[] row = content.get(i);
                        // Double.valueOf throws on a value that is not a number, and no catch here
                        // stops that.
                        readBuffer.add(Double.valueOf(row[1]));
                        readBuffer2.add(Double.valueOf(row[2]));
                        readBuffer3.add(Double.valueOf(row[3]));
                    }
                }

            }
        }

        // Nothing was read and no earlier capture is kept (no row picked, the file is gone or
        // holds one axis), so there is nothing to process. A kept capture is plotted again.
        if (readBuffer.isEmpty()) return;
        try {
            isMeasured = true; // used to know whether there is data in buffer to compute or not
            // Recomputes and plots the buffers and re-enables Go.
            saveResults();
        } catch (JSONException | FileNotFoundException e) {
            e.printStackTrace();
        }

    }

    // SHUTS DOWN THE SENSOR
    public void shutDownSensor() {
        // When the user has left for one of this screen's own menu screens, the link is left open
        // for the return.
        if (isReturnFromStack == true) {
            if (mGatt != null) {
                mGatt.disconnect();
                // close releases the connection, and null lets onResume start a new scan.
                mGatt.close();
                mGatt = null;
            }
        }
    }

    public void onPause() {
        super.onPause();
        shutDownSensor();
        // Stops a scan that is still running so that the scan callback does not connect while the
        // screen is in the background.
        if (mScanning && mBluetoothAdapter.isEnabled()) {
            scanLeDevice(false);
        }
    }

    /**
     * Runs on the main thread, posted from the release write's success. It resets the counter and
     * the buffers so that routing starts again at axis 1, then enables notifications. The
     * descriptor write callback then reads the data characteristic.
     */
    public void executeBLEmeasurement() {

        counterData = 0;
        // Recomputed here because a file load may have set NUM_SAMPLES from a row count.
        NUM_SAMPLES = rotoengine.bv_pvt_calc_num_samples(requestedSamples);
        readBuffer.clear();
        readBufferCorrected.clear();
        readBuffer2.clear();
        readBufferCorrected2.clear();
        readBuffer3.clear();
        readBufferCorrected3.clear();

        setCharacteristicNotification(mCharacteristic, true);
    }

    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; onCreateView uses it to set the screen
        // title.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(
                    context.toString()
                            + " must implement OnFragmentInteractionListener");
        }
    }

    public void onDetach() {
        super.onDetach();
        // Cleared so that a detached fragment no longer holds its activity.
        mListener = null;
    }

    /**
     * Removes the DC offset, low-pass filters each axis, finds the plot range, saves the raw axes
     * to CSV and plots. Requires all three raw buffers to hold at least NUM_SAMPLES values. Returns the
     * RMS of filtered axis 1.
     */
    public double calcOverallRMSfromRawData() {

        double overall = 0;
        double overallSum = 0.0;

        // Calculate Offsets
        double offSetAcum = 0.0, offSetAcum2 = 0.0, offSetAcum3 = 0.0;
        // Example: raw values 1, 2 and 3 give an offset of 2, and the corrected values become −1,
        // 0 and 1.
        for (int i = 0; i < NUM_SAMPLES; i++) {
            offSetAcum = offSetAcum + readBuffer.get(i);
            offSetAcum2 = offSetAcum2 + readBuffer2.get(i);
            offSetAcum3 = offSetAcum3 + readBuffer3.get(i);
        }

        offSetAcum = offSetAcum / NUM_SAMPLES;
        offSetAcum2 = offSetAcum2 / NUM_SAMPLES;
        offSetAcum3 = offSetAcum3 / NUM_SAMPLES;

        // Emptied first, so a recompute on returning to this screen does not filter twice
        readBufferCorrected.clear(); readBufferCorrected2.clear(); readBufferCorrected3.clear();
        // Remove offsets
        for (int i = 0; i < NUM_SAMPLES; i++) {
            readBufferCorrected.add(readBuffer.get(i) - offSetAcum);
            readBufferCorrected2.add(readBuffer2.get(i) - offSetAcum2);
            readBufferCorrected3.add(readBuffer3.get(i) - offSetAcum3);
        }

        // Filter data
        for (int i = 1; i < NUM_SAMPLES; i++) {
            // A first-order low-pass filter with factor 0.01, done in place. Because get(i - 1)
            // has already been filtered, each output moves 1 % of the way from the previous output
            // to the current input. Example: previous output 0 and input 1 give 0.01, then with
            // input 1 again 0.0199.
            readBufferCorrected.set(i, readBufferCorrected.get(i - 1) + 0.01 * (readBufferCorrected.get(i) - readBufferCorrected.get(i - 1)));
            readBufferCorrected2.set(i, readBufferCorrected2.get(i - 1) + 0.01 * (readBufferCorrected2.get(i) - readBufferCorrected2.get(i - 1)));
            readBufferCorrected3.set(i, readBufferCorrected3.get(i - 1) + 0.01 * (readBufferCorrected3.get(i) - readBufferCorrected3.get(i - 1)));
        }

        // Ends as the largest absolute filtered value across all three axes, or 0 if all are
        // zero. It sets the symmetric range of both plot axes.
        maxPlotAmplitude = 0;

        for (int i = 0; i < NUM_SAMPLES; i++) {
            if (Math.abs(readBufferCorrected.get(i)) > maxPlotAmplitude) {
                maxPlotAmplitude = Math.abs(readBufferCorrected.get(i));
            }

            if (Math.abs(readBufferCorrected2.get(i)) > maxPlotAmplitude) {
                maxPlotAmplitude = Math.abs(readBufferCorrected2.get(i));
            }

            if (Math.abs(readBufferCorrected3.get(i)) > maxPlotAmplitude) {
                maxPlotAmplitude = Math.abs(readBufferCorrected3.get(i));
            }

            // The RMS uses axis 1 only; axes 2 and 3 count only toward the plot range.
            overallSum = overallSum + readBufferCorrected.get(i) * readBufferCorrected.get(i);
            double fftValue = (readBufferCorrected.get(i)) / (NUM_SAMPLES / 2);
        }

        // The raw axes are written to CSV, one column each, so that a load gives the same orbit.
        rotoengine.saveCsv(getContext(), NUM_SAMPLES, SAMPLE_RATE, readBuffer, readBuffer2, readBuffer3);

        // Example: two filtered values 3 and −3 give (9 + 9) / 2 = 9, and the square root is 3.
        overall = Math.sqrt(overallSum / NUM_SAMPLES);

        // Hides the spinner that Go showed.
        progressBarMeasure.setVisibility(ProgressBar.GONE);


        // Plot Data
        plotTWF();

        return overall;
    }

    public void saveResults() throws JSONException, FileNotFoundException {

        // Set before the compute so that onResume recomputes this capture after navigation.
        isMeasured = true; // used to know whether there is data in buffer to compute or not
        calcOverallRMSfromRawData();

        // Single Measurement ends here with Go ready for the next capture.
        buttonGo.setEnabled(true);

        // In Continuous mode Go stays disabled and the write chain starts again with the axis
        // count, as Go starts it.
        if (live_mode == 1) {
            buttonGo.setEnabled(false);
            writeCharacteristicVibrationAxis();
        }

    }

    public void buildTWF() {

        // Create chart view
        chartTWF = new NChartTextureView(getContext());

        //Set license key
        chartTWF.getChart().setLicenseKey(rotoengine.chartLicense());

        // Set margins
        chartTWF.getChart().getCartesianSystem().setMargin(new NChartMargin(10, 10, 10, 10));

        // Enable antialiasing
        chartTWF.getChart().setShouldAntialias(true);

        // Declare series
        final NChartSeries series1 = new NChartLineSeries();
        // Set brush and thickness for the custom series
        series1.setBrush(new NChartSolidColorBrush(0xFF0000FF));
        ((NChartLineSeries) series1).setLineThickness(1);
        // Set custom series' data source
        series1.setDataSource(this);
        // Add series to the chart
        chartTWF.getChart().addSeries(series1);

        // The axes use the exact values from min and max, which are symmetric about 0 and 20 %
        // above the largest amplitude.
        chartTWF.getChart().getCartesianSystem().getXAxis().setShouldBeautifyMinAndMax(false);
        chartTWF.getChart().getCartesianSystem().getYAxis().setShouldBeautifyMinAndMax(false);
        chartTWF.getChart().getCartesianSystem().getYAxis().setHasOffset(false);

        // Set directional zoom mode
        chartTWF.getChart().setZoomMode(NChartZoomMode.Directional);
        // Set user interaction mode
        chartTWF.getChart().setUserInteractionMode(34);

        // Show graph in UI
        LinearLayoutTwf.addView(chartTWF);

    }

    @Override
    public NChartPoint[] points(NChartSeries nChartSeries) {

        NChartPoint[] pointsArray = null;
        maxFFTAmplitude = new double[6];
        // Sized to NUM_SAMPLES, so NUM_SAMPLES must not exceed the corrected buffers' size when
        // the chart asks for points.
        pointsArray = new NChartPoint[NUM_SAMPLES];

        // Plot orbit (X against Y)
        if (tag_for_chart == 0) {
            // Indexes 0 to 99 stay null; only samples from 100 on get points.
            for (int i = 100; i < NUM_SAMPLES; i++) {
                // Both axes are scaled by 1,000,000 so that small accelerations become large chart
                // values; doubleToString divides back for labels. X is cast to int and loses its
                // fraction. Example: 0.0000123 G becomes X 12 and Y 12.3.
                pointsArray[i] = new NChartPoint(NChartPointState.PointStateAlignedToXWithXY((int) (readBufferCorrected.get(i) * 1000000), (readBufferCorrected2.get(i) * 1000000)), nChartSeries);
            }
        }

        return pointsArray;
    }

    @Override
    public NChartPoint[] extraPoints(NChartSeries nChartSeries) {
        return null;
    }

    public void plotTWF() {

        // Selects the orbit branch in points() and name().
        tag_for_chart = 0;

        // Set chart axes datasources
        chartTWF.getChart().getCartesianSystem().getXAxis().setDataSource(this);
        // Setting the axis sources makes the chart ask min, max, name and doubleToString again at
        // the next update.
        chartTWF.getChart().getCartesianSystem().getYAxis().setDataSource(this);

        // Update chart to redraw data
        chartTWF.getChart().updateData();
    }

    @Override
    public String name(NChartValueAxis nChartValueAxis) {
        switch (nChartValueAxis.getKind()) {
            case X:
                if (tag_for_chart == 0) {
                    return "Acceleration X (G)";
                }
            case Y:
                if (tag_for_chart == 0) {
                    return "Acceleration Y (G)";
                }
        }
        return null;
    }

    @Override
    public Number min(NChartValueAxis nChartValueAxis) {
        Number result = null;
        switch (nChartValueAxis.getKind()) {
            case X:
                // Example: maxPlotAmplitude 0.5 gives −600000 here and 600000 in max, which
                // doubleToString shows as −0.60 and 0.60.
                result = maxPlotAmplitude * -1.2E06;
                break;
            case Y:
                result = maxPlotAmplitude * -1.2E06;
                break;
        }
        return result;
    }

    @Override
    public Number max(NChartValueAxis nChartValueAxis) {
        Number result = null;
        switch (nChartValueAxis.getKind()) {
            case X:
                result = maxPlotAmplitude * 1.2E06;
                break;
            case Y:
                result = maxPlotAmplitude * 1.2E06;
                break;
        }
        return result;
    }

    @Override
    public Number step(NChartValueAxis nChartValueAxis) {
        return null;
    }

    @Override
    public String[] ticks(NChartValueAxis nChartValueAxis) {
        String[] ticks = new String[NUM_SAMPLES];

        String ticksFFT[] = null;
        switch (nChartValueAxis.getKind()) {
            case X:
                break;
            case Y:
                break;
        }
        return ticksFFT;
    }

    @Override
    public String[] extraTicks(NChartValueAxis nChartValueAxis) {
        return new String[0];
    }

    @Override
    public Number length(NChartValueAxis nChartValueAxis) {
        return null;
    }

    @Override
    public String doubleToString(double v, NChartValueAxis nChartValueAxis) {

        String result = null;
        switch (nChartValueAxis.getKind()) {
            case X:
                result = String.format("%.2f", (v / 1000000));
                break;
            case Y:
                result = String.format("%.2f", (v / 1000000));
                break;
        }

        return result;
    }

    @Override
    public Date minDate(NChartValueAxis nChartValueAxis) {
        return null;
    }

    @Override
    public Date maxDate(NChartValueAxis nChartValueAxis) {
        return null;
    }

    @Override
    public Number dateStep(NChartValueAxis nChartValueAxis) {
        return null;
    }

    @Override
    public String dateToString(Date date, double v, NChartValueAxis nChartValueAxis) {
        return null;
    }


    @Override
    public String name(NChartSeries nChartSeries) {
        return null;
    }

    @Override
    public Bitmap image(NChartSeries nChartSeries) {
        return null;
    }

    /**
     * Implemented by the host activity, which receives the screen title.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String title);
    }

    private ScanCallback mLeScanCallback = new ScanCallback() {

        // Called on the main thread by the scanner for each advertisement seen.
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            List<ParcelUuid> uuids = result.getScanRecord().getServiceUuids();

            if (uuids != null) {
                for (ParcelUuid uuid : uuids) {
                    System.out.println("Service UUID: " + uuid.getUuid());
                    // A match connects at once; connectToDevice then stops the scan, and while
                    // mGatt is set, later matches do not open a second connection.
                    if (uuid.getUuid().equals(kInfoServiceUUIDString)) {

                        Log.d("sens1233", "Selected serviceUuid = " + uuids);

                        BluetoothDevice device = (BluetoothDevice) result.getDevice();

                        // Tries to connect
                        connectToDevice(device);
                    }
                }
            }

        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            for (ScanResult sr : results) {
                Log.i("ScanResult - Results", sr.toString());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }
    };

    /**
     * These callbacks run on a Bluetooth binder thread, so anything that touches views or the
     * UI-read buffers is posted to mHandler.
     */
    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            Log.i("onConnectionStateChange", "Status: " + status);

            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    Log.i("gattCallback", "STATE_CONNECTED");
                    // Service discovery must finish before any characteristic can be found;
                    // onServicesDiscovered continues the setup.
                    gatt.discoverServices();
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    Log.e("gattCallback", "STATE_DISCONNECTED");
                    // The sensor went out of range or off: the link is closed, and the screen scans for
                    // the sensor again as it did when it opened.
                    gatt.close();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Acts only while this gatt is still the current one; if mGatt was
                            // already cleared or replaced, the post does nothing, and no second
                            // scan starts.
                            if (mGatt != gatt) return;
                            mGatt = null;
                            progressBar.setVisibility(ProgressBar.VISIBLE);
                            progressBarMeasure.setVisibility(ProgressBar.GONE);
                            buttonGo.setEnabled(false);
                            scanLeDevice(true);
                        }
                    });
                    break;
                default:
                    Log.e("gattCallback", "STATE_OTHER");
            }
        }

        public void readCharacteristicsFromIndex(int index) {

            BluetoothGattCharacteristic characteristic = ReadQueue.get(index);
            mGatt.readCharacteristic(characteristic);
            setCharacteristicNotification(mCharacteristic, true);

        }


        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery leaves the spinner up and Go disabled.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }

            BluetoothGattCharacteristic characteristic = gatt.getService(kVibrationServicesUUIDString).getCharacteristic(kVibeDataUUIDString);
            mCharacteristic = characteristic;

            BluetoothGattCharacteristic characteristicCal = gatt.getService(kVibrationServicesUUIDString).getCharacteristic(kVibeCalFactor2UUIDString);
            mCharacteristicCal = characteristicCal;

            // Index 0 is read now; index 1 is read after the notification descriptor write
            // completes.
            ReadQueue = new ArrayList<BluetoothGattCharacteristic>();
            ReadQueue.add(mCharacteristicCal);
            ReadQueue.add(mCharacteristic);

            // Only one GATT operation at a time: the calibration read runs alone, and Go, which
            // starts the writes, is enabled only when it completes.
            readCharacteristicCall(0);
        }

        public void getCharacteristicDescriptor(BluetoothGattDescriptor descriptor) {

            if (mBluetoothAdapter == null || mGatt == null) {
                Log.w("sens1233", "BluetoothAdapter not initialized");
                return;
            }

            mGatt.readDescriptor(descriptor);

        }


        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);

            Log.w("sens1233", "onDescriptorRead --> ******************************");

            if (kVibeDataUUIDString.equals(descriptor.getUuid())) {

                Log.d("sens1233", "onDescriptorRead --> Equals");
                BluetoothGattCharacteristic characteristic = gatt.getService(kVibrationServicesUUIDString).getCharacteristic(kVibeDataUUIDString);
                boolean characteristicRead = gatt.readCharacteristic(characteristic);
                Log.d("sens1233", "onDescriptorRead --> Characteristic read : " + characteristicRead);
                boolean characteristWrite = gatt.writeCharacteristic(characteristic);
                Log.d("sens1233", "onDescriptorRead --> Characteristic write : " + characteristWrite);

            }
        }


        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            Log.e("sens1233", "****************************** onCharacteristicRead ******************************");

            if (characteristic.getUuid().equals(kVibeCalFactor2UUIDString)) {

                Integer layoutAsInt = 0;
                int offset = 0;
                // getIntValue with FORMAT_UINT16 reads two bytes little-endian, so the factor lies
                // between 0 and 65535.
                layoutAsInt = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
                Log.e("sens1233", "Device Calibration Value: " + layoutAsInt);
                calibrationFactor = layoutAsInt;

                // Posted because views may only be changed on the main thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(ProgressBar.GONE);
                        buttonGo.setEnabled(true);
                    }
                });

            }
        }


        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            if (characteristic.getUuid().equals(kVibeAxisUUIDString)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    writeCharacteristicVibrationNSamples();
                }
            }

            if (characteristic.getUuid().equals(kVibeNSamplesUUIDString)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (writeCharacteristicVibrationSRate()) {
                        Log.d("sens1233", "********** writeCharacteristicVibrationSamplingRate ********** ");
                    }
                }
            }

            if (characteristic.getUuid().equals(kVibeSampRateUUIDString)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // The measurement starts when the flash write's callback arrives.
                    if (writeCharacteristicVibrationFlash()) {
                        Log.d("sens1233", "********** writeCharacteristicVibrationFlash ********** ");
                    }
                }
            }

            // Success of the release write starts the capture. It is posted because
            // executeBLEmeasurement clears buffers that the UI reads.
            if (characteristic.getUuid().equals(kConfigReleaseUUIDString)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            executeBLEmeasurement();
                        }
                    });
                }
            }
        }


        // Each notification carries 64 unsigned 16-bit samples at byte offsets 0 to 126.
        // counterData keeps counting across notifications to route samples to the three axis
        // buffers.
        // The data read is issued once the notification descriptor write has completed, so the
        // two operations do not overlap.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Status 0 equals GATT_SUCCESS; only the data characteristic's descriptor continues to
            // the read.
            if (kVibeDataUUIDString.equals(descriptor.getCharacteristic().getUuid()) && (status == 0)) {
                // Reads ReadQueue index 1, the data characteristic.
                readCharacteristicCall(1);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            Integer intValue = 0;
            int offset = 0;
            // Index 0 is not used; sample w is stored at index w + 1.
            double[] doubleValues = new double[65];

            for (int w = 0; w < 64; w++) {

                offset = w * 2;
                intValue = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
                // Raw values are centred at 32768 and scaled by 3.81 / calibrationFactor. Example:
                // raw 33768 with factor 3810 gives 1000 × 0.001 = 1.0.
                doubleValues[w + 1] = (intValue - 32768) * (3.81 / calibrationFactor);

                counterData++;
                // Example with NUM_SAMPLES 1024: counts 1 to 1024 go to axis 1, 1025 to 2048 to
                // axis 2, and 2049 to 3072 to axis 3; higher counts are not stored.
                if (counterData < (NUM_SAMPLES + 1)) {
                    readBuffer.add(doubleValues[w + 1]);
                }

                if ((counterData > NUM_SAMPLES) && (counterData < (2 * NUM_SAMPLES + 1))) {
                    readBuffer2.add(doubleValues[w + 1]);
                }

                if ((counterData > (2 * NUM_SAMPLES)) && (counterData < (3 * NUM_SAMPLES + 1))) {
                    readBuffer3.add(doubleValues[w + 1]);
                }

            }

            // Condition to end counting
            if (counterData >= (NUM_SAMPLES * NUM_AXIS)) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            saveResults();
                        } catch (JSONException | FileNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }

    };


    public void connectToDevice(BluetoothDevice device) {
        if (mGatt == null) {
            // autoConnect is false, so the system makes one direct connection attempt to this
            // device.
            mGatt = device.connectGatt(getActivity(), false, gattCallback);
        }
        // The scan stops after the first matching device, whether or not a new connection was
        // opened.
        scanLeDevice(false);// will stop after first device detection
    }


    // Notifies changes on device --> Gets the data
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {

        if (mBluetoothAdapter == null || mGatt == null) {
            Log.d("sens1233", "BLE not initialized = " + characteristic);
            return;
        }

        // Turns on local delivery of notifications to onCharacteristicChanged; the descriptor
        // write below tells the sensor to send them.
        mGatt.setCharacteristicNotification(characteristic, true);

        // Only the data characteristic gets the descriptor write, and its callback issues the data
        // read.
        if (kVibeDataUUIDString.equals(characteristic.getUuid())) {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(kBluetoothGattDescriptor);
            Log.d("sens1233", "BLE descriptor = " + descriptor);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mGatt.writeDescriptor(descriptor);
        }
    }

    private void scanLeDevice(final boolean enable) {

        // A new scanner reference on each call; startScan and stopScan must be given the same
        // callback object, mLeScanCallback.
        final BluetoothLeScanner bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();

        if (enable == true) {
            // Stops Scanning after a pre-defined scan period
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScanning = false;
                    bluetoothLeScanner.stopScan(mLeScanCallback);
                }
            }, SCAN_PERIOD);
            mScanning = true;
            bluetoothLeScanner.startScan(mLeScanCallback);
        } else {
            mScanning = false;
            bluetoothLeScanner.stopScan(mLeScanCallback);
        }
    }

    /**
     * Needs ReadQueue from onServicesDiscovered and a non-null mGatt. It returns true in every
     * case, whether or not the read was queued.
     */
    public boolean readCharacteristicCall(int initialCharacteristicIndex) {

        BluetoothGattCharacteristic characteristic = ReadQueue.get(initialCharacteristicIndex);
        mGatt.readCharacteristic(characteristic);

        return true;
    }

    /**
     * Writes the single byte 21 to the system shutdown characteristic. Like the other write
     * helpers, it returns false if there is no connection, service or characteristic, and
     * otherwise returns writeCharacteristic's result, which only says whether the write was
     * queued; the outcome arrives in onCharacteristicWrite.
     */
    public boolean writeCharacteristicShutDown() {

        if (mGatt == null) {
            Log.e("sens1233", "lost connection");
            return false;
        }

        BluetoothGattService Service = mGatt.getService(kSystemServicesUUIDSTring);
        if (Service == null) {
            Log.e("sens1233", "service not found!");
            return false;
        }

        BluetoothGattCharacteristic charac = Service.getCharacteristic(kSysShutDownUUIDString);
        if (charac == null) {
            Log.e("sens1233", "characteristic not found!");
            return false;
        }

        byte[] value = new byte[1];
        value[0] = (byte) 21;
        charac.setValue(value);
        boolean status = false;

        status = mGatt.writeCharacteristic(charac);

        Log.e("sens1233", "Wrote: " + charac);

        return status;
    }

    /**
     * Writes the single byte 21 to the reset characteristic in the system service.
     */
    public boolean writeCharacteristicFactoryReset() {

        if (mGatt == null) {
            Log.e("sens1233", "lost connection");
            return false;
        }

        BluetoothGattService Service = mGatt.getService(kSystemServicesUUIDSTring);
        if (Service == null) {
            Log.e("sens1233", "service not found!");
            return false;
        }

        BluetoothGattCharacteristic charac = Service.getCharacteristic(kConfigResetUUIDString);
        if (charac == null) {
            Log.e("sens1233", "characteristic not found!");
            return false;
        }

        byte[] value = new byte[1];
        value[0] = (byte) 21;
        charac.setValue(value);

        boolean status = false;

        status = mGatt.writeCharacteristic(charac);

        Log.e("sens1233", "Wrote Reset: " + status);

        return status;
    }


    /**
     * First step of the Go chain; its success callback sends the sample count.
     */
    public boolean writeCharacteristicVibrationAxis() {

        if (mGatt == null) {
            Log.e("sens1233", "lost connection");
            return false;
        }
        BluetoothGattService Service = mGatt.getService(kVibrationServicesUUIDString);
        if (Service == null) {
            Log.e("sens1233", "service not found!");
            return false;
        }
        BluetoothGattCharacteristic charac = Service.getCharacteristic(kVibeAxisUUIDString);
        if (charac == null) {
            Log.e("sens1233", "characteristic axis not found!");
            return false;
        }

        byte[] value = new byte[1];
        // & 0xFF keeps the low 8 bits, so 3 is sent as the byte 3.
        value[0] = (byte) (NUM_AXIS & 0xFF);
        charac.setValue(value);

        boolean status = false;
        status = mGatt.writeCharacteristic(charac);

        Log.e("sens1233", "Wrote Number Axis: " + status);

        return status;
    }

    /**
     * Writes the byte 1 to the mode characteristic in the config service; it is not part of the Go
     * chain.
     */
    public boolean writeCharacteristicConfigMode() {

        if (mGatt == null) {
            Log.e("sens1233", "lost connection");
            return false;
        }
        BluetoothGattService Service = mGatt.getService(kConfigServicesUUIDString);
        if (Service == null) {
            Log.e("sens1233", "service not found!");
            return false;
        }
        BluetoothGattCharacteristic charac = Service.getCharacteristic(kConfigModeUUIDString);
        if (charac == null) {
            Log.e("sens1233", "characteristic not found!");
            return false;
        }

        byte[] value = new byte[1];
        value[0] = (byte) 1;
        charac.setValue(value);

        boolean status = false;
        status = mGatt.writeCharacteristic(charac);

        Log.e("sens1233", "Wrote Mode: " + status + "Mode: Manual");

        return status;
    }


    /**
     * Third step of the chain; its success callback sends the release write.
     */
    public boolean writeCharacteristicVibrationSRate() {

        if (mGatt == null) {
            Log.e("sens1233", "lost connection");
            return false;
        }

        BluetoothGattService Service = mGatt.getService(kVibrationServicesUUIDString);
        if (Service == null) {
            Log.e("sens1233", "service not found!");
            return false;
        }

        BluetoothGattCharacteristic charac = Service.getCharacteristic(kVibeSampRateUUIDString);
        if (charac == null) {
            Log.e("sens1233", "characteristic not found!");
            return false;
        }

        byte[] value = new byte[1];
        // Sends the rotoengine byte code for the chosen rate, not the rate in hertz.
        value[0] = (byte) (samplingRateEq & 0xFF);
        charac.setValue(value);

        boolean status = false;
        status = mGatt.writeCharacteristic(charac);

        Log.e("sens1233", "Wrote SamplingRate: " + status + "samplingRateEq: " + samplingRateEq);

        return status;
    }


    /**
     * Second step of the chain; its success callback sends the sample rate.
     */
    public boolean writeCharacteristicVibrationNSamples() {

        if (mGatt == null) {
            Log.e("sens1233", "lost connection");
            return false;
        }

        BluetoothGattService Service = mGatt.getService(kVibrationServicesUUIDString);
        if (Service == null) {
            Log.e("sens1233", "service not found!");
            return false;
        }

        BluetoothGattCharacteristic charac = Service.getCharacteristic(kVibeNSamplesUUIDString);
        if (charac == null) {
            Log.e("sens1233", "characteristic not found!");
            return false;
        }

        byte[] value = new byte[1];
        // Sends the rotoengine byte code for the chosen count; NUM_SAMPLES on the phone must match
        // the count the sensor then streams.
        value[0] = (byte) (numSamplesEq & 0xFF);
        charac.setValue(value);

        boolean status = false;
        status = mGatt.writeCharacteristic(charac);

        Log.e("sens1233", "Wrote NumSamples: " + status + "numSamplesEq: " + numSamplesEq);

        return status;
    }


    /**
     * Last step of the chain: it writes the byte 21 to the release characteristic in the config
     * service, and success starts executeBLEmeasurement.
     */
    public boolean writeCharacteristicVibrationFlash() {

        if (mGatt == null) {
            Log.e("sens1233", "lost connection");
            return false;
        }

        BluetoothGattService Service = mGatt.getService(kConfigServicesUUIDString);
        if (Service == null) {
            Log.e("sens1233", "service not found!");
            return false;
        }

        BluetoothGattCharacteristic charac = Service.getCharacteristic(kConfigReleaseUUIDString);
        if (charac == null) {
            Log.e("sens1233", "characteristic not found!");
            return false;
        }

        byte[] value = new byte[1];
        value[0] = (byte) 21;
        charac.setValue(value);

        boolean status = false;
        status = mGatt.writeCharacteristic(charac);

        Log.e("sens1233", "Wrote Flash: " + status);

        return status;
    }

    public boolean takeImageFromScreen() {

        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        // Needs chartTWF from buildTWF.
        Bitmap plot_image = chartTWF.createScreenshot();

        try {
            // A fixed path, so each report overwrites the previous image.
            String filePath = getContext().getFilesDir().getPath() + "/tmp_img_twf";
            File file = new File(filePath);
            FileOutputStream out = new FileOutputStream(file);
            plot_image.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returns true in every case, so the report screen opens even when writing the image
        // failed.
        return true;
    }

    public Bitmap getScreenShot(View view) {
        View screenView = view;
        screenView.setDrawingCacheEnabled(true);
        // The drawing cache is copied before it is disabled, so the returned bitmap does not
        // depend on the view's cache.
        Bitmap bitmap = Bitmap.createBitmap(screenView.getDrawingCache());
        screenView.setDrawingCacheEnabled(false);
        return bitmap;
    }

}
