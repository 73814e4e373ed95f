/*
 * Drives a Bluetooth LE vibration sensor and plots its captures as a 3D waterfall. After scanning
 * and connecting, it reads a calibration value. Each capture then writes sample count, sample rate
 * and release in turn, each write started from the previous write's callback, and the release
 * callback enables data notifications. Notified samples fill readBuffer until NUM_SAMPLES arrive;
 * saveResults, posted to the main thread, removes the mean, logs the overall RMS, stores FFT
 * magnitudes as one fftAccArray row and, while isMeasuring is set, schedules the next capture. The
 * fragment itself supplies the chart's series points and axis ranges and labels.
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
 * Acts as its own NChart data source: points supplies each waterfall row, and the axis methods
 * supply ranges, titles and ticks. Most fields below are shared between the main thread and the
 * GATT callbacks, which hand their view work back through mHandler.
 */
public class BluVib1Waterfall extends Fragment implements NChartSeriesDataSource, NChartValueAxisDataSource {
    // TODO: Rename parameter arguments, choose names that match
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    // TODO: Rename and change types of parameters
    private String mParam1;
    private String mParam2;

    /**
     * Host activity, set in onAttach and cleared in onDetach; it receives the screen title when
     * the view is created.
     */
    private OnFragmentInteractionListener mListener;

    BluetoothAdapter mBluetoothAdapter;
    /**
     * True between startScan and stopScan; onResume and onPause read it to decide whether to start
     * or stop a scan.
     */
    private boolean mScanning;
    /**
     * Main-thread handler created in onCreateView; GATT callbacks post view updates,
     * executeBLEmeasurement and saveResults through it, and the scan timeout and delayed captures
     * are queued on it too.
     */
    private Handler mHandler;
    private Handler scanHandler;
    // Stops scanning after 1000 seconds.
    private static final long SCAN_PERIOD = 1000000;
    BluetoothDevice mDevice;
    BluetoothManager mBluetoothManager;
    static Uri capturedImageUri = null;
    /**
     * The single open GATT connection, or null. connectToDevice opens one only while this is null,
     * and onPause or the disconnect handler set it back to null.
     */
    private BluetoothGatt mGatt;
    /**
     * Init services and characteristics UUID to talk to BluVibe Application
     */

    public static final UUID kInfoServiceUUIDString = UUID.fromString("1C930001-D459-11E7-9296-B8E856369374");


    /**
     * The vibration service holds the data, sample-rate, sample-count, calibration and axis
     * characteristics; the config service holds release; the system service is where the shutdown
     * and reset characteristics are looked up.
     */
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
     * Standard client characteristic configuration descriptor; writing ENABLE_NOTIFICATION_VALUE
     * to it turns on notifications for the data characteristic.
     */
    public static final UUID kBluetoothGattDescriptor = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    LinearLayout logger_view, waterfall_view;

    CardView card_view1;
    ProgressBar progressBar, progressBarMeasure;
    Button button_plot;
    TextView btConnectLabel, tv1;
    /**
     * Vibration data characteristic, found in onServicesDiscovered; executeBLEmeasurement enables
     * its notifications at the start of each capture.
     */
    BluetoothGattCharacteristic mCharacteristic;
    BluetoothGattCharacteristic mCharacteristicCal;
    /**
     * Filled in onServicesDiscovered with the calibration characteristic at index 0 and the data
     * characteristic at index 1; readCharacteristicCall indexes into it.
     */
    private List<BluetoothGattCharacteristic> ReadQueue;
    private ArrayAdapter<String> adapterObs;
    InputStream mInputStream;
    OutputStream mOutputStream;
    NChartTextureView chartFFT;

    /**
     * Rebuilt by calcOverallRMSfromRawDataX for each capture with length NUM_SAMPLES; fftCalcRMSX
     * reads its spectrum back out of fftReX and fftImX.
     */
    double[] fftReX, fftImX, fftMag;
    /**
     * Hz per bin, SAMPLE_RATE/NUM_SAMPLES, set by the integrated RMS methods; 25600/8192 gives
     * 3.125.
     */
    double Resolution;
    RotoEngine rotoengine;
    Spinner spinnerPksRms, spinnerFFTtype;
    MultiSpinner spinnerObs;
    ImageView thermalImgCollected;
    ArrayList<Double> ArrayMeasFFTx;
    ArrayList<String> ArrayFFTType, ArrayPksRms;
    /**
     * Calibrated samples of the current capture, appended by onCharacteristicChanged and cleared
     * by executeBLEmeasurement; at most NUM_SAMPLES values are kept per capture.
     */
    ArrayList<Double> readBuffer;
    /**
     * Set in the constructor and changed only by calcSampleRate and calcBins; NUM_SAMPLES fixes
     * the capture length, the FFT array sizes and the chart point counts.
     */
    int SAMPLE_RATE;
    int NUM_SAMPLES;
    int NUM_AXIS;
    int requestedSamples, requestedSamplingRate;
    /**
     * Row k holds the FFT magnitudes of capture k+1; fftCalcRMSX fills the rows and points reads
     * them back for the chart.
     */
    double[][] fftAccArray;
    /**
     * Count of captures saved so far; it also picks the fftAccArray row being written and stops
     * the capture loop once it reaches the row count.
     */
    int numberMeasurements;
    /**
     * Largest FFT magnitude seen across every capture since the fragment was built; only
     * fftCalcRMSX raises it, and the Y axis maximum is 1.2 times this.
     */
    double maxAmplitudeFft;
    /**
     * Raw value read from the calibration characteristic; every incoming sample is scaled by 3.81
     * divided by this value.
     */
    double calibrationFactor;
    int pointIndex;
    /**
     * Narrows the plotted band: with 10, the chart uses bins below NUM_SAMPLES/(10*2.56), which is
     * 320 of 8192.
     */
    int num_samples_cut;


    PrintStream printStream = null;


    int mStatus;
    /**
     * Samples received in the current capture, counting any that arrive past NUM_SAMPLES;
     * executeBLEmeasurement resets it.
     */
    int counterData;

    /**
     * One-byte codes sent to the sensor for sample count and sample rate; calcBins and
     * calcSampleRate set them together with NUM_SAMPLES and SAMPLE_RATE.
     */
    int numSamplesEq;
    int samplingRateEq;

