/*
 * Runs a vibration capture screen against a Bluetooth LE sensor and draws the captured spectra as
 * a 3D waterfall. When the view is created it scans for a device advertising
 * kInfoServiceUUIDString, connects, discovers services and reads the calibration characteristic,
 * which enables the capture card. Tapping the card writes the sample count, the sampling rate and
 * a config release in turn, each issued from the previous write's completion, and then enables
 * notifications on the data characteristic. Notified samples collect in readBuffer until
 * NUM_SAMPLES arrive. saveResults then removes the mean, computes the overall RMS and this
 * capture's FFT row in fftAccArray, logs a line, and re-arms the next capture after one second
 * while isMeasuring stays set. The plot button builds an NChart surface whose series and axes read
 * fftAccArray, numberMeasurements and the unit preferences through the data source callbacks.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.text.Layout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.quanotec.NChart.NChartBrush;
import com.quanotec.NChart.NChartBrushScale;
import com.quanotec.NChart.NChartMargin;
import com.quanotec.NChart.NChartPoint;
import com.quanotec.NChart.NChartPointState;
import com.quanotec.NChart.NChartSeries;
import com.quanotec.NChart.NChartSeriesDataSource;
import com.quanotec.NChart.NChartSolidColorBrush;
import com.quanotec.NChart.NChartSurfaceSeries;
import com.quanotec.NChart.NChartTextureView;
import com.quanotec.NChart.NChartValueAxis;
import com.quanotec.NChart.NChartValueAxisDataSource;
import com.ixrerix.widget.MultiSpinner;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;

/**
 * Serves as the screen fragment and as the NChart data source for both the surface series and its
 * value axes, so every chart callback below reads this fragment's capture state directly.
 */
public class BluVib1Surface extends Fragment implements NChartSeriesDataSource, NChartValueAxisDataSource {

    static Uri capturedImageUri = null;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private OnFragmentInteractionListener mListener;
    private String mParam1;
    private String mParam2;
// NChart variables Surface
    RotoEngine rotoengine = new RotoEngine();
    /**
     * Replaced by a new view each time fftVibSpace runs; plotFFT and the axis callbacks act on
     * whichever instance is current.
     */
    NChartTextureView chartFFT;
    double[] fftMag;
    double Resolution;
    double[] fftImX;
    double[] fftReX;
    /**
     * Read by points(), which draws row j - 1 at depth j, so only the first numberMeasurements
     * rows are plotted.
     */
    double[][] fftAccArray;
    /**
     * Holds per-bin values from the last transform: squared magnitudes from fftCalcRMSX, scaled
     * magnitudes from the integrated variants. Each transform clears it first.
     */
    ArrayList<Double> ArrayMeasFFTx = new ArrayList<Double>();
    ArrayList<String> ArrayFFTType = new ArrayList<String>();
    ArrayList<String> ArrayPksRms = new ArrayList<String>();
    /**
     * Samples of the current capture, already scaled by the calibration. onCharacteristicChanged
     * stops adding at NUM_SAMPLES entries, and executeBLEmeasurement clears it before the next
     * capture.
     */
    ArrayList<Double> readBuffer = new ArrayList<Double>();
    private ArrayAdapter<String> adapterObs;
    /**
     * Both defaults agree with the device codes numSamplesEq = 7 and samplingRateEq = 1, which are
     * the codes calcBins and calcSampleRate assign to 8192 samples and 25600 Hz. Together they set
     * the bin width, 25600 / 8192 = 3.125 Hz.
     */
    int SAMPLE_RATE = 25600;
    int NUM_SAMPLES = 8192;
    int NUM_AXIS = 1;
    int requestedSamples;
    int requestedSamplingRate;
    /**
     * Count of finished captures; it is also the 1-based row that fftCalcRMSX writes and the
     * Z-axis maximum.
     */
    int numberMeasurements = 0;
    /**
     * Largest bin magnitude seen in any capture; it is only ever raised, and max() scales the Y
     * axis from it.
     */
    double maxAmplitudeFft = 0;
    /**
     * Stays 0 until the calibration characteristic is read. onCharacteristicChanged divides by it,
     * and the capture card is enabled only from that read's completion.
     */
    double calibrationFactor = 0;
    Spinner spinnerFFTtype;
    Spinner spinnerPksRms;
    int pointIndex = 0;
    LinearLayout waterfall_view;
    ProgressBar progressBar;
    ProgressBar progressBarMeasure;
    LinearLayout logger_view;
    CardView card_view1;
    MultiSpinner spinnerObs;
    Button button_plot;
    /**
     * Trims the plotted band: points(), ticks() and max() use NUM_SAMPLES / (10 * 2.56). With 8192
     * samples that is 320 bins, and the X maximum is 25600 / 25.6 = 1000.
     */
    int num_samples_cut = 10;
    PrintStream printStream = null;
    int mStatus = 0;
    /**
     * Counts every sample parsed since executeBLEmeasurement reset it, including any past
     * NUM_SAMPLES; reaching NUM_SAMPLES posts saveResults.
     */
    int counterData = 0;
    /**
     * One-byte codes written to the device in place of the raw counts; calcBins and calcSampleRate
     * hold the mapping.
     */
    int numSamplesEq = 7;
    int samplingRateEq = 1;
    boolean isShowingPlot = false;
    int flagFirstTimeSpinner = 0;
    boolean isDoneMeasuring = false;
    private boolean zoomOut = false;
    int flagSpinnerSkip = 0;
    /**
     * In milliseconds: a scan stops on its own after 1,000,000 ms, about 16.7 minutes, unless a
     * connection stops it first.
     */
    private static final long SCAN_PERIOD = 1000000L;
    private Handler mHandler;
    int unitsAmpInt = 0;
    int unitsFreqInt = 0;
    int unitsPkRmsInt = 0;
    int series_number = 0;
    /**
     * Set by the capture card; while it holds, saveResults schedules the next capture. Cleared by
     * the card's second tap and by a disconnect.
     */
    boolean isMeasuring = false;
    TextView tv1;
    TextView btConnectLabel;
    ImageView thermalImgCollected;
/**
 * Initialize GATT
 **/
BluetoothManager mBluetoothManager;
    BluetoothAdapter mBluetoothAdapter;
    private boolean mScanning;
    InputStream mInputStream;
    OutputStream mOutputStream;
    BluetoothDevice mDevice;
    /**
     * One connection at a time: connectToDevice does nothing while this is set, and it is cleared
     * on disconnect, on shutdown completion and in the onPause fallback.
     */
    private BluetoothGatt mGatt;
    private Handler scanHandler;
/**
 for device scanning
 */
private ScanCallback mLeScanCallback =
    new ScanCallback() {
        // Picks the sensor by its advertised service list: a result whose scan record carries
        // kInfoServiceUUIDString starts a connection.
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            // Advertisements without a service UUID list are skipped.
            List<ParcelUuid> uuids = result.getScanRecord().getServiceUuids();
            if (uuids == null)
                return;
            for (ParcelUuid uuid : uuids) {
                System.out.println("Service UUID: " + uuid.getUuid());
                if (uuid.getUuid().equals(kInfoServiceUUIDString)) {
                    Log.d("sens1233", "Selected serviceUuid = " + uuids);
                    btConnectLabel.setText(String.format("Connecting BLE"));
                    BluetoothDevice device = result.getDevice();
                    // connectToDevice does nothing while a connection already exists, so repeated
                    // matching results don't open a second link.
                    connectToDevice(device);
                }
            }
        }
        // Batch results are only logged; no connection is made from this path.
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            // Loop through available Scan Results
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
 * Service UUIDs come first, then the characteristics reached through them: sample rate, sample
 * count, calibration, axis and data in the vibration service, config release in the config
 * service, shutdown and reset in the system service.
 */
public static final UUID kInfoServiceUUIDString = UUID.fromString("1C930001-D459-11E7-9296-B8E856369374");
    public static final UUID kVibrationServicesUUIDString = UUID.fromString("1C930002-D459-11E7-9296-B8E856369374");
    public static final UUID kConfigServicesUUIDString = UUID.fromString("1C930003-D459-11E7-9296-B8E856369374");
    public static final UUID kSystemServicesUUIDSTring = UUID.fromString("1C930004-D459-11E7-9296-B8E856369374");
    public static final UUID kSysShutDownUUIDString = UUID.fromString("1C930040-D459-11E7-9296-B8E856369374");
    public static final UUID kVibeDataUUIDString = UUID.fromString("1C930020-D459-11E7-9296-B8E856369374");
    public static final UUID kVibeSampRateUUIDString = UUID.fromString("1C930023-D459-11E7-9296-B8E856369374");
    public static final UUID kVibeNSamplesUUIDString = UUID.fromString("1C930024-D459-11E7-9296-B8E856369374");
    public static final UUID kVibeCalFactor2UUIDString = UUID.fromString("1C930029-D459-11E7-9296-B8E856369374");
    public static final UUID kVibeAxisUUIDString = UUID.fromString("1C93002B-D459-11E7-9296-B8E856369374");

