/*
 * Runs a vibration measurement screen. It finds a sensor over Bluetooth LE, reads its calibration
 * value, and on Go sends the chosen sample count and rate through a chain of characteristic
 * writes, each started when the previous one completes. It then collects notified samples until
 * NUM_SAMPLES are in. That buffer, or one loaded from a CSV file, has its mean removed, is drawn
 * as a time waveform, and goes through an FFT into acceleration and velocity spectra with optional
 * harmonic crosshairs. Both charts use this object as their data source, and tag_for_chart picks
 * which data each callback returns. Unit, spectrum and cursor choices are kept in shared
 * preferences, and the spectrum is redrawn from them once a measurement exists.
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
import android.graphics.Color;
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
import com.quanotec.NChart.NChartCrosshairDelegate;
import com.quanotec.NChart.NChartFont;
import com.quanotec.NChart.NChartLineDash;
import com.quanotec.NChart.NChartLineSeries;
import com.quanotec.NChart.NChartMargin;
import com.quanotec.NChart.NChartPoint;
import com.quanotec.NChart.NChartPointState;
import com.quanotec.NChart.NChartSeries;
import com.quanotec.NChart.NChartSeriesDataSource;
import com.quanotec.NChart.NChartSolidColorBrush;
import com.quanotec.NChart.NChartTextureView;
import com.quanotec.NChart.NChartTooltip;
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
 * Serves as the series and value-axis data source for both charts and as the delegate for the
 * spectrum crosshairs; every callback branches on tag_for_chart to decide which chart it is
 * answering.
 */