    /**
     * Toggled by button_plot to swap between the text log and the chart.
     */
    boolean isShowingPlot;
    int flagFirstTimeSpinner;
    boolean isDoneMeasuring;
    private boolean zoomOut;

    int flagSpinnerSkip;

    int unitsAmpInt; int unitsFreqInt; int unitsPkRmsInt;

    /**
     * Counts points calls since plotFFT reset it; each call reads row series_number-1 of
     * fftAccArray.
     */
    int series_number;
    /**
     * True while the repeating capture loop should continue; the second card tap or a disconnect
     * clears it.
     */
    boolean isMeasuring;

    /**
     * Fragments are rebuilt by the framework through a public no-argument constructor, so every
     * default is set here rather than taken from arguments.
     */
    public BluVib1Waterfall() {
        // Required empty public constructor
        rotoengine = new RotoEngine();
        ArrayMeasFFTx = new ArrayList<Double>();
        ArrayFFTType = new ArrayList<String>();
        ArrayPksRms = new ArrayList<String>();
        readBuffer = new ArrayList<Double>();

        SAMPLE_RATE = 25600;
        NUM_SAMPLES = 512*16;
        NUM_AXIS = 1;
        numberMeasurements = 0;
        maxAmplitudeFft = 0;
        calibrationFactor = 0;
        pointIndex = 0;
        num_samples_cut = 10; // numsamplescut 10 --> 20000 fmax

        mStatus = 0;
        counterData = 0;

        numSamplesEq = 7; // 8192 samples
        samplingRateEq = 1;	// 25600 fs

        isShowingPlot = false;
        flagFirstTimeSpinner = 0;
        isDoneMeasuring = false;
        zoomOut = false;

        flagSpinnerSkip = 0;

        unitsAmpInt = 0; unitsFreqInt = 0; unitsPkRmsInt = 0;

        series_number = 0;
        isMeasuring = false;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment NotFound.
     */
    // TODO: Rename and change types and number of parameters
    public static NotFound newInstance(String param1, String param2) {
        NotFound fragment = new NotFound();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment is built with the constructor alone, so both
        // params stay null in that case.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }
    /**
     * Asks the default adapter directly rather than the mBluetoothAdapter field, which
     * onCreateView fills only after this returns true.
     */
    public boolean isBluetoothEnabled() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter.isEnabled()) return true;
        return false;
    }
    /**
     * Builds the screen, restores unit choices from the AppDefaults preferences and starts a scan
     * when Bluetooth is on. The measurement card stays disabled until onCharacteristicRead has
     * stored the calibration value and enables it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_bluvib1waterfall, container, false);



        //check if bluetooth is on
        //if on, scan for devices
        mHandler = new Handler();
        if (mListener != null) {
            mListener.onFragmentInteraction("Waterfall Plot BluVib P-V-T");
        }
        //Get shared preferences, if exist and then create the ones that do not exist
        final SharedPreferences prefs = getActivity().getSharedPreferences("AppDefaults", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();

        unitsAmpInt = prefs.getInt("unitsAmplitude",0);


        // No spinner on this screen changes the frequency unit; it only comes from preferences and
        // picks the X axis title and the tick scale.
        unitsFreqInt = prefs.getInt("unitsFrequency",0);

        unitsPkRmsInt = prefs.getInt("unitsPkRms",0);

        // One row per capture, up to 50 captures, each holding NUM_SAMPLES bin magnitudes (8192
        // at 8192 samples). The row length is fixed here from NUM_SAMPLES as it stands when the
        // view is created.
        fftAccArray = new double[50][NUM_SAMPLES];

        progressBar = view.findViewById(R.id.loading_spinner);
        progressBarMeasure = view.findViewById(R.id.measure_spinner);
        card_view1 = view.findViewById(R.id.card_view1);
        btConnectLabel = view.findViewById(R.id.btLabel);

        tv1 = (TextView) view.findViewById(R.id.tv1);


        btConnectLabel.setText(String.format("Scanning BT"));

        waterfall_view = view.findViewById(R.id.waterfall_view);
        logger_view = view.findViewById(R.id.logger_view);
        button_plot = view.findViewById(R.id.button_plot);


        // The chart stays hidden and plotting stays disabled until a capture loop is stopped by a
        // tap or the link drops.
        waterfall_view.setVisibility(View.GONE);
        button_plot.setEnabled(false);

        // With Bluetooth off, mBluetoothAdapter stays null, so onResume does not start a scan
        // either.
        if (isBluetoothEnabled() == true){
            BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
            scanLeDevice(true);
        }else{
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
        // The stored index picks the initial item; the listener below writes every later choice
        // back to preferences.
        spinnerFFTtype.setSelection(unitsAmpInt);
        spinnerFFTtype.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                unitsAmpInt = i;
                editor.putInt("unitsAmplitude",i);
                editor.commit();

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        spinnerPksRms = (Spinner) view.findViewById(R.id.spinnerPeakRms);
        ArrayPksRms = new ArrayList<String>(Arrays.asList("RMS", "Pk"));
        ArrayAdapter<String> adapterPksRms = new ArrayAdapter<String>(getActivity().getBaseContext(), android.R.layout.simple_selectable_list_item, ArrayPksRms);
        adapterPksRms.setDropDownViewResource(android.R.layout.select_dialog_item);
        spinnerPksRms.setAdapter(adapterPksRms);
        spinnerPksRms.setSelection(unitsPkRmsInt);
        spinnerPksRms.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                unitsPkRmsInt = i;
                editor.putInt("unitsPkRms",i);
                editor.commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        spinnerPksRms.setEnabled(true);


        card_view1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first tap starts a repeating capture loop while fftAccArray has a free row.
                // The second tap only clears isMeasuring and enables plotting, so a capture already
                // under way still completes and is logged, but no further one is scheduled.
                if(!isMeasuring && numberMeasurements < fftAccArray.length) {
                    isMeasuring = true;
                    progressBarMeasure.setVisibility(View.VISIBLE);
                    writeCharacteristicVibrationNSamples();
                }else{
                    isMeasuring = false;
                    progressBarMeasure.setVisibility(View.GONE);
                    button_plot.setEnabled(true);
                }
            }
        });

        button_plot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Showing the plot rebuilds the chart from the current rows each time, so captures
                // added since the last view appear; hiding only swaps visibility.
                if (isShowingPlot == false) {
                    logger_view.setVisibility(View.GONE);
                    waterfall_view.setVisibility(View.VISIBLE);
                    isShowingPlot = true;
                    button_plot.setText("Show Data");
                    // fftVibSpace must run before plotFFT, because plotFFT reads chartFFT and
                    // starts the data pull from this fragment.
                    fftVibSpace();
                    plotFFT();
                }
                else{
                    logger_view.setVisibility(View.VISIBLE);
                    waterfall_view.setVisibility(View.GONE);
                    isShowingPlot = false;
                    button_plot.setText("Plot WF");
                }

            }
        });

        return view;
    }

    // Resume call
    @Override
    public void onResume() {
        super.onResume();
        // A scan stopped in onPause starts again here, so the sensor is found and connected again.
        if (mBluetoothAdapter != null && mGatt == null && !mScanning) {
            scanLeDevice(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mScanning) {
            scanLeDevice(false);
        }
        // The shutdown write is issued while mGatt is still open. When it is accepted, the
        // connection is closed from its write callback; otherwise it is closed here.
        boolean shutDownIssued = writeCharacteristicShutDown();
        if (mGatt != null) {
            if (!shutDownIssued) {
                mGatt.disconnect();
                mGatt.close();
            }
            mGatt = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the scan timeout, delayed captures and other pending main-thread posts.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Execute the function after the sampling rate and sampling are set
     */