    public static final UUID kConfigReleaseUUIDString = UUID.fromString("1C930030-D459-11E7-9296-B8E856369374");
    public static final UUID kConfigResetUUIDString = UUID.fromString("1C930041-D459-11E7-9296-B8E856369374");
    /**
     * Descriptor on the data characteristic that setCharacteristicNotification writes
     * ENABLE_NOTIFICATION_VALUE to.
     */
    public static final UUID kBluetoothGattDescriptor = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");


/**
 * Set in onServicesDiscovered; mCharacteristic carries the sample notifications and
 * mCharacteristicCal the calibration value.
 */
BluetoothGattCharacteristic mCharacteristic, mCharacteristicCal;
    /**
     * Fixed order: index 0 is the calibration characteristic and index 1 the data characteristic.
     * readCharacteristicCall(0) and readCharacteristicCall(1) depend on this order.
     */
    private List<BluetoothGattCharacteristic> ReadQueue;
public BluVib1Surface() {
        // Required empty public constructor
    }

    /**
     * Builds a NotFound fragment and stores both strings in its argument bundle under ARG_PARAM1
     * and ARG_PARAM2.
     */
    public static NotFound newInstance(String param1, String param2) {
        NotFound fragment = new NotFound();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Restores the two factory strings when arguments were supplied; without them both stay null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }
    /**
     * Reports whether the default adapter is switched on; onCreateView starts scanning only when
     * it is.
     */
    public boolean isBluetoothEnabled() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!mBluetoothAdapter.isEnabled()) {
            return false;
        } else return true;
    }


    /**
     * Builds the screen, restores the unit choices and starts the scan. The capture card stays
     * disabled here and is enabled only after the calibration read, so no capture can begin before
     * a calibration factor is known.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bluvib1waterfall, container, false);
        // Created on the main thread, so runnables posted to it from GATT callbacks touch views on
        // that thread; the scan timeout is posted here too.
        mHandler = new Handler();
        if (mListener != null) {
            mListener.onFragmentInteraction("Waterfall Plot BluVib P-V-T");
        }
         // Unit choices live in the AppDefaults preferences; each spinner writes its choice back
         // through this shared editor.
         final SharedPreferences prefs = this.getActivity().getSharedPreferences("AppDefaults", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        // Preferences
        unitsAmpInt = prefs.getInt("unitsAmplitude",0);
        unitsFreqInt = prefs.getInt("unitsFrequency",0);
        unitsPkRmsInt = prefs.getInt("unitsPkRms",0);

        // One row per capture, 50 to start; saveResults adds a row for each capture beyond that.
        // fftCalcRMSX writes row numberMeasurements - 1, so numberMeasurements must stay within
        // 1..fftAccArray.length. The width is fixed here from NUM_SAMPLES
        // (8192 at 8192 samples) and must still cover NUM_SAMPLES at capture time.
        fftAccArray = new double[50][NUM_SAMPLES];

        progressBar = (ProgressBar)view.findViewById(R.id.loading_spinner);
        progressBarMeasure = (ProgressBar)view.findViewById(R.id.measure_spinner);

        card_view1 = (CardView) view.findViewById(R.id.card_view1);
        btConnectLabel = (TextView) view.findViewById(R.id.btLabel);
        tv1 = (TextView) view.findViewById(R.id.tv1);
        btConnectLabel.setText(String.format("Scanning BT"));

        waterfall_view = (LinearLayout) view.findViewById(R.id.waterfall_view);
        logger_view = (LinearLayout) view.findViewById(R.id.logger_view);

        button_plot = (Button) view.findViewById(R.id.button_plot);
        waterfall_view.setVisibility(View.GONE);
        button_plot.setEnabled(false);

        // When Bluetooth is off, mBluetoothAdapter stays unset and no scan starts;
        // setCharacteristicNotification then returns early on the null adapter.
        if (isBluetoothEnabled()) {
            final BluetoothManager bluetoothManager =
                    (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
            scanLeDevice(true);  //connects to BLE after a successful scan
        } else {
            Toast.makeText(getActivity(), "Turn Bluetooth ON in your device", Toast.LENGTH_LONG).show();
        }

        progressBar.setVisibility(View.VISIBLE);
        progressBarMeasure.setVisibility(View.GONE);
        card_view1.setEnabled(false);

        spinnerFFTtype = (Spinner) view.findViewById(R.id.spinnerFFTtype);
        ArrayFFTType = new ArrayList<String>(Arrays.asList("Imperial", "Metric"));
        ArrayAdapter<String> adapterFFTtype = new ArrayAdapter<String>(getActivity().getBaseContext(), android.R.layout.simple_selectable_list_item, ArrayFFTType);
        adapterFFTtype.setDropDownViewResource(android.R.layout.select_dialog_item);
        spinnerFFTtype.setAdapter(adapterFFTtype);
        spinnerFFTtype.setSelection(unitsAmpInt);
        // Stores the position as unitsAmpInt: 0 for Imperial and 1 for Metric, matching the order
        // of ArrayFFTType.
        spinnerFFTtype.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parentView,
                                       View selectedItemView, int position, long id) {

                unitsAmpInt = position;
                editor.putInt("unitsAmplitude", position);
                editor.commit();
            }

            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        spinnerPksRms = (Spinner) view.findViewById(R.id.spinnerPeakRms);
        ArrayPksRms = new ArrayList<String>(Arrays.asList("RMS", "Pk"));
        ArrayAdapter<String> adapterPksRms = new ArrayAdapter<String>(getActivity().getBaseContext(), android.R.layout.simple_selectable_list_item, ArrayPksRms);
        adapterPksRms.setDropDownViewResource(android.R.layout.select_dialog_item);
        spinnerPksRms.setAdapter(adapterPksRms);
        spinnerPksRms.setSelection(unitsPkRmsInt);
        // Position 0 is RMS and 1 is Pk, stored under unitsPkRms.
        spinnerPksRms.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parentView,
                                       View selectedItemView, int position, long id) {

                unitsPkRmsInt = position;
                editor.putInt("unitsPkRms", position);
                editor.commit();
            }

            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });
        spinnerPksRms.setEnabled(true);

        // The first tap starts a run of captures. The second tap only clears isMeasuring, so the
        // capture in flight still completes and saveResults then stops scheduling new ones; that
        // tap also enables the plot button.
        card_view1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isMeasuring) {
                    isMeasuring = true;
                    progressBarMeasure.setVisibility(View.VISIBLE);
                    // Starts the chain in onCharacteristicWrite: sample count, then sampling rate,
                    // then config release, then notifications.
                    writeCharacteristicVibrationNSamples();   // executes the measurement
                } else {
                    isMeasuring = false;
                    progressBarMeasure.setVisibility(View.GONE);
                    button_plot.setEnabled(true);
                }
            }});

        // Toggles between the text log and the chart. Each switch to the chart builds a fresh
        // chart view and reloads the data, so captures made since the last plot are included.
        button_plot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isShowingPlot) {
                    logger_view.setVisibility(View.GONE);
                    waterfall_view.setVisibility(View.VISIBLE);
                    isShowingPlot = true;
                    button_plot.setText("Show Data");
                    fftVibSpace();
                    plotFFT();
                } else {
                    logger_view.setVisibility(View.VISIBLE);
                    waterfall_view.setVisibility(View.GONE);
                    isShowingPlot = false;
                    button_plot.setText("Plot WF");
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The shutdown command is issued before disconnect/close, because a closed BluetoothGatt
        // can no longer send anything. When the write is accepted, disconnect/close follow its
        // completion in onCharacteristicWrite.
        if (!writeCharacteristicShutDown() && mGatt != null) {
            mGatt.disconnect();
            mGatt.close();
            mGatt = null;
        }
    }

    /**
     * Cancels the pending scan timeout, which was posted with mLeScanCallback as its token, then
     * stops a scan that is still running.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mHandler.removeCallbacksAndMessages(mLeScanCallback);
        if (mScanning) {
            scanLeDevice(false);
        }
    }

    /**
     * Starts one capture: resets the counter and buffer, then enables notifications. The
     * descriptor write's completion issues the data read, and samples then arrive through
     * onCharacteristicChanged. Called after the config release write and again from
     * measure_with_delay.
     */
    public void executeBLEmeasurement(){
        counterData = 0;
        readBuffer.clear();
        setCharacteristicNotification(mCharacteristic, true);
    }

    /**
     * The host activity must implement OnFragmentInteractionListener or attaching throws;
     * onCreateView sends the screen title through it.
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

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    //---  Process RawAccX data from BLE
    public double calcOverallRMSfromRawDataX() {
        // Reads the first NUM_SAMPLES entries of readBuffer, so it needs a full capture;
        // saveResults calls it after removing the mean. Overall RMS is sqrt(sum of squares / N):
        // samples 1, -1, 1, -1 give sqrt(4 / 4) = 1. The same samples then feed fftCalcRMSX, which
        // stores this capture's spectrum.
        int i;
        double X1 = 0.0;
        double tempFFTvalD = 0;
        double tempX1 = 0;
        fftReX = new double[NUM_SAMPLES];
        fftImX = new double[NUM_SAMPLES];
        // Every sample fills the real part and the imaginary part stays zero. Every value is
        // divided by NUM_SAMPLES / 1.4142, so a bin holds the RMS amplitude of its sine.
        for (i = 0; i < NUM_SAMPLES; i++) {
            tempX1 = readBuffer.get(i);
            X1 += (tempX1 * tempX1);
            // Take the fft's re and im filling the vectors. Args(Re, Img, Size)
            tempFFTvalD = readBuffer.get(i) / (NUM_SAMPLES / 1.4142);
            fftReX[i] = tempFFTvalD;
        }
        double overallRMSX = Math.sqrt(X1 / NUM_SAMPLES);
        fftCalcRMSX(fftReX, fftImX);
        return overallRMSX;
    }

    // Calculate the FFT with RMS correction
    public double fftCalcRMSX(double[] Re, double[] Im) {
        // Transforms the pair, then for each bin k stores the magnitude sqrt(Re^2 + Im^2) in
        // fftAccArray row numberMeasurements - 1 and its square in ArrayMeasFFTx, and raises
        // maxAmplitudeFft when the magnitude exceeds it. The result is 0.707 times the square root
        // of the summed squared magnitudes. Arrays of different lengths return 0.0 before anything
        // is written, which leaves ArrayMeasFFTx empty.
        double FFTrms = 0.0;
        ArrayMeasFFTx.clear();
        if (Re.length != Im.length)
            return 0.0;
        FFT fft = new FFT(Re.length);
        fft.fft(Re, Im);
        double fftMagAcum = 0.0;
        for (int k = 0; k < Re.length; k++) {
            fftMagAcum += (Math.pow(Re[k], 2) + Math.pow(Im[k], 2));
            if (Math.sqrt(Math.pow(Re[k], 2) + Math.pow(Im[k], 2)) > maxAmplitudeFft) {
                maxAmplitudeFft = Math.sqrt(Math.pow(Re[k], 2) + Math.pow(Im[k], 2));
            }
            ArrayMeasFFTx.add(k, (Math.pow(Re[k], 2) + Math.pow(Im[k], 2)));
            // Populate accelerometer array for FFT
            fftAccArray[numberMeasurements - 1][k] = Math.sqrt(Math.pow(Re[k], 2) + Math.pow(Im[k], 2));
         }
        FFTrms = Math.sqrt(fftMagAcum) * 0.707;
        return FFTrms;
    }

    /**
     * Same transform, but each bin magnitude is multiplied by 43.43 and divided by 0.707 and by
     * its frequency k * Resolution; the result is the square root of the summed squares. Bins 0
     * and 1 are set to 0, which also keeps k = 0 out of the divisor. At 25600 Hz and 8192 samples,
     * bin 2 sits at 6.25 Hz, so its magnitude is scaled by 43.43 / (6.25 * 0.707).
     */
    public double fftCalcIntegratedRMSX(double[] Re, double[] Im) {
        ArrayMeasFFTx.clear();
        if (Re.length != Im.length)
            return 0.0;
        FFT fft = new FFT(Re.length);
        fft.fft(Re, Im);
        fftMag = new double[Re.length];
        double fftMagAcum = 0.0;
        Resolution = 1.0 * SAMPLE_RATE / NUM_SAMPLES;
        ArrayMeasFFTx.add(0, 0.0);
        ArrayMeasFFTx.add(1, 0.0);
        for (int k = 2; k < Re.length; k++) {
            fftMag[k] = Math.sqrt(Math.pow(Re[k], 2) + Math.pow(Im[k], 2)) * 43.43 / (k * Resolution * 0.707);
            fftMagAcum += (Math.pow(fftMag[k], 2));
            ArrayMeasFFTx.add(k, fftMag[k]);
        }
        double FFTrms = Math.sqrt(fftMagAcum);
        return FFTrms;
    }

    /**
     * Matches fftCalcIntegratedRMSX except that every bin carries an extra factor of 25.4; both
     * replace fftMag and Resolution.
     */
    public double fftCalcIntegratedRMSmetricX(double[] Re, double[] Im) {
        ArrayMeasFFTx.clear();
        if (Re.length != Im.length)
            return 0.0;
        FFT fft = new FFT(Re.length);
        fft.fft(Re, Im);
        fftMag = new double[Re.length];
        double fftMagAcum = 0.0;
        Resolution = 1.0 * SAMPLE_RATE / NUM_SAMPLES;
        ArrayMeasFFTx.add(0, 0.0);
        ArrayMeasFFTx.add(1, 0.0);
        for (int k = 2; k < Re.length; k++) {
            fftMag[k] = Math.sqrt(Math.pow(Re[k], 2) + Math.pow(Im[k], 2)) * 43.43 * 25.4 / (k * Resolution * 0.707);
            fftMagAcum += (Math.pow(fftMag[k], 2));
            ArrayMeasFFTx.add(k, fftMag[k]);
        }
        double FFTrms = Math.sqrt(fftMagAcum);
        return FFTrms;
    }


    /**
     * Runs on the main thread once a capture is complete. It takes the next row number, grows
     * fftAccArray by one row when that number passes the row count, removes the DC offset,
     * computes the RMS and the spectrum, logs a line, and schedules the next capture while
     * isMeasuring holds.
     */
    public void saveResults() throws JSONException, FileNotFoundException {
        int i;
        numberMeasurements += 1;
        if (numberMeasurements > fftAccArray.length) {
            // Grows by exactly one row, and the new row takes the width of row 0. Example: the
            // 51st capture turns 50 rows into 51 and fills row 50.
            fftAccArray = Arrays.copyOf(fftAccArray, numberMeasurements);
            fftAccArray[numberMeasurements - 1] = new double[fftAccArray[0].length];
        }
        double ch1OffsetX = 0;
        double ch1OffsetY = 0;
        double ch1OffsetZ = 0;
        // Mean removal: samples 2 and 4 average 3 and become -1 and 1, so a constant offset
        // reaches neither the RMS nor the FFT's first bin.
        for (i = 0; i < NUM_SAMPLES; i++) {
            ch1OffsetX += readBuffer.get(i);
        }
        ch1OffsetX = ch1OffsetX / NUM_SAMPLES;
        ch1OffsetY = ch1OffsetY / NUM_SAMPLES;
        ch1OffsetZ = ch1OffsetZ / NUM_SAMPLES;
        for (i = 0; i < NUM_SAMPLES; i++) {
            readBuffer.set(i, readBuffer.get(i) - ch1OffsetX);
        }
        //  Process the RawData
        double overallRMSx = calcOverallRMSfromRawDataX();
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss");
        String formated_date = sdf.format(new Date());
        // Add to Text View
        appendTextAndScroll(String.format("  %d:  %s - Overall Acc: %.4f G(rms)", numberMeasurements, formated_date, overallRMSx));

        // The next capture starts only while the card is still in the measuring state; a stop tap
        // during this capture ends the run here.
        if (isMeasuring)
            measure_with_delay();

    }

    /**
     * Waits one second on a main-thread handler, then starts the next capture through
     * executeBLEmeasurement. The sample count, rate and release writes are not repeated, so later
     * captures use the configuration already on the device.
     */
    void measure_with_delay() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                executeBLEmeasurement();
            }
        }, 1000);
    }


    /**
     * Appends a line, then scrolls just far enough to bring the last line's bottom into view.
     * Example: a last-line bottom of 900, a scroll of 200 and a height of 600 give a delta of 100
     * to scroll. Before the first layout pass getLayout returns null, and the text is appended
     * without scrolling.
     */
    private void appendTextAndScroll(String text)
    {
        if(tv1 != null){
            tv1.append(text + "\n");
            final Layout layout = tv1.getLayout();
            if(layout != null){
                int scrollDelta = layout.getLineBottom(tv1.getLineCount() - 1)
                        - tv1.getScrollY() - tv1.getHeight();
                if(scrollDelta > 0)
                    tv1.scrollBy(0, scrollDelta);
            }
        }
    }


    /**
     * Maps requestedSamples to NUM_SAMPLES and the device code numSamplesEq, where the code is
     * log2 of the count minus 6: 8192 = 2^13 gives 7. Any value other than the six listed counts
     * falls back to 512 with code 3.
     */
    public int calcBins() {
        int NumSamples = 512;
        numSamplesEq = 3;
        if (requestedSamples == 1024) {
            NumSamples = 1024;
            numSamplesEq = 4;
        }
        if (requestedSamples == 2048) {
            NumSamples = 2048;
            numSamplesEq = 5;
        }
        if (requestedSamples == 4096) {
            NumSamples = 4096;
            numSamplesEq = 6;
        }
        if (requestedSamples == 8192) {
            NumSamples = 8192;
            numSamplesEq = 7;
        }
        if (requestedSamples == 16384) {
            NumSamples = 16384;
            numSamplesEq = 8;
        }
        if (requestedSamples == 32768) {
            NumSamples = 32768;
            numSamplesEq = 9;
        }
        NUM_SAMPLES = NumSamples;
        return NUM_SAMPLES;
    }

    /**
     * Maps requestedSamplingRate to SAMPLE_RATE and the device code samplingRateEq. The code falls
     * as the rate rises, from 6 at 512 Hz to 1 at 25600 Hz. Any value other than the five listed
     * rates falls back to 512 Hz with code 6.
     */
    public int calcSampleRate() {
        int actualSampleRate = 512;
        samplingRateEq = 6;
        if (requestedSamplingRate == 1280) {
            actualSampleRate = 1280;
            samplingRateEq = 5;
        }
        if (requestedSamplingRate == 2560) {
            actualSampleRate = 2560;
            samplingRateEq = 4;
        }
        if (requestedSamplingRate == 5120) {
            actualSampleRate = 5120;
            samplingRateEq = 3;
        }
        if (requestedSamplingRate == 12800) {
            actualSampleRate = 12800;
            samplingRateEq = 2;
        }
        if (requestedSamplingRate == 25600) {
            actualSampleRate = 25600;
            samplingRateEq = 1;
        }
        SAMPLE_RATE = actualSampleRate;
        return SAMPLE_RATE;
    }

    /**
     *
     * Methods to work with Bluetooth Conectivity
     */
