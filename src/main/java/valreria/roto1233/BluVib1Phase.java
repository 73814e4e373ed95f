/*
 * Finds a BLE vibration sensor, has it record a block of samples, and plots per-bin phase
 * (chartTWF) and an amplitude spectrum (chartFFT) with harmonic cursors. Connecting and reading
 * the calibration factor enable Go, whose chain of one-byte sensor writes, each sent from the last
 * write's callback, ends by enabling data notifications. Notified samples fill readBuffer up to
 * NUM_SAMPLES; saveResults then removes the offset, runs the FFT and replots. Both charts use this
 * class as data source, so tag_for_chart must name the chart before it updates. A saved CSV file
 * can replace the sensor as the source.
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
 * Keeps all measurement, unit and chart state in fields shared by the UI thread and the BLE
 * callbacks. BLE callbacks arrive off the main thread and hand view work and saveResults to
 * mHandler. The class also serves as the series, axis and crosshair callback for both charts.
 */
public class BluVib1Phase extends Fragment implements NChartSeriesDataSource, NChartValueAxisDataSource, NChartCrosshairDelegate {

    private OnFragmentInteractionListener mListener;

    /**
     * Milliseconds passed to postDelayed in scanLeDevice: 1,000,000 ms is about 16.7 minutes
     * before a started scan is stopped, unless a matching device stops it first.
     */
    private static final long SCAN_PERIOD = 1000000;

    //BLE_Servisces_UUID
    public static final UUID kInfoServiceUUIDString = UUID.fromString("1C930001-D459-11E7-9296-B8E856369374");
    /**
     * The info service UUID above is only matched against scan advertisements; the vibration,
     * config and system services below are looked up with getService once services are discovered.
     */
    public static final UUID kVibrationServicesUUIDString = UUID.fromString("1C930002-D459-11E7-9296-B8E856369374");
    public static final UUID kConfigServicesUUIDString = UUID.fromString("1C930003-D459-11E7-9296-B8E856369374");
    public static final UUID kSystemServicesUUIDSTring = UUID.fromString("1C930004-D459-11E7-9296-B8E856369374");
    //BLE_SHUTDOWN_UUID
    public static final UUID kSysShutDownUUIDString = UUID.fromString("1C930040-D459-11E7-9296-B8E856369374");
    //BLE_Vibration_UUID
    public static final UUID kVibeDataUUIDString = UUID.fromString("1C930020-D459-11E7-9296-B8E856369374");
    /**
     * Vibration service characteristics: data is read and notified, sample rate and sample count
     * take one-byte codes, the calibration factor is read once as a 16-bit value, and axis takes a
     * one-byte write.
     */
    public static final UUID kVibeSampRateUUIDString = UUID.fromString("1C930023-D459-11E7-9296-B8E856369374");
    public static final UUID kVibeNSamplesUUIDString = UUID.fromString("1C930024-D459-11E7-9296-B8E856369374");
    public static final UUID kVibeCalFactor2UUIDString = UUID.fromString("1C930029-D459-11E7-9296-B8E856369374");
    public static final UUID kVibeAxisUUIDString = UUID.fromString("1C93002B-D459-11E7-9296-B8E856369374");
    //BLE_Config_Service_UUID
    public static final UUID kConfigReleaseUUIDString = UUID.fromString("1C930030-D459-11E7-9296-B8E856369374");
    /**
     * writeCharacteristicFactoryReset looks up the reset characteristic under the system service,
     * while mode and release are looked up under the config service.
     */
    public static final UUID kConfigResetUUIDString = UUID.fromString("1C930041-D459-11E7-9296-B8E856369374");
    public static final UUID kConfigModeUUIDString = UUID.fromString("1C930031-D459-11E7-9296-B8E856369374");
    //Client Characteristic Configuration Descriptor UUID
    public static final UUID kBluetoothGattDescriptor = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    //Initializing LinearLayouts
    LinearLayout LinearLayoutTwf;
    LinearLayout LinearLayoutFft;

    //Initializing Buttons
    Button buttonConfig;
    Button buttonUnits;
    Button buttonSpectrum;
    Button buttonCursors;
    Button buttonReport;
    Button buttonData;
    Button buttonGo;

    //Initializing ArrayAdapter
    private ArrayAdapter<String> adapterObs;

    //Initializing Bluetooth
    BluetoothAdapter mBluetoothAdapter;
    /**
     * mCharacteristic is the vibration data characteristic and mCharacteristicCal the
     * calibration-factor one; both are set in onServicesDiscovered and stay null until then.
     */
    BluetoothGattCharacteristic mCharacteristicCal, mCharacteristic;
    /**
     * Set by connectToDevice and cleared by shutDownSensor or a disconnect; connectToDevice and
     * onResume treat null as permission to open a new link.
     */
    private BluetoothGatt mGatt;
    private Handler scanHandler;
    /**
     * True between startScan and stopScan; onResume checks it so a second scan is not started
     * while one is running.
     */
    private boolean mScanning;
    /**
     * Rebuilt at each service discovery in a fixed order, calibration then data, and indexed by
     * position in readCharacteristicCall.
     */
    private List<BluetoothGattCharacteristic> ReadQueue;

    /**
     * Created while onCreateView runs on the main thread, so runnables posted to it from BLE
     * callbacks touch views and charts on that thread.
     */
    private Handler mHandler;

    //Initializing SharedPreferences
    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    //Initializing RotoEngine
    RotoEngine rotoengine = new RotoEngine();

    //Initializing ProgressBars
    ProgressBar progressBar, progressBarMeasure;

    //Initializing ArrayLists
    ArrayList<Double> ArrayMeasFFT = new ArrayList<Double>();
    /**
     * Per-bin results of fftCalcRMS: ArrayMeasFFT holds magnitudes, ArrayMeasFFTVel the velocity
     * values derived from them, and ArrayMeasFFTPhase the phase in degrees from 0 to 360; each
     * ends with one entry per FFT bin, N in all.
     */
    ArrayList<Double> ArrayMeasFFTVel = new ArrayList<Double>();
    ArrayList<Double> ArrayMeasFFTPhase = new ArrayList<Double>();
    /**
     * readBuffer receives scaled samples from notifications or the CSV file; readBufferCorrected
     * receives the same samples with their mean removed.
     */
    ArrayList<Double> readBuffer = new ArrayList<Double>();
    ArrayList<Double> readBufferCorrected = new ArrayList<Double>();
    double fftMag[];
    /**
     * fftRe and fftIm are sized N in calcOverallRMSfromRawData and carry the transform input into
     * fftCalcRMS.
     */
    double fftRe[];
    double fftIm[];
    /**
     * Reallocated with six slots each time points() serves the spectrum; slot 0 holds the spectrum
     * peak in plotted units and is the slot read elsewhere.
     */
    double maxFFTAmplitude[];


    //Parameters intializations
    int SAMPLE_RATE = 25600; //defaut value;
    /**
     * Block size and rate used by every FFT, axis, tick and cursor calculation; the defaults give
     * a bin spacing of 25600 / 16384 = 1.5625 Hz.
     */
    int NUM_SAMPLES = 16384;  //defaut value;
    /**
     * Set from the sensor's 16-bit value in onCharacteristicRead and used as the divisor when
     * scaling samples; it stays 0.0 until that read completes.
     */
    double calibrationFactor = 0.0;

    //Flags and Integers
    int tag_for_chart = 0;
    /**
     * Menu choices kept as small indices and stored in SharedPreferences: unitsFreqInt 0 Hz, 1
     * RPM, 2 Orders; integration_type 0 acceleration, 1 velocity; unitsAmpInt 0 imperial, 1
     * metric; cursor_type 1 shows harmonic cursors; unitsPkRmsInt 0 RMS, 1 peak.
     */
    int unitsFreqInt = 0;
    int integration_type = 0;
    int unitsAmpInt = 0;
    int cursor_type = 0;
    int unitsPkRmsInt = 0;
    /**
     * Indices of the chosen rate and sample-count menu entries, where index 0 means 25600 for the
     * rate and 1024 for the count; RotoEngine turns them into the values used here and the byte
     * codes sent to the sensor.
     */
    int requestedSamplingRate;
    int requestedSamples;
    /**
     * Frequency in Hz below which fftCalcRMS zeroes every list; with 1.5625 Hz bins, (int)(5 /
     * 1.5625) = 3, so bins 0 to 2 are cleared.
     */
    int highpass_cutoff = 5;
    /**
     * rs_hz_value is 60.0 and hz_cpm_conv the multiplier from Hz to the chosen unit: 1.0 for Hz,
     * 60 for RPM, 1/60 for orders. Example: 100 Hz shows as 6000 RPM or 1.667 orders.
     */
    double rs_hz_value = 60.0;
    double hz_cpm_conv = rs_hz_value;
    double maxPlotAmplitude = 0;
    /**
     * Decimal places for X tick labels; bin 100 at 1.5625 Hz is labelled 156.25.
     */
    int decPlacesAcc = 2;
    double Resolution;
    /**
     * Frequency and bin index of the spectrum peak, found while points() builds the spectrum and
     * used by the cursors to place the fundamental.
     */
    double higherPeakFreq = 0;
    int higherBinFreq = 0;

    /**
     * Set once a block has been processed; the menus then replot at once, and Config no longer
     * overwrites the rate and size the shown data was computed with.
     */
    boolean isMeasured = false;
    /**
     * counterData counts every sample notified since executeBLEmeasurement reset it; numSamplesEq
     * and samplingRateEq are the one-byte codes written to the sensor.
     */
    int counterData = 0;
    int numSamplesEq = 6; //default value
    int samplingRateEq = 1;
    /**
     * 1 makes saveResults start the next measurement as soon as one finishes; 0 stops after a
     * single block.
     */
    int live_mode = 0;
    /**
     * Number of harmonic cursors shown, kept between 1 and 6 by the Cursors menu to fit slots 1 to
     * 6 of cs_fft_hp.
     */
    int numberOfHarmonics = 1;

