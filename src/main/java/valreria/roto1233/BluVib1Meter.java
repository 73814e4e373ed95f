/*
 * Drives a Bluetooth LE vibration sensor from a screen. It scans for a device that advertises
 * kInfoServiceUUIDString, connects, reads a 16-bit calibration factor, and then, on each tap of
 * card_view1, configures and starts a capture whose samples arrive as notifications. GATT
 * operations are chained through BluetoothGattCallback completions so only one is outstanding at a
 * time: sample-count write, sample-rate write, release write, notification descriptor write, data
 * read. Samples are scaled into readBuffer until NUM_SAMPLES have arrived. saveResults then runs
 * on the main thread and shows overall acceleration and an FFT-based velocity, in the units picked
 * on two spinners whose choices are kept in SharedPreferences.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrerix.widget.MultiSpinner;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;

public class BluVib1Meter extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    static Uri capturedImageUri = null;

    /**
     * Per-bin result of the last X-axis computation, indexed by bin number; the integrated methods
     * put 0.0 in bins 0 and 1 and a velocity value in each bin from 2 up to NUM_SAMPLES-1.
     */
    ArrayList<Double> ArrayMeasFFTx = new ArrayList<Double>();
    ArrayList<Double> ArrayMeasFFTy = new ArrayList<Double>();
    ArrayList<Double> ArrayMeasFFTz = new ArrayList<Double>();

    ArrayList<String> ArrayFFTType = new ArrayList<>();
    ArrayList<String> ArrayPksRms = new ArrayList<>();

    /**
     * Scaled samples of the current capture in arrival order; executeBLEmeasurement clears it, and
     * onCharacteristicChanged stops adding once NUM_SAMPLES values are stored.
     */
    ArrayList<Double> readBuffer = new ArrayList<>();
    ArrayList<Double> readBuffer2 = new ArrayList<>();
    ArrayList<Double> readBuffer3 = new ArrayList<>();

    /**
     * NUM_SAMPLES sets both how many notified samples end a capture and the FFT length, and
     * Resolution is SAMPLE_RATE/NUM_SAMPLES, 3.125 Hz with these defaults; calcSampleRate and
     * calcBins overwrite both.
     */
    int SAMPLE_RATE = 25600;
    int NUM_SAMPLES = 8192;
    int NUM_AXIS = 1;
    /**
     * Set from the calibration characteristic once connected; every raw sample is scaled by
     * 3.81/calibrationFactor, so the read must complete before a capture starts, which the
     * disabled card enforces.
     */
    double calibrationFactor = 0;

    /**
     * Milliseconds, as handed to postDelayed: a scan that finds nothing is stopped after 1,000,000
     * ms, about 16.7 minutes.
     */
    private static final long SCAN_PERIOD = 1000000;

    private String mParam1;
    private String mParam2;
    int pointIndex = 0;
    PrintStream printStream = null;

    /**
     * Service UUIDs share one base and differ only in the first group; the info service is the one
     * matched in scan results to pick the sensor.
     */
    public static final UUID kInfoServiceUUIDString = UUID.fromString("1C930001-D459-11E7-9296-B8E856369374");
    public static final UUID kVibrationServicesUUIDString = UUID.fromString("1C930002-D459-11E7-9296-B8E856369374");
    public static final UUID kConfigServicesUUIDString = UUID.fromString("1C930003-D459-11E7-9296-B8E856369374");
    public static final UUID kSystemServicesUUIDSTring = UUID.fromString("1C930004-D459-11E7-9296-B8E856369374");

    /**
     * Characteristic UUIDs, each looked up under the service its write method names, for example
     * sample rate and sample count under the vibration service and release under the config
     * service.
     */
    public static final UUID kSysShutDownUUIDString = UUID.fromString("1C930040-D459-11E7-9296-B8E856369374");
    public static final UUID kVibeDataUUIDString = UUID.fromString("1C930020-D459-11E7-9296-B8E856369374");
    public static final UUID kVibeSampRateUUIDString = UUID.fromString("1C930023-D459-11E7-9296-B8E856369374");
    public static final UUID kVibeNSamplesUUIDString = UUID.fromString("1C930024-D459-11E7-9296-B8E856369374");
    public static final UUID kVibeCalFactor2UUIDString = UUID.fromString("1C930029-D459-11E7-9296-B8E856369374");
    public static final UUID kVibeAxisUUIDString = UUID.fromString("1C93002B-D459-11E7-9296-B8E856369374");
    public static final UUID kConfigReleaseUUIDString = UUID.fromString("1C930030-D459-11E7-9296-B8E856369374");
    public static final UUID kConfigResetUUIDString = UUID.fromString("1C930041-D459-11E7-9296-B8E856369374");
    /**
     * Standard Client Characteristic Configuration descriptor (0x2902); writing
     * ENABLE_NOTIFICATION_VALUE to it asks the sensor to send notifications for the data
     * characteristic.
     */
    public static final UUID kBluetoothGattDescriptor = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /////**** Bluetooth APIS ****//////
    private BluetoothGatt mGatt;
    /**
     * Characteristics read by index: 0 is calibration and 1 is vibration data; rebuilt on every
     * service discovery.
     */
    private List<BluetoothGattCharacteristic> ReadQueue;
    /**
     * Created in onCreateView on the main thread; GATT callbacks post UI work and the capture
     * start through it, and onDestroyView removes everything still queued.
     */
    private Handler mHandler;
    /**
     * True between startScan and stopScan; onResume checks it so a second scan is not started.
     */
    private boolean mScanning;
    private Handler scanHandler;

    int mStatus = 0;
    private OnFragmentInteractionListener mListener;

    BluetoothAdapter mBluetoothAdapter;
    BluetoothManager mBluetoothManager;
    // These are the buttons
    CardView card_view1;
    TextView btConnectLabel;
    MultiSpinner spinnerObs;
    Spinner spinnerFFTtype;
    Spinner spinnerPksRms;

    /**
     * Vibration data characteristic whose notifications carry the samples; set in
     * onServicesDiscovered.
     */
    BluetoothGattCharacteristic mCharacteristic;
    BluetoothGattCharacteristic mCharacteristicCal;
    ProgressBar progressBar;
    ProgressBar progressBarMeasure;
    TextView overallAccTextX;
    TextView overallAccTextY;
    TextView overallAccTextZ;

    TextView overallVelTextX;
    TextView overallVelTextY;
    TextView overallVelTextZ;

    ImageView thermalImgCollected;

    OutputStream mOutputStream;
    InputStream mInputStream;

    BluetoothDevice mDevice;

    double[] fftReX;
    double[] fftImX;
    double[] fftReY;
    double[] fftImY;
    double[] fftReZ;
    double[] fftImZ;
    double[] fftMag;
    double Resolution;
    int requestedSamples;
    int requestedSamplingRate;

    /**
     * Counts every sample notified since executeBLEmeasurement reset it, including any beyond
     * NUM_SAMPLES that are not stored.
     */
    int counterData = 0;
    /**
     * Codes written to the sensor. By the tables in calcBins and calcSampleRate, 7 stands for 8192
     * samples and 1 for 25600 Hz, matching the defaults of NUM_SAMPLES and SAMPLE_RATE.
     */
    int numSamplesEq = 7;
    int samplingRateEq = 1;
    int flagFirstTimeSpinner = 0;
    boolean isDoneMeasuring = false;
    private boolean zoomOut = false;
    int flagSpinnerSkip = 0;

    /**
     * Spinner positions restored from SharedPreferences: unitsAmpInt 0 is imperial and 1 metric,
     * unitsPkRmsInt 0 is RMS and 1 peak; saveResults reads them only when a capture ends.
     */
    int unitsAmpInt = 0;
    int unitsFreqInt = 0;
    int unitsPkRmsInt = 0;

    public static NotFound newInstance(String param1, String param2) {
        NotFound fragment = new NotFound();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public BluVib1Meter() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional; without them mParam1 and mParam2 stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * Uses the default adapter, not the BluetoothManager one set later; onCreateView checks it
     * before any scan starts.
     */
    public boolean isBluetoothEnabled() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return mBluetoothAdapter.isEnabled();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bluvib1meter, container, false);
        mHandler = new Handler();
        // GUI part:
        if (mListener != null) {
            // Passes the screen title to the host activity, which onAttach has already checked
            // implements the listener.
            mListener.onFragmentInteraction("Sensor-Works BluVib M-V-T-3");
        }