public void connectToDevice(BluetoothDevice device) {
    // Connects without autoConnect and stops the scan at once, so the first matching result wins;
    // later calls do nothing while mGatt is set.
    if (mGatt == null) {
        mGatt = device.connectGatt(getActivity(), false, gattCallback);
        scanLeDevice(false);// will stop after first device detection
    }
}   // Connecting to the BLE

/**
 * Android delivers these callbacks off the main thread, so every view change here goes through
 * mHandler. The setup steps are chained through completion callbacks because Android's GATT client
 * handles one operation at a time.
 */
public final BluetoothGattCallback gattCallback =
    new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i("onConnectionStateChange", "Status: " + status);
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    Log.i("gattCallback", "STATE_CONNECTED");
                    // Characteristics can be looked up only after service discovery finishes; its
                    // completion arrives in onServicesDiscovered.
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
                            // When mGatt no longer refers to this connection, for instance after
                            // the onPause fallback cleared it, the screen is left as it is and no
                            // rescan starts.
                            if (mGatt != gatt) return;
                            mGatt = null;
                            isMeasuring = false;
                            button_plot.setEnabled(true);
                            progressBar.setVisibility(View.VISIBLE);
                            progressBarMeasure.setVisibility(View.GONE);
                            btConnectLabel.setText(String.format("Scanning BT"));
                            card_view1.setEnabled(false);
                            scanLeDevice(true);
                        }
                    });
                    break;
                default:
                    Log.e("gattCallback", "STATE_OTHER");
            }
        }

        // New methods to get Characteristics and Descriptors
        public void readCharacteristicsFromIndex(int index) {
            // Reads the queued characteristic at index, then enables data notifications.
            BluetoothGattCharacteristic kvibeChara = ReadQueue.get(index);
            mGatt.readCharacteristic(kvibeChara);
            setCharacteristicNotification(mCharacteristic, true);
        }

        // Caches the data and calibration characteristics and reads the calibration first; the
        // completion of that read in onCharacteristicRead enables the capture card.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }

            mCharacteristic = gatt.getService(kVibrationServicesUUIDString).getCharacteristic(kVibeDataUUIDString);
            mCharacteristicCal = gatt.getService(kVibrationServicesUUIDString).getCharacteristic(kVibeCalFactor2UUIDString);
            ReadQueue = new ArrayList<>();
            ReadQueue.add(mCharacteristicCal);
            ReadQueue.add(mCharacteristic);
            readCharacteristicCall(0);
        }

        // Reads a descriptor on the current connection; without an adapter or a connection it logs
        // and returns.
        public void getCharacteristicDescriptor(BluetoothGattDescriptor bluetoothGattDescriptor) {
            if (mBluetoothAdapter == null || mGatt == null) {
                Log.w("sens1233", "BluetoothAdapter not initialized");
                return;
            }
            mGatt.readDescriptor(bluetoothGattDescriptor);
        }

        // When the descriptor's UUID equals kVibeDataUUIDString, it issues a read and then a write
        // of the data characteristic back to back, logging whether each was accepted.
        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            Log.w("sens1233", "onDescriptorRead --> ******************************");
            // set the characteristic
            if (kVibeDataUUIDString.equals(descriptor.getUuid())) {

                Log.d("sens1233", "onDescriptorRead --> Equals");

                BluetoothGattCharacteristic characteristic = gatt.getService(kVibrationServicesUUIDString).getCharacteristic(kVibeDataUUIDString);

                boolean characteristicRead = gatt.readCharacteristic(characteristic);
                Log.d("sens1233", "onDescriptorRead --> Characteristic read : " + characteristicRead);

                boolean characteristWrite = gatt.writeCharacteristic(characteristic);
                Log.d("sens1233", "onDescriptorRead --> Characteristic write : " + characteristWrite);
            }
        }

        // Only the calibration read changes state here; samples arrive through
        // onCharacteristicChanged.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.e("sens1233", "****************************** onCharacteristicRead ******************************");
            if (characteristic.getUuid().equals(kVibeCalFactor2UUIDString)) {
                // An unsigned 16-bit little-endian value at offset 0, so the bytes 0x7D 0x01 give
                // 381.
                int calibrationFactorF = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
                Log.e("sens1233", "Device Calibration Value: " + calibrationFactorF);
                calibrationFactor = calibrationFactorF;
                // Goes through mHandler because views may only be changed on the main thread;
                // enabling the card is what makes a capture possible.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        btConnectLabel.setText(String.format("BluVib Connected"));
                        card_view1.setEnabled(true);
                        spinnerFFTtype.setEnabled(true);
                        spinnerPksRms.setEnabled(true);
                    }
                });
            }
        }

        // Drives the capture setup. A successful sample count write issues the sampling rate
        // write, a successful sampling rate write issues the config release write, and a
        // successful release starts the capture on the main thread. A failed status ends the chain
        // at that step. A completed shutdown write closes the link whatever its status.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (characteristic.getUuid().equals(kVibeNSamplesUUIDString)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (writeCharacteristicVibrationSRate()) {
                        Log.d("sens1233", "********** writeCharacteristicVibrationSamplingRate ********** ");
                    }
                }
            }
            if (characteristic.getUuid().equals(kVibeSampRateUUIDString)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                   if (writeCharacteristicVibrationFlash()) {
                       Log.d("sens1233", "********** writeCharacteristicVibrationFlash ********** ");
                    } 
                }
            }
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
            // Disconnect and close happen here, after the shutdown command has gone out; mGatt is
            // cleared on the main thread only if it still refers to this connection.
            if (characteristic.getUuid().equals(kSysShutDownUUIDString)) {
                final BluetoothGatt closedGatt = gatt;
                gatt.disconnect();
                gatt.close();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mGatt == closedGatt) {
                            mGatt = null;
                        }
                    }
                });
            }
        }

        // The data read is issued once the notification descriptor write has completed, so the
        // two operations do not overlap.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (kVibeDataUUIDString.equals(descriptor.getCharacteristic().getUuid()) && (status == 0)) {
                readCharacteristicCall(1);
            }
        }

        // Each notification carries unsigned 16-bit little-endian samples of two bytes each, and a
        // trailing odd byte is dropped by the integer division. Each sample is centred by
        // subtracting 32768 and scaled by 3.81 / calibrationFactor: raw 33768 with a factor of 381
        // gives 1000 * 0.01 = 10.0.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            int charLenBytes = characteristic.getValue().length;
            int charLenElements = charLenBytes / 2;
            double[] dataIn2C = new double[charLenElements + 1];
            for (int index = 0; index < charLenElements; ++index) {
                dataIn2C[index + 1] = (int) ((characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 2 * index)) - 32768) * (3.81 / calibrationFactor);
                counterData++;
                // counterData is incremented first, so only the first NUM_SAMPLES samples of a
                // capture enter readBuffer: at 8192 samples the 8192nd makes the counter 8192 and
                // is kept, and the 8193rd is not.
                if (counterData < (NUM_SAMPLES + 1))
                    readBuffer.add(dataIn2C[index + 1]);
            }
            // saveResults is posted to the main thread because it touches views and the capture
            // state the chart reads.
            if (counterData >= NUM_SAMPLES) {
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
 * Enables notifications on the client side and, for the data characteristic, writes
 * ENABLE_NOTIFICATION_VALUE to its kBluetoothGattDescriptor descriptor so the device starts
 * sending; that write's completion arrives in onDescriptorWrite. Without an adapter or a
 * connection it logs and returns.
 */
public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBluetoothAdapter == null || mGatt == null) {
            Log.d("sens1233","BLE not initialized = "+characteristic);
            return;
        }
        mGatt.setCharacteristicNotification(characteristic, true);
        if (kVibeDataUUIDString.equals(characteristic.getUuid())) {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(kBluetoothGattDescriptor);
            Log.d("sens1233","BLE descriptor = "+descriptor);

            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mGatt.writeDescriptor(descriptor);

        }

}    // Sets Notification when data is received