    public void executeBLEmeasurement(){
        //set counter = 0
        counterData =0;
        //clear logger cursor
        readBuffer.clear();
        //assigning vibration characteristics and setting up the buffer
        setCharacteristicNotification(mCharacteristic,true);

    }
    /**
     * The host must implement OnFragmentInteractionListener; any other host makes attach fail with
     * a RuntimeException.
     */
    @Override
    public void onAttach(final Context context) {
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

    /**
     * Needs readBuffer to hold at least NUM_SAMPLES values and numberMeasurements to be at least
     * 1, as saveResults ensures, because fftCalcRMSX writes row numberMeasurements-1. Returns the
     * RMS of the time samples; for example samples alternating 0.5 and -0.5 give a mean square of
     * 0.25 and an RMS of 0.5.
     */
    public double calcOverallRMSfromRawDataX() {
        double overallx = 0;

        // New arrays for every capture, since the FFT output is read from them; fftImX starts all
        // zero as a fresh Java double array.
        fftReX = new double[NUM_SAMPLES];
        fftImX = new double[NUM_SAMPLES];


        //calc the RMS of all the data points that we are given from each domain
        for (int index = 0; index < NUM_SAMPLES; ++index) {
            // Squares accumulate for the time-domain RMS while the scaled copy below feeds the
            // FFT; at 8192 samples the divisor is 8192/1.4142, about 5792.8.
            overallx += (readBuffer.get(index)*readBuffer.get(index));
            // Dividing by NUM_SAMPLES/1.4142 scales the spectrum so that bin magnitudes read as
            // RMS amplitudes.
            double tempFFTval = (double)readBuffer.get(index)/(NUM_SAMPLES/1.4142);

            // every sample goes to the real part; the imaginary part stays zero
            fftReX[index] = tempFFTval;
        }
        // mean of the squares
        overallx /= (double)NUM_SAMPLES;
        double overallxrms = Math.sqrt(overallx);
        fftCalcRMSX(fftReX,fftImX);                                         // Just calculates the Amplitude and then stores in ArrayMeasxFFT
        return overallxrms;
    }

    // Just calculates the Amplitude and then stores in ArrayMeasxFFT

    public double fftCalcRMSX(double[] re, double[] im){ // Calc RMS acc (g)
        int cont = 0;
        double fftMagAcum = 0;
        double FFTrms = 0;
        //Clear arrayFFT
        ArrayMeasFFTx.clear();


        // On mismatched lengths it returns 0 and leaves ArrayMeasFFTx empty, since it was just
        // cleared.
        if(re.length != im.length) return 0.0;      //if not equal length

        // The magnitudes below are read back from re and im after fft.fft returns.
        FFT fft = new FFT(re.length);
        fft.fft(re,im);

        // Each bin i gives its power re²+im² to ArrayMeasFFTx and its magnitude, the root of that
        // power, to the current fftAccArray row; that row keeps the length fixed in onCreateView,
        // so re.length must not exceed it.
        for(int i = 0; i < re.length;i++){

            fftMagAcum += Math.pow(re[i],2)+Math.pow(im[i],2);

            // maxAmplitudeFft is never reset in this class, so it holds the peak over every
            // capture and sets one Y scale for the whole waterfall.
            if(Math.sqrt(Math.pow(re[i],2)+Math.pow(im[i],2)) > maxAmplitudeFft){
                maxAmplitudeFft = Math.sqrt(Math.pow(re[i],2)+Math.pow(im[i],2));
            }

            ArrayMeasFFTx.add(cont,Math.pow(re[i],2)+Math.pow(im[i],2));
            fftAccArray[numberMeasurements-1][cont] = Math.sqrt(Math.pow(re[i],2)+Math.pow(im[i],2));
            cont++;
        }

        // Root of the power summed over all bins; a single bin of magnitude 1 gives 1, and the
        // next line turns that into 0.707.
        FFTrms = Math.sqrt(fftMagAcum);
        FFTrms = 0.707*FFTrms; 			// 3db --> RMS corrected

        return FFTrms;
    }

    /**
     * Turns the acceleration spectrum into an imperial velocity spectrum by dividing each bin by
     * its frequency. Bins 0 and 1 are set to zero, and the result is the root of the summed
     * squared bin values, without the 0.707 factor applied in fftCalcRMSX.
     */
    public double fftCalcIntegratedRMSX(double[] re, double[] im){ // Calc RMS from Integration (in/s)

        int cont = 0;
        double fftMagAcum = 0;
        double FFTrms = 0;

        //Clear arrayFFT
        ArrayMeasFFTx.clear();


        if(re.length != im.length) return 0.0;      //if not equal length

        FFT fft = new FFT(re.length);
        fft.fft(re,im);
        fftMag = new double[re.length];

        // With 25600 and 8192 this gives 3.125 Hz per bin.
        Resolution = (double)SAMPLE_RATE/(double)NUM_SAMPLES;  		// freq resolution

        ArrayMeasFFTx.add(cont,0.0);    // DC offset zero value
        cont++;
        ArrayMeasFFTx.add(cont,0.0);    // first bin set to zero
        cont++;

        // Starts at bin 2 because the first two entries were added as zero above; dividing by
        // i*Resolution shrinks the high bins most. Bin 2 at 3.125 Hz divides by 2*3.125*0.707,
        // about 4.42.
        for(int i = 2; i < re.length;++i){
            fftMag[i] = Math.sqrt(Math.pow(re[i],2)+Math.pow(im[i],2))*43.43/((i)*Resolution*0.707);// integration

            fftMagAcum += Math.pow(fftMag[i],2);

            // Only ArrayMeasFFTx and fftMag receive these values; fftAccArray is left as it was.
            ArrayMeasFFTx.add(cont,fftMag[i]);

            cont++;
        }

        FFTrms = Math.sqrt(fftMagAcum);

        return FFTrms;
    }

    /**
     * Same steps as fftCalcIntegratedRMSX, with each bin also multiplied by 25.4 to give
     * millimetres, so for the same input every bin and the total come out 25.4 times the imperial
     * ones.
     */
    public double fftCalcIntegratedRMSmetricX(double[] re, double[] im){ // Calc RMS from Integration (mm/s)

        int cont = 0;
        double fftMagAcum = 0;
        double FFTrms = 0;

        //Clear arrayFFT
        ArrayMeasFFTx.clear();


        if(re.length != im.length) return 0.0;      //if not equal length

        FFT fft = new FFT(re.length);
        fft.fft(re,im);

        fftMag = new double[re.length];

        Resolution = (double)SAMPLE_RATE/(double)NUM_SAMPLES;  		// freq resolution

        ArrayMeasFFTx.add(cont,0.0);    // DC offset zero value
        cont++;
        ArrayMeasFFTx.add(cont,0.0);    // first bin set to zero
        cont++;

        for(int i = 2; i < re.length;++i){

            //convert to mm/s
            fftMag[i] = Math.sqrt(Math.pow(re[i],2)+Math.pow(im[i],2))*43.43*25.4/((i)*Resolution*0.707);

            fftMagAcum += Math.pow(fftMag[i],2);

            ArrayMeasFFTx.add(cont,fftMag[i]);

            cont++;
        }

        FFTrms = Math.sqrt(fftMagAcum);

        return FFTrms;
    }

    /**
     * Runs on the main thread, posted from onCharacteristicChanged once NUM_SAMPLES samples are
     * in. numberMeasurements is raised first because the FFT row written later is
     * numberMeasurements-1, so the first capture lands in row 0.
     */
    public void saveResults() throws JSONException, FileNotFoundException {
        double ch1Offsetx = 0,ch1Offsety = 0,ch1Offsetz = 0;
        double overallvalx;
        //incrementing the number of measurement

        numberMeasurements++;
        // Sums the samples to find the DC offset of the capture; only the X channel carries data,
        // so the Y and Z offsets stay 0.
        for (int index =1; index < NUM_SAMPLES ; ++index){
            ch1Offsetx += readBuffer.get(index);

        }

        //removing the DC values, Removing offset
        ch1Offsetx = ch1Offsetx/NUM_SAMPLES;
        ch1Offsety = ch1Offsety/NUM_SAMPLES;
        ch1Offsetz = ch1Offsetz/NUM_SAMPLES;
        // Subtracting the mean centres the samples on zero, so the RMS and FFT below measure
        // vibration rather than the static offset.
        for (int index =1; index < NUM_SAMPLES ; ++index){

            double tempBuffx = (double) readBuffer.get(index) - ch1Offsetx;  // CH1 VALUE

            readBuffer.set(index,tempBuffx);
        }

        //calc the RMS of all the data points that we are given from each domain
        overallvalx = calcOverallRMSfromRawDataX();


        SimpleDateFormat s = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss");
        String formated_date = s.format(new Date());

        //assign measurement values and dates
        appendTextAndScroll(String.format("  %d:  %s - Overall Acc: %.4f G(rms)", numberMeasurements, formated_date,overallvalx));

        // Continues the loop while isMeasuring is set and fftAccArray has a free row. Later
        // captures repeat only the notification and data read, not the sample-count and rate writes.
        if(isMeasuring && numberMeasurements < fftAccArray.length){
            measure_with_delay();
        }


    }
    void measure_with_delay(){
        // mHandler runs on the main thread, so onDestroyView can drop a pending capture. The
        // one-second delay spaces out captures.
        mHandler.postDelayed(new Runnable() {
            public void run() {
                executeBLEmeasurement();
            }
        }, 1000);
    }

    private void appendTextAndScroll(String text)
    {

        if(tv1 != null){
            tv1.append(text + "\n");
            final Layout layout = tv1.getLayout();
            if(layout != null){
                // scrollDelta is the bottom of the last line minus the visible bottom; a last line
                // ending at 900 with scroll 400 and height 450 gives 50, so the view moves down 50
                // pixels. The layout is null before the first layout pass, and scrolling is
                // skipped then.
                int scrollDelta = layout.getLineBottom(tv1.getLineCount() - 1)
                        - tv1.getScrollY() - tv1.getHeight();
                if(scrollDelta > 0)
                    tv1.scrollBy(0, scrollDelta);
            }
        }
    }


    /**
     * Maps requestedSamples to NUM_SAMPLES and its one-byte code, which rises by one for each
     * doubling from 512 at code 3. Unmatched values fall back to 512 and code 3; 4096 gives
     * NUM_SAMPLES 4096 and code 6.
     */
    public int calcBins(){
        int NumSamples = 512;
        numSamplesEq = 3;
        if(requestedSamples == 1024){ NumSamples = 1024;	numSamplesEq = 4;}

        if(requestedSamples == 2048){ NumSamples = 2048;	numSamplesEq = 5;}

        if(requestedSamples == 4096){ NumSamples = 4096;	numSamplesEq = 6;}

        if(requestedSamples == 8192){ NumSamples = 8192;	numSamplesEq = 7;}

        if(requestedSamples == 16384){ NumSamples = 16384; numSamplesEq = 8;}
        if(requestedSamples == 32768){ NumSamples = 32768; numSamplesEq = 9;}

        NUM_SAMPLES = NumSamples;
        return NUM_SAMPLES;
    }

    /**
     * Maps requestedSamplingRate to SAMPLE_RATE and its code; unmatched values give 512 with code
     * 6, and the listed rates run from code 5 at 1280 down to 1 at 25600. For example 5120 gives
     * code 3.
     */
    public int calcSampleRate(){
        int actualSampleRate = 512;
        samplingRateEq = 6;
        if(requestedSamplingRate == 1280){ actualSampleRate = 1280;		samplingRateEq = 5;}

        if(requestedSamplingRate == 2560){ actualSampleRate = 2560;		samplingRateEq = 4;}

        if(requestedSamplingRate == 5120){ actualSampleRate = 5120;		samplingRateEq = 3;}

        if(requestedSamplingRate == 12800){ actualSampleRate = 12800;	samplingRateEq = 2;}

        if(requestedSamplingRate == 25600){ actualSampleRate = 25600;	samplingRateEq = 1;}

        SAMPLE_RATE = actualSampleRate;
        return actualSampleRate;

    }


    /**
     * Connects to the first advertiser that lists the info service UUID; results that carry no
     * service UUIDs are skipped.
     */
    private ScanCallback mLeScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            List<ParcelUuid> uuids = result.getScanRecord().getServiceUuids();
            if(uuids != null) {
                for(ParcelUuid uuid : uuids) {
                    System.out.println("Service UUID: " + uuid.getUuid());
                    // connectToDevice ignores further matches while mGatt is set, so repeated
                    // advertisements during a connection attempt do not open a second link.
                    if(uuid.getUuid().equals(kInfoServiceUUIDString)){
                        Log.d("sens1233","Selected serviceUuid = " + uuids);
                        btConnectLabel.setText(String.format("Connecting BLE"));
                        BluetoothDevice device = result.getDevice();
                        connectToDevice(device);


                    }
                }
            }


        }