// Get local storage
        SharedPreferences prefs = getActivity().getSharedPreferences("AppDefaults", getActivity().MODE_PRIVATE);
        // Units choices persist in the private AppDefaults preferences; one editor is shared by
        // both spinner listeners, each committing at once. A missing key reads as 0, so a first
        // run shows Imperial and RMS.
        final SharedPreferences.Editor editor = prefs.edit();

        // Retrieve the values back
        unitsAmpInt = prefs.getInt("unitsAmplitude", 0); // 0 is the default value
        unitsFreqInt = prefs.getInt("unitsFrequency", 0); // 0 is the default value
        unitsPkRmsInt = prefs.getInt("unitsPkRms", 0); // 0 is the default value

        progressBar = (ProgressBar)view.findViewById(R.id.loading_spinner);
        progressBarMeasure = (ProgressBar)view.findViewById(R.id.measure_spinner);

        card_view1 = (CardView) view.findViewById(R.id.card_view1);
        btConnectLabel = (TextView) view.findViewById(R.id.btLabel);
        // Stays until a matching advertisement is seen; the scan callback then shows Connecting
        // BLE, and the calibration read shows BluVib Connected.
        btConnectLabel.setText(String.format("Scanning BT"));

        ///// For Connection ///////
        if(isBluetoothEnabled()){
            // Scanning starts only when Bluetooth is on; otherwise mBluetoothAdapter stays null
            // and onResume does not scan either.
            BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
            scanLeDevice(true);
        }
        else{
            Toast.makeText(getActivity(), "Turn Bluetooth ON in your device", Toast.LENGTH_LONG).show();
        }

        progressBar.setVisibility(View.VISIBLE);
        progressBarMeasure.setVisibility(View.GONE);
        // The measure card stays disabled until the calibration read completes, so no capture can
        // start before calibrationFactor is set.
        card_view1.setEnabled(false);

        overallAccTextX = (TextView) view.findViewById(R.id.textViewFFTX);
        overallAccTextY = (TextView) view.findViewById(R.id.textViewFFTY);
        overallAccTextZ = (TextView) view.findViewById(R.id.textViewFFTZ);
        overallVelTextX = (TextView) view.findViewById(R.id.textViewVelFFTX);
        overallVelTextY = (TextView) view.findViewById(R.id.textViewVelFFTY);
        overallVelTextZ = (TextView) view.findViewById(R.id.textViewVelFFTZ);

        spinnerFFTtype = (Spinner) view.findViewById(R.id.spinnerFFTtype);

        ArrayFFTType = new ArrayList<String>(Arrays.asList("Imperial", "Metric"));
        ArrayAdapter<String> adapterFFTtype = new ArrayAdapter<String>(getActivity().getBaseContext(), android.R.layout.simple_selectable_list_item, ArrayFFTType);
        adapterFFTtype.setDropDownViewResource(android.R.layout.select_dialog_item);
        spinnerFFTtype.setAdapter(adapterFFTtype);

        // Restores the saved choice before the listener is attached; the listener then stores each
        // later selection, including the one a Spinner reports when it first lays out.
        spinnerFFTtype.setSelection(unitsAmpInt);
        spinnerFFTtype.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
                unitsAmpInt = position;
                //storing selection for app start up
                editor.putInt("unitsAmplitude", position);
                editor.commit(); // commit changes
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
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
            public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
                unitsPkRmsInt = position;
                //storing selection for app start up
                editor.putInt("unitsPkRms", position);
                editor.commit(); // commit changes
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spinnerPksRms.setEnabled(true);

        card_view1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the first write of the configuration chain is issued here;
                // onCharacteristicWrite issues the rest. The card stays disabled and the measure
                // spinner visible until an integrated velocity method finishes the capture.
                progressBarMeasure.setVisibility(View.VISIBLE);
                card_view1.setEnabled(false);
                writeCharacteristicVibrationNSamples();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts discovery when the screen returns after onPause dropped the connection;
        // mBluetoothAdapter is null only if Bluetooth was off when the view was created.
        if (mGatt == null && !mScanning && mBluetoothAdapter != null) {
            scanLeDevice(true);
        }
    }
    @Override
    public void onPause(){
        super.onPause();
        // The shutdown byte is written while the connection still exists; without a connection the
        // call returns false and writes nothing. Once it is accepted, disconnect and close follow
        // when the write completes.
        if (!writeCharacteristicShutDown() && mGatt != null) {
            mGatt.disconnect();
            mGatt.close();
        }
        // Cleared even while the shutdown write is pending, so a later disconnect callback no
        // longer matches mGatt and does not start a scan; onResume scans instead.
        mGatt = null;

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping every pending callback also drops the scan timeout, so an active scan has to be
        // stopped directly.
        mHandler.removeCallbacksAndMessages(null);
        if (mScanning) {
            scanLeDevice(false);
        }
    }

    /**
     * Last step of the configuration chain, run on the main thread after the release write
     * succeeds. Counters and buffers are reset before notifications are enabled, so the new
     * capture starts from a zero count and an empty buffer.
     */
    public void executeBLEmeasurement(){
        counterData = 0;
        readBuffer.clear();
        readBuffer2.clear();
        readBuffer3.clear();
        setCharacteristicNotification(mCharacteristic, true);
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; any other context fails at attach time.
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

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String str);
    }