/**
 * Starting a scan also posts a stop after SCAN_PERIOD, tagged with mLeScanCallback so
 * onDestroyView can cancel it. Stopping clears mScanning and stops the scanner at once. Both
 * branches pass the same callback object, which is how stopScan matches the running scan.
 */
private void scanLeDevice(final boolean enable) {
    final BluetoothLeScanner bluetoothLeScanner =
            mBluetoothAdapter.getBluetoothLeScanner();
    if (enable) {
        mHandler.postAtTime(new Runnable() {
            @Override
            public void run() {
                mScanning = false;
                bluetoothLeScanner.stopScan(mLeScanCallback);
            }
        }, mLeScanCallback, SystemClock.uptimeMillis() + SCAN_PERIOD);
        mScanning = true;
        bluetoothLeScanner.startScan(mLeScanCallback);
    } else {
        mScanning = false;
        bluetoothLeScanner.stopScan(mLeScanCallback);
    }
}   // Perfoms the BT Scan

/**
 * Reads the queue entry at index on the current connection, so onServicesDiscovered must already
 * have filled ReadQueue. True means a connection existed, not that Android accepted the read.
 */
public boolean readCharacteristicCall(int index) {
        if (mGatt == null) {
            return false;
        }
        BluetoothGattCharacteristic kvibeChara = ReadQueue.get(index);
        mGatt.readCharacteristic(kvibeChara);
        return true;
}