public class BluVib1TwfFft extends Fragment implements NChartSeriesDataSource,
        NChartValueAxisDataSource, NChartCrosshairDelegate {

    // Create an ArrayList for the measurement and conversions
    ArrayList<Double> ArrayMeasFFT = new ArrayList<Double>();
    /**
     * Velocity spectrum, indexed by bin like ArrayMeasFFT, rebuilt by fftCalcRMS on every
     * measurement.
     */
    ArrayList<Double> ArrayMeasFFTVel = new ArrayList<Double>();
    /**
     * Raw scaled samples of the current capture, filled by onCharacteristicChanged or
     * loadFromFile; calcOverallRMSfromRawData reads the first NUM_SAMPLES of them.
     */
    ArrayList<Double> readBuffer = new ArrayList<>();
    /**
     * Mean-removed copy of readBuffer; it is appended to, so every new capture path clears it
     * first.
     */
    ArrayList<Double> readBufferCorrected = new ArrayList<>();
    /**
     * Defaults only: the Go handler, executeBLEmeasurement and loadFromFile overwrite these, and
     * the FFT resolution, axes, ticks and cursors all read the current values.
     */
    int SAMPLE_RATE = 25600;
    int NUM_SAMPLES = 16384;
    /**
     * fftRe and fftIm hold the N complex inputs. Only element 0 of maxFFTAmplitude is used, and
     * it is rewritten every time points() runs for the spectrum.
     */
    double[] fftMag, fftRe, fftIm, maxFFTAmplitude; // maxFFTAmplitude[0] = peak value
    /**
     * Resolution is in Hz per bin. calibrationFactor stays 0 until the sensor's calibration read
     * arrives, and it divides every incoming sample.
     */
    double Resolution, calibrationFactor = 0;
    /**
     * Codes used below: tag_for_chart 0 is waveform and 1 is spectrum; unitsFreqInt 0 Hz, 1 RPM, 2
     * Orders; integration_type 0 acceleration, 1 velocity; unitsAmpInt 0 imperial, 1 metric;
     * cursor_type 0 off, 1 harmonic.
     */
    int tag_for_chart = 0, unitsFreqInt = 0, integration_type = 0, unitsAmpInt = 0, cursor_type =0;
    /**
     * unitsPkRmsInt 0 is RMS and 1 is Peak. highpass_cutoff is in Hz. The requested values are
     * menu indexes, 0 to 5 for rate and 0 to 4 for sample count, turned into real values by
     * rotoengine.
     */
    int unitsPkRmsInt = 0, highpass_cutoff = 5, requestedSamplingRate, requestedSamples;
    /**
     * hz_cpm_conv multiplies a frequency in Hz into the display unit; rs_hz_value is its divisor
     * for Orders. maxPlotAmplitude is the largest absolute mean-removed sample and sets the
     * waveform's Y range.
     */
    double rs_hz_value = 60, hz_cpm_conv = 60, maxPlotAmplitude = 0;
    int decPlacesAcc = 2;
    /**
     * Peak of the last spectrum drawn: higherPeakFreq in display units, higherBinFreq as a bin
     * index used to place harmonic cursors.
     */
    double higherPeakFreq = 0;
    int higherBinFreq = 0;
    /**
     * Set once a buffer has been processed; unit, spectrum and cursor menus only redraw when it is
     * true.
     */
    boolean isMeasured = false;
    /**
     * counterData counts samples received in the current capture. numSamplesEq and samplingRateEq
     * are the one-byte codes written to the sensor.
     */
    int counterData = 0, numSamplesEq = 6, samplingRateEq = 1;
    /**
     * live_mode 1 makes saveResults start the next capture at once. numberOfHarmonics is kept
     * between 1 and 6 by the cursor menu.
     */
    int live_mode = 0, numberOfHarmonics = 1;

    // BLUETOOTH
    private static final long SCAN_PERIOD = 1000000;
    /**
     * The single active connection; null means none, and connectToDevice, onResume and the
     * disconnect handler all test it.
     */
    private BluetoothGatt mGatt;
    private boolean mScanning;
    private Handler mHandler;
    private Handler scanHandler;
    /**
     * The scan connects only to a device whose advertisement lists kInfoServiceUUIDString; the
     * others name the services and characteristics the write and read helpers look up.
     */
    public static final UUID kInfoServiceUUIDString              = UUID.fromString("1C930001-D459-11E7-9296-B8E856369374");
    public static final UUID kVibrationServicesUUIDString        = UUID.fromString("1C930002-D459-11E7-9296-B8E856369374");
    public static final UUID kConfigServicesUUIDString           = UUID.fromString("1C930003-D459-11E7-9296-B8E856369374");
    public static final UUID kSystemServicesUUIDSTring           = UUID.fromString("1C930004-D459-11E7-9296-B8E856369374");
    public static final UUID kSysShutDownUUIDString              = UUID.fromString("1C930040-D459-11E7-9296-B8E856369374");
    public static final UUID kVibeDataUUIDString                 = UUID.fromString("1C930020-D459-11E7-9296-B8E856369374");
    public static final UUID kVibeSampRateUUIDString             = UUID.fromString("1C930023-D459-11E7-9296-B8E856369374");
    public static final UUID kVibeNSamplesUUIDString             = UUID.fromString("1C930024-D459-11E7-9296-B8E856369374");
    public static final UUID kVibeCalFactor2UUIDString           = UUID.fromString("1C930029-D459-11E7-9296-B8E856369374");
    public static final UUID kVibeAxisUUIDString                 = UUID.fromString("1C93002B-D459-11E7-9296-B8E856369374");
    public static final UUID kConfigReleaseUUIDString            = UUID.fromString("1C930030-D459-11E7-9296-B8E856369374");
    public static final UUID kConfigResetUUIDString              = UUID.fromString("1C930041-D459-11E7-9296-B8E856369374");
    public static final UUID kConfigModeUUIDString               = UUID.fromString("1C930031-D459-11E7-9296-B8E856369374");
    /**
     * The standard client characteristic configuration descriptor, written in
     * setCharacteristicNotification to switch on notifications.
     */
    public static final UUID kBluetoothGattDescriptor            = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Both are taken from the vibration service in onServicesDiscovered; mCharacteristic carries
     * the sample notifications.
     */
    BluetoothGattCharacteristic mCharacteristic, mCharacteristicCal;
    /**
     * Index 0 holds the calibration characteristic and index 1 the data characteristic, matching
     * the indexes passed to readCharacteristicCall.
     */
    private List<BluetoothGattCharacteristic> ReadQueue;

    /**
     * cs_fft_hp has seven slots; slot 0 stays null and slots 1 to 6 are the harmonic cursors, slot
     * 1 being the draggable one.
     */
    NChartCrosshair[] cs_fft_hp, cs_twf_rs;

    // Global Objects
    BluetoothAdapter mBluetoothAdapter;
    RotoEngine rotoengine = new RotoEngine();

    // Data Persistence
    SharedPreferences prefs;
    /**
     * One editor is shared by all menu handlers; each change is committed straight away.
     */
    SharedPreferences.Editor editor;

    // TWF
    NChartTextureView chartTWF;
    /**
     * Container that receives the waveform chart view built in buildTWF.
     */
    LinearLayout LinearLayoutTwf;
    // FFT
    NChartTextureView chartFFT;
    /**
     * Container for the spectrum chart; the unit and spectrum menus remove the old chart view from
     * it and add a new one.
     */
    LinearLayout LinearLayoutFft;

    private ArrayAdapter<String> adapterObs;

    Button buttonGo, buttonConfig, buttonUnits, buttonSpectrum, buttonCursors, buttonReport, buttonData;

    ProgressBar progressBar, progressBarMeasure;

    /**
     * Read by shutDownSensor: false keeps the connection open while a screen pushed from the
     * Report or Data menus is on top.
     */
    boolean isReturnFromStack = true;
    private boolean zoomOut = false;

    /**
     * Set in onAttach and used to pass the screen title to the host.
     */
    private OnFragmentInteractionListener mListener;
    public BluVib1TwfFft() {
    }

    /**
     * Runs again whenever the fragment comes back from the back stack after Report, Load or Save
     * replaced it, so settings are re-read from preferences, both charts are rebuilt and
     * isReturnFromStack is set back to true.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_bluvib1twffft, container, false);
        // Created on the thread running onCreateView, the main thread; Bluetooth callbacks post
        // all view changes through it.
        mHandler = new Handler();
        if (mListener != null) {
            mListener.onFragmentInteraction("TWF+Spectrum / BluVib P-V-T");
        }

        // Persistence
        prefs = getActivity().getSharedPreferences("AppDefaults", Context.MODE_PRIVATE);
        editor = prefs.edit();

        // READ SAVED UNITS TABS from PREFS
        unitsFreqInt = prefs.getInt("unitsFrequency", 0);
        // Starts at 60 for RPM and is overridden for the other codes: 0 gives 1 and 2 gives 1/60.
        // A 100 Hz line therefore reads 100, 6000 or about 1.67.
        hz_cpm_conv = 60;
        // Frequency
        if (unitsFreqInt == 0) {hz_cpm_conv = 1;} // HZ
        if (unitsFreqInt == 2) {hz_cpm_conv = (1/rs_hz_value);} // Orders
        // Amplitude
        unitsAmpInt = prefs.getInt("unitsAmplitude", 0);
        unitsPkRmsInt = prefs.getInt("unitsPkRms", 0);
        // For Spectrum Plot
        integration_type = prefs.getInt("defIntegrationType",0); // 0 - Accel ... 1 - Velo
        // For Spectrum Config
        requestedSamplingRate = prefs.getInt("defSamplingRate",0);
        // Indexes, not sample values; the Go handler converts them with rotoengine just before a
        // capture.
        requestedSamples = prefs.getInt("defNumberOfSamples",0);
        // For Spectrum cursors
        cursor_type = prefs.getInt("defCursorType", 0);
        // The stored count of harmonic cursors, restored so the cursor layout survives a return to
        // this screen.
        numberOfHarmonics = prefs.getInt("defNumberOfHarmonics", 1);

        // UI
        progressBar = (ProgressBar) rootView.findViewById(R.id.loading_spinner);
        // The measure spinner shows only while a capture runs, between Go and the end of
        // calcOverallRMSfromRawData.
        progressBarMeasure = (ProgressBar) rootView.findViewById(R.id.measure_spinner);
        buttonGo = (Button) rootView.findViewById(R.id.buttonGo);
        buttonConfig = (Button) rootView.findViewById(R.id.buttonConfig);
        buttonUnits = (Button) rootView.findViewById(R.id.buttonUnits);
        buttonSpectrum = (Button) rootView.findViewById(R.id.buttonSpectrum);
        buttonCursors = (Button) rootView.findViewById(R.id.buttonCursors);
        buttonReport = (Button) rootView.findViewById(R.id.buttonReport);
        buttonData = (Button) rootView.findViewById(R.id.buttonData);
        LinearLayoutTwf = (LinearLayout) rootView.findViewById(R.id.linearLayoutTWF);
        LinearLayoutFft = (LinearLayout) rootView.findViewById(R.id.linearLayoutFFT);


        // Starts BLE process
        final BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // Without Bluetooth on, no scan starts and Go stays disabled; onResume starts the scan
        // once the adapter reports enabled.
        if (mBluetoothAdapter.isEnabled()) scanLeDevice(true);
        else Toast.makeText(getActivity(), "Turn Bluetooth ON in your device", Toast.LENGTH_LONG).show();

        // Show progressbar
        progressBar.setVisibility(View.VISIBLE);
        // Go stays disabled until onCharacteristicRead gets the calibration value, so no capture
        // can start with calibrationFactor at 0.
        progressBarMeasure.setVisibility(View.GONE);
        buttonGo.setEnabled(false);
        buttonGo.setEnabled(false);

        // Set here because this method runs again on return from the back stack, after a menu item
        // cleared the flag.
        isReturnFromStack = true;
        // Build TWF chart
        this.buildTWF();
        // Build FFT chart
        this.buildFFT();

        // Config Button
        buttonConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One listener serves every item of this menu, so each click stores both the rate
                // and sample-count indexes and recomputes both codes; only the item whose title
                // matches changes its index.
                PopupMenu popup = new PopupMenu(getContext(), buttonConfig);
                popup.getMenuInflater().inflate(R.menu.signal_menu, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getTitle().equals("25600")) {requestedSamplingRate = 0;}
                        if (item.getTitle().equals("12800")) {requestedSamplingRate = 1;}
                        if (item.getTitle().equals("5120")) {requestedSamplingRate = 2;}
                        if (item.getTitle().equals("2560")) {requestedSamplingRate = 3;}
                        if (item.getTitle().equals("1280")) {requestedSamplingRate = 4;}
                        if (item.getTitle().equals("512")) {requestedSamplingRate = 5;}
                        editor.putInt("defSamplingRate", requestedSamplingRate); editor.commit();
                        // While a measurement is on screen, SAMPLE_RATE and NUM_SAMPLES keep their
                        // values because the axes, ticks and points still draw that data with
                        // them; the Go handler applies the new choice.
                        if (!isMeasured) { SAMPLE_RATE = rotoengine.bv_pvt_calc_samp_rate(requestedSamplingRate); }
                        // The byte code sent by writeCharacteristicVibrationSRate; numSamplesEq
                        // below plays the same role for writeCharacteristicVibrationNSamples.
                        samplingRateEq = rotoengine.bv_pvt_calc_samp_rate_byte(requestedSamplingRate);

                        if (item.getTitle().equals("1024")) {requestedSamples = 0;}
                        if (item.getTitle().equals("2048")) {requestedSamples = 1;}
                        if (item.getTitle().equals("4096")) {requestedSamples = 2;}
                        if (item.getTitle().equals("8192")) {requestedSamples = 3;}
                        if (item.getTitle().equals("16384")) {requestedSamples = 4;}
                        editor.putInt("defNumberOfSamples", requestedSamples); editor.commit();
                        if (!isMeasured) { NUM_SAMPLES = rotoengine.bv_pvt_calc_num_samples(requestedSamples); }
                        numSamplesEq = rotoengine.bv_pvt_calc_num_samples_byte(requestedSamples);

                        // Live Mode
                        if (item.getTitle().equals("Single Measurement")) {live_mode = 0;}
                        // Continuous mode takes effect in saveResults, which starts the next write
                        // chain after each finished capture.
                        if (item.getTitle().equals("Continuous")) {live_mode = 1;}
                        return true;
                    }
                });
                popup.show();
            }
        });

        // Units Button
        buttonUnits.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(getContext(), buttonUnits);
                popup.getMenuInflater().inflate(R.menu.units_menu, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        // Frequency
                        if (item.getTitle().equals("Hz")) { unitsFreqInt = 0; }
                        if (item.getTitle().equals("RPM")) { unitsFreqInt = 1; }
                        if (item.getTitle().equals("Orders")) { unitsFreqInt = 2; }
                        // Same mapping as at startup, applied again so the chosen unit takes
                        // effect at once.
                        hz_cpm_conv = 60;
                        if (unitsFreqInt == 0) {hz_cpm_conv = 1;} // HZ
                        if (unitsFreqInt == 2) {hz_cpm_conv = (1/rs_hz_value);} // Orders
                        editor.putInt("unitsFrequency", unitsFreqInt);
                        editor.commit();
                        // Amplitude
                        if (item.getTitle().equals("Imperial")) { unitsAmpInt = 0; }
                        if (item.getTitle().equals("Metric")) { unitsAmpInt = 1; }
                        editor.putInt("unitsAmplitude", unitsAmpInt);
                        editor.commit();
                        // Peak / RMS
                        if (item.getTitle().equals("RMS")) { unitsPkRmsInt = 0; }
                        if (item.getTitle().equals("Peak")) { unitsPkRmsInt = 1; }
                        editor.putInt("unitsPkRms", unitsPkRmsInt);
                        editor.commit();
                        // The spectrum chart is replaced rather than updated: the old view is
                        // removed first so the layout never holds two charts, then the new one is
                        // drawn from the stored lists.
                        if (isMeasured) {
                            LinearLayoutFft.removeView(chartFFT);
                            buildFFT();
                            plotFFT();
                        }
                        return true;
                    }
                });

                popup.show();
            }
        });

        // Spectrum Button
        buttonSpectrum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(getContext(), buttonSpectrum);
                popup.getMenuInflater().inflate(R.menu.spectrum_menu, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getTitle().equals("Acceleration")) {integration_type = 0;}
                        if (item.getTitle().equals("Velocity")) {integration_type = 1;}
                        editor.putInt("defIntegrationType", integration_type);
                        editor.commit();
                        if (isMeasured) {
                            LinearLayoutFft.removeView(chartFFT);
                            buildFFT();
                            plotFFT();
                        }
                        return true;
                    }
                });
                popup.show();
            }
        });

        // Cursors Button
        buttonCursors.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(getContext(), buttonCursors);
                popup.getMenuInflater().inflate(R.menu.cursors_menu, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        // Toggles the harmonic cursors: switching on draws them, but only if a
                        // measurement exists, and switching off removes every crosshair.
                        if (item.getTitle().equals("Harmonic Cursor")) {
                            if (cursor_type == 0) {
                                cursor_type = 1;
                                Log.d("sens1233", "cursor_type = " + cursor_type);
                                spectrum_cursor_mobile();
                            } else {
                                cursor_type = 0;
                                chartFFT.getChart().getCartesianSystem().removeAllCrosshairs();
                            }
                        }
                        if (item.getTitle().equals("Add")) {
                            // Kept within 1 to 6 because cs_fft_hp has slots 1 to 6 only; each
                            // change redraws the cursors at the new count.
                            if (numberOfHarmonics < 6) {
                                numberOfHarmonics++;
                                editor.putInt("defNumberOfHarmonics", numberOfHarmonics);
                                editor.commit();
                                spectrum_cursor_mobile();
                            }
                        }
                        if (item.getTitle().equals("Remove")) {
                            if (numberOfHarmonics > 1) {
                                numberOfHarmonics--;
                                editor.putInt("defNumberOfHarmonics", numberOfHarmonics);
                                editor.commit();
                                spectrum_cursor_mobile();
                            }
                        }
                        // Stored on every click, whichever item was chosen.
                        editor.putInt("defCursorType", cursor_type);
                        editor.putInt("defNumberOfHarmonics", numberOfHarmonics);
                        editor.commit();
                        // Relayout is requested only when the spectrum holds data.
                        if (isMeasured) { chartFFT.getChart().relayout(); }
                        return true;
                    }
                });
                popup.show();
            }
        });

        // Report Button
        buttonReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(getContext(), buttonReport);
                popup.getMenuInflater().inflate(R.menu.report_menu, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        // takeImageFromScreen writes both chart screenshots to files before the
                        // report screen opens; it returns true in every case.
                        if (item.getTitle().equals("PDF Report") && takeImageFromScreen()) {
                            // Lets onPause keep the sensor connected while the report screen is on
                            // top.
                            isReturnFromStack = false;
                            // Instantiate a new fragment.
                            Fragment mFragment = new ReportView();
                            // Add the fragment to the activity, pushing this transaction on to the back stack.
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

        // Data Button
        buttonData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(getContext(), buttonData);
                popup.getMenuInflater().inflate(R.menu.data_menu, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        Fragment mFragment;
                        FragmentTransaction ft;
                        if (item.getTitle().equals("Load Data")) {
                            // Same as for the report: the connection survives while the load or
                            // save screen replaces this one.
                            isReturnFromStack = false;
                            mFragment = new DataLoad();
                            ft = getActivity().getSupportFragmentManager().beginTransaction();
                            ft.replace(R.id.mainFrame, mFragment);
                            ft.addToBackStack("bv1Fragment");
                            ft.commit();
                        }
                        if (item.getTitle().equals("Save Data")) {
                            isReturnFromStack = false;
                            mFragment = new DataSave();
                            ft = getActivity().getSupportFragmentManager().beginTransaction();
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

        buttonGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressBarMeasure.setVisibility(View.VISIBLE);
                buttonGo.setEnabled(false);
                // Cleared so that onResume after this capture does not load a file over the live
                // data.
                editor.putInt("defLoadFromFile",0); editor.commit();
                // Calculate the conversions from # samples index and Sampling rate index
                NUM_SAMPLES = rotoengine.bv_pvt_calc_num_samples(requestedSamples);
                // Converted here, at the press, so menu changes made while a measurement was shown
                // take effect now.
                numSamplesEq = rotoengine.bv_pvt_calc_num_samples_byte(requestedSamples);
                SAMPLE_RATE = rotoengine.bv_pvt_calc_samp_rate(requestedSamplingRate);
                samplingRateEq = rotoengine.bv_pvt_calc_samp_rate_byte(requestedSamplingRate);
                // First write of the capture chain. Each later step starts from
                // onCharacteristicWrite when the previous write succeeds, ending in
                // executeBLEmeasurement.
                writeCharacteristicConfigMode();

            }
        });
        return rootView;
    }

    /**
     * Either loads a file, if the load flag is set, or redraws the existing measurement on the
     * freshly built charts; then it restarts scanning when there is no connection.
     */
    @Override
    public void onResume() {
        super.onResume();
        // A 1 here makes this resume load the chosen file; the flag is reset to 0 straight
        // afterwards, so the load happens once.
        int loadFromFile = prefs.getInt("defLoadFromFile",0);
        if (loadFromFile == 1) {
            loadFromFile();
            buttonGo.setEnabled(false);
            editor.putInt("defLoadFromFile",0); editor.commit();
        } else {
            try {
                // Reprocessing the stored buffer redraws both charts created by onCreateView;
                // without a measurement nothing is drawn.
                if (isMeasured) {saveResults();}
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        // A new scan starts only with no connection, no scan running and the adapter on, so
        // resuming while connected or already scanning does nothing here.
        if (mGatt == null && !mScanning && mBluetoothAdapter.isEnabled()) {
            progressBar.setVisibility(View.VISIBLE);
            buttonGo.setEnabled(false);
            scanLeDevice(true);
        }
    }

    /**
     * Reads a CSV from files/Data, named by the defFileNameToLoad preference. Row 0 is skipped as
     * a header, column 0 holds the time in seconds and column 1 the sample value. The buffer is
     * then processed like a live capture.
     */
    public void loadFromFile() {
        // Both buffers are emptied so the file's samples are not appended to a previous capture.
        readBuffer.clear();
        readBufferCorrected.clear();

        // Inputs for CSV Reader
        String fileName = prefs.getString("defFileNameToLoad", "");
        String dirStr = (getContext().getFilesDir().getPath()) + "/Data/";
        File dir = new File(dirStr);
        if (dir.exists()) {
            File selectedFileName = new File(dir, fileName);
            if(selectedFileName.exists()) {

                CSVReader dataContent = new CSVReader(getContext());
                List dataHolder = null;
                String[] csvCell;
                try {
                    dataHolder = dataContent.read(new FileInputStream(selectedFileName));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                if (dataHolder != null && dataHolder.size() > 0){
                    // Rows minus the header: 16385 rows give 16384 samples, which exactly matches
                    // the values added to readBuffer below.
                    NUM_SAMPLES = dataHolder.size()-1;
                    csvCell = (String[]) dataHolder.get(dataHolder.size() - 1);
                    double duration = Double.valueOf(csvCell[0]);
                    // The last time is (samples - 1) / rate, so the rate is (samples - 1) over it,
                    // rounded: 16384 samples ending at 0.63996 s give 25600.
                    SAMPLE_RATE = (int) Math.round(( dataHolder.size() - 2) / duration );
                    // Starts at 1 to skip the header row.
                    for(int idx = 1; idx < dataHolder.size(); idx++) {
                        csvCell = (String[]) dataHolder.get(idx);
                        readBuffer.add(Double.valueOf(csvCell[1]));
                    }
                }
            }
        }

        // Nothing was read (no row picked, or the file is gone), so there is nothing to process.
        if (readBuffer.isEmpty()) return;
        try {
            // Marks data as present so unit and cursor changes redraw from the loaded samples.
            isMeasured = true;
            saveResults();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes and forgets the connection only when isReturnFromStack is true. Clearing mGatt lets
     * onResume or a new scan connect again.
     */
    public void shutDownSensor() {
        if (isReturnFromStack) {
            if (mGatt != null) {mGatt.disconnect(); mGatt.close(); mGatt = null;}
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops a running scan so no result can start a connection while the screen is paused.
        if (mScanning) { scanLeDevice(false); }
        shutDownSensor();
    }

    /**
     * Resets the counter and both buffers and then enables data notifications. The descriptor
     * write it starts completes in onDescriptorWrite, which issues the data read. It runs on the
     * main thread, posted from onCharacteristicWrite.
     */
    public void executeBLEmeasurement() {
        counterData = 0;
        NUM_SAMPLES = rotoengine.bv_pvt_calc_num_samples(requestedSamples);
        SAMPLE_RATE = rotoengine.bv_pvt_calc_samp_rate(requestedSamplingRate);
        readBuffer.clear();
        readBufferCorrected.clear();
        setCharacteristicNotification(mCharacteristic,true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; any other host fails here with a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        // Dropped so the fragment holds no reference to the activity after detaching.
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String title);
    }

    /**
     * Needs at least NUM_SAMPLES values in readBuffer, otherwise get throws, and an empty
     * readBufferCorrected, since it appends. It removes the mean, finds the waveform's range,
     * saves the CSV, draws the waveform and then runs the spectrum, which leaves tag_for_chart at
     * 1.
     */
    public double calcOverallRMSfromRawData() {
        // FFT Calc
        double overallSum = 0, offSet = 0, offSetAcum = 0, tempFFTval;
        // Real and imaginary arrays of N each: the samples fill the real part and the imaginary
        // part stays zero.
        fftRe = new double[NUM_SAMPLES];
        // Left all zero, so the transform input is purely real.
        fftIm = new double[NUM_SAMPLES];
        int idx = 0;
        // Build Array with DC Offset Correction
        for(idx = 0; idx < NUM_SAMPLES; idx++) {
            offSetAcum = offSetAcum + readBuffer.get(idx);
        }
        // Mean over the whole capture. For example, samples 1.0, 1.2 and 0.8 have a mean of 1.0
        // and become 0, 0.2 and -0.2.
        offSet = offSetAcum / NUM_SAMPLES;
        for (idx = 0; idx < NUM_SAMPLES; idx++ ) {
            readBufferCorrected.add(readBuffer.get(idx) - offSet);
        }
        // Calculate Overall RMS --> calculate max Time wfm two sides amplitude --> build FFT Arrays
        maxPlotAmplitude = 0;
        // One pass finds the largest absolute value, sums the squares and fills fftRe. A peak of
        // 2.5 later gives the waveform a Y range of -3.0 to 3.0.
        for(idx = 0; idx < NUM_SAMPLES; idx++) {
            // Find max value for plotting purposes
            if (Math.abs(readBufferCorrected.get(idx)) > maxPlotAmplitude) {maxPlotAmplitude = Math.abs(readBufferCorrected.get(idx));}
            //Acum square values for RMS
            overallSum = overallSum + (readBufferCorrected.get(idx)*readBufferCorrected.get(idx));
            // Complex numbers
            tempFFTval = readBufferCorrected.get(idx) / (NUM_SAMPLES/1.4142);
            // Every sample fills the real array, so N real samples go through an N-point complex
            // FFT. Every value is divided by N/1.4142 first (about 11585 for 16384 samples), so a
            // bin holds the RMS amplitude of its sine.
            fftRe[idx] = tempFFTval;
        }
        // Save CSV from ArrayList<double>
        rotoengine.saveCsv(getContext(), NUM_SAMPLES, SAMPLE_RATE, readBufferCorrected);
        // Calculate Overall RMS
        double overallRms = Math.sqrt(overallSum/NUM_SAMPLES);
        // Update UI
        progressBarMeasure.setVisibility(View.GONE);
        // Drawn before the spectrum; plotTWF sets tag_for_chart to 0 and plotFFT, run inside
        // fftCalcRMS, sets it back to 1.
        plotTWF();
        // The result, the time-domain RMS, is the square root of the mean square: a sine with a
        // peak of 1.0 G gives about 0.707 G.
        fftCalcRMS(fftRe, fftIm);
        return overallRms;
    }

    /**
     * Transforms fftRe and fftIm with FFT.fft and reads the spectrum back from the same two
     * arrays. It then rebuilds ArrayMeasFFT as magnitudes by bin and ArrayMeasFFTVel as
     * velocities, with bins below highpass_cutoff held at zero, and plots them.
     */
    public double fftCalcRMS(double fftRe[], double fftIm[]) {
        int i;
        // Hz per bin, for example 25600 / 16384 = 1.5625.
        Resolution = 1.0 * SAMPLE_RATE / NUM_SAMPLES;
        ArrayMeasFFT.clear();
        ArrayMeasFFTVel.clear();
        // Placeholder for bin 0 so that index i holds bin i and no velocity is divided by a zero
        // frequency. When startFreq is above 0, the inserts at lower indexes push it to the end as
        // one extra trailing zero.
        ArrayMeasFFTVel.add(0,0.0);
        // Arrays of unequal length return 0 before any transform; nothing is plotted and
        // ArrayMeasFFT stays empty.
        if (fftRe.length != fftIm.length) return (double) 0; // Size not equal
        // Sized to the whole capture, so every one of the N samples goes through the transform.
        FFT fft = new FFT(fftRe.length);
        fft.fft(fftRe, fftIm);
        double fftMagAcum = 0, FFTrms;
        // Apply Highpass filter
        int startFreq = (int) (highpass_cutoff / Resolution);
        // startFreq is the number of bins below highpass_cutoff. For 5 Hz at 1.5625 Hz per bin
        // this is (int) 3.2 = 3. Those low bins are held at zero in each list.
        for (i = 0; i < startFreq ; i++) {
            ArrayMeasFFT.add(i,0.0);
            ArrayMeasFFTVel.add(i,0.0);
        }
        // Calculate spectrum RMS
        for (i = 0; i < fftRe.length; i++) {
            // Covers all N bins, both halves, although the chart draws only the first N/2.56 of
            // them.
            fftMagAcum = fftMagAcum + Math.pow(fftRe[i],2) + Math.pow(fftIm[i],2);
            // Adding at index i appends, because ArrayMeasFFT holds exactly i entries at that
            // point.
            if (i >= startFreq) { ArrayMeasFFT.add(i, Math.sqrt(Math.pow(fftRe[i],2) + Math.pow(fftIm[i],2))); } //ArrayList fill with amplitude
            // Divides by the bin frequency i × Resolution: bin 64 at 1.5625 Hz per bin is 100 Hz.
            // Bin 0 is skipped so there is no division by zero.
            if(i>0 && i >= startFreq) {ArrayMeasFFTVel.add(i,(ArrayMeasFFT.get(i) * 43.43 * 1.4142) / (i * Resolution));}  // Velocity
        }
        // Square root of the sum of squared magnitudes, over all N bins.
        FFTrms = Math.sqrt(fftMagAcum);
        Log.d("ms3933","OverallFFTrms = "+FFTrms);
        // plotFFT also redraws the harmonic cursors from the peak found while the new points are
        // drawn.
        plotFFT();
        return FFTrms;
    }

    /**
     * Processes readBuffer, draws both charts and re-enables Go. In continuous mode it disables Go
     * again and starts the next write chain at once, so captures follow each other without a
     * button press.
     */
    public void saveResults() throws JSONException, FileNotFoundException {
        isMeasured = true;
        calcOverallRMSfromRawData();
        buttonGo.setEnabled(true);
        if (live_mode == 1) {
            buttonGo.setEnabled(false);
            writeCharacteristicConfigMode();
        }
    }


    //This callback handles the connection changes.
    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // Callbacks arrive off the main thread; every change to views or to buffers read by
        // drawing code is posted to mHandler.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i("onConnectionStateChange", "Status: " + status);
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    Log.i("gattCallback", "STATE_CONNECTED");
                    // Discovery completes in onServicesDiscovered, which starts the calibration
                    // read.
                    gatt.discoverServices();
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    Log.e("gattCallback", "STATE_DISCONNECTED");
                    // The sensor went out of range or off: the link is closed, and the screen scans for
                    // the sensor again as it did when it opened.
                    gatt.close();
                    // The rescan runs on the main thread because it changes views and scan state.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Skips a disconnect from a connection that has already been replaced
                            // or closed, so a newer mGatt is not cleared.
                            if (mGatt != gatt) return;
                            mGatt = null;
                            progressBar.setVisibility(View.VISIBLE);
                            progressBarMeasure.setVisibility(View.GONE);
                            buttonGo.setEnabled(false);
                            scanLeDevice(true);
                        }
                    });
                    break;
                default:
                    Log.e("gattCallback", "STATE_OTHER");
            }

        }

        // Reads the queued characteristic at index i and, in the same step, enables notifications
        // on the data characteristic.
        public void readCharacteristicsFromIndex(int i) {
            mGatt.readCharacteristic(ReadQueue.get(i));
            setCharacteristicNotification(mCharacteristic,true);
        }

        // New services discovered
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // After a failed discovery nothing else runs, so Go stays disabled and the spinner
            // stays visible.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }
            // Both handles come from the vibration service; the calibration one is queued at index
            // 0 and the data one at index 1.
            mCharacteristic = gatt.getService(kVibrationServicesUUIDString).getCharacteristic(kVibeDataUUIDString);
            mCharacteristicCal = gatt.getService(kVibrationServicesUUIDString).getCharacteristic(kVibeCalFactor2UUIDString);
            ReadQueue = new ArrayList<>();
            ReadQueue.add(mCharacteristicCal);
            ReadQueue.add(mCharacteristic);
            // Only the calibration read starts here; the data read waits until notifications are
            // enabled, in onDescriptorWrite.
            readCharacteristicCall(0);
        }

        // Requests a descriptor read whose result arrives in onDescriptorRead; with no adapter or
        // connection it only logs.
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
            // Acts only when the descriptor's UUID equals the data characteristic's UUID. It then
            // issues a read and a write on that characteristic and logs whether each was accepted.
            if(kVibeDataUUIDString.equals(descriptor.getUuid())) {
                Log.d("sens1233", "onDescriptorRead --> Equals");
                BluetoothGattCharacteristic characteristic = gatt.getService(kVibrationServicesUUIDString).getCharacteristic(kVibeDataUUIDString);
                boolean characteristicRead = gatt.readCharacteristic(characteristic);
                Log.d("sens1233", "onDescriptorRead --> Characteristic read : " + characteristicRead);
                boolean characteristWrite = gatt.writeCharacteristic(characteristic);
                Log.d("sens1233", "onDescriptorRead --> Characteristic write : " + characteristWrite);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristicR, int status) {
            Log.e("sens1233", "****************************** onCharacteristicRead ******************************");
            // Only the calibration read is handled. The data read's result is ignored here,
            // because samples arrive through onCharacteristicChanged.
            if (characteristicR.getUuid().equals(kVibeCalFactor2UUIDString)) {
                // Unsigned 16-bit value from bytes 0 and 1, decoded little-endian by the platform.
                final int i = characteristicR.getIntValue((BluetoothGattCharacteristic.FORMAT_UINT16), 0);
                Log.e("sens1233", "Device Calibration Value: " + i);
                calibrationFactor = i;
                // Posted to the main thread for the view changes. Go is enabled only after this
                // point, so a capture never starts before the calibration factor is set.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        buttonGo.setEnabled(true);
                    }
                });
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristicW, int status) {
            // A status of 0 is GATT success; on any failure the chain stops there and Go stays
            // disabled.
            if (characteristicW.getUuid().equals(kVibeAxisUUIDString) && status == 0) {
                boolean statusW = writeCharacteristicConfigMode();
            }

            // The order is mode, sample count, rate, then release. Each write starts only after
            // the previous one completes, so no two writes are pending on the connection at once.
            if (characteristicW.getUuid().equals(kConfigModeUUIDString) && status == 0) {
                boolean statusW = writeCharacteristicVibrationNSamples();
                if (statusW) { Log.d("sens1233", "********** writeCharacteristicVibrationNSamples ********** "); }
            }

            if (characteristicW.getUuid().equals(kVibeNSamplesUUIDString) && status == 0) {
                boolean statusW = writeCharacteristicVibrationSRate();
                if (statusW) { Log.d("sens1233", "********** writeCharacteristicVibrationSamplingRate ********** "); }
            }

            if (characteristicW.getUuid().equals(kVibeSampRateUUIDString) && status == 0) {
                boolean statusW = writeCharacteristicVibrationFlash();
                if (statusW) { Log.d("sens1233", "********** writeCharacteristicVibrationFlash ********** "); }
            }

            // The release write is the last step. Its follow-up is posted because
            // executeBLEmeasurement clears buffers that main-thread drawing code reads.
            if (characteristicW.getUuid().equals(kConfigReleaseUUIDString) && status == 0) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                    executeBLEmeasurement();
                }
                });
            }
        }
        // Each notification packs length/2 unsigned 16-bit samples. Every sample is shifted by
        // 32768 to centre it on zero and then scaled by 3.81/calibrationFactor. For example, a raw
        // 33768 becomes 1000 * 3.81 / calibrationFactor.
        // The data read is issued once the notification descriptor write has completed, so the
        // two operations do not overlap.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Only the notification descriptor of the data characteristic leads on;
            // readCharacteristicCall(1) reads ReadQueue entry 1, the data characteristic.
            if (kVibeDataUUIDString.equals(descriptor.getCharacteristic().getUuid()) && (status == 0)) {
                readCharacteristicCall(1);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {


            // Two bytes per sample: a 20-byte notification carries 10 samples.
            final int sizeCharacteristic = characteristic.getValue().length/2;
            // Slot 0 is never written; samples go into slots 1 to sizeCharacteristic.
            final double[] value = new double[sizeCharacteristic+1];

            // getIntValue reads each sample little-endian at byte offset 2 × i.
            for (final int[] i = {0}; i[0] < sizeCharacteristic; i[0]++) {
                value[i[0] +1] = (characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, i[0] *2) - 32768) * (3.81/calibrationFactor);
                counterData++;
                // counterData already counts from 1 after its increment, so this keeps exactly
                // samples 1 to NUM_SAMPLES. For example, with 16384 samples and 10 per packet,
                // 1638 packets bring 16380, and the 1639th keeps 4 and drops 6.
                if (counterData < (NUM_SAMPLES+1)) { readBuffer.add(value[i[0] +1]);}
            }
            // Processing is posted to the main thread because saveResults draws charts and changes
            // views.
            if (counterData >= NUM_SAMPLES) {
                // Reading is finished, now process the buffer
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            saveResults();
                        } catch (JSONException | FileNotFoundException e) { e.printStackTrace(); }
                    }
                });

            }
        }
    };

    /**
     * Creates a new chart view on each call and appends it to LinearLayoutTwf, so a caller that
     * rebuilds it must remove the old view first. The series draws from points(); the axes get
     * this object as data source only in plotTWF.
     */
    public void buildTWF() {
        // Create a CartesianSystem with default features: one XAxis and one YAxis with default settings
        chartTWF = new NChartTextureView(getContext());
        // The licence key comes from rotoengine and is set before anything is drawn.
        chartTWF.getChart().setLicenseKey(rotoengine.chartLicense());
        // Set the padding for the CartesianSystem on the device screen
        chartTWF.getChart().getCartesianSystem().setMargin(new NChartMargin( 10, 10, 10, 10));
        // Set antialiasing
        chartTWF.getChart().setShouldAntialias(true);

        // Create line series and assign brush and line thickness to it
        NChartLineSeries series = new NChartLineSeries();
        series.setBrush(new NChartSolidColorBrush(Color.BLUE));
        series.setLineThickness(1);

        // Assign data source to the line series
        series.setDataSource(BluVib1TwfFft.this);

        // Add the line series to the chart plot area
        chartTWF.getChart().addSeries(series);

        // Configure axes
        chartTWF.getChart().getCartesianSystem().getXAxis().setShouldBeautifyMinAndMax(false);
        chartTWF.getChart().getCartesianSystem().getYAxis().setShouldBeautifyMinAndMax(false);
        chartTWF.getChart().getCartesianSystem().getYAxis().setHasOffset(false);
        chartTWF.getChart().setZoomMode(NChartZoomMode.Directional);
        // The same interaction settings are used for the spectrum chart in buildFFT.
        chartTWF.getChart().setUserInteractionMode(34);
        // Add the layout view to the activity
        LinearLayoutTwf.addView(chartTWF);
    }

    /**
     * Same construction as buildTWF for the spectrum chart. The unit and spectrum menus call it
     * again after removing the old view from LinearLayoutFft.
     */
    public void buildFFT() {
        // Create a CartesianSystem with default features: one XAxis and one YAxis with default settings
        chartFFT = new NChartTextureView(getContext());
        chartFFT.getChart().setLicenseKey(rotoengine.chartLicense());
        // Set the padding for the CartesianSystem on the device screen
        chartFFT.getChart().getCartesianSystem().setMargin(new NChartMargin( 10, 10, 10, 10));
        // Set antialiasing
        chartFFT.getChart().setShouldAntialias(true);
        // Create line series and assign brush and line thickness to it
        NChartLineSeries series = new NChartLineSeries();
        series.setBrush(new NChartSolidColorBrush(Color.BLUE));
        series.setLineThickness(1);
        // Assign data source to the line series
        series.setDataSource(BluVib1TwfFft.this);
        // Add the line series to the chart plot area
        chartFFT.getChart().addSeries(series);
        // Configure axes
        chartFFT.getChart().getCartesianSystem().getXAxis().setShouldBeautifyMinAndMax(false);
        chartFFT.getChart().getCartesianSystem().getYAxis().setShouldBeautifyMinAndMax(false);
        chartFFT.getChart().getCartesianSystem().getYAxis().setHasOffset(false);
        // A larger minimum gap between X ticks, because the spectrum has thousands of labelled
        // bins.
        chartFFT.getChart().getCartesianSystem().getXAxis().setMinTickSpacing(100);
        chartFFT.getChart().setZoomMode(NChartZoomMode.Directional);
        chartFFT.getChart().setUserInteractionMode(34);
        // Add the layout view to the activity
        LinearLayoutFft.addView(chartFFT);
    }

    /**
     * Shared by both charts: tag_for_chart 0 returns waveform samples and 1 returns the spectrum,
     * so the matching tag must be set before a chart asks for data. X is the sample or bin index,
     * and ticks() gives the labels.
     */
    @Override
    public NChartPoint[] points(NChartSeries nChartSeries) {
        // Methods calculates the points on the XY plane for the input series
        double pk_rms_conv = 1;
        // Peak equals RMS times 1.4142 for a sine.
        if (unitsPkRmsInt == 1) { pk_rms_conv = 1.4142; }
        // A new array on each call resets the peak before the spectrum loop looks for it.
        maxFFTAmplitude = new double[6];
        NChartPoint[] result = new NChartPoint[NUM_SAMPLES];
        // Reads NUM_SAMPLES entries from readBufferCorrected, so it needs a processed buffer of at
        // least that length.
        if (tag_for_chart == 0) { for (int idx = 0; idx < NUM_SAMPLES; idx++) { result[idx] = new NChartPoint(NChartPointState.PointStateAlignedToXWithXY(idx, readBufferCorrected.get(idx)), nChartSeries); }}
        if (tag_for_chart == 1) {
            // Draws bins up to NUM_SAMPLES / 2.56: 16384 samples give 6400 points, which is 6400 ×
            // 1.5625 = 10000 Hz at 25600 Hz, or rate / 2.56.
            result = new NChartPoint[(int) (NUM_SAMPLES / 2.56)];
            // Magnitude
            maxFFTAmplitude[0] = 0;
            for (int idx = 0; idx < NUM_SAMPLES / 2.56; idx++) {
                if (integration_type == 0) {
                    result[idx] = new NChartPoint(NChartPointState.PointStateAlignedToXWithXY(idx, ArrayMeasFFT.get(idx)*pk_rms_conv), nChartSeries);
                    // The comparison uses the value before RMS-to-peak conversion, which is
                    // applied once after the loop. With a strict greater-than, the first of equal
                    // peaks wins.
                    if (ArrayMeasFFT.get(idx) > maxFFTAmplitude[0]) {
                        maxFFTAmplitude[0] = ArrayMeasFFT.get(idx);
                        // Converted to display units: bin 64 at 25600 / 16384 gives 100 Hz, or
                        // 6000 in RPM.
                        higherPeakFreq = (idx * hz_cpm_conv * SAMPLE_RATE / NUM_SAMPLES);   // Peak Frequency
                        higherBinFreq = idx;
                    }
                }
                if (integration_type == 1) {
                    if (unitsAmpInt == 0) {     // Imperial
                        result[idx] = new NChartPoint(NChartPointState.PointStateAlignedToXWithXY(idx, ArrayMeasFFTVel.get(idx)*pk_rms_conv), nChartSeries);
                        if (ArrayMeasFFTVel.get(idx) > maxFFTAmplitude[0]) {
                            maxFFTAmplitude[0] = ArrayMeasFFTVel.get(idx);
                            higherPeakFreq = (idx * hz_cpm_conv * SAMPLE_RATE / NUM_SAMPLES);   // Peak Frequency
                            higherBinFreq = idx;
                        }
                    }
                    if (unitsAmpInt == 1) {     // Metric
                        result[idx] = new NChartPoint(NChartPointState.PointStateAlignedToXWithXY(idx, ArrayMeasFFTVel.get(idx)*25.4 * pk_rms_conv), nChartSeries);
                        if (ArrayMeasFFTVel.get(idx)*25.4 > maxFFTAmplitude[0]) {
                            maxFFTAmplitude[0] = ArrayMeasFFTVel.get(idx)*25.4;
                            higherPeakFreq = (idx * hz_cpm_conv * SAMPLE_RATE / NUM_SAMPLES);   // Peak Frequency
                            higherBinFreq = idx;
                        }
                    }
                }
            }
            // Scaled to match the plotted values; max() then sets the spectrum's Y limit to 1.2
            // times this.
            maxFFTAmplitude[0] *= pk_rms_conv;
        }
        return (result);
    }

    @Override
    public NChartPoint[] extraPoints(NChartSeries nChartSeries) {
        return null;
    }

    /**
     * The tag is set first, then the axes point here and the chart reloads, so every callback
     * answers with waveform data.
     */
    public void plotTWF() {
        tag_for_chart = 0;
        chartTWF.getChart().getCartesianSystem().getXAxis().setDataSource(BluVib1TwfFft.this);
        chartTWF.getChart().getCartesianSystem().getYAxis().setDataSource(BluVib1TwfFft.this);
        chartTWF.getChart().updateData();
    }

    /**
     * The same steps for the spectrum. The cursors are then redrawn, because the peak bin they
     * start from may have changed.
     */
    public void plotFFT() {
        tag_for_chart = 1;
        chartFFT.getChart().getCartesianSystem().getXAxis().setDataSource(BluVib1TwfFft.this);
        chartFFT.getChart().getCartesianSystem().getYAxis().setDataSource(BluVib1TwfFft.this);
        chartFFT.getChart().updateData();
        spectrum_cursor_mobile();
    }

    /**
     * The X label depends on tag_for_chart and unitsFreqInt. The Y label depends on the tag,
     * integration_type, unitsAmpInt and unitsPkRmsInt, matching the scaling that points() applies.
     */
    @Override
    public String name(NChartValueAxis nChartValueAxis) {
        // Depending on the input axis kind (X or Y) returns its name: Frequency or Amplitude
        switch (nChartValueAxis.getKind()) {
            case X:
                if (tag_for_chart == 0) return "Time (s)";
                if (tag_for_chart == 1) { if(unitsFreqInt == 0) return "Frequency (Hz)"; if(unitsFreqInt == 1) return "Frequency (RPM)"; if(unitsFreqInt == 2) return "Frequency (Orders)"; }
            case Y:
                if (tag_for_chart == 0) return "Acceleration (G)";
                if (tag_for_chart == 1) {
                    if (integration_type ==0) { if(unitsPkRmsInt == 0) return "Acceleration G (rms)"; if(unitsPkRmsInt == 1) return "Acceleration G (pk)"; }
                    if (integration_type ==1) { if(unitsAmpInt == 0 && unitsPkRmsInt == 0) return "Velocity ips (rms)"; if(unitsAmpInt == 0 && unitsPkRmsInt == 1) return "Velocity ips (pk)";
                                                if(unitsAmpInt == 1 && unitsPkRmsInt == 0) return "Velocity mm/s (rms)"; if(unitsAmpInt == 1 && unitsPkRmsInt == 1) return "Velocity mm/s (pk)";}
                }
            default:
                return null;
        }
    }

    /**
     * The waveform's Y range is symmetric about zero, while the spectrum, including tag 2, starts
     * at 0. Any other axis kind gets null.
     */
    @Override
    public Number min(NChartValueAxis nChartValueAxis) {
        // Depending on the input axis kind (X or Y) returns its minimum value for frequency or amplitude
        Number result = null;
        switch (nChartValueAxis.getKind()) {
            case X:
                result = 0.0;
                break;
            case Y:
                // Accel, Velocity Min value
                if (tag_for_chart == 0) {result = maxPlotAmplitude * -1.2;}
                if (tag_for_chart == 1 || tag_for_chart == 2) {result = 0.0;}
                break;
        }
        return result;
    }

    @Override
    public Number max(NChartValueAxis nChartValueAxis) {
        // Depending on the input axis kind (X or Y) returns its maximum value for frequency or amplitude
        Number result = null;
        switch (nChartValueAxis.getKind()) {
            case X:
                // Capture length in seconds: 16384 / 25600 = 0.64.
                if (tag_for_chart == 0) { result = (double) NUM_SAMPLES / SAMPLE_RATE; }
                // hz_cpm_conv × rate / 2.56: 10000 Hz at 25600 Hz, or 600000 in RPM.
                if (tag_for_chart == 1) { result = hz_cpm_conv * SAMPLE_RATE / 2.56; }
                break;
            case Y:
                if (tag_for_chart == 0) {result = maxPlotAmplitude * 1.2;}
                // Uses the peak found by the last call to points() for the spectrum, with 20%
                // headroom.
                if (tag_for_chart == 1) { result = maxFFTAmplitude[0] * 1.2; }
                break;
        }
        return result;
    }

    @Override
    public Number step(NChartValueAxis nChartValueAxis) {
        // The axis automatically chooses one
            return null;
    }

    /**
     * Gives every index a label with decPlacesAcc decimals. The array is NUM_SAMPLES long; for the
     * spectrum only the first ceil(N/2.56) entries are filled and the rest stay null.
     */
    @Override
    public String[] ticks(NChartValueAxis nChartValueAxis) {
        // Methods calculates tick labels for the input axis by its kind
        String[] result = new String[NUM_SAMPLES];
        switch (nChartValueAxis.getKind()) {
            case X:
                // Each sample index shows its time: index 2560 at 25600 Hz is labelled 0.10.
                if (tag_for_chart == 0) {
                    for(int tick = 0 ; tick < NUM_SAMPLES ; tick++) {
                        result[tick] = rotoengine.numberToStringWithFormat((((double) tick) / SAMPLE_RATE),decPlacesAcc);
                    }
                }
                // Each bin shows its frequency in display units: bin 64 at 25600 / 16384 is
                // labelled 100.00 in Hz.
                if (tag_for_chart == 1) {
                    for(int tick = 0 ; tick < NUM_SAMPLES / 2.56 ; tick++) {
                        result[tick] = rotoengine.numberToStringWithFormat(tick * hz_cpm_conv * SAMPLE_RATE / (NUM_SAMPLES),decPlacesAcc) ;}}
                break;
            default:
                return null;
        }
        return result;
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
        return null;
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
     * Does nothing until a measurement exists and the harmonic cursor is on. It then removes all
     * crosshairs and adds numberOfHarmonics new ones at multiples of the peak bin from points():
     * peak bin 64 with 3 harmonics gives 64, 128 and 192.
     */
    void spectrum_cursor_mobile() {
        if (isMeasured) {
            if (cursor_type ==1) {
                chartFFT.getChart().getCartesianSystem().removeAllCrosshairs();
                // Add Crosshair instance
                cs_fft_hp = new NChartCrosshair[7];
                // All six are created whatever the count, so the harmonic count can grow and
                // DidMove can reach any slot up to numberOfHarmonics.
                for (int idx = 1; idx <= 6; idx++) { cs_fft_hp[idx] = new NChartCrosshair(); }
                // Set crosshair properties
                for (int idx = 1; idx <= numberOfHarmonics; idx++) {
                    int cursor_freq_bin = higherBinFreq * idx;
                    // Every cursor starts at the peak's height; DidMove later sets each one to the
                    // spectrum value under it.
                    double cursor_amp_value = maxFFTAmplitude[0];
                    // Set crosshair hairs style
                    cs_fft_hp[idx].getXHair().setColor(Color.RED);
                    cs_fft_hp[idx].getYHair().setColor(Color.RED);
                    cs_fft_hp[idx].setThickness(2);
                    // Set crosshair lines pattern
                    float[] line_pattern;
                    line_pattern = new float[]{10, 10};
                    cs_fft_hp[idx].setLineDash(new NChartLineDash(line_pattern, 0));
                    // The X value is a bin index; the tooltip below converts it to a frequency.
                    cs_fft_hp[idx].getXHair().setValue(cursor_freq_bin);
                    cs_fft_hp[idx].getYHair().setValue(cursor_amp_value);
                    // Set delegate that will receive crosshair events, like OnMove
                    cs_fft_hp[idx].setDelegate(this);
                    // Only the first crosshair can be dragged, along the X axis only
                    if (idx != 1) {cs_fft_hp[idx].getXHair().setDraggable(false);}
                    cs_fft_hp[idx].getYHair().setDraggable(false);
                    // Set tooltips to both crosshair hairs to show the position values
                    cs_fft_hp[idx].getXHair().setTooltip(createTooltip());
                    cs_fft_hp[idx].getYHair().setTooltip(createTooltip());
                    // Added before the tooltip text is set, so the crosshair owning each tooltip
                    // can be found.
                    chartFFT.getChart().getCartesianSystem().addCrosshair(cs_fft_hp[idx]);
                    // Initialize tooltips text
                    updateTooltipText(cs_fft_hp[idx].getXHair().getTooltip(), cs_fft_hp[idx].getXHair().getValue() *  hz_cpm_conv * SAMPLE_RATE / NUM_SAMPLES);
                    updateTooltipText(cs_fft_hp[idx].getYHair().getTooltip(), cs_fft_hp[idx].getYHair().getValue());
                    // Ask crosshairs container to relayout
                    chartFFT.getChart().relayout();
                }
            }
        }
    }

    NChartTooltip createTooltip()
    {
        // Each hair gets its own tooltip object, which updateTooltipText relies on to find the
        // tooltip's owner by identity.
        NChartTooltip result = new NChartTooltip();
        result.setBackground(new NChartSolidColorBrush(Color.argb(255, 240, 240, 240)));
        result.getBackground().setOpacity(0.8);
        result.setPadding(new NChartMargin(2, 2, 2, 2));
        result.setBorderColor(Color.argb(255, 128, 128, 128));
        result.setBorderThickness(1);
        result.setFont(new NChartFont(15));
        return result;
    }

    /**
     * Finds the crosshair that owns the tooltip by comparing references over slots 1 to
     * numberOfHarmonics, then writes text from that crosshair's hair value. X shows whole
     * frequency units and Y two decimals.
     */
    void updateTooltipText(NChartTooltip tooltip, double value)
    {
        int freq_conv=1;
        // 60 for RPM and 1 otherwise. For example, bin 64 at 25600 / 16384 shows 64 × 60 × 1.5625
        // = 6000.
        if (unitsFreqInt ==1) { freq_conv =60;}
        // Set tooltip text to the value of the crosshair that uses the input tooltip

        for (int idx = 1; idx <= numberOfHarmonics; idx++) {
            if (tooltip == cs_fft_hp[idx].getXHair().getTooltip()) {
                tooltip.setText(String.format("%.0f", (cs_fft_hp[idx].getXHair().getValue() * freq_conv * SAMPLE_RATE / NUM_SAMPLES)));
                tooltip.setBackground(new NChartSolidColorBrush(Color.argb(255, 240, 240, 240)));
            }
            if (tooltip == cs_fft_hp[idx].getYHair().getTooltip()) {
                tooltip.setText(String.format("%.2f", (cs_fft_hp[idx].getYHair().getValue())));
                tooltip.setBackground(new NChartSolidColorBrush(Color.argb(255, 240, 240, 240)));}
        }
    }

    @Override
    public void DidBeginMoving(NChartCrosshair nChartCrosshair) {
    }

    /**
     * Handles drags of the first crosshair only. It clamps the bin, sets Y to the spectrum value
     * at the truncated bin, and in harmonic mode moves crosshair k to k times that bin.
     */
    @Override
    public void DidMove(NChartCrosshair nChartCrosshair) {
        if (nChartCrosshair == cs_fft_hp[1]) {

            // Clamped to 0 through N/2.56 (6400 for 16384 samples), so the list lookups below stay
            // inside the N-entry spectrum lists.
            if (cs_fft_hp[1].getXHair().getValue() <= 0) {cs_fft_hp[1].getXHair().setValue(0);}
            if (cs_fft_hp[1].getXHair().getValue() >= NUM_SAMPLES/2.56) {cs_fft_hp[1].getXHair().setValue(NUM_SAMPLES/2.56);}

            updateTooltipText(nChartCrosshair.getXHair().getTooltip(), nChartCrosshair.getXHair().getValue() * hz_cpm_conv * SAMPLE_RATE / NUM_SAMPLES);
            updateTooltipText(nChartCrosshair.getYHair().getTooltip(), nChartCrosshair.getYHair().getValue());

            if (integration_type == 0) {
                // Reads the same list that points() draws from in acceleration mode.
                nChartCrosshair.getYHair().setValue(ArrayMeasFFT.get((int) nChartCrosshair.getXHair().getValue()));

                // Each harmonic is taken off the chart, moved and added back, and its tooltips are
                // refreshed.
                if (numberOfHarmonics > 1) {
                    for(int idx = 2; idx <= numberOfHarmonics; idx++) {
                        chartFFT.getChart().getCartesianSystem().removeCrosshair(cs_fft_hp[idx]);
                        cs_fft_hp[idx].getXHair().setValue(nChartCrosshair.getXHair().getValue() * idx);
                        // A harmonic past the drawn range keeps its previous Y: bin 3000 × 3 =
                        // 9000, above 6400, moves X only.
                        if (nChartCrosshair.getXHair().getValue() * idx < NUM_SAMPLES/2.56) {
                            cs_fft_hp[idx].getYHair().setValue(ArrayMeasFFT.get((int) nChartCrosshair.getXHair().getValue() * idx)); }
                        chartFFT.getChart().getCartesianSystem().addCrosshair(cs_fft_hp[idx]);
                        updateTooltipText(cs_fft_hp[idx].getXHair().getTooltip(), cs_fft_hp[idx].getXHair().getValue() * hz_cpm_conv * SAMPLE_RATE / NUM_SAMPLES);
                        updateTooltipText(cs_fft_hp[idx].getYHair().getTooltip(), cs_fft_hp[idx].getYHair().getValue());
                    }
                    // One relayout, 100 ms later, after all the harmonics have moved.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            chartFFT.getChart().relayout();
                        }
                    }, 100);
                }
            }

            if (integration_type == 1 && unitsAmpInt == 1) {
                // Metric velocity carries the same 25.4 factor that points() applies.
                nChartCrosshair.getYHair().setValue(ArrayMeasFFTVel.get((int) nChartCrosshair.getXHair().getValue()) *25.4);

                if (numberOfHarmonics > 1) {
                    for(int idx = 2; idx <= numberOfHarmonics; idx++) {
                        chartFFT.getChart().getCartesianSystem().removeCrosshair(cs_fft_hp[idx]);
                        cs_fft_hp[idx].getXHair().setValue(nChartCrosshair.getXHair().getValue() * idx);
                        if (nChartCrosshair.getXHair().getValue() * idx < NUM_SAMPLES/2.56) {
                            cs_fft_hp[idx].getYHair().setValue(ArrayMeasFFTVel.get((int) nChartCrosshair.getXHair().getValue() * idx)*25.4); }
                        chartFFT.getChart().getCartesianSystem().addCrosshair(cs_fft_hp[idx]);
                        updateTooltipText(cs_fft_hp[idx].getXHair().getTooltip(), cs_fft_hp[idx].getXHair().getValue() * hz_cpm_conv * SAMPLE_RATE / NUM_SAMPLES);
                        updateTooltipText(cs_fft_hp[idx].getYHair().getTooltip(), cs_fft_hp[idx].getYHair().getValue());
                    }
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            chartFFT.getChart().relayout();
                        }
                    }, 100);
                }
            }

            if (integration_type == 1 && unitsAmpInt == 0) {
                // Imperial velocity reads the list unscaled, as points() does.
                nChartCrosshair.getYHair().setValue(ArrayMeasFFTVel.get((int) nChartCrosshair.getXHair().getValue()));

                if (numberOfHarmonics > 1) {
                    for(int idx = 2; idx <= numberOfHarmonics; idx++) {
                        chartFFT.getChart().getCartesianSystem().removeCrosshair(cs_fft_hp[idx]);
                        cs_fft_hp[idx].getXHair().setValue(nChartCrosshair.getXHair().getValue() * idx);
                        if (nChartCrosshair.getXHair().getValue() * idx < NUM_SAMPLES/2.56) {
                            cs_fft_hp[idx].getYHair().setValue(ArrayMeasFFTVel.get((int) nChartCrosshair.getXHair().getValue() * idx)); }
                        chartFFT.getChart().getCartesianSystem().addCrosshair(cs_fft_hp[idx]);
                        updateTooltipText(cs_fft_hp[idx].getXHair().getTooltip(), cs_fft_hp[idx].getXHair().getValue() * hz_cpm_conv * SAMPLE_RATE / NUM_SAMPLES);
                        updateTooltipText(cs_fft_hp[idx].getYHair().getTooltip(), cs_fft_hp[idx].getYHair().getValue());
                    }
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            chartFFT.getChart().relayout();
                        }
                    }, 100);
                }
            }
        }
    }

    /**
     * On release it clamps the first crosshair and refreshes its tooltips once more; the harmonics
     * stay where DidMove put them.
     */
    @Override
    public void DidEndMoving(NChartCrosshair nChartCrosshair) {
        if (nChartCrosshair == cs_fft_hp[1]) {
            if (cs_fft_hp[1].getXHair().getValue() <= 0) {cs_fft_hp[1].getXHair().setValue(0);}
            if (cs_fft_hp[1].getXHair().getValue() >= NUM_SAMPLES/2.56) {cs_fft_hp[1].getXHair().setValue(NUM_SAMPLES/2.56);}
            updateTooltipText(nChartCrosshair.getXHair().getTooltip(), nChartCrosshair.getXHair().getValue() * hz_cpm_conv * SAMPLE_RATE / NUM_SAMPLES);
            updateTooltipText(nChartCrosshair.getYHair().getTooltip(), nChartCrosshair.getYHair().getValue());
            chartFFT.getChart().relayout();
        }
    }


    // Bluetooth functions

    public void connectToDevice(BluetoothDevice device) {
        // Keeps a single connection: a scan hit while mGatt is set is ignored. autoConnect false
        // asks for a direct connection, and the scan stops once the connection attempt starts.
        if (mGatt == null) {
            mGatt = device.connectGatt(getActivity(), false, gattCallback);
            scanLeDevice(false); // will stop after first device detection
        }
    }

    /**
     * Enables local notification delivery. For the data characteristic it also writes the enable
     * value to the client configuration descriptor, whose completion arrives in onDescriptorWrite.
     * Without a connection it only logs.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                              boolean enabled) {
        if (mBluetoothAdapter == null || mGatt == null) {
            Log.d("sens1233", "BLE not initialized = " + characteristic); return;
        }
        // Let us now enable notifications for this particular characteristic.
        mGatt.setCharacteristicNotification(characteristic,true);
        // This alone is not enough to enable notifications: the client configuration
        // descriptor of the data characteristic must also be written.
        if(kVibeDataUUIDString.equals(characteristic.getUuid())) {
            // The descriptor is taken from the data characteristic itself by the standard
            // configuration UUID.
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(kBluetoothGattDescriptor);
            Log.d("sens1233", "BLE descriptor = " + descriptor);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mGatt.writeDescriptor(descriptor);
        }
    }

    // Starts or stops the BLE scan
    private void scanLeDevice(final boolean enable) {
        // Starting posts a stop after SCAN_PERIOD milliseconds (1000000, about 16.7 minutes) and
        // sets mScanning; stopping clears it at once. Results go to mLeScanCallback.
        final BluetoothLeScanner bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (enable) {
            // Stops scanning after a pre-defined scan period.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScanning = false;
                    bluetoothLeScanner.stopScan(mLeScanCallback);
                }
            }, SCAN_PERIOD);

            // Set before the scan starts, so onResume does not start a second scan.
            mScanning = true;
            bluetoothLeScanner.startScan(mLeScanCallback);
        }else {
            mScanning = false;
            bluetoothLeScanner.stopScan(mLeScanCallback);
        }
    }

    // Device scan callback.
    private ScanCallback mLeScanCallback =
            new ScanCallback() {
                // Connects to the first advertiser listing kInfoServiceUUIDString; advertisements
                // with no service UUID list are skipped.
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    List<ParcelUuid> uuids = result.getScanRecord().getServiceUuids();
                    if (uuids != null) {
                        for (ParcelUuid serviceUuid : uuids) {
                            System.out.println("Service UUID: " + serviceUuid.getUuid());
                            if (serviceUuid.getUuid().equals(kInfoServiceUUIDString)) {
                                Log.d("sens1233", "Selected serviceUuid = " + uuids);
                                BluetoothDevice device = result.getDevice();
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
     * Reads ReadQueue entry idx, 0 for calibration and 1 for data, and returns true in every case.
     */
    public boolean readCharacteristicCall(int idx) {
        mGatt.readCharacteristic(ReadQueue.get(idx));
        return true;
    }

    /**
     * Writes a one-byte command to the shutdown characteristic of the system service. It returns
     * false, with a log, when the connection, service or characteristic is missing, and otherwise
     * whether the platform accepted the write.
     */
    public boolean writeCharacteristicShutDown() {
        if (mGatt == null) {Log.e("sens1233", "lost connection");return false;}
        BluetoothGattService Service = mGatt.getService(kSystemServicesUUIDSTring);
        if (Service == null) {Log.e("sens1233", "service not found!");return false;}
        BluetoothGattCharacteristic charac = Service.getCharacteristic(kSysShutDownUUIDString);
        if (charac == null) {Log.e("sens1233", "characteristic not found!");return false;}
        byte[] value = new byte[1]; value[0] = (byte) 0x15;
        charac.setValue(value);
        boolean status = mGatt.writeCharacteristic(charac);
        Log.e("sens1233", "Wrote: " + charac);
        return status;
    }

    /**
     * Same pattern as writeCharacteristicShutDown, aimed at the reset characteristic of the system
     * service.
     */
    public boolean writeCharacteristicFactoryReset() {
        if (mGatt == null) {Log.e("sens1233", "lost connection");return false;}
        BluetoothGattService Service = mGatt.getService(kSystemServicesUUIDSTring);
        if (Service == null) {Log.e("sens1233", "service not found!");return false;}
        BluetoothGattCharacteristic charac = Service.getCharacteristic(kConfigResetUUIDString);
        if (charac == null) {Log.e("sens1233", "characteristic not found!");return false;}
        byte[] value = new byte[1]; value[0] = (byte) 0x15;
        charac.setValue(value);
        boolean status = mGatt.writeCharacteristic(charac);
        Log.e("sens1233", "Wrote Reset: " + status);
        return status;
    }

    /**
     * Sets the axis characteristic; when this write succeeds, onCharacteristicWrite goes on to
     * writeCharacteristicConfigMode.
     */
    public boolean writeCharacteristicVibrationAxis() {
        if (mGatt == null) {Log.e("sens1233", "lost connection");return false;}
        BluetoothGattService Service = mGatt.getService(kVibrationServicesUUIDString);
        if (Service == null) {Log.e("sens1233", "service not found!");return false;}
        BluetoothGattCharacteristic charac = Service.getCharacteristic(kVibeAxisUUIDString);
        if (charac == null) {Log.e("sens1233", "characteristic axis not found!");return false;}
        byte[] value = new byte[1]; value[0] = (byte) 0x01;
        charac.setValue(value);
        boolean status = mGatt.writeCharacteristic(charac);
        Log.e("sens1233", "Wrote Number Axis: " + status);
        return status;
    }

    /**
     * Starts the capture chain; its success leads, in onCharacteristicWrite, to
     * writeCharacteristicVibrationNSamples.
     */
    public boolean writeCharacteristicConfigMode() {
        if (mGatt == null) {Log.e("sens1233", "lost connection");return false;}
        BluetoothGattService Service = mGatt.getService(kConfigServicesUUIDString);
        if (Service == null) {Log.e("sens1233", "service not found!");return false;}
        BluetoothGattCharacteristic charac = Service.getCharacteristic(kConfigModeUUIDString);
        if (charac == null) {Log.e("sens1233", "characteristic not found!");return false;}
        byte[] value = new byte[1]; value[0] = (byte) 0x01;
        charac.setValue(value);
        boolean status = mGatt.writeCharacteristic(charac);
        Log.e("sens1233", "Wrote Mode: " + status + "Mode: Manual");
        return status;
    }

    /**
     * Sends the low byte of samplingRateEq, the code for the chosen rate index. Its completion
     * leads to writeCharacteristicVibrationFlash.
     */
    public boolean writeCharacteristicVibrationSRate() {
        if (mGatt == null) {Log.e("sens1233", "lost connection");return false;}
        BluetoothGattService Service = mGatt.getService(kVibrationServicesUUIDString);
        if (Service == null) {Log.e("sens1233", "service not found!");return false;}
        BluetoothGattCharacteristic charac = Service.getCharacteristic(kVibeSampRateUUIDString);
        if (charac == null) {Log.e("sens1233", "characteristic not found!");return false;}
        byte[] value = new byte[1]; value[0] = (byte) (samplingRateEq & 0xFF);
        charac.setValue(value);
        boolean status = mGatt.writeCharacteristic(charac);
        Log.e("sens1233", "Wrote SamplingRate: " + status + "samplingRateEq: " + samplingRateEq);
        return status;
    }

    /**
     * Sends the low byte of numSamplesEq; its completion leads to
     * writeCharacteristicVibrationSRate.
     */
    public boolean writeCharacteristicVibrationNSamples() {
        if (mGatt == null) {Log.e("sens1233", "lost connection");return false;}
        BluetoothGattService Service = mGatt.getService(kVibrationServicesUUIDString);
        if (Service == null) {Log.e("sens1233", "service not found!");return false;}
        BluetoothGattCharacteristic charac = Service.getCharacteristic(kVibeNSamplesUUIDString);
        if (charac == null) {Log.e("sens1233", "characteristic not found!");return false;}
        byte[] value = new byte[1]; value[0] = (byte) (numSamplesEq & 0xFF);
        charac.setValue(value);
        boolean status = mGatt.writeCharacteristic(charac);
        Log.e("sens1233", "Wrote NumSamples: " + status + "numSamplesEq: " + numSamplesEq);
        return status;
    }

    /**
     * Writes the release characteristic of the config service. Its completion posts
     * executeBLEmeasurement, which starts data collection.
     */
    public boolean writeCharacteristicVibrationFlash() {
        if (mGatt == null) {Log.e("sens1233", "lost connection");return false;}
        BluetoothGattService Service = mGatt.getService(kConfigServicesUUIDString);
        if (Service == null) {Log.e("sens1233", "service not found!");return false;}
        BluetoothGattCharacteristic charac = Service.getCharacteristic(kConfigReleaseUUIDString);
        if (charac == null) {Log.e("sens1233", "characteristic not found!");return false;}
        byte[] value = new byte[1]; value[0] = (byte) 0x15;
        charac.setValue(value);
        boolean status = mGatt.writeCharacteristic(charac);
        Log.e("sens1233", "Wrote Flash: " + status);
        return status;
    }

    /**
     * Saves screenshots of both charts as PNG files named tmp_img_twf and tmp_img_fft in the app's
     * files directory, overwriting earlier ones, and returns true in every case.
     */
    public boolean takeImageFromScreen() {
        Bitmap bitmap1 = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        Bitmap plot_image = chartTWF.createScreenshot();

        Bitmap bitmap2 = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        Bitmap plot_image2 = chartFFT.createScreenshot();

        // Each file is written in its own try block, so a failure on the first does not stop the
        // second.
        try {
            String imageInstatanceTwf = getContext().getFilesDir().getPath() + "/tmp_img_twf";
            File file1 = new File(imageInstatanceTwf);
            FileOutputStream out = new FileOutputStream(file1);

            plot_image.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            String imageInstatanceFft = getContext().getFilesDir().getPath() + "/tmp_img_fft";
            File file2 = new File(imageInstatanceFft);
            FileOutputStream out = new FileOutputStream(file2);


            plot_image2.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Captures a view through its drawing cache, which is turned on only for the capture.
     */
    public Bitmap getScreenShot(View view) {
        View screenView = view;
        screenView.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(screenView.getDrawingCache());
        screenView.setDrawingCacheEnabled(false);
        return bitmap;
    }
}