        /**
         * Callback when batch results are delivered.
         *
         * @param results List of scan results that are previously scanned.
         */
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            // Batched results are only logged; no connection starts from them.
            for(ScanResult sr : results){
                Log.i("ScanResult - Results", sr.toString());
            }
        }

        /**
         * Callback when scan could not be started.
         *
         * @param errorCode Error code (one of SCAN_FAILED_*) for scan failure.
         */
        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }
    };

    /**
     * autoConnect is false, so a direct connection is attempted now; the scan stops right after,
     * and onConnectionStateChange carries the setup on.
     */
    public void connectToDevice(BluetoothDevice device) {
        if (mGatt == null) {

            mGatt = device.connectGatt(getActivity(), false, gattCallback);

            scanLeDevice(false);// will stop after first device detection
        }
    }

    /**
     * These callbacks run on a Bluetooth binder thread rather than the main thread, which is why
     * view changes and saveResults are posted through mHandler.
     */
    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i("onConnectionStateChange", "Status: " + status);
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    Log.i("gattCallback", "STATE_CONNECTED");
                    // Characteristics can only be looked up once service discovery finishes;
                    // onServicesDiscovered takes over from here.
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
                            // A late disconnect from a link that onPause already dropped, or one
                            // that has since been replaced, does nothing here because mGatt no
                            // longer refers to it.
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
        // Reads ReadQueue entry index, then enables notifications on the data characteristic.
        public void readCharacteristicsFromIndex(int index){
            mGatt.readCharacteristic(ReadQueue.get(index));
            setCharacteristicNotification(mCharacteristic,true);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }

            // ReadQueue order matters. Index 0 is the calibration factor, read once here, and
            // index 1 is the vibration data read by onDescriptorWrite. Changing the order
            // breaks both readCharacteristicCall(0) and readCharacteristicCall(1).
            mCharacteristic = gatt.getService(kVibrationServicesUUIDString).getCharacteristic(kVibeDataUUIDString);
            mCharacteristicCal = gatt.getService(kVibrationServicesUUIDString).getCharacteristic(kVibeCalFactor2UUIDString);

            //Adding calibration factor characteristics to ReadQueue
            ReadQueue = new ArrayList<>();
            ReadQueue.add(mCharacteristicCal);
            ReadQueue.add(mCharacteristic);

            // read the calibration value first
            readCharacteristicCall(0);

        }


        // Requests a descriptor read whose result arrives in onDescriptorRead; nothing is
        // requested without an adapter and an open connection.
        public void getCharacteristicDescriptor(BluetoothGattDescriptor mDescriptor) {
            if (mBluetoothAdapter == null || mGatt == null) {
                Log.w("sens1233", "BluetoothAdapter not initialized");
                return;
            }
            mGatt.readDescriptor(mDescriptor);

        }


        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            Log.w("sens1233", "onDescriptorRead --> ******************************");
            // Compares the descriptor's own UUID with the data characteristic UUID; on a match the
            // data characteristic is read and then written back.
            if (kVibeDataUUIDString.equals(descriptor.getUuid())) {
                Log.d("sens1233", "onDescriptorRead --> Equals");
                BluetoothGattCharacteristic c = gatt.getService(kVibrationServicesUUIDString).getCharacteristic(kVibeDataUUIDString);
                boolean status1 = gatt.readCharacteristic(c);
                Log.d("sens1233", "onDescriptorRead --> Characteristic read : " + status1);
                status1 = gatt.writeCharacteristic(c);
                Log.d("sens1233", "onDescriptorRead --> Characteristic write : " + status1);
            }

        }

        /**
         Called for reading the Characteristics
         * @param gatt
         * @param characteristic
         * @param status
         *///Step1
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            //reading the calibration characteristic
            Log.e("sens1233", "****************************** onCharacteristicRead" + " ******************************");
            // Only the calibration read is handled. A finished read of the data characteristic,
            // issued from onDescriptorWrite, is ignored here, since samples arrive through
            // onCharacteristicChanged.
            if (characteristic.getUuid().equals(kVibeCalFactor2UUIDString)) {
                // Format 18 is FORMAT_UINT16, so this reads an unsigned little-endian 16-bit value
                // at offset 0.
                int CalFactor_raw = characteristic.getIntValue(18,0);
                Log.e("sens1233", "Device Calibration Value: " + CalFactor_raw);
                calibrationFactor = CalFactor_raw;

                // The card is enabled only here, so a capture cannot start before
                // calibrationFactor is set.
                mHandler.post(new Runnable(){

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

        /**
         Called for writing the Characteristics
         */
        //STEP2
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Setup writes chain through this callback: the sample-count write starts the
            // sample-rate write, which starts the release write, whose success starts the capture.
            // A failed status at any step stops the chain there, so no capture starts.
            if (characteristic.getUuid().equals(kVibeNSamplesUUIDString)) {

                // number of samples written, now set the sampling rate
                if(status == BluetoothGatt.GATT_SUCCESS){
                    if(writeCharacteristicVibrationSRate()){
                        Log.d("sens1233", "********** writeCharacteristicVibrationSamplingRate ********** ");

                    }

                }

            }

            if (characteristic.getUuid().equals(kVibeSampRateUUIDString)) {

                //executing the function if status is equal to success
                if(status == BluetoothGatt.GATT_SUCCESS){
                    if(writeCharacteristicVibrationFlash()){
                        Log.d("sens1233", "********** writeCharacteristicVibrationFlash ********** ");
                    }

                }

            }

            if (characteristic.getUuid().equals(kConfigReleaseUUIDString)) {

                // The measurement starts once the release write has completed.
                // executeBLEmeasurement is posted to the main thread because it clears
                // readBuffer, which the main thread also reads in saveResults.
                if(status == BluetoothGatt.GATT_SUCCESS){
                    mHandler.post(new Runnable(){

                        @Override
                        public void run() {
                            executeBLEmeasurement();
                        }
                    });
                }

            }

            // onPause leaves the connection open until the shutdown write completes.
            if (characteristic.getUuid().equals(kSysShutDownUUIDString)) {
                gatt.disconnect();
                gatt.close();
            }

        }

        /**
         * Called when a notification with vibration data arrives
         * @param gatt
         * @param characteristic
         */
        //STEP3
        // The data read is issued once the notification descriptor write has completed, so the
        // two operations do not overlap.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Status 0 is GATT_SUCCESS; index 1 of ReadQueue is the data characteristic.
            if (kVibeDataUUIDString.equals(descriptor.getCharacteristic().getUuid()) && (status == 0)) {
                readCharacteristicCall(1);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            // Each notification carries 16-bit values, so a 20-byte payload gives 10 samples.
            int loggerSize = (characteristic.getValue().length)/2;

            //Allocating the memory for the tab array
            double[] tabRawLogger = new double[loggerSize+1];

            //parsing the raw data into the read buffer
            for(int index =0;index<loggerSize;index++){
                //parse bytes in cal factor: calc in units from 1V range
                tabRawLogger[index+1] = (double)(characteristic.getIntValue(18,index*2)-32768)*(3.81/(double)calibrationFactor);
                // Each value is an unsigned reading centred on 32768 and scaled by
                // 3.81/calibrationFactor; raw 33768 with factor 1000 gives 1000*3.81/1000 = 3.81.
                // counterData counts every value, but only the first NUM_SAMPLES reach readBuffer.
                counterData++;
                if(counterData < NUM_SAMPLES +1){
                    readBuffer.add(tabRawLogger[index+1]);
                }


            }
            //counterData should be greater than numSamples
            if(counterData >= NUM_SAMPLES) {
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
     * Starting a scan also posts a stop after SCAN_PERIOD; stopping clears mScanning at once.
     * mBluetoothAdapter must already be set, as onCreateView does when Bluetooth is on.
     */
    private void scanLeDevice(final boolean enable) {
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
    /**
     * Enables local delivery of notifications, then, for the data characteristic only, writes the
     * configuration descriptor; that write completes in onDescriptorWrite, which reads the data.
     * Nothing happens without an adapter and an open connection.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBluetoothAdapter == null || mGatt == null) {
            Log.d("sens1233", "BLE not initialized = " + characteristic);
            return;
        }
        mGatt.setCharacteristicNotification(characteristic, true);
        // This is specific to Characteristic Custom.
        if (kVibeDataUUIDString.equals(characteristic.getUuid())) {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(kBluetoothGattDescriptor);
            Log.d("sens1233", "BLE descriptor = " + descriptor);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mGatt.writeDescriptor(descriptor);

        }
    }


    /**
     * ReadQueue must first be filled by onServicesDiscovered; index 0 reads calibration and index
     * 1 the data, with the result arriving in onCharacteristicRead.
     */
    public boolean readCharacteristicCall(int index)
    {
        mGatt.readCharacteristic(ReadQueue.get(index));
        return true;
    }
//----------------------------------------------------------------
    public boolean writeCharacteristicShutDown()
    {
        // Returns false when there is no connection, the system service or its shutdown
        // characteristic is missing, or the stack declines the write; onPause closes the link
        // itself in each of those cases.
        BluetoothGattCharacteristic ReleaseUUID = null;

        if (mGatt == null) {
            Log.e("sens1233", "lost connection");
            return false;
        }
        BluetoothGattService Service = mGatt.getService(kSystemServicesUUIDSTring);
        if (Service == null) {
            Log.e("sens1233", "service not found!");
            return false;
        }
        ReleaseUUID = Service.getCharacteristic(kSysShutDownUUIDString);
        if (ReleaseUUID == null) {
            Log.e("sens1233", "characteristic not found!");
            return false;
        }

        byte[] ElseCharStateOn = new byte[1];
        ElseCharStateOn[0] = 0x15;
        ReleaseUUID.setValue(ElseCharStateOn);
        boolean status = mGatt.writeCharacteristic(ReleaseUUID);
        Log.e("sens1233","Wrote: " + ReleaseUUID);
        return status;
    }

    /**
     * Same checks as the shutdown write, sending one byte to the reset characteristic looked up
     * under the system service.
     */
    public boolean writeCharacteristicFactoryReset()
    {
        BluetoothGattCharacteristic ReleaseUUID = null;

        if (mGatt == null) {
            Log.e("sens1233", "lost connection");
            return false;
        }
        BluetoothGattService Service = mGatt.getService(kSystemServicesUUIDSTring);
        if (Service == null) {
            Log.e("sens1233", "service not found!");
            return false;
        }
        ReleaseUUID = Service.getCharacteristic(kConfigResetUUIDString);
        if (ReleaseUUID == null) {
            Log.e("sens1233", "characteristic not found!");
            return false;
        }

        byte[] ElseCharStateOn = new byte[1];
        ElseCharStateOn[0] = 0x15;
        ReleaseUUID.setValue(ElseCharStateOn);
        boolean status = mGatt.writeCharacteristic(ReleaseUUID);
        Log.e("sens1233","Wrote Reset: " + status);
        return status;
    }

//----------------------------------------------------------------


    public boolean writeCharacteristicVibrationAxis()
    {
        // Sends one byte, 1, to the axis characteristic of the vibration service; it returns false
        // on any missing piece or a declined write.
        BluetoothGattCharacteristic ReleaseUUID = null;
        if (mGatt == null) {
            Log.e("sens1233", "lost connection");
            return false;
        }
        BluetoothGattService Service = mGatt.getService(kVibrationServicesUUIDString);
        if (Service == null) {
            Log.e("sens1233", "service not found!");
            return false;
        }
        ReleaseUUID = Service.getCharacteristic(kVibeAxisUUIDString);
        if (ReleaseUUID == null) {
            Log.e("sens1233", "characteristic axis not found!");
            return false;
        }

        byte[] ElseCharStateOn = new byte[1];
        ElseCharStateOn[0] = 0x01;    //number of axis
        ReleaseUUID.setValue(ElseCharStateOn);
        boolean status = mGatt.writeCharacteristic(ReleaseUUID);
        Log.e("sens1233","Wrote Number Axis: " + status);
        return status;
    }
//----------------------------------------------------------------


    public boolean writeCharacteristicVibrationSRate()
    {
        // Called from onCharacteristicWrite after the sample-count write succeeds; it sends
        // samplingRateEq, which is 1 for the default 25600 rate.
        BluetoothGattCharacteristic ReleaseUUID = null;

        if (mGatt == null) {
            Log.e("sens1233", "lost connection");
            return false;
        }
        BluetoothGattService Service = mGatt.getService(kVibrationServicesUUIDString);
        if (Service == null) {
            Log.e("sens1233", "service not found!");
            return false;
        }
        ReleaseUUID = Service.getCharacteristic(kVibeSampRateUUIDString);
        if (ReleaseUUID == null) {
            Log.e("sens1233", "characteristic not found!");
            return false;
        }


        //Set sampling rate code in 1 byte
        byte[] ElseCharStateOn = new byte[1];
        ElseCharStateOn[0] = (byte) (samplingRateEq & 0xFF);
        ReleaseUUID.setValue(ElseCharStateOn);
        boolean status = mGatt.writeCharacteristic(ReleaseUUID);
        Log.e("sens1233","Wrote SamplingRate: " + status + "samplingRateEq: " + samplingRateEq);
        return status;
    }

//----------------------------------------------------------------


    public boolean writeCharacteristicVibrationNSamples()
    {
        // First write of each capture loop, started by the card tap; it sends numSamplesEq, 7 for
        // the default 8192 samples, and its completion starts the sample-rate write.
        BluetoothGattCharacteristic ReleaseUUID = null;

        if (mGatt == null) {
            Log.e("sens1233", "lost connection");
            return false;
        }
        BluetoothGattService Service = mGatt.getService(kVibrationServicesUUIDString);
        if (Service == null) {
            Log.e("sens1233", "service not found!");
            return false;
        }
        ReleaseUUID = Service.getCharacteristic(kVibeNSamplesUUIDString);
        if (ReleaseUUID == null) {
            Log.e("sens1233", "characteristic not found!");
            return false;
        }


        //Set number of samples
        byte[] ElseCharStateOn = new byte[1];
        ElseCharStateOn[0] = (byte) (numSamplesEq & 0xFF);
        ReleaseUUID.setValue(ElseCharStateOn);
        boolean status = mGatt.writeCharacteristic(ReleaseUUID);
        Log.e("sens1233","Wrote NumSamples: " + status + "numSamplesEq: " + numSamplesEq);
        return status;
    }


    //----------------------------------------------------------------


    public boolean writeCharacteristicVibrationFlash()
    {
        // Last setup write: one byte to the release characteristic of the config service, whose
        // success in onCharacteristicWrite starts executeBLEmeasurement.
        BluetoothGattCharacteristic ReleaseUUID = null;

        if (mGatt == null) {
            Log.e("sens1233", "lost connection");
            return false;
        }
        BluetoothGattService Service = mGatt.getService(kConfigServicesUUIDString);
        if (Service == null) {
            Log.e("sens1233", "service not found!");
            return false;
        }
        ReleaseUUID = Service.getCharacteristic(kConfigReleaseUUIDString);
        if (ReleaseUUID == null) {
            Log.e("sens1233", "characteristic not found!");
            return false;
        }


        byte[] ElseCharStateOn = new byte[1];
        ElseCharStateOn[0] = 0x15;
        ReleaseUUID.setValue(ElseCharStateOn);
        boolean status = mGatt.writeCharacteristic(ReleaseUUID);
        Log.e("sens1233","Wrote Flash: " + status);
        return status;
    }


//******************** Plotting FFTS
    public void fftVibSpace () {
        // The previous chart is removed first so repeated plots do not stack up in waterfall_view.
        waterfall_view.removeView(chartFFT);
        //create chart
        chartFFT = new NChartTextureView(this.getContext());
        chartFFT.getChart().setLicenseKey(rotoengine.chartLicensePro());

        //Chart margins
        chartFFT.getChart().getCartesianSystem().setMargin(new NChartMargin(10, 10, 10, 10));
        chartFFT.getChart().setShouldAntialias(true);


        //series
        for (int j = 0; j < numberMeasurements; j++) {
            NChartLineSeries series = new NChartLineSeries();
            //Changes series set data color
            series.setBrush(new NChartSolidColorBrush(Color.BLUE));

            series.setLineThickness(1);      //Line thickness

            series.setDataSource(this);     //data source
            series.tag = j;

            chartFFT.getChart().addSeries(series);

        }

        // In 3D each point's Z value from points, the capture index, places the series one behind
        // another as a waterfall.
        chartFFT.getChart().setDrawIn3D(true);

        chartFFT.getChart().getCartesianSystem().getXAxis().setShouldBeautifyMinAndMax(false);
        chartFFT.getChart().getCartesianSystem().getYAxis().setShouldBeautifyMinAndMax(false);
        chartFFT.getChart().getCartesianSystem().getYAxis().setHasOffset(false);


        chartFFT.getChart().getCartesianSystem().getXAxis().setMinTickSpacing(100);
        chartFFT.getChart().setMaxZoom(1000);


        waterfall_view.addView(chartFFT);

    }

    //Connect Data Source
    // updates data after the views are assigned
    public void plotFFT() {

        // All three axes ask this fragment for their ranges, titles and ticks. series_number is
        // reset before updateData so the points calls walk the rows from 0.
        chartFFT.getChart().getCartesianSystem().getXAxis().setDataSource(this);
        chartFFT.getChart().getCartesianSystem().getYAxis().setDataSource(this);
        chartFFT.getChart().getCartesianSystem().getZAxis().setDataSource(this);

        series_number = 0;
        chartFFT.getChart().updateData();


    }

    //Implementation of data source required methods
    //FFT series
    @Override
    public NChartPoint[] points(NChartSeries series) {
        // Each call advances series_number and returns row series_number-1 as points with X the
        // bin index, Y the magnitude and Z the capture index. The array is NUM_SAMPLES/2.56 long,
        // 3200 for 8192, but the loop fills only bins below NUM_SAMPLES/(num_samples_cut*2.56),
        // which is 320 for 8192.
        NChartPoint[] points = new NChartPoint[NUM_SAMPLES];
        NChartPoint[] pointsCut = new NChartPoint[(int)(NUM_SAMPLES/(2.56))];

        series_number++;

        for (int i = 0; i < NUM_SAMPLES/(num_samples_cut*2.56); i++) {

            pointsCut[i] = new NChartPoint(NChartPointState.PointStateAlignedToXZWithXYZ((int) i ,fftAccArray[series_number-1][i] ,series_number-1), series);

        }
        return pointsCut;
    }

    @Override
    public String name(NChartSeries nChartSeries) {
        return null;
    }

    @Override
    public Bitmap image(NChartSeries nChartSeries) {
        return null;
    }

    @Override
    public NChartPoint[] extraPoints(NChartSeries series) {
        return null;
    }

    @Override
    public String name(NChartValueAxis nChartValueAxis) {
        // The X title follows unitsFreqInt; the Y and Z titles are fixed.
        switch (nChartValueAxis.getKind()) {
            case X: {
                if(unitsFreqInt == 0)
                {
                    return "Frequency (Hz)";
                }
                else if(unitsFreqInt == 1)
                {
                    return "Frequency (RPM)";
                }
                else if(unitsFreqInt == 2)
                {
                    return "Frequency (CPM)";
                }
                else if (unitsFreqInt == 3)
                {
                    return "Frequency (Orders)";
                }
            }
            case Y: {

                return "Acceleration (G)";

            }
            case Z: {
                return "Measurement";
            }
        }
        return null;
    }

    @Override
    public Number min(NChartValueAxis axis) {
        Number result = null;
        // All three axes start at zero.
        switch (axis.getKind()) {
            case X: {
                result = 0.0;
                break;
            }
            case Y: {
                result = 0.0;
                break;
            }
            case Z: {
                result = 0.0;
                break;
            }
        }
        return result;
    }

    @Override
    public Number max(NChartValueAxis axis) {
        Number result = null;
        double hz_rpm_conv = 1.0;
        switch (axis.getKind()) {
            case X: {
                // 25600/(10*2.56) gives an X maximum of 1000.
                result = hz_rpm_conv*SAMPLE_RATE/(num_samples_cut*2.56);

                break;
            }
            case Y: {


                // Leaves 20% headroom above the largest magnitude seen.
                result = 1.2*maxAmplitudeFft;
                break;
            }
            case Z: {

                // The Z maximum equals the number of saved captures.
                result = numberMeasurements;
                break;
            }
        }
        return result;
    }


    @Override
    public Number step(NChartValueAxis nChartValueAxis) {
        return null;
    }

    @Override
    public String[] ticks(NChartValueAxis axis) {
        // The array has NUM_SAMPLES slots, but only those written below carry labels. X labels bin
        // i with i*SAMPLE_RATE/NUM_SAMPLES, times 60 unless unitsFreqInt is 0; bin 10 at
        // 25600/8192 gives 31.25, or 1875 when scaled. Z labels captures from 1, and every other
        // axis gets null.
        String[] result = new String[NUM_SAMPLES];

        double hz_rpm_conv = 60.0;  //Hz to CPM

        if(unitsFreqInt == 0){
            hz_rpm_conv = 1*1.0;
        }

        switch (axis.getKind()) {
            case X: {
                for (int i = 0; i < NUM_SAMPLES/(num_samples_cut*2.56) ; i++) {
                    result[i]= rotoengine.numberToStringWithFormat(i*hz_rpm_conv*SAMPLE_RATE/NUM_SAMPLES,2);

                }
                break;
            }
            case Z: {
                for (int j = 0; j < numberMeasurements; j++) {
                    result[j] = String.format("%d",j+1);
                }
                break;
            }
            default:
                return null;
        }
        return result;
    }

    @Override
    public String[] extraTicks(NChartValueAxis axis) {
        // No extra ticks on any axis.
        return new String[0];
    }

    @Override
    public Number length(NChartValueAxis axis) {
        return null;
    }

    @Override
    public String doubleToString(double value, NChartValueAxis axis) {
        return null;
    }

    @Override
    public Date minDate(NChartValueAxis NChartValueAxis) {
        return null;
    }

    @Override
    public Date maxDate(NChartValueAxis NChartValueAxis) {
        return null;
    }

    @Override
    public Number dateStep(NChartValueAxis NChartValueAxis) {
        return null;
    }

    @Override
    public String dateToString(Date date, double value, NChartValueAxis NChartValueAxis) {
        return null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p>
     * See the Android Training lesson <a href=
     * "http://developer.android.com/training/basics/fragments/communicating.html"
     * >Communicating with Other Fragments</a> for more information.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the screen title, which onCreateView sends whenever a host is attached.
         */
        void onFragmentInteraction(String title);
    }


}