/**
 * Looks up the shutdown characteristic in the system service and writes a single byte, and each
 * failed lookup logs and returns false. onPause uses the return value to decide between waiting
 * for onCharacteristicWrite to close the link and closing it itself.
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
        value[0] = (byte) (21);
        charac.setValue(value);
        boolean status = mGatt.writeCharacteristic(charac);
        Log.e("sens1233", "Wrote: " + charac);
        return status;
}  // Commands Device Shutdown

/**
 * Follows the shutdown write's pattern, but targets kConfigResetUUIDString inside the system
 * service and logs the write status.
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
    value[0] = (byte) (21);
    charac.setValue(value);
    boolean status = mGatt.writeCharacteristic(charac);
    Log.e("sens1233", "Wrote Reset: " + status);
    return status;
}

/**
 * Writes 1 to the axis characteristic to select a single axis. It returns false when the
 * connection, service or characteristic is missing, and otherwise whether Android accepted the
 * write.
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
        value[0] = (byte) (1);   // 1 axis
        charac.setValue(value);
        boolean status = mGatt.writeCharacteristic(charac);
        Log.e("sens1233", "Wrote Number Axis: " + status);
        return status;
}   // Sets One axis in Device 

/**
 * Second step of the setup chain, issued from the sample count write's completion; it sends
 * samplingRateEq masked to one byte, e.g. 1 for 25600 Hz.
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
        value[0] = (byte) (samplingRateEq & 0xFF);
        charac.setValue(value);
        boolean status = mGatt.writeCharacteristic(charac);
        Log.e("sens1233", "Wrote SamplingRate: " + status + "samplingRateEq: " + samplingRateEq);
        return status;
}   //  Sets the sampling rate in Device

/**
 * First step of the setup chain, called from the capture card; it sends numSamplesEq as one byte,
 * e.g. 7 for 8192 samples. Its completion in onCharacteristicWrite issues the sampling rate write.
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
        value[0] = (byte) (numSamplesEq & 0xFF);
        charac.setValue(value);
        boolean status = mGatt.writeCharacteristic(charac);
        Log.e("sens1233", "Wrote NumSamples: " + status + "numSamplesEq: " + numSamplesEq);
        return status;
}     // Sets the Number of samples in Device to be measured

/**
 * Third step of the setup chain; the successful completion of this config release write starts the
 * capture through executeBLEmeasurement.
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
        value[0] = (byte) (21);
        charac.setValue(value);
        boolean status = mGatt.writeCharacteristic(charac);
        Log.e("sens1233", "Wrote Flash: " + status);
        return status;
}     // sets it to write config to Flash

/**
 *    Methods for Plotting 3D Wf
 */