// RMS SECTION:

    public double calcOverallRMSfromRawDataX(){

        // Returns the time-domain RMS of the first NUM_SAMPLES buffered samples and also builds
        // fftReX and fftImX for the velocity methods, which is why saveResults calls it first.
        // Example: 8192 samples alternating +1 and -1 give 8192 squares of 1, and sqrt(8192/8192)
        // = 1.0.
        double overallSum = 0;
        // Each array holds NUM_SAMPLES values for an N-point transform. readBuffer must hold at
        // least NUM_SAMPLES values, or get throws.
        fftReX = new double[NUM_SAMPLES];
        fftImX = new double[NUM_SAMPLES];
        // every sample goes to the real part; the imaginary part stays zero
        for (int i=0; i<NUM_SAMPLES; i++){
            overallSum += readBuffer.get(i)*readBuffer.get(i);
            // Dividing by NUM_SAMPLES/1.4142 makes a bin hold the RMS amplitude of its sine.
            double tempFFTval = readBuffer.get(i)/(NUM_SAMPLES/1.4142);
            // With NUM_SAMPLES 8192 the divisor is about 5792.7, so a sample of 1.0 is stored as
            // about 0.000173.
            fftReX[i] = tempFFTval;
        }
        return Math.sqrt(overallSum/NUM_SAMPLES);
    }

    public double fftCalcRMSX(double[] re, double[] im) {
        ArrayMeasFFTx.clear();
        if(re.length != im.length)
            return 0.0;

        FFT fft = new FFT(re.length);

        fft.fft(re, im);
        double fftMagAcum = 0;
        for(int i = 0; i < re.length; ++i)
        {
            fftMagAcum += (Math.pow(re[i], 2) + Math.pow(im[i], 2) );
            ArrayMeasFFTx.add(i, (Math.pow(re[i], 2) + Math.pow(im[i], 2) ) );

        }
        double FFTrms = Math.sqrt(fftMagAcum) * 0.707;

        return FFTrms;
    }

    /**
     * Runs the FFT on the arrays built by calcOverallRMSfromRawDataX and reads re and im back as
     * bin values. Each bin magnitude is scaled by 43.43 and divided by 0.707 and by its frequency
     * i*Resolution to give velocity, and the result is the root of the summed squares of bins 2 to
     * N-1. Bins 0 and 1 are skipped and recorded as 0.0, which also keeps frequency zero out of
     * the divisor.
     */
    public double fftCalcIntegratedRMSX(double[] re, double[] im) {
        ArrayMeasFFTx.clear();
        if(re.length != im.length)
            return 0.0;

        FFT fft = new FFT(re.length);

        fft.fft(re, im);
        fftMag = new double[re.length];
        double fftMagAcum = 0;
        // Hz per bin, 25600/8192 = 3.125 with the defaults; the 1.0 keeps the division in floating
        // point, where integer division would give 3.
        Resolution = SAMPLE_RATE * 1.0/NUM_SAMPLES;
        ArrayMeasFFTx.add(0, 0.0);
        ArrayMeasFFTx.add(1, 0.0);

        for(int i = 2; i < re.length; ++i)
        {
            // Example with Resolution 3.125: bin 2 lies at 6.25 Hz and is divided by 6.25*0.707 =
            // 4.41875, while bin 100 at 312.5 Hz is divided by 220.9375, so low-frequency bins
            // weigh far more.
            fftMag[i] = Math.sqrt( (Math.pow(re[i], 2) + Math.pow(im[i], 2)) )*43.43/(i*Resolution*0.707);
            fftMagAcum += (Math.pow(fftMag[i], 2) );
            ArrayMeasFFTx.add(i, fftMag[i] );

        }

        double FFTrms = Math.sqrt( fftMagAcum );

        // Ends the measurement UI state; views are touched here, which works because saveResults
        // is posted through mHandler to the main thread.
        progressBarMeasure.setVisibility(View.GONE);
        card_view1.setEnabled(true);

        return FFTrms;
    }

    /**
     * Same computation as fftCalcIntegratedRMSX with each bin multiplied by a further 25.4;
     * saveResults labels this result mm/s where the other is labelled ips.
     */
    public double fftCalcIntegratedRMSmetricX(double[] re, double[] im) {
        ArrayMeasFFTx.clear();
        if(re.length != im.length)
            return 0.0;

        FFT fft = new FFT(re.length);

        fft.fft(re, im);
        fftMag = new double[re.length];
        double fftMagAcum = 0;
        Resolution = SAMPLE_RATE * 1.0/NUM_SAMPLES;

        ArrayMeasFFTx.add(0, 0.0);
        ArrayMeasFFTx.add(1, 0.0);

        for(int i = 2; i < re.length; ++i)
        {
            fftMag[i] = Math.sqrt( (Math.pow(re[i], 2) + Math.pow(im[i], 2)) )*43.43*25.4/(i*Resolution*0.707);
            fftMagAcum += (Math.pow(fftMag[i], 2) );
            ArrayMeasFFTx.add(i, fftMag[i]);

        }

        double FFTrms = Math.sqrt( fftMagAcum );
        progressBarMeasure.setVisibility(View.GONE);
        card_view1.setEnabled(true);

        return FFTrms;
    }

    // Shows the overall acceleration and velocity in the selected units.
    public void saveResults() throws JSONException, FileNotFoundException {

        // Any position other than 1 falls to the default branch, so unknown values show imperial
        // and RMS. In each branch the acceleration line runs before the velocity line because
        // calcOverallRMSfromRawDataX creates the fftReX and fftImX arrays that the velocity
        // methods consume.
        switch ((int) unitsAmpInt){
            default: // Imperial
                switch ((int) unitsPkRmsInt) {
                    default: // Imperial -- > RMS
                        overallAccTextX.setText(String.format("X: %.4f G(rms)", (double) (calcOverallRMSfromRawDataX())));
                        overallVelTextX.setText(String.format("X: %.4f ips(rms)", (double) (fftCalcIntegratedRMSX(fftReX, fftImX))));
                        break;
                    case 1: // Imperial --> Pks
                        // Peak values are the RMS results times 1.4142, the peak-to-RMS ratio of a
                        // sine; for example 0.5 G(rms) is shown as 0.7071 G(pk).
                        overallAccTextX.setText(String.format("X: %.4f G(pk)", (double) 1.4142*(calcOverallRMSfromRawDataX())));
                        overallVelTextX.setText(String.format("X: %.4f ips(pk)", (double) 1.4142*(fftCalcIntegratedRMSX(fftReX, fftImX))));
                        break;
                }
                break;
            case 1: // Metric
                switch ((int) unitsPkRmsInt) {
                    default: // Metric --> RMS
                        overallAccTextX.setText(String.format("X: %.4f G(rms)", (double) (calcOverallRMSfromRawDataX())));
                        overallVelTextX.setText(String.format("X: %.4f mm/s(rms)", (double) (fftCalcIntegratedRMSmetricX(fftReX, fftImX))));
                        break;
                    case 1: // Metric --> Pks
                        overallAccTextX.setText(String.format("X: %.4f G(pk)", (double) 1.4142*(calcOverallRMSfromRawDataX())));
                        overallVelTextX.setText(String.format("X: %.4f mm/s(pk)", (double) 1.4142*(fftCalcIntegratedRMSmetricX(fftReX, fftImX))));
                        break;
                }
                break;

        }
    }

    // GUI Functions:
    public int calcBins(){
        // Maps requestedSamples to the FFT length and the one-byte code sent by
        // writeCharacteristicVibrationNSamples: 1024 gives 4, and each doubling up to 32768 adds
        // one, ending at 9. Any other value, 512 included, gives 512 bins and code 3. NUM_SAMPLES
        // is overwritten too, so the count that ends a capture matches the code sent.
        int nBins = 512;
        numSamplesEq = 3;
        if (requestedSamples == 1024){
            nBins = 1024;
            numSamplesEq = 4;
        }
        if (requestedSamples == 2048){
            nBins = 2048;
            numSamplesEq = 5;
        }
        if (requestedSamples == 4096){
            nBins = 4096;
            numSamplesEq = 6;
        }
        if (requestedSamples == 8192){
            nBins = 8192;
            numSamplesEq = 7;
        }
        if (requestedSamples == 16384){
            nBins = 16384;
            numSamplesEq = 8;
        }
        if (requestedSamples == 32768){
            nBins = 32768;
            numSamplesEq = 9;
        }
        NUM_SAMPLES = nBins;
        return nBins;
    }

    public int calcSampleRate(){
        // Maps requestedSamplingRate to Hz and the code sent by writeCharacteristicVibrationSRate,
        // which runs opposite to the rate: 25600 gives 1, 12800 gives 2, 5120 gives 3, 2560 gives
        // 4, 1280 gives 5, anything else 512 Hz and 6. SAMPLE_RATE is overwritten, so Resolution
        // follows on the next computation.
        int actualSampleRate = 512; // this is the default
        samplingRateEq = 6;
        if (requestedSamplingRate == 1280){
            actualSampleRate = 1280;
            samplingRateEq = 5;
        }
        if (requestedSamplingRate == 2560){
            actualSampleRate = 2560;
            samplingRateEq = 4;
        }
        if (requestedSamplingRate == 5120){
            actualSampleRate = 5120;
            samplingRateEq = 3;
        }
        if (requestedSamplingRate == 12800){
            actualSampleRate = 12800;
            samplingRateEq = 2;
        }
        if (requestedSamplingRate == 25600){
            actualSampleRate = 25600;
            samplingRateEq = 1;
        }
        SAMPLE_RATE = actualSampleRate;
        return actualSampleRate;
    }

    /// FOR BLUETOOTH ANALYSIS
    public void connectToDevice(BluetoothDevice device) {
        // The null check keeps repeated scan hits from opening a second connection; with
        // autoConnect false a direct connection is attempted and its outcome arrives in
        // onConnectionStateChange.
        if (mGatt == null) {
            mGatt = device.connectGatt(getActivity(), false, gattCallback);
            scanLeDevice(false);// will stop after first device detection
        }
    }

    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        // Enables local delivery of notifications and, for the data characteristic only, writes
        // the configuration descriptor so the sensor starts sending; completion of that write in
        // onDescriptorWrite issues the next GATT step.
        if (mBluetoothAdapter == null || mGatt == null) {
            Log.d("sens1233","BLE not initialized = " + characteristic);
            return;
        }


        mGatt.setCharacteristicNotification(characteristic, true);
        if (kVibeDataUUIDString.equals(characteristic.getUuid())) {
            BluetoothGattDescriptor descriptor = characteristic
                    .getDescriptor(kBluetoothGattDescriptor);
            Log.d("sens1233","BLE descriptor = " + descriptor);
            descriptor
                    .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * These callbacks run off the main thread. View changes and the capture start are posted to
     * mHandler, while the next GATT operation is issued directly from the completion of the
     * previous one, because Android runs one GATT operation at a time.
     */
    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i("onConnectionStateChange", "Status: " + status);

            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    Log.i("gattCallback", "STATE_CONNECTED");
                    // Characteristics can be looked up only after discovery; onServicesDiscovered
                    // continues from here.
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
                            // A stale callback for a connection already replaced, or dropped by
                            // onPause, is ignored so it cannot clear a newer mGatt or restart
                            // scanning.
                            if (mGatt != gatt) return;
                            mGatt = null;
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

        public void readCharacteristicsFromIndex(int index) {
            mGatt.readCharacteristic(ReadQueue.get(index));
            setCharacteristicNotification(mCharacteristic, true);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }


            mCharacteristic = gatt.getService(kVibrationServicesUUIDString).getCharacteristic(kVibeDataUUIDString);
            mCharacteristicCal = gatt.getService(kVibrationServicesUUIDString).getCharacteristic(kVibeCalFactor2UUIDString);

            ReadQueue = new ArrayList<>();
            // Order matters here. Index 0 is the calibration read issued right after discovery,
            // and onDescriptorWrite later reads index 1.
            ReadQueue.add(mCharacteristicCal);
            ReadQueue.add(mCharacteristic);


            // Only the calibration read is issued now; its result in onCharacteristicRead enables
            // the measure card.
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
        public void onDescriptorRead(BluetoothGatt gatt,
                                     BluetoothGattDescriptor descriptor,
                                     int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            Log.w("sens1233","onDescriptorRead --> ******************************");
            if (kVibeDataUUIDString.equals(descriptor.getUuid())) {
                Log.d("sens1233","onDescriptorRead --> Equals");

                BluetoothGattCharacteristic characteristic = gatt
                        .getService(kVibrationServicesUUIDString)
                        .getCharacteristic(kVibeDataUUIDString);

                boolean characteristicRead = gatt.readCharacteristic(characteristic);
                Log.d("sens1233","onDescriptorRead --> Characteristic read : " + characteristicRead);
                boolean characteristWrite = gatt.writeCharacteristic(characteristic);
                Log.d("sens1233","onDescriptorRead --> Characteristic write : " + characteristWrite);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {

            Log.e("sens1233", "****************************** onCharacteristicRead ******************************");

            // Only the calibration characteristic is handled; the data read issued from
            // onDescriptorWrite also completes here and changes nothing.
            if (characteristic.getUuid().equals(kVibeCalFactor2UUIDString)) {

                // Unsigned 16-bit value at offset 0, which getIntValue reads little-endian, so
                // bytes 0x7D 0x01 give 381.
                int value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);

                Log.e("sens1233", "Device Calibration Value: " + value);
                calibrationFactor = value;
                // Posted because views may only be changed on the main thread; enabling the card
                // here is what allows the first capture.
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

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // onPause leaves the connection open until the shutdown write completes.
            if (characteristic.getUuid().equals(kSysShutDownUUIDString)) {
                gatt.disconnect();
                gatt.close();
            }

            // Each successful write triggers the next one: sample count, then sample rate, then
            // release. A non-success status ends the chain at that step.
            if (characteristic.getUuid().equals(kVibeNSamplesUUIDString)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if(writeCharacteristicVibrationSRate() == true){
                        Log.d("sens1233","********** writeCharacteristicVibrationSamplingRate ********** ");
                    }
                }
            }
            if (characteristic.getUuid().equals(kVibeSampRateUUIDString)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // The measurement starts once the release write completes.
                    // executeBLEmeasurement is posted so that it runs on the handler's thread.
                    if(writeCharacteristicVibrationFlash() == true){
                        Log.d("sens1233","********** writeCharacteristicVibrationFlash ********** ");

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
        }

        // The data read is issued once the notification descriptor write has completed, so the
        // two operations do not overlap.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Status 0 is GATT_SUCCESS; the descriptor write comes from
            // setCharacteristicNotification in executeBLEmeasurement.
            if (kVibeDataUUIDString.equals(descriptor.getCharacteristic().getUuid()) && (status == 0)) {
                readCharacteristicCall(1);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            int i;
            // Each sample takes two bytes, so a 20-byte notification carries 10 samples; an odd
            // trailing byte is ignored by the integer division.
            int sizeCharacteristic = characteristic.getValue().length/2;

            // value[0] is never written; sample i is kept at index i+1.
            double[] value = new double[sizeCharacteristic+1];
            for (i = 0; i < sizeCharacteristic; i++) {
                // 16-bit offset-binary sample scaled by the device calibration factor
                value[i+1] = (double) (characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, i*2)-32768)*(3.81/calibrationFactor);

                // Example: raw 40000 with calibrationFactor 381 gives (40000-32768)*(3.81/381) =
                // 7232*0.01 = 72.32.
                counterData = counterData+1;
                // counterData counts from 1, so with NUM_SAMPLES 8192 samples 1 to 8192 are stored
                // and later ones are only counted.
                if(counterData < NUM_SAMPLES+1){readBuffer.add(value[i+1]);}
            }
            System.out.println(counterData);

            // Every notification handled after the count reaches NUM_SAMPLES posts saveResults,
            // which computes from the first NUM_SAMPLES stored values on the main thread.
            if (counterData >= NUM_SAMPLES){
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
     * Connects to the first advertiser whose scan record lists kInfoServiceUUIDString among its
     * service UUIDs; records without service UUIDs are skipped.
     */
    private ScanCallback mLeScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);


            List<ParcelUuid> uuids = result.getScanRecord().getServiceUuids();

            if (uuids != null) {
                for (ParcelUuid uuid : uuids) {
                    System.out.println("Service UUID: " + uuid.getUuid());

                    if (uuid.getUuid().equals(kInfoServiceUUIDString)) {
                        Log.d("sens1233", "Selected serviceUuid = " + uuids);

                        btConnectLabel.setText(String.format("Connecting BLE"));
                        BluetoothDevice device = result.getDevice();

                        // connect to the GATT server on the device
                        connectToDevice(device);
                    }
                }
            }
        }


        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            //loop through the results
            for (ScanResult sr : results) {
                Log.i("ScanResult - Results", sr.toString());
            }

        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);

        }
    };

    private void scanLeDevice(final boolean enable) {
        // Starting posts a stop after SCAN_PERIOD and then starts the scan, so each start queues
        // its own timeout, which onDestroyView removes; stopping clears mScanning before stopScan.
        // Every caller runs after mBluetoothAdapter has been set.
        BluetoothLeScanner bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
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
        }
    }

    public boolean readCharacteristicCall(int index) {
        // Reads ReadQueue at the index: 0 for calibration from onServicesDiscovered, 1 for data
        // from onDescriptorWrite; both callers ignore the returned value.
        mGatt.readCharacteristic(ReadQueue.get(index));
        return true;
    }

    public boolean writeCharacteristicShutDown() {

        // Each write method follows this pattern: false when there is no connection, service or
        // characteristic, otherwise the result of writeCharacteristic, which is false when Android
        // cannot start the write, for example while another GATT operation is pending. onPause
        // relies on false meaning nothing was sent.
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
        // The shutdown payload is one byte, the same value the release write sends.
        value[0] = (byte) (21 & 0xFF);

        charac.setValue(value);
        boolean status = mGatt.writeCharacteristic(charac);
        Log.e("sens1233", "Wrote: " + charac);
        return status;
    }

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
        value[0] = (byte) (21 & 0xFF);

        charac.setValue(value);
        boolean status = mGatt.writeCharacteristic(charac);
        Log.e("sens1233", "Wrote Reset: " + status);
        return status;
    }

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
        value[0] = (byte) (NUM_AXIS & 0xFF);

        charac.setValue(value);
        boolean status = mGatt.writeCharacteristic(charac);
        Log.e("sens1233", "Wrote Number Axis: " + status);
        return status;
    }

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
        // samplingRateEq comes from calcSampleRate and is 1 by default; & 0xFF keeps the low byte,
        // and every code from 1 to 6 fits in it.
        value[0] = (byte) (samplingRateEq & 0xFF);

        charac.setValue(value);
        boolean status = mGatt.writeCharacteristic(charac);
        Log.e("sens1233", "Wrote SamplingRate: " + status + "samplingRateEq: " + samplingRateEq);
        return status;
    }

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
        // First write of the chain, issued from the card tap; numSamplesEq must agree with
        // NUM_SAMPLES, and calcBins sets the two together.
        value[0] = (byte) (numSamplesEq & 0xFF);

        charac.setValue(value);
        boolean status = mGatt.writeCharacteristic(charac);
        Log.e("sens1233", "Wrote NumSamples: " + status + "numSamplesEq: " + numSamplesEq);
        return status;
    }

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
        value[0] = (byte) (21 & 0xFF);

        charac.setValue(value);
        // A successful completion of this release write is what posts executeBLEmeasurement from
        // onCharacteristicWrite.
        boolean status = mGatt.writeCharacteristic(charac);
        Log.e("sens1233", "Wrote Flash: " + status);
        return status;
    }

}