    /**
     * False while a report or data screen replaces this one, so shutDownSensor leaves the BLE link
     * open; onCreateView sets it back to true.
     */
    boolean isReturnFromStack = true;

    /**
     * cs_fft_hp leaves slot 0 empty, so slot h holds the crosshair of harmonic h.
     */
    NChartCrosshair cs_fft_hp[], cs_twf_rs[];

    private boolean zoomOut = false;

    //Interaction
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String title);
    }

    //Fragment Layout
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Builds the view, restores every stored preference, starts scanning if Bluetooth is on,
        // creates both empty charts and wires the six menu buttons and Go. Go stays disabled and
        // the loading spinner visible until onCharacteristicRead receives the calibration factor.
        View view = inflater.inflate(R.layout.fragment_bluvib1phase, container, false);

        //Handler
        mHandler = new Handler();

        //Title Bar main activity
        if (mListener != null) {
            mListener.onFragmentInteraction("Amplitude & Phase / BluVib P-V-T");
        }

        //Acquiring SharedPreferences
        prefs = this.getActivity().getSharedPreferences("AppDefaults", Context.MODE_PRIVATE);
        editor = prefs.edit();

        // The frequency multiplier is derived here exactly as the Units menu derives it: RPM keeps
        // 60, Hz becomes 1.0, Orders 1/60.
        unitsFreqInt = prefs.getInt("unitsFrequency", 0);
        hz_cpm_conv = rs_hz_value;
        if(unitsFreqInt == 0){
            hz_cpm_conv = 1.0;
        }

        if(unitsFreqInt == 2){
            hz_cpm_conv = 1/rs_hz_value;
        }

        unitsAmpInt = prefs.getInt("unitsAmplitude", 0);
        unitsPkRmsInt = prefs.getInt("unitsPkRms", 0);
        integration_type = prefs.getInt("defIntegrationType", 0);
        requestedSamplingRate = prefs.getInt("defSamplingRate", 0);
        requestedSamples = prefs.getInt("defNumberOfSamples", 0);
        cursor_type = prefs.getInt("defCursorType", 0);
        numberOfHarmonics = prefs.getInt("defNumberOfHarmonics", 1);

        //Setting ProgressBars
        progressBar = (ProgressBar)view.findViewById(R.id.loading_spinner);
        progressBarMeasure = (ProgressBar)view.findViewById(R.id.measure_spinner);

        //Setting and initializing Buttons
        buttonGo = (Button) view.findViewById(R.id.buttonGo);
        buttonConfig = (Button) view.findViewById(R.id.buttonConfig);
        buttonUnits = (Button) view.findViewById(R.id.buttonUnits);
        buttonSpectrum = (Button) view.findViewById(R.id.buttonSpectrum);
        buttonCursors = (Button) view.findViewById(R.id.buttonCursors);
        buttonReport = (Button) view.findViewById(R.id.buttonReport);
        buttonData = (Button) view.findViewById(R.id.buttonData);

        //Setting and initializing LinearLayouts
        LinearLayoutTwf = (LinearLayout) view.findViewById(R.id.linearLayoutTWF);
        LinearLayoutFft = (LinearLayout) view.findViewById(R.id.linearLayoutFFT);

        //Setting BLE parameters
        BluetoothManager bluetoothManager = (BluetoothManager)getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // With Bluetooth off no scan starts here; onResume starts one later, but only if Bluetooth
        // has been turned on by then.
        if (mBluetoothAdapter.isEnabled()) scanLeDevice(true);
        else Toast.makeText(getActivity(), "Turn Bluetooth ON in your device", Toast.LENGTH_LONG).show();

        //Intended ProgressBar settings
        progressBar.setVisibility(View.VISIBLE);
        progressBarMeasure.setVisibility(View.GONE);
        buttonGo.setEnabled(false);
        buttonGo.setEnabled(false);

        //Stack Flag
        isReturnFromStack = true;

        //Intended Charts settings
        buildTWF();
        buildFFT();

        /////////////////// Config Button (Sampling Rate and Number of Samples)
        //Setting buttonConfig to open configuration menu
        buttonConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Creating the PopupMenu
                PopupMenu popup = new PopupMenu(getContext(), buttonConfig);
                //Inflating the Popup using signal_menu.xml
                popup.getMenuInflater().inflate(R.menu.signal_menu, popup.getMenu());
                //registering popup with OnMenuItemClickListener
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    // One tap matches at most one title, but both preferences are written and both
                    // values recomputed on every tap, so a sample-count tap also stores the
                    // current rate index again.
                    public boolean onMenuItemClick(MenuItem item) {

                        //Sampling Rate Cases
                        if(item.getTitle().equals("25600"))
                            requestedSamplingRate = 0;
                        if(item.getTitle().equals("12800"))
                            requestedSamplingRate = 1;
                        if(item.getTitle().equals("5120"))
                            requestedSamplingRate = 2;
                        if(item.getTitle().equals("2560"))
                            requestedSamplingRate = 3;
                        if(item.getTitle().equals("1280"))
                            requestedSamplingRate = 4;
                        if(item.getTitle().equals("512"))
                            requestedSamplingRate = 5;

                        editor.putInt("defSamplingRate", requestedSamplingRate);
                        editor.commit();

                        // While a result is on screen SAMPLE_RATE is left alone, so axes and
                        // cursors keep matching the data; Go recomputes it before measuring.
                        if (!isMeasured) { SAMPLE_RATE = rotoengine.bv_pvt_calc_samp_rate(requestedSamplingRate); }
                        samplingRateEq = rotoengine.bv_pvt_calc_samp_rate_byte(requestedSamplingRate);

                        //Number of Samples Cases
                        if(item.getTitle().equals("1024"))
                            requestedSamples = 0;
                        if(item.getTitle().equals("2048"))
                            requestedSamples = 1;
                        if(item.getTitle().equals("4096"))
                            requestedSamples = 2;
                        if(item.getTitle().equals("8192"))
                            requestedSamples = 3;
                        if(item.getTitle().equals("16384"))
                            requestedSamples = 4;

                        editor.putInt("defNumberOfSamples", requestedSamples);
                        editor.commit();

                        if (!isMeasured) { NUM_SAMPLES = rotoengine.bv_pvt_calc_num_samples(requestedSamples); }
                        numSamplesEq = rotoengine.bv_pvt_calc_num_samples_byte(requestedSamples);

                        // The measurement mode is not written to preferences, so a new fragment
                        // starts in single mode.
                        if(item.getTitle().equals("Single Measurement"))
                            live_mode = 0;

                        if(item.getTitle().equals("Continuous"))
                            live_mode = 1;


                        return true;
                    }
                });
                //Showing the popup
                popup.show();
            }
        });


        /////////////////// Units Button (Frequency, Amplitude, Peak/RMS)
        buttonUnits.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Creating the PopupMenu
                PopupMenu popup = new PopupMenu(getContext(), buttonUnits);
                //Inflating the Popup using units_menu.xml
                popup.getMenuInflater().inflate(R.menu.units_menu, popup.getMenu());
                //registering popup with OnMenuItemClickListener
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {

                        //Frequency Units Cases Set 1
                        if(item.getTitle().equals("Hz"))
                            unitsFreqInt = 0;
                        if(item.getTitle().equals("RPM"))
                            unitsFreqInt = 1;
                        if(item.getTitle().equals("Orders"))
                            unitsFreqInt = 2;

                        // scaling factor for the frequency axis units
                        hz_cpm_conv = rs_hz_value;
                        if(unitsFreqInt == 0){
                            hz_cpm_conv = 1.0;
                        }

                        if(unitsFreqInt == 2){
                            hz_cpm_conv = 1/rs_hz_value;
                        }

                        editor.putInt("unitsFrequency", unitsFreqInt);
                        editor.commit();

                        //Amplitude Units Cases Set 2
                        if(item.getTitle().equals("Imperial"))
                            unitsAmpInt = 0;
                        if(item.getTitle().equals("Metric"))
                            unitsAmpInt = 1;

                        editor.putInt("unitsAmplitude", unitsAmpInt);
                        editor.commit();

                        //Peak/RMS Units Cases Set 3
                        if(item.getTitle().equals("RMS"))
                            unitsPkRmsInt = 0;
                        if(item.getTitle().equals("Peak"))
                            unitsPkRmsInt = 1;

                        editor.putInt("unitsPkRms", unitsPkRmsInt);
                        editor.commit();

                        // With data present, the spectrum chart view is replaced by a freshly
                        // built one and replotted so its labels, scale and cursors follow the new
                        // units; the phase chart is left as it is.
                        if(isMeasured){
                            LinearLayoutFft.removeView(chartFFT);
                            buildFFT();
                            plotFFT();
                        }

                        return true;
                    }
                });
                //Showing the popup
                popup.show();
            }
        });


        /////////////////// Spectrum Button (Acceleration, Velocity)
        buttonSpectrum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Creating the PopupMenu
                PopupMenu popup = new PopupMenu(getContext(), buttonSpectrum);
                //Inflating the Popup using spectrum_menu.xml
                popup.getMenuInflater().inflate(R.menu.spectrum_menu, popup.getMenu());
                //registering popup with OnMenuItemClickListener
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {

                        //Integration type
                        if(item.getTitle().equals("Acceleration"))
                            integration_type = 0;
                        if(item.getTitle().equals("Velocity"))
                            integration_type = 1;

                        editor.putInt("defIntegrationType", integration_type);
                        editor.commit();
                        // Switching between acceleration and velocity changes which per-bin list
                        // points() reads, so the spectrum is rebuilt and replotted the same way.
                        if(isMeasured){
                            LinearLayoutFft.removeView(chartFFT);
                            buildFFT();
                            plotFFT();
                        }

                        return true;
                    }
                });
                //Showing the popup
                popup.show();
            }
        });


        /////////////////// Cursors Button (Harmonic Cursor)
        buttonCursors.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Creating the PopupMenu
                PopupMenu popup = new PopupMenu(getContext(), buttonCursors);
                //Inflating the Popup using cursors_menu.xml
                popup.getMenuInflater().inflate(R.menu.cursors_menu, popup.getMenu());
                //registering popup with OnMenuItemClickListener
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {

                        //Harmonic cursor set 1
                        if(item.getTitle().equals("Harmonic Cursor")) {
                            if (cursor_type == 0){
                                cursor_type = 1;
                                Log.d("sens1233","cursor_type = " + cursor_type);
                                spectrum_cursor_mobile();
                            }
                            else{
                                cursor_type = 0;
                                chartFFT.getChart().getCartesianSystem().removeAllCrosshairs();
                            }
                        }

                        //Adding number of harmonic cursors
                        if(item.getTitle().equals("Add")) {
                            // The limits match the crosshair array, so only harmonics 1 to 6 can
                            // be shown.
                            if (numberOfHarmonics < 6) {
                                numberOfHarmonics++;
                                editor.putInt("defNumberOfHarmonics", numberOfHarmonics);
                                editor.commit();
                                spectrum_cursor_mobile();
                            }
                        }

                        //Removing number of harmonic cursors
                        if(item.getTitle().equals("Remove")) {
                            if (numberOfHarmonics > 1) {
                                numberOfHarmonics--;
                                editor.putInt("defNumberOfHarmonics", numberOfHarmonics);
                                editor.commit();
                                spectrum_cursor_mobile();
                            }
                        }
                        // Both values are stored again after every choice, including when Add or
                        // Remove hit their limit.
                        editor.putInt("defCursorType", cursor_type);
                        editor.putInt("defNumberOfHarmonics", numberOfHarmonics);
                        editor.commit();
                        if(isMeasured) {
                            chartFFT.getChart().relayout();
                        }
                        return true;
                    }
                });
                //Showing the popup
                popup.show();
            }
        });


        /////////////////// Report Button (PDF Report)
        buttonReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Creating the PopupMenu
                PopupMenu popup = new PopupMenu(getContext(), buttonReport);
                //Inflating the Popup using report_menu.xml
                popup.getMenuInflater().inflate(R.menu.report_menu, popup.getMenu());
                //registering popup with OnMenuItemClickListener
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {

                        //Report case set 1
                        if(item.getTitle().equals("PDF Report")) {

                            // Both charts are saved as PNG files first; the report screen goes on
                            // the back stack so Back returns here, and isReturnFromStack keeps the
                            // BLE link alive meanwhile.
                            if(takeImageFromScreen()) {
                                isReturnFromStack = false;
                                Fragment mFragment = new ReportView();
                                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                                ft.replace(R.id.mainFrame, mFragment);
                                ft.addToBackStack("bv1Fragment");
                                ft.commit();
                            }
                        }
                        return true;
                    }
                });
                //Showing the popup
                popup.show();
            }
        });


        /////////////////// Data Button (Load, Save)
        buttonData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Creating the PopupMenu
                PopupMenu popup = new PopupMenu(getContext(), buttonData);
                //Inflating the Popup using data_menu.xml
                popup.getMenuInflater().inflate(R.menu.data_menu, popup.getMenu());
                //registering popup with OnMenuItemClickListener
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {

                        //Data load case set 1
                        if(item.getTitle().equals("Load Data")) {

                            // DataLoad and DataSave replace this screen on the back stack; the
                            // defLoadFromFile preference, checked in onResume, decides whether a
                            // chosen file is loaded on return.
                            isReturnFromStack = false;
                            DataLoad mFragment = new DataLoad();
                            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                            ft.replace(R.id.mainFrame, mFragment);
                            ft.addToBackStack("bv1Fragment");
                            ft.commit();
                        }

                        //Data save case set 2
                        if(item.getTitle().equals("Save Data")){

                            isReturnFromStack = false;
                            DataSave mFragment = new DataSave();
                            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                            ft.replace(R.id.mainFrame, mFragment);
                            ft.addToBackStack("bv1Fragment");
                            ft.commit();
                        }
                        return true;
                    }
                });
                //Showing the popup
                popup.show();
            }
        });


        /////////////////// Go Button to launch measurement
        //Button Go, run the vibration data transmission, after Start Measurement (Go) button is pressed.
        buttonGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Intended Button Settings
                progressBarMeasure.setVisibility(View.VISIBLE);
                buttonGo.setEnabled(false);

                //resetting the load-from-file flag, data comes from bluetooth
                editor.putInt("defLoadFromFile", 0);
                editor.commit();

                //executing bluetooth function
                NUM_SAMPLES = rotoengine.bv_pvt_calc_num_samples(requestedSamples);
                numSamplesEq = rotoengine.bv_pvt_calc_num_samples_byte(requestedSamples);
                SAMPLE_RATE = rotoengine.bv_pvt_calc_samp_rate(requestedSamplingRate);
                samplingRateEq = rotoengine.bv_pvt_calc_samp_rate_byte(requestedSamplingRate);
                writeCharacteristicConfigMode();

            }
        });

        return view;
    }

    /**
     * Either loads the file picked on the data screen or, when a block is already held, recomputes
     * and replots it into the charts that onCreateView rebuilt empty. In continuous mode that
     * replot also starts a new measurement.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (prefs.getInt("defLoadFromFile", 0) == 1) {
            loadFromFile();
            // saveResults has just enabled Go; it is disabled again after a file load.
            buttonGo.setEnabled(false);
            editor.putInt("defLoadFromFile", 0);
            editor.commit();
        }
        else {
            if(isMeasured) {
                try {
                    saveResults();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

        // A connection closed in onPause is opened again by a new scan.
        if (mGatt == null && !mScanning && mBluetoothAdapter.isEnabled()) {
            progressBar.setVisibility(View.VISIBLE);
            buttonGo.setEnabled(false);
            scanLeDevice(true);
        }
    }

    /**
     * Reads the CSV named by defFileNameToLoad from the app's Data folder: a header row, then one
     * row per sample with time in column 0 and value in column 1. NUM_SAMPLES becomes the row
     * count minus one and the rate is derived from the last timestamp.
     */
    public void loadFromFile(){

        // Buffers are cleared first, so a missing folder or file leaves them empty and the method
        // returns before processing.
        readBuffer.clear();
        readBufferCorrected.clear();

        String fileName = prefs.getString("defFileNameToLoad","");

        // Retrieve .csv folder
        String dirStr = this.getContext().getFilesDir().getPath() + "/Data/";

        File dir = new File(dirStr);

        if(dir.exists()){

            File selectedFileName = new File(dir,fileName);

            if(selectedFileName.exists()){

                CSVReader csvReader = new CSVReader(getContext());
                // csv stays null if the stream cannot be opened; the size check below then skips
                // parsing.
                List csv = null;
                try {
                    csv = csvReader.read(new FileInputStream(selectedFileName));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                //Parse list into local variables
                if(csv != null && csv.size() > 0 ) {

                    //First row is the header
                    NUM_SAMPLES = csv.size() - 1;

                    // The last row's time column is parsed from text; a non-numeric value makes
                    // Double.valueOf throw NumberFormatException here.
                    double duration = Double.valueOf(((String[]) csv.get(csv.size() - 1))[0]);
                    // The last timestamp is (samples - 1) / rate, so the rate is (samples - 1) over
                    // it, rounded. Example: 16384 samples ending at 0.63996 s give 25600.
                    SAMPLE_RATE = (int) Math.round((csv.size() - 2) / duration);


                    //Saving into local variables
                    for (int i = 1; i < csv.size(); i++) {
                        final String[] row = (String[]) csv.get(i);
                        readBuffer.add(Double.valueOf(row[1]));

                    }
                }

            }

        }

        // Nothing was read (no row picked, or the file is gone), so there is nothing to process.
        if (readBuffer.isEmpty()) return;
        try {
            // isMeasured is set before processing so the menus treat the loaded block as a result.
            isMeasured = true;
            saveResults();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }


    }

    /**
     * Disconnects, closes and clears the GATT link, unless this screen was replaced by one of its
     * own sub-screens, in which case the link is kept for the return.
     */
    public void shutDownSensor() {

        if(isReturnFromStack) {
            //Closing connection
            if (mGatt != null) {
                mGatt.disconnect();
                mGatt.close();
                mGatt = null;
            }
        }
    }

    /**
     * Runs each time the fragment leaves the foreground; with isReturnFromStack true the link is
     * closed here and onResume scans for it again.
     */
    @Override
    public void onPause() {
        super.onPause();

        shutDownSensor();
    }

    /**
     * Runs on the main thread once the sensor confirms the release write. It resets the sample
     * counter and both buffers so each block starts empty, and enabling notifications triggers the
     * descriptor write whose callback reads the data characteristic.
     */
    public void executeBLEmeasurement(){
        counterData = 0;
        NUM_SAMPLES = rotoengine.bv_pvt_calc_num_samples(requestedSamples);
        SAMPLE_RATE = rotoengine.bv_pvt_calc_samp_rate(requestedSamplingRate);
        readBuffer.clear();
        readBufferCorrected.clear();
        setCharacteristicNotification(mCharacteristic, true);
    }

    /**
     * The host activity must implement OnFragmentInteractionListener; any other host fails at
     * attach with a RuntimeException, before onCreateView sets the title through it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Dropping the reference keeps a detached fragment from holding its old activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Needs at least NUM_SAMPLES values in readBuffer. It removes the mean, stores the corrected
     * block, saves it as CSV, takes the overall RMS and passes the scaled samples to fftCalcRMS,
     * which also replots both charts. Example: samples 1, 3, 5, 7 have mean 4, become -3, -1, 1,
     * 3, and give RMS sqrt(20 / 4) = 2.236.
     */
    public double calcOverallRMSfromRawData(){

        double acum = 0, offSetAcum = 0;
        double offSet;
        double tempFFTval;

        // The N real samples go to the real part of N complex values; the imaginary part stays
        // zero. Example: 16384 samples give two arrays of 16384.
        fftRe = new double[NUM_SAMPLES];
        fftIm = new double[NUM_SAMPLES];

        for(int i=0; i < NUM_SAMPLES; i++){

            // First pass: the block's mean, removed below as the DC offset.
            offSetAcum = offSetAcum + readBuffer.get(i).doubleValue();

        }

        offSet = offSetAcum / NUM_SAMPLES;

        for(int i=0; i < NUM_SAMPLES; i++){

            // Appends rather than overwrites; executeBLEmeasurement and loadFromFile clear the
            // list before a new block.
            readBufferCorrected.add(readBuffer.get(i) - offSet);

        }

        maxPlotAmplitude = 0;

        for(int i=0; i< NUM_SAMPLES; i++){

            if(readBufferCorrected.get(i) > maxPlotAmplitude){
                maxPlotAmplitude = Math.abs(readBufferCorrected.get(i));
            }

            acum = acum + readBufferCorrected.get(i)*readBufferCorrected.get(i);

            // Each sample is scaled by 1.4142/N before the FFT, so a bin holds the RMS of its sine.
            // For N = 16384 that means dividing by about 11585.
            tempFFTval = (readBufferCorrected.get(i).doubleValue()) / (NUM_SAMPLES/1.4142);

            // every sample goes to the real part
            fftRe[i] = tempFFTval;
        }

        //saving and loading data according to sampling rate and number of samples
        rotoengine.saveCsv(this.getContext(),NUM_SAMPLES,SAMPLE_RATE,readBufferCorrected);

        double overallRms = Math.sqrt(acum / NUM_SAMPLES);

        // Processing runs synchronously on the calling thread, so the measuring spinner is hidden
        // before the FFT and plotting start.
        progressBarMeasure.setVisibility(View.GONE);

        fftCalcRMS(fftRe,fftIm);

        return overallRms;

    }

    /**
     * Transforms re and im with FFT, fills the three per-bin lists, zeroes the bins below
     * highpass_cutoff and replots the spectrum, then the phase chart. The result is the square
     * root of the summed squared magnitudes over all N bins, taken before the low bins are zeroed.
     */
    public double fftCalcRMS(double[] accRawDataRe,double[] accRawDataIm) {

        double[] re = accRawDataRe;
        double[] im = accRawDataIm;
        double fftMagAcum = 0;
        double FFTrms;
        int startFreq;

        // Bin spacing in Hz. Example: 25600 / 16384 = 1.5625 Hz, while rate 512 with 1024 samples
        // gives 0.5 Hz.
        Resolution = (double) (1.0 * SAMPLE_RATE * 1) / NUM_SAMPLES;


        ArrayMeasFFT.clear();
        ArrayMeasFFTVel.clear();
        ArrayMeasFFTPhase.clear();

        // Index 0 is filled before the loop because the velocity formula divides by the bin
        // frequency, which is zero at bin 0.
        ArrayMeasFFTVel.add(0,0.0);

        // real and imaginary parts must have the same length
        if (re.length != im.length) {
            // Returns before clearing charts or plotting; calcOverallRMSfromRawData sizes both
            // arrays N, so it never takes this path.
            return 0;
        }

        // do FFT on real and imaginary channels
        FFT fft = new FFT(re.length);
        // The transformed values are read back from re and im after this call.
        fft.fft(re, im);

        // First bin kept; every bin below it is zeroed after the loop. Example: 5 Hz at 0.5 Hz
        // spacing gives 10.
        startFreq = (int) (highpass_cutoff / Resolution);

        for (int i = 0; i < re.length; i++) {

            fftMagAcum = fftMagAcum + (re[i] * re[i]) + (im[i] * im[i]);

            ArrayMeasFFT.add(i,Math.sqrt(re[i] * re[i] + im[i] * im[i]));

            // After conversion atan2 yields -180 to 180 degrees; adding 180 maps it to 0 to 360,
            // the range the phase chart's Y axis uses.
            ArrayMeasFFTPhase.add(i,(Math.atan2(im[i], re[i])* 180 / Math.PI + 180));

            if(i>0) {
                // Velocity for bin i is the magnitude times 43.43 × 1.4142 = 61.42, divided by the
                // bin frequency. Example: magnitude 0.5 at bin 64 with 1.5625 Hz spacing, that is
                // 100 Hz, gives 0.5 × 61.42 / 100 = 0.307.
                ArrayMeasFFTVel.add(i, (ArrayMeasFFT.get(i) * 43.43 * 1.4142) / (i * Resolution));
            }
        }

        // Zeroing all three lists below the cutoff keeps the low bins out of the plot, the peak
        // search in points() and the cursor values.
        for (int i = 0; i < startFreq; i++) {

            ArrayMeasFFT.set(i,0.0);
            ArrayMeasFFTVel.set(i,0.0);
            ArrayMeasFFTPhase.set(i,0.0);

        }


        FFTrms = Math.sqrt(fftMagAcum);

        Log.d("ms3933","OverallFFTrms = " + FFTrms);


        // The spectrum is plotted first, so tag_for_chart ends at 0 once both calls return.
        plotFFT();
        plotTWF();

        return FFTrms;
    }

    /**
     * Marks a result as present, processes readBuffer and replots, then enables Go; in continuous
     * mode Go stays disabled and the next measurement's write chain starts at once.
     */
    public void saveResults() throws JSONException, FileNotFoundException {

        isMeasured = true;
        calcOverallRMSfromRawData();
        buttonGo.setEnabled(true);

        if(live_mode == 1){
            buttonGo.setEnabled(false);
            writeCharacteristicConfigMode();
        }

    }

    //.................. C H A R T I N G ...................//
    //AREA DRAWINGS
    NChartTextureView  chartTWF, chartFFT;

    //Time Domain Waveform
    public void buildTWF(){
        // Creates the phase chart: one blue line series fed by points(), exact axis limits from
        // min() and max() instead of rounded ones, directional zoom and no Y padding. Its axes get
        // this class as data source only in plotTWF.
        chartTWF = new NChartTextureView(getContext());

        //Loading Chart License
        chartTWF.getChart().setLicenseKey(rotoengine.chartLicense());

        chartTWF.getChart().getCartesianSystem().setMargin(new NChartMargin(10.0f,10.0f,10.0f,10.0f));
        chartTWF.getChart().setShouldAntialias(true);

        NChartLineSeries series = new NChartLineSeries();
        series.setBrush(new NChartSolidColorBrush(Color.BLUE));
        series.setLineThickness(1.0f);
        series.setDataSource(this);

        chartTWF.getChart().addSeries(series);

        //Labels
        chartTWF.getChart().getCartesianSystem().getXAxis().setShouldBeautifyMinAndMax(false);
        chartTWF.getChart().getCartesianSystem().getYAxis().setShouldBeautifyMinAndMax(false);
        chartTWF.getChart().getCartesianSystem().getYAxis().setHasOffset(false);   //removes padded space around chart plot

        chartTWF.getChart().setZoomMode(NChartZoomMode.Directional);
        chartTWF.getChart().setUserInteractionMode(34);


        LinearLayoutTwf.addView(chartTWF);

    }

    //Frequency Domain Waveform
    public void buildFFT(){
        // Builds the spectrum chart the same way; the Units and Spectrum menus call it again to
        // replace chartFFT, so the old view must be removed from LinearLayoutFft first.
        chartFFT = new NChartTextureView(getContext());

        //Loading Chart License
        chartFFT.getChart().setLicenseKey(rotoengine.chartLicense());

        chartFFT.getChart().getCartesianSystem().setMargin(new NChartMargin(10.0f,10.0f,10.0f,10.0f));
        chartFFT.getChart().setShouldAntialias(true);

        NChartLineSeries series = new NChartLineSeries();
        series.setBrush(new NChartSolidColorBrush(Color.BLUE));
        series.setLineThickness(1.0f);
        series.setDataSource(this);

        chartFFT.getChart().addSeries(series);

        //Labels
        chartFFT.getChart().getCartesianSystem().getXAxis().setShouldBeautifyMinAndMax(false);
        chartFFT.getChart().getCartesianSystem().getYAxis().setShouldBeautifyMinAndMax(false);
        chartFFT.getChart().getCartesianSystem().getYAxis().setHasOffset(false);   //removes padded space around chart plot

        chartFFT.getChart().setZoomMode(NChartZoomMode.Directional);
        chartFFT.getChart().setUserInteractionMode(34);

        LinearLayoutFft.addView(chartFFT);


    }

    //.................. N C H A R T ...................//

    //LINE SERIES DATA
    @Override
    public NChartPoint[] points(NChartSeries series) {

        // Returns the points for the chart named by tag_for_chart. For the spectrum it also
        // rebuilds maxFFTAmplitude, which max() and the cursors read afterwards.
        double pk_rms_conv = 1.0;
        // Peak values are RMS values times 1.4142; a 0.2 RMS bin plots as 0.283 in peak mode.
        if(unitsPkRmsInt == 1){
            pk_rms_conv = 1.4142;
        }

        // A fresh array on each spectrum pass restarts the peak search from zero.
        if(tag_for_chart == 1) maxFFTAmplitude = new double[6];

        // For the phase chart the array has N slots, of which the first N / 2.56 are filled: 6400
        // for 16384 samples, 400 for 1024.
        NChartPoint[] result = new NChartPoint[NUM_SAMPLES];

        if (tag_for_chart == 0) {
            // Phase points use the bin index as X; ticks() turns the indices into frequency
            // labels.
            for (int i = 0; i < (NUM_SAMPLES/2.56) ; i++) {
                result[i] = new NChartPoint(NChartPointState.PointStateAlignedToXWithXY(i,ArrayMeasFFTPhase.get(i)), series);
            }
        }

        if(tag_for_chart == 1){

            // The spectrum array is exactly (int)(N / 2.56) long. The peak is searched on values
            // before peak conversion and converted once after the loop.
            result = new NChartPoint[(int)(NUM_SAMPLES/2.56)];
            maxFFTAmplitude[0] = 0;
            for (int i = 0; i < (NUM_SAMPLES/2.56); i++) {
                if(integration_type == 0){
                    result[i] = new NChartPoint(NChartPointState.PointStateAlignedToXWithXY(i,ArrayMeasFFT.get(i)*pk_rms_conv), series);
                    if(ArrayMeasFFT.get(i) > maxFFTAmplitude[0]){
                        maxFFTAmplitude[0] = ArrayMeasFFT.get(i);
                        // Example: a peak at bin 64 with rate 25600 and 16384 samples gives 64 ×
                        // 1.5625 = 100 Hz, stored as 6000 when RPM is chosen.
                        higherPeakFreq = (i * hz_cpm_conv*SAMPLE_RATE / NUM_SAMPLES);
                        higherBinFreq = i;
                    }

                }
                if(integration_type == 1) {
                    if(unitsAmpInt == 0){
                        result[i] = new NChartPoint(NChartPointState.PointStateAlignedToXWithXY(i, ArrayMeasFFTVel.get(i)*pk_rms_conv), series);
                        if(ArrayMeasFFTVel.get(i)> maxFFTAmplitude[0]){
                            maxFFTAmplitude[0] = ArrayMeasFFTVel.get(i);
                            higherPeakFreq = (i * hz_cpm_conv*SAMPLE_RATE / NUM_SAMPLES);
                            higherBinFreq = i;
                        }
                    }
                    if(unitsAmpInt == 1){

                        // Metric velocity is the stored imperial value times 25.4.
                        result[i] = new NChartPoint(NChartPointState.PointStateAlignedToXWithXY(i, (ArrayMeasFFTVel.get(i)*25.4)*pk_rms_conv), series);
                        if((ArrayMeasFFTVel.get(i)* 25.4) > maxFFTAmplitude[0]){
                            maxFFTAmplitude[0] = ArrayMeasFFTVel.get(i)* 25.4;
                            higherPeakFreq = (i * hz_cpm_conv * SAMPLE_RATE / NUM_SAMPLES);
                            higherBinFreq = i;
                        }
                    }
                }
            }
            // The peak conversion comes last so maxFFTAmplitude[0] matches the plotted values read
            // by max() and the cursors.
            maxFFTAmplitude[0] *= pk_rms_conv;
        }

        return result;

    }

    @Override
    public NChartPoint[] extraPoints(NChartSeries series) {
        return null;
    }

    //AXIS DATA

    public void plotTWF(){

        // tag_for_chart must be 0 before updateData, because the shared callbacks pick phase or
        // spectrum from it while the chart asks for points and axis values.
        tag_for_chart = 0;

        chartTWF.getChart().getCartesianSystem().getXAxis().setDataSource(this);
        chartTWF.getChart().getCartesianSystem().getYAxis().setDataSource(this);

        chartTWF.getChart().updateData();

    }

    /**
     * Sets tag_for_chart to 1, points the spectrum axes at this class and refreshes, which reruns
     * points() and so refreshes the peak; the cursors are then redrawn from that peak.
     */
    public void plotFFT(){

        tag_for_chart = 1;

        chartFFT.getChart().getCartesianSystem().getXAxis().setDataSource(this);
        chartFFT.getChart().getCartesianSystem().getYAxis().setDataSource(this);

        chartFFT.getChart().updateData();

        //Setup Cursors//
        spectrum_cursor_mobile();
    }

    //SET AXIS NAMES
    @Override
    public String name(NChartValueAxis nChartValueAxis) {
        // Axis titles follow the chart named by tag_for_chart and the current unit indices.
        switch (nChartValueAxis.getKind()) {
            case X:
                if(tag_for_chart == 0 || tag_for_chart == 1) {
                    if (unitsFreqInt == 0)
                        return "Frequency (Hz)";
                    if (unitsFreqInt == 1)
                        return "Frequency (RPM)";
                    if (unitsFreqInt == 2)
                        return "Frequency (Orders)";
                }
            case Y:
                if (tag_for_chart == 0)
                    return "Phase (˚)";
                if(tag_for_chart == 1){

                    if (integration_type == 0) {
                        if (unitsPkRmsInt == 0)
                            return "Acceleration G (rms)";
                        if (unitsPkRmsInt == 1)
                            return "Acceleration G (pk)";
                    }

                    if (integration_type == 1) {
                        if (unitsAmpInt == 0) {
                            if (unitsPkRmsInt == 0)
                                return "Velocity ips (rms)";
                            if (unitsPkRmsInt == 1)
                                return "Velocity ips (pk)";
                        }
                        if (unitsAmpInt == 1) {
                            if (unitsPkRmsInt == 0)
                                return "Velocity mm/s (rms)";
                            if (unitsPkRmsInt == 1)
                                return "Velocity mm/s (pk)";
                        }
                    }

                }
        }

        return null;

    }

    /**
     * Both axes of both charts start at 0.
     */
    @Override
    public Number min(NChartValueAxis nChartValueAxis) {
        Number result = null;

        switch(nChartValueAxis.getKind()) {
            case X:
                result = 0.0;
                break;
            case Y:
                if (tag_for_chart == 0)
                    result = 0.0;
                if(tag_for_chart == 1 || tag_for_chart == 2){
                    result = 0.0;
                }
                break;
        }

        return result;
    }

    /**
     * X ends at the plotted range, SAMPLE_RATE / 2.56 in the chosen unit: 10000 Hz or 600000 RPM
     * at 25600. Y is 360 degrees for phase and 120% of the peak for the spectrum, which needs
     * points() to have filled maxFFTAmplitude.
     */
    @Override
    public Number max(NChartValueAxis nChartValueAxis) {
        Number result = null;

        switch(nChartValueAxis.getKind()) {

            case X:
                if (tag_for_chart == 0)
                    result =  (hz_cpm_conv*SAMPLE_RATE/2.56);
                if (tag_for_chart == 1)
                    result =  (hz_cpm_conv*SAMPLE_RATE/2.56);
                break;

            case Y:
                if (tag_for_chart == 0)
                    result = 360;
                if (tag_for_chart == 1)
                    result = maxFFTAmplitude[0]*1.2;
                break;
        }
        return result;
    }

    @Override
    public Number step(NChartValueAxis nChartValueAxis) {
        return null;
    }

    /**
     * X labels are built per bin: bin i reads i × hz_cpm_conv × SAMPLE_RATE / N with decPlacesAcc
     * decimals, so bin 100 at 1.5625 Hz reads 156.25. Only the first N / 2.56 slots of the N-slot
     * array are filled; other axes get null.
     */
    @Override
    public String[] ticks(NChartValueAxis axis) {

        String result[] = new String[NUM_SAMPLES];

        switch(axis.getKind()) {

            case X:

                if (tag_for_chart == 0) {
                    for (int i = 0; i < (NUM_SAMPLES/2.56); i++) {
                        result[i] = rotoengine.numberToStringWithFormat((i * hz_cpm_conv*SAMPLE_RATE / NUM_SAMPLES),decPlacesAcc);
                    }
                }

                if (tag_for_chart == 1) {
                    for (int i = 0; i < (NUM_SAMPLES/2.56); i++) {
                        result[i] = rotoengine.numberToStringWithFormat((i * hz_cpm_conv*SAMPLE_RATE / NUM_SAMPLES),decPlacesAcc);
                    }
                }
                return result;

            default:
                return null;
        }

    }

    /**
     * Extra ticks are an empty array rather than null.
     */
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

    ///...... C U R O R S .....//
    void spectrum_cursor_mobile(){

        // Draws nothing until a result exists and cursors are switched on. It removes every
        // crosshair, creates six new ones and places the first numberOfHarmonics at whole
        // multiples of the peak bin, all at the peak's height. Example: peak bin 64 with three
        // harmonics gives bins 64, 128 and 192.
        if((isMeasured) && (cursor_type == 1)) {

            chartFFT.getChart().getCartesianSystem().removeAllCrosshairs();

            //create cursors
            cs_fft_hp = new NChartCrosshair[7];

            for (int harm = 1; harm <= 6; harm++) {
                cs_fft_hp[harm] = new NChartCrosshair();
            }

            for (int harm = 1; harm <= numberOfHarmonics; harm++) {

                int cursor_freq_bin = higherBinFreq*harm;
                // Every cursor starts at the peak height; DidMove later sets each harmonic's
                // height to the spectrum value at its bin.
                double cursor_amp_value = maxFFTAmplitude[0];

                cs_fft_hp[harm].getXHair().setColor(Color.RED);
                cs_fft_hp[harm].getYHair().setColor(Color.RED);
                cs_fft_hp[harm].setThickness(2.0f);

                float[] line_pattern = {10.0f, 10.0f};
                cs_fft_hp[harm].setLineDash(new NChartLineDash(line_pattern, 0.0f));

                cs_fft_hp[harm].getXHair().setValue(cursor_freq_bin);
                cs_fft_hp[harm].getYHair().setValue(cursor_amp_value);

                cs_fft_hp[harm].setDelegate(this);

                //only the fundamental cursor can be dragged
                if (harm != 1) {
                    cs_fft_hp[harm].getXHair().setDraggable(false);
                }

                cs_fft_hp[harm].getYHair().setDraggable(false);

                cs_fft_hp[harm].getXHair().setTooltip(createTooltip());
                cs_fft_hp[harm].getYHair().setTooltip(createTooltip());

                chartFFT.getChart().getCartesianSystem().addCrosshair(cs_fft_hp[harm]);

                // Tooltip text is set by updateTooltipText from each hair's current value.
                updateTooltipText(cs_fft_hp[harm].getXHair().getTooltip(), cs_fft_hp[harm].getXHair().getValue() * hz_cpm_conv * SAMPLE_RATE / NUM_SAMPLES);
                updateTooltipText(cs_fft_hp[harm].getYHair().getTooltip(), cs_fft_hp[harm].getYHair().getValue());

                chartFFT.getChart().relayout();

            }

        }

    }

    /**
     * Builds a new tooltip for each hair: light grey background at 80% opacity, grey border of
     * thickness 1, padding 2 and font size 15. updateTooltipText tells tooltips apart by identity,
     * so two hairs must not share one.
     */
    NChartTooltip createTooltip() {

        NChartTooltip result = new NChartTooltip();
        result.setBackground(new NChartSolidColorBrush(Color.argb(255, 240, 240, 240)));
        result.getBackground().setOpacity(0.8);
        result.setPadding(new NChartMargin(2.0f, 2.0f, 2.0f, 2.0f));
        result.setBorderColor(Color.argb(255, 128, 128, 128));
        result.setBorderThickness(1.0f);
        result.setFont(new NChartFont(15.0f));

        return result;

    }

    /**
     * Finds the shown harmonic whose X or Y hair owns this tooltip and sets its text from that
     * hair's current value: X as bin × freq_conv × SAMPLE_RATE / N with no decimals, Y with two
     * decimals. freq_conv is 60 only for RPM, so bin 64 at 1.5625 Hz reads 100 in Hz or 6000 in
     * RPM.
     */
    void updateTooltipText(NChartTooltip tooltip, double value) {

        int freq_conv = 1;

        if(unitsFreqInt == 1){
            freq_conv = 60;
        }

        // Only harmonics 1 to numberOfHarmonics are searched; a tooltip belonging to a hidden
        // crosshair gets no text.
        for (int harm = 1; harm <= numberOfHarmonics; harm++) {

            if (tooltip == cs_fft_hp[harm].getXHair().getTooltip()) {
                tooltip.setText(String.format("%.0f", cs_fft_hp[harm].getXHair().getValue() * freq_conv * SAMPLE_RATE / NUM_SAMPLES));
                tooltip.setBackground(new NChartSolidColorBrush(Color.argb(255, 240, 240, 240)));
            }

            if (tooltip == cs_fft_hp[harm].getYHair().getTooltip()) {
                tooltip.setText(String.format("%.2f", cs_fft_hp[harm].getYHair().getValue()));
                tooltip.setBackground(new NChartSolidColorBrush(Color.argb(255, 240, 240, 240)));

            }

        }

    }

    @Override
    public void DidBeginMoving(NChartCrosshair nChartCrosshair) {

    }

    /**
     * Called while a crosshair is dragged; only the fundamental is handled. It clamps the X hair
     * to bins 0 to N / 2.56, refreshes its tooltips, moves its Y hair to the spectrum value at
     * that bin, then moves each further harmonic h to h times that bin and relayouts 100 ms later.
     */
    @Override
    public void DidMove(NChartCrosshair nChartCrosshair) {

        if(nChartCrosshair == cs_fft_hp[1]){

            if(nChartCrosshair.getXHair().getValue() <= 0){
                cs_fft_hp[1].getXHair().setValue(0);
            }

            // Upper clamp at the end of the plotted range: bin 6400 for 16384 samples.
            if(nChartCrosshair.getXHair().getValue() >= (NUM_SAMPLES/2.56)){
                cs_fft_hp[1].getXHair().setValue(NUM_SAMPLES/2.56);
            }

            updateTooltipText(nChartCrosshair.getXHair().getTooltip(), nChartCrosshair.getXHair().getValue() * hz_cpm_conv * SAMPLE_RATE / NUM_SAMPLES);
            updateTooltipText(nChartCrosshair.getYHair().getTooltip(), nChartCrosshair.getYHair().getValue());

            if (integration_type == 0) {

                // The X value is truncated to a whole bin to index the per-bin list; acceleration
                // reads ArrayMeasFFT, converted to peak when chosen.
                nChartCrosshair.getYHair().setValue(ArrayMeasFFT.get((int) nChartCrosshair.getXHair().getValue()) * (unitsPkRmsInt == 1 ? 1.4142 : 1.0));

                if (numberOfHarmonics > 1) {
                    for (int harm = 2; harm <= numberOfHarmonics; harm++) {

                        // Each harmonic crosshair is removed and added back around its update.
                        chartFFT.getChart().getCartesianSystem().removeCrosshair(cs_fft_hp[harm]);

                        cs_fft_hp[harm].getXHair().setValue(nChartCrosshair.getXHair().getValue() * harm);

                        // Harmonics at or past the plotted range keep their previous height.
                        // Example: with 1024 samples the range ends at bin 400, so with a
                        // fundamental at bin 100 harmonics 4 and 5 land at 400 and 500 and keep
                        // their old heights.
                        if ((nChartCrosshair.getXHair().getValue() * harm) < (NUM_SAMPLES / 2.56)) {
                            cs_fft_hp[harm].getYHair().setValue(ArrayMeasFFT.get((int) nChartCrosshair.getXHair().getValue() * harm) * (unitsPkRmsInt == 1 ? 1.4142 : 1.0));
                        }

                        chartFFT.getChart().getCartesianSystem().addCrosshair(cs_fft_hp[harm]);

                        updateTooltipText(cs_fft_hp[harm].getXHair().getTooltip(), cs_fft_hp[harm].getXHair().getValue() * hz_cpm_conv * SAMPLE_RATE / NUM_SAMPLES);
                        updateTooltipText(cs_fft_hp[harm].getYHair().getTooltip(), cs_fft_hp[harm].getYHair().getValue());

                    }

                    // new Handler() binds to the calling thread's looper; the relayout runs 100 ms
                    // later, after this drag callback has returned.
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        public void run() {
                            chartFFT.getChart().relayout();
                        }
                    }, 100);
                }

            }

            // Metric velocity: the stored velocity times 25.4, as in points().
            if (integration_type == 1 && unitsAmpInt == 1) {

                nChartCrosshair.getYHair().setValue(25.4 * ArrayMeasFFTVel.get((int) nChartCrosshair.getXHair().getValue()) * (unitsPkRmsInt == 1 ? 1.4142 : 1.0));

                if (numberOfHarmonics > 1) {
                    for (int harm = 2; harm <= numberOfHarmonics; harm++) {

                        chartFFT.getChart().getCartesianSystem().removeCrosshair(cs_fft_hp[harm]);

                        cs_fft_hp[harm].getXHair().setValue(nChartCrosshair.getXHair().getValue() * harm);

                        if ((nChartCrosshair.getXHair().getValue() * harm) < (NUM_SAMPLES / 2.56)) {
                            cs_fft_hp[harm].getYHair().setValue(25.4 * ArrayMeasFFTVel.get((int) nChartCrosshair.getXHair().getValue() * harm) * (unitsPkRmsInt == 1 ? 1.4142 : 1.0));
                        }

                        chartFFT.getChart().getCartesianSystem().addCrosshair(cs_fft_hp[harm]);

                        updateTooltipText(cs_fft_hp[harm].getXHair().getTooltip(), cs_fft_hp[harm].getXHair().getValue() * hz_cpm_conv * SAMPLE_RATE / NUM_SAMPLES);
                        updateTooltipText(cs_fft_hp[harm].getYHair().getTooltip(), cs_fft_hp[harm].getYHair().getValue());

                    }

                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        public void run() {
                            chartFFT.getChart().relayout();
                        }
                    }, 100);

                }
            }

            // Imperial velocity uses the stored values unchanged.
            if (integration_type == 1 && unitsAmpInt == 0) {

                nChartCrosshair.getYHair().setValue(ArrayMeasFFTVel.get((int) nChartCrosshair.getXHair().getValue()) * (unitsPkRmsInt == 1 ? 1.4142 : 1.0));

                if (numberOfHarmonics > 1) {
                    for (int harm = 2; harm <= numberOfHarmonics; harm++) {

                        chartFFT.getChart().getCartesianSystem().removeCrosshair(cs_fft_hp[harm]);

                        cs_fft_hp[harm].getXHair().setValue(nChartCrosshair.getXHair().getValue() * harm);

                        if ((nChartCrosshair.getXHair().getValue() * harm) < (NUM_SAMPLES / 2.56)) {
                            cs_fft_hp[harm].getYHair().setValue(ArrayMeasFFTVel.get((int) nChartCrosshair.getXHair().getValue() * harm) * (unitsPkRmsInt == 1 ? 1.4142 : 1.0));
                        }

                        chartFFT.getChart().getCartesianSystem().addCrosshair(cs_fft_hp[harm]);

                        updateTooltipText(cs_fft_hp[harm].getXHair().getTooltip(), cs_fft_hp[harm].getXHair().getValue() * hz_cpm_conv * SAMPLE_RATE / NUM_SAMPLES);
                        updateTooltipText(cs_fft_hp[harm].getYHair().getTooltip(), cs_fft_hp[harm].getYHair().getValue());

                    }

                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                         public void run() {
                             chartFFT.getChart().relayout();
                         }
                     }, 100);

                }

            }

        }
    }

    /**
     * When a drag of the fundamental ends, applies the same clamp as DidMove, refreshes its
     * tooltips and relayouts at once; the harmonics were already moved during the drag.
     */
    @Override
    public void DidEndMoving(NChartCrosshair nChartCrosshair) {

        if (nChartCrosshair == cs_fft_hp[1]) {

            if (nChartCrosshair.getXHair().getValue() <= 0) {
                cs_fft_hp[1].getXHair().setValue(0);
            }

            if (nChartCrosshair.getXHair().getValue() >= (NUM_SAMPLES / 2.56)) {
                cs_fft_hp[1].getXHair().setValue(NUM_SAMPLES / 2.56);
            }

            updateTooltipText(nChartCrosshair.getXHair().getTooltip(), nChartCrosshair.getXHair().getValue() * hz_cpm_conv * SAMPLE_RATE / NUM_SAMPLES);
            updateTooltipText(nChartCrosshair.getYHair().getTooltip(), nChartCrosshair.getYHair().getValue());

            chartFFT.getChart().relayout();

        }

    }

    //Bluetooth SetUp
    private ScanCallback mLeScanCallback = new ScanCallback() {
        // Connects to the first advertised device listing the info service UUID; connectToDevice
        // ignores later matches once mGatt is set and stops the scan.
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            List<ParcelUuid> uuids = result.getScanRecord().getServiceUuids();
            if(uuids != null) {
                for (ParcelUuid uuid : uuids) {
                    System.out.println("Service UUID: " + uuid.getUuid());

                    if (uuid.getUuid().equals(kInfoServiceUUIDString)) {

                        Log.d("sens1233", "Selected serviceUuid = " + uuids);

                        BluetoothDevice device = result.getDevice();
                        connectToDevice(device);

                    }
                }
            }
        }

        // Batch results are only logged.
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
     * Platform GATT callbacks for the link opened in connectToDevice. They run on a Bluetooth
     * binder thread, so anything touching views, charts or measurement start is posted to
     * mHandler.
     */
    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        // A connection leads straight to service discovery; a disconnect closes the handle at
        // once.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            Log.i("onConnectionStateChange", "Status: " + status);
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    Log.i("gattCallback", "STATE_CONNECTED");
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
                            // The posted work checks that mGatt is still this handle, so a stale
                            // disconnect, for example after shutDownSensor has already cleared the
                            // link, starts no second scan.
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

        // Issues a read of the queued characteristic at index and, in the same call, enables
        // notifications on the data characteristic.
        public void readCharacteristicsFromIndex(int index) {

            mGatt.readCharacteristic(ReadQueue.get(index));

            setCharacteristicNotification(mCharacteristic, true);

        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            // On failure nothing is read, so the spinner stays shown and Go remains disabled.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }
            // Assumes the sensor exposes the vibration service. ReadQueue order is fixed: index 0
            // is the calibration factor, read right after connecting, and index 1 is the vibration
            // data, read by onDescriptorWrite.
            mCharacteristic = gatt.getService(kVibrationServicesUUIDString).getCharacteristic(kVibeDataUUIDString);
            mCharacteristicCal = gatt.getService(kVibrationServicesUUIDString).getCharacteristic(kVibeCalFactor2UUIDString);

            ReadQueue = new ArrayList<>();
            ReadQueue.add(mCharacteristicCal);
            ReadQueue.add(mCharacteristic);

            // Reads the calibration factor; its callback enables Go.
            readCharacteristicCall(0);

        }

        // Starts an asynchronous read of the descriptor, answered in onDescriptorRead, when both
        // the adapter and a link exist.
        public void getCharacteristicDescriptor(BluetoothGattDescriptor descriptor) {

            if ((mBluetoothAdapter == null) || (mGatt == null)) {
                Log.w("sens1233", "BluetoothAdapter not initialized");
                return;
            }

            mGatt.readDescriptor(descriptor);

        }


        // When the read descriptor's UUID equals the vibration data UUID, reads and then writes
        // the data characteristic, logging whether each request was accepted; other descriptors
        // are ignored.
        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);

            Log.w("sens1233","onDescriptorRead --> ******************************");

            final BluetoothGattCharacteristic characteristic;
            boolean result;

            if(kVibeDataUUIDString.equals(descriptor.getUuid())){

                Log.d("sens1233","onDescriptorRead --> Equals");

                characteristic = gatt.
                        getService(kVibrationServicesUUIDString).
                        getCharacteristic(kVibeDataUUIDString);

                result = gatt.readCharacteristic(characteristic);

                Log.d("sens1233","onDescriptorRead --> Characteristic read : " + result);

                result = gatt.writeCharacteristic(characteristic);

                Log.d("sens1233","onDescriptorRead --> Characteristic write : " + result);

            }



        }

        // Only the calibration read is handled here; the data characteristic's read reply is not
        // processed, and samples arrive through onCharacteristicChanged instead.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic, int status) {

            Log.e("sens1233", "****************************** onCharacteristicRead ******************************");

            //Device calibration Factor.
            if (characteristic.getUuid().equals(kVibeCalFactor2UUIDString)) {

                // FORMAT_UINT16 reads little-endian, so bytes E8 03 give 1000.
                int calib_result = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
                Log.e("sens1233", "Device Calibration Value: " + calib_result);

                calibrationFactor = calib_result;

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        progressBar.setVisibility(View.GONE);
                        buttonGo.setEnabled(true);
                    }
                });

            }

        }

        // Drives the setup one write at a time, each started only after the previous write
        // succeeded with status 0: mode, then sample count, then sampling rate, then release,
        // after which the measurement starts on the main thread. A successful axis write also
        // leads into the mode write. A failed write ends the chain with Go still disabled.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            if (characteristic.getUuid().equals(kVibeAxisUUIDString) && (status == 0)) {
                writeCharacteristicConfigMode();
            }

            if (characteristic.getUuid().equals(kConfigModeUUIDString) && (status == 0)) {
                if(writeCharacteristicVibrationNSamples()){
                    Log.d("sens1233", "********** writeCharacteristicVibrationNSamples ********** ");
                }
            }

            if (characteristic.getUuid().equals(kVibeNSamplesUUIDString) && (status == 0)) {
                if(writeCharacteristicVibrationSRate()) {
                    Log.d("sens1233", "********** writeCharacteristicVibrationSamplingRate ********** ");
                }
            }

            if (characteristic.getUuid().equals(kVibeSampRateUUIDString) && (status == 0)) {
                if(writeCharacteristicVibrationFlash()) {
                    Log.d("sens1233", "********** writeCharacteristicVibrationFlash ********** ");
                }
            }

            // The release write's success is the last step; executeBLEmeasurement is posted to
            // mHandler like the other work that touches shared lists and views.
            if (characteristic.getUuid().equals(kConfigReleaseUUIDString) && (status == 0)) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        executeBLEmeasurement();
                    }
                });
            }

        }

        // The data read is issued once the notification descriptor write has completed, so the
        // two operations do not overlap.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The check uses the descriptor's owning characteristic, and index 1 of ReadQueue is
            // the data characteristic.
            if (kVibeDataUUIDString.equals(descriptor.getCharacteristic().getUuid()) && (status == 0)) {
                readCharacteristicCall(1);
            }
        }


        // Each notification carries unsigned 16-bit little-endian values; each is centred by
        // subtracting 32768 and scaled by 3.81 / calibrationFactor. Example: raw 33768 with factor
        // 1000 gives 1000 × 0.00381 = 3.81. Once the count reaches NUM_SAMPLES, saveResults is
        // posted to the main thread.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {

            // Integer division drops an odd trailing byte; a 20-byte notification yields 10
            // values.
            double characteristicLength = (characteristic.getValue().length) / 2; // "/2" for COUNT_UINT_16
            // accRaw is one slot longer than the value count and filled from index 1; it only
            // stages each value on its way to readBuffer.
            double accRaw[] = new double[(int) characteristicLength + 1];

            for (int i = 0; i < characteristicLength; i++) {

                accRaw[i + 1] = (characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, i * 2) - 32768) * (3.81 / calibrationFactor);

                counterData++;

                // counterData counts every value received, so values past NUM_SAMPLES are counted
                // but dropped. Example: N = 1024 at 10 values per notification fills the block
                // during the 103rd notification, whose last 6 values are dropped.
                if (counterData<(NUM_SAMPLES + 1)) {

                    readBuffer.add(accRaw[i + 1]);

                }

            }

            if(counterData >= NUM_SAMPLES){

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

    /**
     * Opens a GATT link without auto-connect, only when no link exists, and stops scanning; the
     * outcome arrives in onConnectionStateChange.
     */
    public void connectToDevice(BluetoothDevice device) {
        if (mGatt == null) {
            mGatt = device.connectGatt(getActivity(), false, gattCallback);
            scanLeDevice(false);// will stop after first device detection
        }
    }

    //Changing Characteristics
    public void  setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {

        // Turns on local notification delivery for the characteristic and, for the data
        // characteristic, writes the client configuration descriptor so the sensor starts sending;
        // that write completes in onDescriptorWrite. Notifications are switched on in every call.
        if ((mBluetoothAdapter == null) || (mGatt == null)) {
            Log.d("sens1233", "BLE not initialized = " + characteristic);
            return;
        }

        mGatt.setCharacteristicNotification(characteristic, true);

        if (kVibeDataUUIDString.equals(characteristic.getUuid())) {

            // getDescriptor finds the standard client configuration descriptor under the data
            // characteristic.
            final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(kBluetoothGattDescriptor);
            Log.d("sens1233","BLE descriptor = " + descriptor);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mGatt.writeDescriptor(descriptor);

        }

    }

    //Scanning LE Devices
    private void scanLeDevice(final boolean enable) {

        // Starts or stops the LE scan with mLeScanCallback and keeps mScanning in step. Starting
        // also posts a stop after SCAN_PERIOD that clears mScanning when it runs.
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

            mScanning = true;
            bluetoothLeScanner.startScan(mLeScanCallback);

        } else {
            mScanning = false;
            bluetoothLeScanner.stopScan(mLeScanCallback);

        }

    }


    //Reading Characteristic
    public boolean readCharacteristicCall(int index){

        // Issues an asynchronous read of ReadQueue[index], answered in onCharacteristicRead;
        // ReadQueue must already be built by onServicesDiscovered. Returns true whether or not the
        // request was accepted.
        mGatt.readCharacteristic(ReadQueue.get(index));

        return true;
    }


    //Write Characterisitics
    public boolean writeCharacteristicShutDown(){

        // Writes the one-byte value 0x15 to the system service's shutdown characteristic. Like the
        // other write helpers, it returns false with no link or a missing service or
        // characteristic, and otherwise the platform's answer on whether the write started;
        // completion arrives in onCharacteristicWrite.
        boolean status;

        if (mGatt == null) {
            Log.e("sens1233", "lost connection");
            return false;
        }

        BluetoothGattService Service = mGatt.getService(kSystemServicesUUIDSTring);
        if (Service == null) {
            Log.e("sens1233", "service not found!");
            return false;
        }


        BluetoothGattCharacteristic charac = Service
                .getCharacteristic(kSysShutDownUUIDString);
        if (charac == null) {
            Log.e("sens1233", "characteristic not found!");
            return false;
        }

        int val = 0x15;
        byte[] value = new byte[1];

        value[0] = (byte) val;

        charac.setValue(value);
        status = mGatt.writeCharacteristic(charac);
        Log.e("sens1233", "Wrote: " + charac);

        return status;
    }

    /**
     * Same pattern, writing 0x15 to the reset characteristic looked up under the system service;
     * onCharacteristicWrite has no follow-up step for it.
     */
    public boolean writeCharacteristicFactoryReset(){

        boolean status;

        if (mGatt == null) {
            Log.e("sens1233", "lost connection");
            return false;
        }

        BluetoothGattService Service = mGatt.getService(kSystemServicesUUIDSTring);
        if (Service == null) {
            Log.e("sens1233", "service not found!");
            return false;
        }

        BluetoothGattCharacteristic charac = Service
                .getCharacteristic(kConfigResetUUIDString);
        if (charac == null) {
            Log.e("sens1233", "characteristic not found!");
            return false;
        }

        int val = 0x15;
        byte[] value = new byte[1];

        value[0] = (byte) val;

        charac.setValue(value);
        status = mGatt.writeCharacteristic(charac);
        Log.e("sens1233", "Wrote Reset: " + status);

        return status;
    }

    /**
     * Writes 1 to the axis characteristic; on success onCharacteristicWrite continues with the
     * mode write.
     */
    public boolean writeCharacteristicVibrationAxis(){

        boolean status;

        if (mGatt == null) {
            Log.e("sens1233", "lost connection");
            return false;
        }

        BluetoothGattService Service = mGatt.getService(kVibrationServicesUUIDString);
        if (Service == null) {
            Log.e("sens1233", "service not found!");
            return false;
        }


        BluetoothGattCharacteristic charac = Service
                .getCharacteristic(kVibeAxisUUIDString);
        if (charac == null) {
            Log.e("sens1233", "characteristic axis not found!");
            return false;
        }

        int val = 1;
        byte[] value = new byte[1];

        value[0] = (byte) val;

        charac.setValue(value);
        status = mGatt.writeCharacteristic(charac);
        Log.e("sens1233", "Wrote Number Axis: " + status);

        return status;
    }

    /**
     * First step of the measurement chain, started by Go or by saveResults in continuous mode:
     * writes mode 1 to the config service, logged as manual.
     */
    public boolean writeCharacteristicConfigMode(){

        boolean status;

        if (mGatt == null) {
            Log.e("sens1233", "lost connection");
            return false;
        }

        BluetoothGattService Service = mGatt.getService(kConfigServicesUUIDString);
        if (Service == null) {
            Log.e("sens1233", "service not found!");
            return false;
        }

        BluetoothGattCharacteristic charac = Service
                .getCharacteristic(kConfigModeUUIDString);
        if (charac == null) {
            Log.e("sens1233", "characteristic not found!");
            return false;
        }

        int mode = 1;
        byte[] value = new byte[1];

        value[0] = (byte) mode;

        charac.setValue(value);
        status = mGatt.writeCharacteristic(charac);
        Log.e("sens1233", "Wrote Mode: " + status + "Mode: Manual");

        return status;
    }



    /**
     * Third step: sends the sampling-rate code. Masking keeps the low eight bits, so the code must
     * fit 0 to 255.
     */
    public boolean writeCharacteristicVibrationSRate(){

        boolean status;

        if (mGatt == null) {
            Log.e("sens1233", "lost connection");
            return false;
        }

        BluetoothGattService Service = mGatt.getService(kVibrationServicesUUIDString);
        if (Service == null) {
            Log.e("sens1233", "service not found!");
            return false;
        }

        BluetoothGattCharacteristic charac = Service
                .getCharacteristic(kVibeSampRateUUIDString);
        if (charac == null) {
            Log.e("sens1233", "characteristic not found!");
            return false;
        }

        int val = samplingRateEq & 0xFF;

        byte[] value = new byte[1];

        value[0] = (byte) val;

        charac.setValue(value);
        status = mGatt.writeCharacteristic(charac);
        Log.e("sens1233", "Wrote SamplingRate: " + status + "samplingRateEq: " + samplingRateEq);

        return status;
    }

    /**
     * Second step: sends the sample-count code, masked to one byte like the rate.
     */
    public boolean writeCharacteristicVibrationNSamples(){

        boolean status;

        if (mGatt == null) {
            Log.e("sens1233", "lost connection");
            return false;
        }

        BluetoothGattService Service = mGatt.getService(kVibrationServicesUUIDString);
        if (Service == null) {
            Log.e("sens1233", "service not found!");
            return false;
        }


        BluetoothGattCharacteristic charac = Service
                .getCharacteristic(kVibeNSamplesUUIDString);
        if (charac == null) {
            Log.e("sens1233", "characteristic not found!");
            return false;
        }

        int val = numSamplesEq & 0xFF;
        byte[] value = new byte[1];

        value[0] = (byte) val;

        charac.setValue(value);
        status = mGatt.writeCharacteristic(charac);
        Log.e("sens1233", "Wrote NumSamples: " + status + "numSamplesEq: " + numSamplesEq);

        return status;
    }

    /**
     * Last write of the chain: 0x15 to the release characteristic, whose success callback starts
     * executeBLEmeasurement.
     */
    public boolean writeCharacteristicVibrationFlash(){

        boolean status;

        if (mGatt == null) {
            Log.e("sens1233", "lost connection");
            return false;
        }

        BluetoothGattService Service = mGatt.getService(kConfigServicesUUIDString);
        if (Service == null) {
            Log.e("sens1233", "service not found!");
            return false;
        }

        BluetoothGattCharacteristic charac = Service
                .getCharacteristic(kConfigReleaseUUIDString);
        if (charac == null) {
            Log.e("sens1233", "characteristic not found!");
            return false;
        }

        int dat = 0x15;

        byte[] value = new byte[1];

        value[0] = (byte) dat;

        charac.setValue(value);
        status = mGatt.writeCharacteristic(charac);
        Log.e("sens1233", "Wrote Flash: " + status);

        return status;
    }


    /**
     * Saves screenshots of both charts as PNG files tmp_img_twf and tmp_img_fft in the app's files
     * folder before the report screen opens. A failed save is only printed, and true is returned
     * in every case, so the report opens either way.
     */
    public boolean takeImageFromScreen() {

        Bitmap PlotImage = Bitmap.createBitmap(100 , 100, Bitmap.Config.ARGB_8888);
        PlotImage = chartTWF.createScreenshot();

        Bitmap PlotImage2 = Bitmap.createBitmap(100 , 100, Bitmap.Config.ARGB_8888);
        PlotImage2 = chartFFT.createScreenshot();

        //Saving
        try{

            String fullPathFileName = this.getContext().getFilesDir().getPath()+"/tmp_img_twf";
            File file = new File(fullPathFileName);

            FileOutputStream out = new FileOutputStream(file);
            PlotImage.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();

        }catch (Exception e){

            e.printStackTrace();

        }

        //Saving
        try{

            String fullPathFileName = this.getContext().getFilesDir().getPath()+"/tmp_img_fft";
            File file = new File(fullPathFileName);

            FileOutputStream out = new FileOutputStream(file);
            PlotImage2.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();

        }catch (Exception e){

            e.printStackTrace();

        }

        return true;

    }

    /**
     * Copies a view's drawing cache into a new bitmap, then turns the cache off again; the copy
     * stays valid after the cache is released.
     */
    public Bitmap getScreenShot(View view) {
        View screenView = view;
        screenView.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(screenView.getDrawingCache());
        screenView.setDrawingCacheEnabled(false);
        return bitmap;
    }

}