public void fftVibSpace() {
        // Removes the previous chart view before building a new one, so repeated plots don't stack
        // charts in waterfall_view. The new chart is a 3D surface fed by this fragment, coloured
        // by four brushes across the three boundary values -0.5, 0.0 and 0.5, with unbeautified
        // axis ranges and no Y offset.
        waterfall_view.removeView(chartFFT);
        // FFT Plot Initialization
        chartFFT = new NChartTextureView(getContext());
        chartFFT.getChart().setLicenseKey(rotoengine.chartLicensePro());
        NChartMargin margin = new NChartMargin(10.0f, 10.0f, 10.0f, 10.0f);
        chartFFT.getChart().getCartesianSystem().setMargin(margin);
        chartFFT.getChart().setDrawIn3D(true);   // 3D Series
        NChartSurfaceSeries series = new NChartSurfaceSeries();
        series.setDataSource(this);

        chartFFT.getChart().addSeries(series);
        NChartBrush[] brushes = new NChartBrush[] {
                new NChartSolidColorBrush(Color.RED),
                new NChartSolidColorBrush(Color.YELLOW),
                new NChartSolidColorBrush(Color.GREEN),
                new NChartSolidColorBrush(Color.CYAN)
        };
        Number[] numbers = new Number[] {
                -0.5, 0.0, 0.5
        };
        NChartBrushScale scale = new NChartBrushScale(brushes, numbers);
        series.setScale(scale);
        chartFFT.getChart().getCartesianSystem().getXAxis().setShouldBeautifyMinAndMax(false);
        chartFFT.getChart().getCartesianSystem().getYAxis().setShouldBeautifyMinAndMax(false);
        chartFFT.getChart().getCartesianSystem().getYAxis().setHasOffset(false);
        chartFFT.getChart().getCartesianSystem().getXAxis().setMinTickSpacing(100);
        chartFFT.getChart().setMaxZoom(1000);
        waterfall_view.addView(chartFFT);
}

