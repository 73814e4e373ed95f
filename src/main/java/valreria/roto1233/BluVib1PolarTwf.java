/*
 * Connects to a BLE vibration sensor, configures and triggers a capture, and draws one shaft turn
 * of the waveform on a polar chart. Scanning starts from onCreateView or onResume; the first
 * advertiser of the information service is connected, its services are discovered, and the
 * calibration factor is read before Go is enabled. Go starts a chain of one-byte writes, each
 * issued from onCharacteristicWrite after the previous one succeeds, which ends by enabling data
 * notifications. Once NUM_SAMPLES values have arrived, saveResults removes the mean, computes RMS
 * and redraws, with this fragment acting as the chart's series and axis data source.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quanotec.NChart.NChartCrosshair;
import com.quanotec.NChart.NChartMargin;
import com.quanotec.NChart.NChartPoint;
import com.quanotec.NChart.NChartPointState;
import com.quanotec.NChart.NChartRadarSeries;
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

public class BluVib1PolarTwf extends Fragment implements NChartSeriesDataSource,NChartValueAxisDataSource{
    /**
     * Delay in milliseconds given to postDelayed in scanLeDevice, after which an active scan is
     * stopped: 1000000 ms is about 16.7 minutes.
     */
    private static final long SCAN_PERIOD = 1000000;
    // Kind of Service UUIDs
    public static final UUID kInfoServiceUUIDString = UUID.fromString("1C930001-D459-11E7-9296-B8E856369374"); //Information Services
    public static final UUID kVibrationServicesUUIDString = UUID.fromString("1C930002-D459-11E7-9296-B8E856369374"); //Vibration Services
    public static final UUID kConfigServicesUUIDString = UUID.fromString("1C930003-D459-11E7-9296-B8E856369374"); //Configuration Services
    public static final UUID kSystemServicesUUIDSTring = UUID.fromString("1C930004-D459-11E7-9296-B8E856369374"); //System Services

    // Sensor System Services UUIDs
    public static final UUID kSysShutDownUUIDString = UUID.fromString("1C930040-D459-11E7-9296-B8E856369374"); //system shutdown (sleep/shutdown)
    // Sensor Vibration Services UUIDs
    public static final UUID kVibeDataUUIDString = UUID.fromString("1C930020-D459-11E7-9296-B8E856369374"); //raw scalar data
    public static final UUID kVibeSampRateUUIDString = UUID.fromString("1C930023-D459-11E7-9296-B8E856369374"); //sampling rate
    public static final UUID kVibeNSamplesUUIDString = UUID.fromString("1C930024-D459-11E7-9296-B8E856369374"); //number of samples
    public static final UUID kVibeCalFactor2UUIDString = UUID.fromString("1C930029-D459-11E7-9296-B8E856369374"); //calibration factor
    public static final UUID kVibeAxisUUIDString = UUID.fromString("1C93002B-D459-11E7-9296-B8E856369374"); //number of axis to use for measurements
    // Sensor Configuration Services UUID
    public static final UUID kConfigReleaseUUIDString = UUID.fromString("1C930030-D459-11E7-9296-B8E856369374"); //Flash-backs config changes
    public static final UUID kConfigResetUUIDString = UUID.fromString("1C930041-D459-11E7-9296-B8E856369374"); //factory reset
    public static final UUID kConfigModeUUIDString = UUID.fromString("1C930031-D459-11E7-9296-B8E856369374"); //trigger mode
    // Generic Dev Char UUIDs
    public static final UUID kBluetoothGattDescriptor = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    Button buttonGo, buttonConfig,buttonReport, buttonData;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    EditText rpm_value;
    ProgressBar progressBar, progressBarMeasure;
    NChartCrosshair[] cs_twf_rs, cs_fft_hp;
    NChartTextureView chartTWF;
    LinearLayout LinearLayoutTwf;
    BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mGatt;
    private boolean mScanning;
    private Handler mHandler, scanHandler;
    /**
     * Filled in onServicesDiscovered with the calibration characteristic at index 0 and the data
     * characteristic at index 1; readCharacteristicCall reads by these indices.
     */
    private List<BluetoothGattCharacteristic> ReadQueue;
    private ArrayAdapter<String> adapterObs;
    private OnFragmentInteractionListener mListener;

    /**
     * Scaled samples in arrival order; calcOverallRMSfromRawData reads its first NUM_SAMPLES
     * entries, so it must hold at least that many before that call.
     */
    ArrayList<Double> readBuffer = new ArrayList<>();
    /**
     * readBuffer minus its mean, rebuilt on each RMS pass; points() plots from this list, not from
     * readBuffer.
     */
    ArrayList<Double> readBufferCorrected = new ArrayList<>();
    BluetoothGattCharacteristic mCharacteristic,mCharacteristicCal;
    /**
     * Defaults until a capture or a loaded file sets them; Go and executeBLEmeasurement recompute
     * both from the requested menu indices.
     */
    int SAMPLE_RATE = 25600;
    int NUM_SAMPLES = 16384;
    /**
     * Stays 0 until the sensor's calibration read arrives; it divides every incoming sample, which
     * is why Go is enabled only after that read.
     */
    double calibrationFactor = 0;
    double Resolution;
    double [] fftMag,maxFFTAmplitude;

    /**
     * tag_for_chart is only ever assigned 0 in this class, so every chart callback below takes its
     * 0 branch.
     */
    int tag_for_chart = 0, unitsFreqInt = 0,integration_type=0,unitsAmpInt = 0, cursor_type=0, unitsPkRmsInt=0, highpass_cutoff = 5;
    double rs_hz_value = 60.0, hz_cpm_conv = 60.0, maxPlotAmplitude = 0, higherPeakFreq = 0;
    int decPlacesAcc = 2;
    int higherBinFreq = 0;
    /**
     * Menu indices: 0 to 5 for rates from 25600 down to 512, and 0 to 4 for sample counts from
     * 1024 up to 16384; both persist in preferences.
     */
    int requestedSamplingRate;
    int requestedSamples;

    RotoEngine rotoengine = new RotoEngine();
    /**
     * True once a capture or file has been processed; while true, menu choices leave SAMPLE_RATE
     * and NUM_SAMPLES alone, and onResume replots the held data.
     */
    boolean isMeasured=false;
    /**
     * Counts every sample received since executeBLEmeasurement reset it, including any beyond
     * NUM_SAMPLES.
     */
    int counterData=0;
    /**
     * One-byte codes written to the sensor for sample count and rate, derived by RotoEngine from
     * the requested indices.
     */
    int numSamplesEq = 6;
    int samplingRateEq =1;

    /**
     * live_mode 1 makes saveResults start the next capture at once; 0 stops after a single
     * capture.
     */
    int live_mode=0, numberOfHarmonics =1;

    /**
     * While true, onPause closes the sensor link; it is cleared before opening the report or data
     * screens so the link survives that navigation, and set again when this view is rebuilt.
     */
    boolean isReturnFromStack=true;
    private boolean zoomOut = false;

    public BluVib1PolarTwf() {
        // Required empty public constructor
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_bluvib1polartwf, container, false);
        mHandler = new Handler();

        if (mListener != null) {
            mListener.onFragmentInteraction("Polar TWF / BluVib P-V-T");
        }
        prefs = getActivity().getSharedPreferences("AppDefaults", Context.MODE_PRIVATE);
        editor = prefs.edit();
        unitsFreqInt = prefs.getInt("unitsFrequency",0);
        hz_cpm_conv = 60.0;
        // Frequency factor: units 0 gives 1, units 3 gives 1/rs_hz_value (1/60 with the default 60
        // Hz), and any other setting keeps 60.
        if(unitsFreqInt ==0) hz_cpm_conv = 1; if(unitsFreqInt==3) hz_cpm_conv = (1/rs_hz_value);
        unitsAmpInt = prefs.getInt("unitsAmplitude",0);
        unitsPkRmsInt = prefs.getInt("unitsPkRms",0);
        integration_type = prefs.getInt("defIntegrationType",0);
        requestedSamplingRate = prefs.getInt("defSamplingRate",0);
        requestedSamples = prefs.getInt("defNumberOfSamples",0);
        cursor_type = prefs.getInt("defCursorType",0);
        numberOfHarmonics = prefs.getInt("defNumberOfHarmonics",1);
        progressBar = (ProgressBar)view.findViewById(R.id.loading_spinner);
        progressBarMeasure = (ProgressBar)view.findViewById(R.id.measure_spinner);
        buttonGo = (Button)view.findViewById(R.id.buttonGo);
        buttonConfig = (Button)view.findViewById(R.id.buttonConfig);
        buttonReport = (Button)view.findViewById(R.id.buttonReport);
        buttonData = (Button)view.findViewById(R.id.buttonData);
        LinearLayoutTwf = (LinearLayout)view.findViewById(R.id.linearLayoutTWF);
        // Restores the last confirmed RPM, or 1800 when none is saved; points() rereads this field
        // on every redraw.
        rpm_value = (EditText)view.findViewById(R.id.rpm_value); rpm_value.setText(prefs.getString("defRpmValue","1800"));

        BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // Scanning starts with the view unless a sensor is already connected. Go stays disabled and
        // the spinner stays visible until the calibration read completes on this connection.
        if (mBluetoothAdapter.isEnabled()) { if (mGatt == null) scanLeDevice(true); }
        else Toast.makeText(getActivity(), "Turn Bluetooth ON in your device", Toast.LENGTH_LONG).show();

        progressBar.setVisibility(View.VISIBLE);
        progressBarMeasure.setVisibility(View.GONE);

        buttonGo.setEnabled(false);
        buttonGo.setEnabled(false);
        // Go and the spinner are released here only when a link already exists with a calibration
        // value, as when the view is rebuilt after returning from another screen with the link
        // kept open.
        if (mGatt != null && calibrationFactor != 0) {
            progressBar.setVisibility(View.GONE);
            buttonGo.setEnabled(true);
        }
        isReturnFromStack=true;
        // buildTWF adds the chart to LinearLayoutTwf, so that layout must be looked up before this
        // call.
        buildTWF();

        rpm_value.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action stores the RPM; an empty field leaves the stored value
                // unchanged, and the keyboard is hidden either way.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if(!rpm_value.getText().toString().equals("")){
                        editor.putString("defRpmValue", rpm_value.getText().toString());
                        editor.commit();
                    }
                    InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    return true;
                }
                return false;
            }

        });

        buttonConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(getContext(), buttonConfig);
                popup.getMenuInflater().inflate(R.menu.signal_menu, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Every branch is tested against the tapped title, so a rate item changes
                        // only requestedSamplingRate, a sample-count item only requestedSamples,
                        // and a mode item only live_mode; both preferences are rewritten on any
                        // tap.
                        if(item.getTitle().equals("25600")){ requestedSamplingRate = 0; }
                        if(item.getTitle().equals("12800")){ requestedSamplingRate = 1; }
                        if(item.getTitle().equals("5120")){ requestedSamplingRate = 2; }
                        if(item.getTitle().equals("2560")){ requestedSamplingRate = 3; }
                        if(item.getTitle().equals("1280")){ requestedSamplingRate = 4; }
                        if(item.getTitle().equals("512")){ requestedSamplingRate = 5; }
                        editor.putInt("defSamplingRate",requestedSamplingRate); editor.commit();
                        // While a result is shown, SAMPLE_RATE keeps the rate the data was
                        // captured at, because points() uses it to place samples around the turn;
                        // the byte code sent to the sensor still follows the new choice.
                        if (!isMeasured) { SAMPLE_RATE = rotoengine.bv_pvt_calc_samp_rate(requestedSamplingRate); }
                        samplingRateEq = rotoengine.bv_pvt_calc_samp_rate_byte(requestedSamplingRate);

                        if(item.getTitle().equals("1024")){ requestedSamples = 0; }
                        if(item.getTitle().equals("2048")){ requestedSamples = 1; }
                        if(item.getTitle().equals("4096")){ requestedSamples = 2; }
                        if(item.getTitle().equals("8192")){ requestedSamples = 3; }
                        if(item.getTitle().equals("16384")){ requestedSamples = 4; }
                        editor.putInt("defNumberOfSamples",requestedSamples); editor.commit();
                        if (!isMeasured) { NUM_SAMPLES = rotoengine.bv_pvt_calc_num_samples(requestedSamples); }
                        numSamplesEq = rotoengine.bv_pvt_calc_num_samples_byte(requestedSamples);

                        if(item.getTitle().equals("Single Measurement")){ live_mode = 0; }
                        if(item.getTitle().equals("Continuous")){ live_mode = 1; }
                        return true;
                    }
                });
                popup.show();
            }
        });
        buttonReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(getContext(), buttonReport);
                popup.getMenuInflater().inflate(R.menu.report_menu, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if(item.getTitle().equals("PDF Report")){
                            // The chart PNG is written before the report screen replaces this one;
                            // clearing isReturnFromStack keeps the sensor link open across the
                            // onPause that follows.
                            if(takeImageFromScreen()) {
                                isReturnFromStack=false;
                                Fragment mFragment = new ReportView2();
                                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                                ft.replace(R.id.mainFrame, mFragment);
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
        buttonData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(getContext(), buttonData);
                popup.getMenuInflater().inflate(R.menu.data_menu, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if(item.getTitle().equals("Load Data")){
                            // Both data screens replace this fragment on the back stack with the
                            // flag cleared, so the link stays open while they are shown.
                            isReturnFromStack=false;
                            Fragment mFragment = new DataLoad();
                            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                            ft.replace(R.id.mainFrame, mFragment);
                            ft.addToBackStack("bv1Fragment");
                            ft.commit();
                        }
                        if(item.getTitle().equals("Save Data")){
                            isReturnFromStack=false;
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
        buttonGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressBarMeasure.setVisibility(View.VISIBLE);
                buttonGo.setEnabled(false);
                // Clearing this flag keeps onResume from replacing the new capture with a file.
                editor.putInt("defLoadFromFile",0); editor.commit();

                // Recomputed here because the menu may have skipped SAMPLE_RATE and NUM_SAMPLES
                // while a result was displayed.
                NUM_SAMPLES = rotoengine.bv_pvt_calc_num_samples(requestedSamples);
                numSamplesEq = rotoengine.bv_pvt_calc_num_samples_byte(requestedSamples);
                SAMPLE_RATE = rotoengine.bv_pvt_calc_samp_rate(requestedSamplingRate);
                samplingRateEq = rotoengine.bv_pvt_calc_samp_rate_byte(requestedSamplingRate);

                // Starts the write chain; each next write is issued from onCharacteristicWrite on
                // success, and the capture begins after the flash write completes.
                writeCharacteristicConfigMode();
            }
        });
        return view;
    }
    @Override
    public void onResume() {
        super.onResume();

        // A value of 1 means a file was chosen for loading; the flag is reset after one load so
        // the same file is not reloaded on the next resume.
        if(prefs.getInt("defLoadFromFile",0)==1) {
            loadFromFile();
            buttonGo.setEnabled(false);
            editor.putInt("defLoadFromFile", 0);
            editor.commit();
        }else{
            try {
                // Reprocesses and replots the held capture on the freshly built chart; in
                // Continuous mode this also starts a new capture.
                if(isMeasured) saveResults();
            } catch (JSONException e) { e.printStackTrace();
            } catch (FileNotFoundException e) { e.printStackTrace();
            }
        }
        // Resumes scanning when there is no link and no scan running, for instance after onPause
        // closed the link.
        if (mGatt == null && !mScanning && mBluetoothAdapter.isEnabled()) {
            progressBar.setVisibility(View.VISIBLE);
            buttonGo.setEnabled(false);
            scanLeDevice(true);
        }
    }
    public void loadFromFile(){
        readBuffer.clear();
        readBufferCorrected.clear();

        String fileName = prefs.getString("defFileNameToLoad","");
        // Files are looked up under Data in the app's internal files directory; a missing
        // directory or file leaves readBuffer empty and returns below.
        String dirStr = getContext().getFilesDir().getPath()+"/Data/";
        File f = new File(dirStr);
        if(f.exists()) {
            File csv = new File(f, fileName);
            if (csv.exists()) {
                CSVReader reader = new CSVReader(getContext());
                List<String[]> fileRead = null;

                try {
                    fileRead = reader.read(new FileInputStream(csv));
                } catch (FileNotFoundException e) { e.printStackTrace(); }

                if (fileRead != null && fileRead.size() > 0) {
                    // Row 0 is a header; later rows hold time in column 0 and value in column 1.
                    // The last time is (samples - 1) / rate, so the rate is (samples - 1) over it,
                    // rounded: 1024 rows after the header ending at 0.03996 s give 25600.
                    NUM_SAMPLES = fileRead.size() - 1;
                    double duration = Double.valueOf(fileRead.get(fileRead.size() - 1)[0]);
                    SAMPLE_RATE = (int) Math.round((fileRead.size()-2) / duration);
                    // Starts at 1 to skip the header; column 1 of each row must parse as a number.
                    for (int i = 1; i < fileRead.size(); i++) {
                        String[] row = fileRead.get(i);
                        readBuffer.add(Double.valueOf(row[1]));
                    }
                }
            }
        }
        // Nothing was read (no row picked, or the file is gone), so there is nothing to process.
        if (readBuffer.isEmpty()) return;
        try {
            // Setting isMeasured keeps later menu choices from overwriting the loaded file's rate
            // and count.
            isMeasured=true; saveResults();
        } catch (JSONException e) {  e.printStackTrace();
        } catch (FileNotFoundException e) { e.printStackTrace(); }
    }
    public void shutDownSensor(){
        // Closes the link only while isReturnFromStack is true; nulling mGatt lets onResume scan
        // again and lets connectToDevice open a new connection.
        if(isReturnFromStack) {
            if (mGatt != null) {
                mGatt.disconnect();
                mGatt.close();
                mGatt = null;
            }
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        // The link is closed before any running scan is stopped.
        shutDownSensor();
        if (mScanning && mBluetoothAdapter.isEnabled()) scanLeDevice(false);
    }

    public void executeBLEmeasurement(){
        //this function begins BT measurement sequence
        counterData=0;
        NUM_SAMPLES = rotoengine.bv_pvt_calc_num_samples(requestedSamples);
        SAMPLE_RATE = rotoengine.bv_pvt_calc_samp_rate(requestedSamplingRate);
        readBuffer.clear();
        readBufferCorrected.clear();
        // Notifications are enabled on the data characteristic, which is read through queue
        // index 1 once the descriptor write completes.
        setCharacteristicNotification(mCharacteristic,true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; onCreateView uses it to set the screen
        // title.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
    /**
     * Example: raw samples 1 and 3 give mean 2, corrected values −1 and 1, peak 1, and RMS sqrt((1
     * + 1) / 2) = 1.
     */
    public double calcOverallRMSfromRawData() {
        double overallRms = 0, overallSum = 0;
        double offSet = 0, offSetAcum = 0;

        for(int i=0;i<NUM_SAMPLES; i++){ offSetAcum += readBuffer.get(i); }
        offSet = offSetAcum / NUM_SAMPLES;
        readBufferCorrected.clear();
        for(int i=0;i<NUM_SAMPLES; i++){
            // Appends to readBufferCorrected, which is cleared just before this loop.
            readBufferCorrected.add(readBuffer.get(i) - offSet);
        }
        maxPlotAmplitude=0;
        for(int j=0;j<NUM_SAMPLES; j++){
            // The stored peak is the largest deviation either way.
            if(Math.abs(readBufferCorrected.get(j))>maxPlotAmplitude) maxPlotAmplitude = Math.abs(readBufferCorrected.get(j));
            overallSum += (readBufferCorrected.get(j) * readBufferCorrected.get(j));
            int eq = NUM_SAMPLES/2;
            double fftTemp = (readBufferCorrected.get(j)/eq);         }
        // The corrected samples are saved through RotoEngine together with the count and rate
        // before the chart is redrawn.
        rotoengine.saveCsv(getContext(), NUM_SAMPLES, SAMPLE_RATE, readBufferCorrected);
        overallRms= Math.sqrt(overallSum/NUM_SAMPLES);
        progressBarMeasure.setVisibility(View.GONE);
        // plotTWF makes the chart pull points and axis ranges from readBufferCorrected and
        // maxPlotAmplitude set just above.
        plotTWF();
        return overallRms;
    }
    public void saveResults() throws JSONException, FileNotFoundException {
        isMeasured=true;
        double valueOfRMS = calcOverallRMSfromRawData();
        buttonGo.setEnabled(true);
        // In Continuous mode Go stays disabled and the write chain restarts, so captures repeat
        // until live_mode is set back to 0 from the menu.
        if(live_mode==1){
            buttonGo.setEnabled(false);
            writeCharacteristicConfigMode();
        }
    }
    public void buildTWF(){
        // Builds a radar series fed by this fragment and hides axes, ticks, grid lines and the
        // radius axis so only the trace is drawn.
        chartTWF = new NChartTextureView(getContext());
        chartTWF.getChart().setLicenseKey(rotoengine.chartLicense());
        chartTWF.getChart().getCartesianSystem().setMargin(new NChartMargin(10,10,10,10));
        chartTWF.getChart().setShouldAntialias(true);

        NChartRadarSeries series = new NChartRadarSeries();
        series.setBrush(new NChartSolidColorBrush(Color.BLUE));
        series.setDataSource(this);
        chartTWF.getChart().addSeries(series);
        chartTWF.getChart().getCartesianSystem().getXAxis().setLineVisible(false);
        chartTWF.getChart().getCartesianSystem().getYAxis().setLineVisible(false);
        chartTWF.getChart().getCartesianSystem().getZAxis().setLineVisible(false);
        chartTWF.getChart().getCartesianSystem().getXAlongY().setVisible(false);
        chartTWF.getChart().getCartesianSystem().getYAlongX().setVisible(false);
        chartTWF.getChart().getCartesianSystem().getXAxis().getMajorTicks().setVisible(false);
        chartTWF.getChart().getCartesianSystem().getXAxis().getMinorTicks().setVisible(false);
        chartTWF.getChart().getCartesianSystem().getXAxis().setVisible(false);
        chartTWF.getChart().getCartesianSystem().setBorderVisible(false);
        chartTWF.getChart().getPolarSystem().getRadiusAxis().setVisible(false);

        chartTWF.getChart().setZoomMode(NChartZoomMode.Directional);
        chartTWF.getChart().setUserInteractionMode(34);
        LinearLayoutTwf.addView(chartTWF);
    }
    public NChartPoint[] points(NChartSeries series){
        // Example at 25600 Hz and 1800 rpm: the shaft turns at 30 Hz, so one turn spans 25600 / 30
        // = 853.33 samples, and sample 426 lands at int(426 / 853.33 × 360) = 179 degrees; an RPM
        // of 0 uses 4096 samples per turn instead.
        if(unitsPkRmsInt==1 ){

        }
        maxFFTAmplitude = new double[6];
        // Sized NUM_SAMPLES, but only the first turn is filled; the remaining entries stay null.
        NChartPoint[] result  = new NChartPoint[NUM_SAMPLES];
        double tempRPM , tempHz , tempPer;
        tempRPM = 0;
        if(!rpm_value.getText().toString().equals("")) {tempRPM = Double.parseDouble(rpm_value.getText().toString());}
        tempHz = (double) (tempRPM / 60.0);
        tempPer = 1/tempHz;
        double samplesPerTurn = SAMPLE_RATE * tempPer;
        if(tempRPM==0) samplesPerTurn = 4096;

        if(tag_for_chart == 0) {
            // one shaft turn, limited to the samples available
            for (int i = 0; i < samplesPerTurn && i < result.length && i < readBufferCorrected.size(); i++) {
                int degrees = (int) ((( i / samplesPerTurn))*360.0);
                result[i] = new NChartPoint(NChartPointState.PointStateAlignedToXWithXY(degrees, readBufferCorrected.get(i) ), series);
            }
        }
        return result;
    }
    public NChartPoint[] extraPoints(NChartSeries series){
        return null;
    }
    public void plotTWF(){
        // Assigning both axis data sources and calling updateData makes the chart query points,
        // names, ranges and ticks again.
        tag_for_chart = 0;

        chartTWF.getChart().getCartesianSystem().getXAxis().setDataSource(this);
        chartTWF.getChart().getCartesianSystem().getYAxis().setDataSource(this);

        chartTWF.getChart().updateData();
    }
// Value axis data source
    public String name(NChartValueAxis axis){
        // With tag_for_chart 0, X gets an empty title and Y the acceleration title; any other axis
        // kind gets null.
        switch (axis.getKind()){
            case X:
                if(tag_for_chart == 0) return "";
            case Y:
                if(tag_for_chart == 0) return "Acceleration (G)";
            default:
                return null;
        }
    }
    public Number min(NChartValueAxis axis){
        switch (axis.getKind()){
            case X: return 0.0;
            case Y:
                // The Y range is ±1.2 times the peak, so a 0.5 G peak gives −0.6 to 0.6; X always
                // starts at 0.
                if(tag_for_chart == 0) return -1.2*maxPlotAmplitude;
            default:
                return null;
        }
    }
    public Number max(NChartValueAxis axis){
        switch (axis.getKind()) {
            case Y:
                if (tag_for_chart == 0) return 1.2 * maxPlotAmplitude;
            default: return null;
        }
    }
    public Number step(NChartValueAxis axis){
        return null;
    }

    public String[] ticks(NChartValueAxis axis) {
        // For X, labels 0 to 359 are formatted with decPlacesAcc in an array sized NUM_SAMPLES, so
        // entries from 360 on stay null; other axes get null.
        String[] result  = new String[NUM_SAMPLES];
        switch (axis.getKind()) {
            case X:
                if (tag_for_chart == 0) {
                    for (int i = 0; i < 360; i++) {
                        result[i] = rotoengine.numberToStringWithFormat(i,decPlacesAcc);
                }
            }            return result;
            default:
                return null;
    }   }
    /**
     * These remaining data source methods return null or an empty array whatever axis or series is
     * passed.
     */
    public String[] extraTicks(NChartValueAxis axis){
        return new String[0];
    }
    public Number length(NChartValueAxis axis){
        return null;
    }
    public String doubleToString(double value, NChartValueAxis axis){
        return null;
    }
    public Date minDate(NChartValueAxis axis){
        return null;
    }
    public Date maxDate(NChartValueAxis axis){
        return null;
    }
    public Number dateStep(NChartValueAxis axis){
        return null;
    }
    public String dateToString(Date date, double rescaleCoefficient, NChartValueAxis axis){
        return null;
    }
    public String name(NChartSeries series){
        return null;
    }
    public Bitmap image(NChartSeries series){
        return null;
    }

// Bluetooth
    private ScanCallback mLeScanCallback = new ScanCallback() {
        // Connects to any device advertising the information service UUID; once mGatt is set,
        // connectToDevice ignores further matches.
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            final ScanResult r = result;
            List<ParcelUuid> uuids = r.getScanRecord().getServiceUuids();
            if (uuids != null) {
                for (ParcelUuid uuid : uuids) {
                    System.out.println("Service UUID: " + uuid.getUuid());
                    if (uuid.getUuid().equals(kInfoServiceUUIDString)) {
                        Log.d("sens1233", "Selected serviceUuid = " + uuids);
                        BluetoothDevice device = r.getDevice();
                        connectToDevice(device);
                    }
                }
            }
        }
        // Batch results are only logged; connection happens through onScanResult alone.
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            for (ScanResult sr : results) {
                Log.i("ScanResult - Results", sr.toString());
            }
        }
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }
    };
    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i("onConnectionStateChange", "Status: " + status);
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    Log.i("gattCallback", "STATE_CONNECTED");
                    // A successful connection moves on to service discovery, which continues in
                    // onServicesDiscovered.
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
                            // A callback for a link that has since been replaced or closed by
                            // shutDownSensor is ignored, so it cannot reset a newer connection.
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
        public void readCharacteristicsFromIndex(int index) {
                // Reads the queued characteristic at index and then enables data notifications on
                // mGatt.
                mGatt.readCharacteristic(ReadQueue.get(index));
                setCharacteristicNotification(mCharacteristic, true);
        }
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // On a failed discovery no calibration read is made, so Go stays disabled with the
            // spinner shown.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }
            mCharacteristic = gatt.getService(kVibrationServicesUUIDString).getCharacteristic(kVibeDataUUIDString);
            mCharacteristicCal = gatt.getService(kVibrationServicesUUIDString).getCharacteristic(kVibeCalFactor2UUIDString);
            ReadQueue = new ArrayList<>();
            // Order matters: index 0 is read right away for calibration, index 1 is read after the
            // notification descriptor write.
            ReadQueue.add(mCharacteristicCal);
            ReadQueue.add(mCharacteristic);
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
            // Acts only when the descriptor's UUID equals the data characteristic's UUID, then
            // issues a read and a write on the data characteristic and logs whether each was
            // accepted.
            if (kVibeDataUUIDString.equals(descriptor.getUuid())) {
                Log.d("sens1233", "onDescriptorRead --> Equals");
                BluetoothGattCharacteristic characteristic = gatt.getService(kVibrationServicesUUIDString).getCharacteristic(kVibeDataUUIDString);
                boolean gattReadStatus = gatt.readCharacteristic(characteristic);
                Log.d("sens1233", "onDescriptorRead --> Characteristic read : "+gattReadStatus);
                boolean gattWriteStatus = gatt.writeCharacteristic(characteristic);
                Log.d("sens1233", "onDescriptorRead --> Characteristic write : "+gattWriteStatus);
            }
        }
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.e("sens1233", "****************************** onCharacteristicRead ******************************");
            if (characteristic.getUuid().equals(kVibeCalFactor2UUIDString)){
                // The calibration factor is an unsigned 16-bit value at offset 0; the UI changes
                // are posted because GATT callbacks do not run on the main thread.
                int value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
                Log.e("sens1233", "Device Calibration Value: " + value);
                calibrationFactor = value;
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
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // configuration chain: mode -> number of samples -> sampling rate -> flash -> measurement
            if (characteristic.getUuid().equals(kVibeAxisUUIDString) && status == BluetoothGatt.GATT_SUCCESS) {
                writeCharacteristicConfigMode();
            }
            if (characteristic.getUuid().equals(kConfigModeUUIDString) && status == BluetoothGatt.GATT_SUCCESS) {
                if(writeCharacteristicVibrationNSamples()) Log.d("sens1233", "********** writeCharacteristicVibrationNSamples ********** ");
            }
            if (characteristic.getUuid().equals(kVibeNSamplesUUIDString) && status == BluetoothGatt.GATT_SUCCESS) {
                if(writeCharacteristicVibrationSRate()) Log.d("sens1233", "********** writeCharacteristicVibrationSamplingRate ********** ");
            }
            if (characteristic.getUuid().equals(kVibeSampRateUUIDString) && status == BluetoothGatt.GATT_SUCCESS) {
                // The capture starts once the flash write is confirmed below.
                if(writeCharacteristicVibrationFlash()) {
                Log.d("sens1233", "********** writeCharacteristicVibrationFlash ********** "); }
            }
            if (characteristic.getUuid().equals(kConfigReleaseUUIDString) && status == BluetoothGatt.GATT_SUCCESS) {
                // Posted so it runs on the main thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        executeBLEmeasurement(); //begin BT measurement after changing settings
                    }
                });
            }

        }
        // The data read is issued once the notification descriptor write has completed, so the
        // two operations do not overlap.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Status 0 equals GATT_SUCCESS; only the data characteristic's descriptor triggers the
            // read of queue index 1.
            if (kVibeDataUUIDString.equals(descriptor.getCharacteristic().getUuid()) && (status == 0)) {
                readCharacteristicCall(1);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // Two bytes per sample, so a 20-byte notification carries 10 samples.
            int sizeCharacteristic = characteristic.getValue().length/2;
            double valueReadFinal[] = new double [sizeCharacteristic];
            double [] valueReadFinall = new double [sizeCharacteristic+1];
            for(int i=0; i<sizeCharacteristic; i++) {
                // Example: raw 33768 with calibration 1000 gives (33768 − 32768) × 3.81 / 1000 =
                // 3.81, and raw 32768 maps to 0.
                valueReadFinal[i] = (((characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, i * 2).intValue() - 32768)) * (3.81 / calibrationFactor)); //USING 3.81 g's
                valueReadFinall[i + 1] = valueReadFinal[i];
                counterData++;
                // Samples past NUM_SAMPLES are still counted but not stored, so readBuffer holds
                // exactly NUM_SAMPLES values when the capture started from an empty buffer and a
                // zero count.
                if (counterData < NUM_SAMPLES + 1) {
                    readBuffer.add(valueReadFinall[i + 1]);
                }
            }
            // Example: 16384 samples at 10 per notification reach the count on notification 1639
            // (16390 counted, 16384 stored); processing is posted to the main thread.
            if(counterData>= NUM_SAMPLES) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            saveResults();
                        } catch (JSONException e) { e.printStackTrace();
                        } catch (FileNotFoundException e) { e.printStackTrace();
                    } }
                });
            }
        }
    };
    public void connectToDevice(BluetoothDevice device) {
        // Connects only when no link exists, with autoConnect off, and stops the scan once the
        // connection attempt has started.
        if (mGatt == null) {
            mGatt = device.connectGatt(getActivity(), false, gattCallback);
            scanLeDevice(false);
    } }
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                              boolean enabled) {
        if (mBluetoothAdapter == null || mGatt == null) {
            Log.d("sens1233", "BLE not initialized = " + characteristic);
            return;
        }
        mGatt.setCharacteristicNotification(characteristic, true);

        // Only the data characteristic gets the descriptor write; its completion arrives in
        // onDescriptorWrite, which then reads queue index 1.
        if(kVibeDataUUIDString.equals(characteristic.getUuid())) {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(kBluetoothGattDescriptor);
            Log.d("sens1233", "BLE descriptor = " + descriptor);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mGatt.writeDescriptor(descriptor);
        }
    }
    private void scanLeDevice(final boolean enable) {
        // Starting schedules a stop after SCAN_PERIOD; both paths keep mScanning matching the
        // scanner so onPause and onResume can test it.
        final BluetoothLeScanner bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (enable) {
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
    }   }

    public boolean readCharacteristicCall(int indexQueue){
        // Needs mGatt and ReadQueue set by onServicesDiscovered; returns true whatever
        // readCharacteristic reports.
        mGatt.readCharacteristic(ReadQueue.get(indexQueue));
        return true;
    }

    public boolean writeCharacteristicShutDown() {
        // Each write method below looks up its service and characteristic, returns false if the
        // link, service or characteristic is missing, writes one byte, and returns whether Android
        // accepted the write; completion comes through onCharacteristicWrite.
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
        byte[] value = new byte[1];
        value[0] = (byte) (21 & 0xFF);
        charac.setValue(value);
        boolean status = mGatt.writeCharacteristic(charac);
        Log.e("sens1233", "Wrote: " + charac);
        return status;
    }
    public boolean writeCharacteristicFactoryReset(){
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
        byte[] value = new byte[1];
        value[0] = (byte) (21 & 0xFF);
        charac.setValue(value);
        boolean status = mGatt.writeCharacteristic(charac);
        Log.e("sens1233", "Wrote Reset: " + status);
        return status;
    }
    public boolean writeCharacteristicVibrationAxis(){ //to determine the number of axis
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

        byte[] value = new byte[1];
        // A successful axis write leads on to the config mode write in onCharacteristicWrite.
        value[0] = (byte) (1 & 0xFF);
        charac.setValue(value);
        boolean status = mGatt.writeCharacteristic(charac);
        Log.e("sens1233", "Wrote Number Axis: " + status);
        return status;
    }
    public boolean writeCharacteristicConfigMode(){
        // First link of the write chain, called by Go and by saveResults in Continuous mode; it
        // writes the value 1.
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

        byte[] value = new byte[1];
        value[0] = (byte) (1 & 0xFF);
        charac.setValue(value);
        boolean status = mGatt.writeCharacteristic(charac);
        Log.e("sens1233", "Wrote Mode: " + status + "Mode: Manual");
        return status;
    }
    public boolean writeCharacteristicVibrationSRate(){ //to determine sampling rate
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

        byte[] value = new byte[1];
        // Masking with 0xFF keeps the low eight bits of the code in the single byte.
        value[0] = (byte) (samplingRateEq & 0xFF);
        charac.setValue(value);
        boolean status = mGatt.writeCharacteristic(charac);
        Log.e("sens1233", "Wrote SamplingRate: " + status + "samplingRateEq: " + samplingRateEq);
        return status;
    }
    public boolean writeCharacteristicVibrationNSamples(){ //to determine number of samples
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

        byte[] value = new byte[1];
        // The sample-count code is written before the rate; onCharacteristicWrite continues with
        // the rate on success.
        value[0] = (byte) (numSamplesEq & 0xFF);
        charac.setValue(value);
        boolean status = mGatt.writeCharacteristic(charac);
        Log.e("sens1233", "Wrote NumSamples: " + status + "numSamplesEq: " + numSamplesEq);
        return status;
    }
    /**
     * Its completion in onCharacteristicWrite posts the capture.
     */
    public boolean writeCharacteristicVibrationFlash(){ //to execute the commands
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

        byte[] value = new byte[1];
        value[0] = (byte) (21 & 0xFF);
        charac.setValue(value);
        boolean status = mGatt.writeCharacteristic(charac);
        Log.e("sens1233", "Wrote Flash: " + status);
        return status;
    }

    public boolean takeImageFromScreen() {
        // Writes the chart screenshot as PNG to tmp_img_twf in the app's files directory; any
        // exception is only printed, and the method returns true in every case, so the report
        // opens even if the write failed.
        Bitmap mBitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        Bitmap plot_image = chartTWF.createScreenshot();
        try {
            String tempFileName = "tmp_img_twf"; String tempFilePath = getContext().getFilesDir().getPath()+"/"+tempFileName;
            File tempFile = new File(tempFilePath);
            FileOutputStream out = new FileOutputStream(tempFile);
            plot_image.compress(Bitmap.CompressFormat.PNG, 90, out); out.flush(); out.close();
        } catch (Exception e) { e.printStackTrace(); }
        return true;
    }
    public Bitmap getScreenShot(View view) {
        // Turns on the view's drawing cache, builds a bitmap from it, and turns the cache off
        // again.
        View screenView = view;
        screenView.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(screenView.getDrawingCache());
        screenView.setDrawingCacheEnabled(false);
        return bitmap;
    }

}