/**
 * Makes this fragment the data source of all three axes and reloads, which calls points() and the
 * axis callbacks below; fftVibSpace must have created chartFFT first.
 */
public void plotFFT() {
        // Plot 3D
        chartFFT.getChart().getCartesianSystem().getXAxis().setDataSource(this);
        chartFFT.getChart().getCartesianSystem().getYAxis().setDataSource(this);
        chartFFT.getChart().getCartesianSystem().getZAxis().setDataSource(this);
        chartFFT.getChart().updateData();
}

/**
 * Emits one point per plotted bin per capture: X is the bin index i, Y is that bin's magnitude
 * from fftAccArray, and Z is the 1-based capture number. With 8192 samples and 3 captures that
 * comes to 320 * 3 = 960 points.
 */
@Override
public NChartPoint[] points(NChartSeries series) {
        ArrayList<NChartPoint> points = new ArrayList<NChartPoint>();
        for (int i = 0; i < (NUM_SAMPLES / (num_samples_cut * 2.56)); i++) {
            for (int j = 1; j <= numberMeasurements; j++) {
                NChartPointState pointState = NChartPointState.PointStateWithXYZ(i, fftAccArray[j - 1][i], j);
                points.add(new NChartPoint(pointState, series));
            }
        }
        return points.toArray(new NChartPoint[points.size()]);
}

/**
 * No series name, image or extra points are supplied.
 */
@Override
public String name(NChartSeries chartSeries) {
       return null;
    }

@Override
public Bitmap image(NChartSeries chartSeries) {
        return null;
}

@Override
public NChartPoint[] extraPoints(NChartSeries chartSeries) {
        return null;
}

/**
 * Labels the X axis from unitsFreqInt, where 0 to 3 select Hz, RPM, CPM and Orders; Y shows
 * acceleration and Z the capture number.
 */
@Override
public String name(NChartValueAxis axis) {
        switch (axis.getKind()) {
            case X:
                if (unitsFreqInt == 0) {
                    return "Frequency (Hz)";
                } else if (unitsFreqInt == 1) {
                    return "Frequency (RPM)";
                } else if (unitsFreqInt == 2) {
                    return "Frequency (CPM)";
                } else if (unitsFreqInt == 3) {
                    return "Frequency (Orders)";
                }
            case Y:
                return "Acceleration (G)";
            case Z:
                return "Measurement";
            default:
                return null;
        }
}

/**
 * All three axes start at zero.
 */
@Override
public Number min(NChartValueAxis axis) {
        Number result = null;
        switch (axis.getKind()) {
            case X:
                result = 0.0;
                break;
            case Y:
                result = 0.0;
                break;
            case Z:
                result = 0.0;
                break;
            default:
                break;
        }
        return result;
}

/**
 * X ends at SAMPLE_RATE / 25.6, which is 1000 at 25600 Hz. Y leaves 20% headroom above the largest
 * magnitude seen, so 0.5 gives 0.6. Z ends at the capture count.
 */
@Override
public Number max(NChartValueAxis axis) {
        Number result = null;
        double hz_cpm_conv = 1;
        switch (axis.getKind()) {
            case X:
                result = (1.0 * SAMPLE_RATE * hz_cpm_conv / (num_samples_cut * 2.56));
                break;
            case Y:
                result = maxAmplitudeFft * 1.2;
                break;
            case Z:
                result = numberMeasurements;
                break;
            default:
                break;
        }
        return result;
}

@Override
public Number step(NChartValueAxis axis) {
        return null;
}

@Override
public Number length(NChartValueAxis axis) {
        return null;
}

/**
 * X ticks label bin i with its frequency i * SAMPLE_RATE / NUM_SAMPLES, multiplied by 60 unless
 * unitsFreqInt is 0: bin 10 gives 31.25 Hz, or 1875 after the multiplication. Z ticks number the
 * captures from 1, and Y returns null. Slots of the NUM_SAMPLES-long array that are not filled
 * stay null.
 */
@Override
public String[] ticks(NChartValueAxis axis) {
        String[] result = new String[NUM_SAMPLES];
        double hz_cpm_conv = 60.0;
        if (unitsFreqInt == 0) {
            hz_cpm_conv = 1.0;
        }
        switch (axis.getKind()) {
            case X:
                for (int i = 0; i < (NUM_SAMPLES / (num_samples_cut * 2.56)); i++) {
                    result[i] = rotoengine.numberToStringWithFormat(1.0 * i * hz_cpm_conv * SAMPLE_RATE / NUM_SAMPLES, 2);
                }
                break;
            case Z:
                for (int j = 0; j < numberMeasurements; j++) {
                    result[j] = String.format("%d", j + 1);
                }
                break;
            default:
                return null;
        }
        return result;
}

@Override
public String[] extraTicks(NChartValueAxis axis) {
        return new String[0];
}

@Override
public String doubleToString(double value, NChartValueAxis axis) {
        return null;
    }

@Override
public Date minDate(NChartValueAxis axis) {
        return null;
}

@Override
public Date maxDate(NChartValueAxis axis) {
        return null;
}

@Override
public Number dateStep(NChartValueAxis axis) {
        return null;
}

@Override
public String dateToString(Date date, double step, NChartValueAxis axis) {
        return null;
    }

/**
 * Implemented by the host activity, which receives the screen title from onCreateView.
 */
public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String title);
    }


}
