/*
 * Finds a Bluetooth LE vibration sensor that advertises kInfoServiceUUIDString, connects to it and
 * reads its calibration factor. On each tap of the card it writes the axis count, a sample-count
 * code, a sampling-rate code and a release byte, then enables notifications on the data
 * characteristic. Notified 16-bit samples are scaled and split into X, Y and Z buffers by a
 * running counter; once all three are full, an offset is removed and overall acceleration and
 * FFT-derived velocity are shown as RMS or peak, imperial or metric, following saved preferences.
 * Each GATT step is started from the completion callback of the step before it, because the
 * Android stack takes one GATT operation at a time, and callback work that touches views is posted
 * to mHandler on the main thread. Pausing stops the scan, drops pending posts and sends a shutdown
 * write; resuming scans again when no connection is open.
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

/**
 * Needs a host activity that implements OnFragmentInteractionListener. mGatt marks an open or
 * opening connection: connectToDevice, onResume, onPause and the disconnect handler all test it,
 * so it has to be cleared whenever a link is given up.
 */
public class BluVib3Meter extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    static Uri capturedImageUri = null;

    /**
     * Set in onAttach from the host activity and cleared in onDetach; onCreateView sends it a
     * title label only while it is attached.
     */
    private OnFragmentInteractionListener mListener;
    // CardView that starts a measurement when clicked
    CardView card_view1;
    ProgressBar progressBar, progressBarMeasure;
    //Overall Acceleration and Velocity TextViews
    TextView overallAccTextX, overallAccTextY, overallAccTextZ, overallVelTextX, overallVelTextY, overallVelTextZ, btConnectLabel;
    //FFT spinner for units, pk or rms, and observations
    Spinner spinnerFFTtype, spinnerPksRms;
    //Array Adapters and ArrayList data for the spinner
    private ArrayAdapter<String> adapterObs;
    MultiSpinner spinnerObs;
    /**
     * Per-bin spectrum of the last run for each axis, cleared and rebuilt by whichever fftCalc
     * method runs for that axis; entry i belongs to FFT bin i.
     */
    ArrayList<Double> ArrayMeasFFTx = new ArrayList<>();
    ArrayList<Double> ArrayMeasFFTy = new ArrayList<>();
    ArrayList<Double> ArrayMeasFFTz = new ArrayList<>();
    ArrayList<String> ArrayFFTType = new ArrayList<>();
    ArrayList<String> ArrayPksRms = new ArrayList<>();
    ImageView thermalImgCollected;

    private String mParam1;
    private String mParam2;
    //Buffer for the receiving data to be stored temporarily in memory with respective FFTs for each axis
    ArrayList<Double> readBuffer = new ArrayList<>();
    ArrayList<Double> readBuffer2 = new ArrayList<>();
    ArrayList<Double> readBuffer3 = new ArrayList<>();
    /**
     * The fftRe arrays are filled from the offset-corrected buffers by calcOverallRMSfromRawData*,
     * while the fftIm arrays keep Java's default zeros, so the FFT input is purely real. fftMag is
     * scratch space that every integrated-velocity call overwrites.
     */
    double[] fftReX, fftReY, fftReZ, fftImX, fftImY, fftImZ, fftMag;
    //Configurable variables
    int SAMPLE_RATE = 25600;
    /**
     * Samples per axis: it sizes each buffer, sets where counterData moves from X to Y to Z, and
     * is the FFT length. calcBins can replace it with a power of two from 512 to 32768;
     * numSamplesEq is the code sent to the sensor for the same count.
     */
    int NUM_SAMPLES = 8192;
    int NUM_AXIS = 3;
    /**
     * Divisor in the sample scaling of onCharacteristicChanged. It stays 0 until
     * onCharacteristicRead stores the sensor's calibration value, and the card that starts a
     * measurement is first enabled only after that read.
     */
    double calibrationFactor = 0;
    int pointIndex = 0;
    double Resolution;
    int requestedSamples, requestedSamplingRate;
    PrintStream printStream = null;
    int mStatus = 0;
    /**
     * counterData counts every sample received in the current run. The two codes are what the
     * sensor is sent; their defaults 7 and 1 are the codes calcBins and calcSampleRate give for
     * 8192 samples and 25600, matching NUM_SAMPLES and SAMPLE_RATE.
     */
    int counterData = 0, numSamplesEq = 7, samplingRateEq = 1;
    int flagFirstTimeSpinner = 0;
    boolean isDoneMeasuring = false;
    private boolean zoomOut = false;
    InputStream mInputStream;
    OutputStream mOutputStream;
    private Handler mHandler, scanHandler;
    private boolean mScanning;
    int flagSpinnerSkip = 0;

    int unitsAmpInt = 0, unitsFreqInt = 0, unitsPkRmsInt = 0; //Default to rms and imperial units

    /**
     * Data and calibration characteristics of the vibration service, looked up again in
     * onServicesDiscovered on each new connection.
     */
    BluetoothGattCharacteristic mCharacteristic, mCharacteristicCal;

    BluetoothManager mBluetoothManager;
    BluetoothAdapter mBluetoothAdapter;
    BluetoothDevice mDevice;
    private BluetoothGatt mGatt;

    /**
     * Built in onServicesDiscovered with the calibration characteristic at index 0 and the data
     * characteristic at index 1; it is null until discovery finishes.
     */
    private List<BluetoothGattCharacteristic> ReadQueue;


    /* Constants */
    /* Vibration Services */
    //Information Services
    public static final UUID kInfoServiceUUIDString = UUID.fromString("1C930001-D459-11E7-9296-B8E856369374");
    //Vibration Services
    public static final UUID kVibrationServicesUUIDString = UUID.fromString("1C930002-D459-11E7-9296-B8E856369374");
    //Config Services
    public static final UUID kConfigServicesUUIDString = UUID.fromString("1C930003-D459-11E7-9296-B8E856369374");
    //System Services
    public static final UUID kSystemServicesUUIDSTring = UUID.fromString("1C930004-D459-11E7-9296-B8E856369374");
    /**
     * Once a write to this characteristic completes, onCharacteristicWrite disconnects and closes
     * the link.
     */
    public static final UUID kSysShutDownUUIDString = UUID.fromString("1C930040-D459-11E7-9296-B8E856369374");


    /* Vibration Config Flags */
    public static final UUID kVibeDataUUIDString = UUID.fromString("1C930020-D459-11E7-9296-B8E856369374");
    public static final UUID kVibeSampRateUUIDString = UUID.fromString("1C930023-D459-11E7-9296-B8E856369374");
    public static final UUID kVibeNSamplesUUIDString = UUID.fromString("1C930024-D459-11E7-9296-B8E856369374");
    public static final UUID kVibeCalFactor2UUIDString = UUID.fromString("1C930029-D459-11E7-9296-B8E856369374");
    public static final UUID kVibeAxisUUIDString = UUID.fromString("1C93002B-D459-11E7-9296-B8E856369374");

    //Config Services
    public static final UUID kConfigReleaseUUIDString = UUID.fromString("1C930030-D459-11E7-9296-B8E856369374");
    public static final UUID kConfigResetUUIDString = UUID.fromString("1C930041-D459-11E7-9296-B8E856369374");
    /**
     * The standard Client Characteristic Configuration descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it is what makes the sensor start sending notifications.
     */
    public static final UUID kBluetoothGattDescriptor = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Passed to postDelayed, so it is in milliseconds: 1000000 ms is about 16.7 minutes before an
     * unanswered scan stops on its own.
     */
    private static final long SCAN_PERIOD = 1000000;

    public BluVib3Meter() {
        // Required empty public constructor
    }

    /**
     * Builds a NotFound fragment, not an instance of this class, and stores the two strings in its
     * arguments bundle under ARG_PARAM1 and ARG_PARAM2.
     */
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
        // Arguments are optional; without a bundle both parameters stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    public boolean isBluetoothEnabled() {
        // This local adapter shadows the mBluetoothAdapter field, so the check leaves the field
        // untouched; onCreateView assigns the field only when this returns true.
        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        return (mBluetoothAdapter.isEnabled());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view;
        view = inflater.inflate(R.layout.fragment_bluvib3meter, container, false);
        // Created here on the main thread before scanLeDevice runs, because the scan posts its
        // delayed stop through it and the GATT callbacks post their view work through it.
        mHandler = new Handler();
        if (mListener != null)
        {
            mListener.onFragmentInteraction("Sensor-Works BluVib M-V-T-3");
        }

        // Mode 0 is private mode. The three saved indexes restore the last unit choices, and 0
        // means Imperial and RMS.
        final SharedPreferences mPrefs = getActivity().getSharedPreferences("AppDefaults", 0);
        final SharedPreferences.Editor editor = mPrefs.edit();

        unitsAmpInt = mPrefs.getInt("unitsAmplitude", 0);
        unitsFreqInt = mPrefs.getInt("unitsFrequency", 0);
        unitsPkRmsInt = mPrefs.getInt("unitsPkRms", 0);

        //Assign main Spinner elements to device progressBars
        progressBar = (ProgressBar) view.findViewById(R.id.loading_spinner);
        progressBarMeasure = (ProgressBar) view.findViewById(R.id.measure_spinner);
        card_view1 = (CardView) view.findViewById(R.id.card_view1);

        btConnectLabel = (TextView) view.findViewById(R.id.btLabel);
        btConnectLabel.setText(String.format("Scanning BT"));

        // With Bluetooth off, the adapter field stays null, so no scan starts here and onResume
        // also skips its rescan until the view is created again.
        if (isBluetoothEnabled()) {
            BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(android.content.Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
            scanLeDevice(true);
        } else {
            Toast.makeText(getActivity(), "Turn Bluetooth ON in your device", Toast.LENGTH_LONG).show();
        }

        // The card stays disabled until the calibration read returns, so a measurement can't start
        // while calibrationFactor is still 0.
        progressBar.setVisibility(View.VISIBLE);
        progressBarMeasure.setVisibility(View.GONE);
        card_view1.setEnabled(false);

        //Assign text fields to FFT views
        overallAccTextX = (TextView) view.findViewById(R.id.textViewFFTX);
        overallAccTextY = (TextView) view.findViewById(R.id.textViewFFTY);
        overallAccTextZ = (TextView) view.findViewById(R.id.textViewFFTZ);
        overallVelTextX = (TextView) view.findViewById(R.id.textViewVelFFTX);
        overallVelTextY = (TextView) view.findViewById(R.id.textViewVelFFTY);
        overallVelTextZ = (TextView) view.findViewById(R.id.textViewVelFFTZ);
        //Assign main Spinner elements to device spinners action units dropdown, amplitude units and bin size
        spinnerFFTtype = (Spinner) view.findViewById(R.id.spinnerFFTtype);
        // List order fixes the saved index: position 0 is Imperial and 1 is Metric, which
        // saveResults tests as unitsAmpInt == 1.
        ArrayFFTType = new ArrayList(Arrays.asList("Imperial", "Metric"));
        ArrayAdapter<String> adapterFFTtype = new ArrayAdapter<String>(getActivity().getBaseContext(), android.R.layout.simple_selectable_list_item, ArrayFFTType);
        adapterFFTtype.setDropDownViewResource(android.R.layout.select_dialog_item);
        spinnerFFTtype.setAdapter(adapterFFTtype);
        // setSelection runs before the listener is attached and restores the saved index.
        spinnerFFTtype.setSelection(unitsAmpInt);
        spinnerFFTtype.setOnItemSelectedListener (new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only the stored choice changes; values already on screen keep their old units
                // until the next measurement runs saveResults.
                unitsAmpInt = (int) position; //Store units of the app
                editor.putInt("unitsAmplitude", position); //save these preferences
                // commit writes the preference synchronously, before the listener returns.
                editor.commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinnerPksRms = (Spinner) view.findViewById(R.id.spinnerPeakRms);
        // Position 0 is RMS and 1 is Pk; when unitsPkRmsInt is 1, saveResults multiplies every
        // displayed value by 1.4142.
        ArrayPksRms = new ArrayList(Arrays.asList("RMS", "Pk"));
        ArrayAdapter<String> adapterPksRms = new ArrayAdapter<String>(getActivity().getBaseContext(), android.R.layout.simple_selectable_list_item, ArrayPksRms);
        adapterPksRms.setDropDownViewResource(android.R.layout.select_dialog_item);
        spinnerPksRms.setAdapter(adapterPksRms);
        spinnerPksRms.setSelection(unitsPkRmsInt);
        spinnerPksRms.setOnItemSelectedListener (new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                unitsPkRmsInt = (int) position; //Store units of the app
                editor.putInt("unitsPkRms", position); //save these preferences
                editor.commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinnerPksRms.setEnabled(true);

        //Execute the measurement action of 3 axis
        card_view1.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the card stops a second tap from starting a parallel write chain;
                // calcOverallRMSfromRawDataZ hides the measuring spinner and enables the card
                // again when results are ready.
                progressBarMeasure.setVisibility(View.VISIBLE);
                card_view1.setEnabled(false);
                // Only the first write is issued here; onCharacteristicWrite starts each following
                // write when the previous one succeeds, ending with executeBLEmeasurement.
                writeCharacteristicVibrationAxis();
            }
        });


        return view;

    }

    @Override
    public void onResume(){
        super.onResume();
        // On the first resume, onCreateView has already started a scan, so mScanning blocks a
        // second one; after onPause has cleared mGatt, the sensor is searched for again. A null
        // adapter means Bluetooth was off when the view was created.
        if (mGatt == null && !mScanning && mBluetoothAdapter != null) {
            scanAgain();
        }
    }

    /** Shows the screen as it opened, scanning, and scans for the sensor again. */
    private void scanAgain() {
        btConnectLabel.setText(String.format("Scanning BT"));
        progressBar.setVisibility(View.VISIBLE);
        progressBarMeasure.setVisibility(View.GONE);
        card_view1.setEnabled(false);
        scanLeDevice(true);
    }

    @Override
    public void onPause(){
        super.onPause();
        // Stopping the scan first keeps a late scan result from opening a connection while the
        // fragment is paused.
        if (mScanning) {
            scanLeDevice(false);
        }
        // Drops the pending scan timeout and any posted result, view or rescan work, which would
        // otherwise run against a paused screen.
        mHandler.removeCallbacksAndMessages(null);
        // The shutdown write is issued before the link is dropped; with no connection it only logs
        // and returns false. Once accepted, the link is closed when the write completes.
        if (!writeCharacteristicShutDown() && mGatt != null) {
            mGatt.disconnect();
            mGatt.close();
        }
        // Cleared even while the shutdown write is in flight, so a later disconnect callback for
        // this link fails the mGatt check and starts no scan.
        mGatt = null;
    }

    /**
     * The counter and buffers are reset before notifications are enabled, so samples from a
     * previous run never mix into this one. The data characteristic is then read once the
     * descriptor write completes.
     */
    public void executeBLEmeasurement(){
        //Reset counter data
        counterData = 0;
        readBuffer.clear();
        readBuffer2.clear();
        readBuffer3.clear();
        setCharacteristicNotification(mCharacteristic, true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to any other context fails at once with a RuntimeException.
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
     * Returns the square root of the mean of the squares of the first NUM_SAMPLES X samples:
     * samples 1, -1, 1, -1 give sqrt(4/4) = 1. It also prepares fftReX and a zeroed fftImX for the
     * velocity step, so saveResults must call it before fftCalcIntegrated*X. The buffer needs at
     * least NUM_SAMPLES entries, or get throws IndexOutOfBoundsException.
     */
    @SuppressWarnings("deprecation")
    public double calcOverallRMSfromRawDataX()
    {
        double OverallRms = 0;
        double tempFFTval = 0;
        // Each array holds all the samples, for example 8192 entries for NUM_SAMPLES 8192.
        fftReX = new double[NUM_SAMPLES];
        fftImX = new double[NUM_SAMPLES];

        for(int i=0; i<NUM_SAMPLES; i++)
        {
            OverallRms = OverallRms + (readBuffer.get(i))*(readBuffer.get(i));
            // Every sample goes to the real part, divided by NUM_SAMPLES/1.4142 so a bin holds the
            // RMS amplitude of its sine.
            tempFFTval = readBuffer.get(i) / (NUM_SAMPLES/1.4142);
         fftReX[i] = tempFFTval;

        }
        // Divides by NUM_SAMPLES, so entries beyond the first NUM_SAMPLES never count.
        return Math.sqrt(OverallRms/NUM_SAMPLES);
    }
    /**
     * Same calculation as the X version, on readBuffer2, preparing fftReY and fftImY for the Y
     * velocity.
     */
    @SuppressWarnings("deprecation")
    public double calcOverallRMSfromRawDataY()
    {
        double OverallRms = 0;
        double tempFFTval = 0;
        fftReY = new double[NUM_SAMPLES];
        fftImY = new double[NUM_SAMPLES];

        for(int i=0; i<NUM_SAMPLES; i++)
        {
            OverallRms = OverallRms + (readBuffer2.get(i))*(readBuffer2.get(i));
            tempFFTval = readBuffer2.get(i) / (NUM_SAMPLES/1.4142);
            fftReY[i] = tempFFTval;
        }
        return Math.sqrt(OverallRms/NUM_SAMPLES);
    }
    /**
     * Same calculation for Z. saveResults calls it last of the three acceleration methods, so this
     * is also where the measurement ends on screen: the measuring spinner is hidden and the card
     * is enabled again.
     */
    @SuppressWarnings("deprecation")
    public double calcOverallRMSfromRawDataZ()
    {
        double OverallRms = 0;
        double tempFFTval = 0;
        fftReZ= new double[NUM_SAMPLES];
        fftImZ = new double[NUM_SAMPLES];

        for(int i=0; i<NUM_SAMPLES; i++)
        {
            OverallRms = OverallRms + (readBuffer3.get(i))*(readBuffer3.get(i));
            tempFFTval = readBuffer3.get(i) / (NUM_SAMPLES/1.4142);
            fftReZ[i] = tempFFTval;
        }
        double OverallRMS = Math.sqrt(OverallRms/NUM_SAMPLES);
        progressBarMeasure.setVisibility(View.GONE);
        card_view1.setEnabled(true);
        return OverallRMS;
    }

    /**
     * Runs the FFT and reads the transformed values back from re and im, so the inputs are
     * overwritten. Each list entry is the squared magnitude of bin i, and the result is 0.707
     * times the square root of their sum. With mismatched lengths it returns 0 and leaves
     * ArrayMeasFFTx empty.
     */
    public double fftCalcRMSX(double[]re, double[] im)
    {
        ArrayMeasFFTx.clear();
        if(re.length != im.length)
            return 0;
        FFT fft = new FFT(re.length);
        fft.fft(re,im);
        int i = 0;
        double rms = 0;
        double summatory = 0;

        for (i = 0; i<re.length; i++)
        {
            summatory = summatory + Math.pow(re[i],2) + Math.pow(im[i],2);
            ArrayMeasFFTx.add(i, Math.pow(re[i],2) + Math.pow(im[i],2));
        }
        rms = .707*Math.sqrt(summatory);
        return rms;
    }

    /**
     * Same as fftCalcRMSX, filling ArrayMeasFFTy.
     */
    public double fftCalcRMSY(double[]re, double[] im)
    {
        ArrayMeasFFTy.clear();
        if(re.length != im.length)
            return 0;
        FFT fft = new FFT(re.length);
        fft.fft(re,im);
        int i = 0;
        double rms = 0;
        double summatory = 0;

        for (i = 0; i<re.length; i++)
        {
            summatory = summatory + Math.pow(re[i],2) + Math.pow(im[i],2);
            ArrayMeasFFTy.add(i, Math.pow(re[i],2) + Math.pow(im[i],2));
        }
        rms = .707*Math.sqrt(summatory);
        return rms;
    }

    /**
     * Same as fftCalcRMSX, filling ArrayMeasFFTz.
     */
    public double fftCalcRMSZ(double[]re, double[] im)
    {
        ArrayMeasFFTz.clear();
        if(re.length != im.length)
            return 0;
        FFT fft = new FFT(re.length);
        fft.fft(re,im);
        int i = 0;
        double rms = 0;
        double summatory = 0;

        for (i = 0; i<re.length; i++)
        {
            summatory = summatory + Math.pow(re[i],2) + Math.pow(im[i],2);
            ArrayMeasFFTz.add(i, Math.pow(re[i],2) + Math.pow(im[i],2));
        }
        rms = .707*Math.sqrt(summatory);
        return rms;
    }
    //Calculates the Integral of a particular frequency domain
    public double fftCalcIntegratedRMSX(double[]re, double[]im){
        int i = 0;
        double rms = 0;
        double frequencyDomainVector = 0;
        ArrayMeasFFTx.clear();
        if (re.length != im.length)
            return 0;
        // The results are read back from re and im, so fftReX and fftImX hold spectrum values
        // afterwards; calcOverallRMSfromRawDataX has to refill them before this runs again.
        FFT fft = new FFT(re.length);
        fft.fft(re,im);
        fftMag = new double[re.length];
        for(i=0; i<re.length; i++){fftMag[i] = 0;}

        // Bin spacing in Hz: at 25600 samples per second and 8192 samples this is 3.125 Hz, so bin
        // i sits at i * 3.125 Hz.
        Resolution = 1.0*SAMPLE_RATE/(NUM_SAMPLES);
        double summatory = 0;

        // Bins 0 and 1 are stored as 0.0 and kept out of the sum; bin 0 sits at 0 Hz, where the
        // division by frequency below would divide by zero.
        ArrayMeasFFTx.add(0, 0.0);
        ArrayMeasFFTx.add(1, 0.0);
        for(i = 2; i<re.length; i++)
        {
            // Each magnitude is scaled by the fixed factor 43.43 and then divided by its frequency
            // times 0.707. For bin 2 at 3.125 Hz resolution, the divisor is 6.25 * 0.707, about
            // 4.42. The division by frequency is the integration step, and it makes low bins weigh
            // most.
            fftMag[i] = 43.43*Math.sqrt(Math.pow(re[i],2) + Math.pow(im[i],2));
            frequencyDomainVector = i*Resolution;
            fftMag[i] = fftMag[i]/(frequencyDomainVector*.707);
            summatory = summatory + Math.pow(fftMag[i],2);
            ArrayMeasFFTx.add(i, fftMag[i]);
        }
        // The result is the square root of the summed squared bin values from bin 2 up to the last
        // bin.
        rms= Math.sqrt(summatory);
        return rms;
    }
    /**
     * Same as fftCalcIntegratedRMSX on the Y arrays, filling ArrayMeasFFTy.
     */
    public double fftCalcIntegratedRMSY(double[]re, double[]im){
        int i = 0;
        double rms = 0;
        double frequencyDomainVector = 0;
        ArrayMeasFFTy.clear();
        if (re.length != im.length)
            return 0;
        FFT fft = new FFT(re.length);
        fft.fft(re,im);
        fftMag = new double[re.length];
        for(i=0; i<re.length; i++){fftMag[i] = 0;}

        Resolution = 1.0*SAMPLE_RATE/(NUM_SAMPLES);
        double summatory = 0;

        ArrayMeasFFTy.add(0, 0.0);
        ArrayMeasFFTy.add(1, 0.0);
        for(i = 2; i<re.length; i++)
        {
            fftMag[i] = 43.43*Math.sqrt(Math.pow(re[i],2) + Math.pow(im[i],2));
            frequencyDomainVector = i*Resolution;
            fftMag[i] = fftMag[i]/(frequencyDomainVector*.707);
            summatory = summatory + Math.pow(fftMag[i],2);
            ArrayMeasFFTy.add(i, fftMag[i]);
        }
        rms= Math.sqrt(summatory);
        return rms;
    }
    /**
     * Same as fftCalcIntegratedRMSX on the Z arrays, filling ArrayMeasFFTz.
     */
    public double fftCalcIntegratedRMSZ(double[]re, double[]im){
        int i = 0;
        double rms = 0;
        double frequencyDomainVector = 0;
        ArrayMeasFFTz.clear();
        if (re.length != im.length)
            return 0;
        FFT fft = new FFT(re.length);
        fft.fft(re,im);
        fftMag = new double[re.length];
        for(i=0; i<re.length; i++){ fftMag[i] = 0; }

        Resolution = 1.0*SAMPLE_RATE/(NUM_SAMPLES);
        double summatory = 0;

        ArrayMeasFFTz.add(0, 0.0);
        ArrayMeasFFTz.add(1, 0.0);
        for(i = 2; i<re.length; i++)
        {
            fftMag[i] = 43.43*Math.sqrt(Math.pow(re[i],2) + Math.pow(im[i],2));
            frequencyDomainVector = i*Resolution;
            fftMag[i] = fftMag[i]/(frequencyDomainVector*.707);
            summatory = summatory + Math.pow(fftMag[i],2);
            ArrayMeasFFTz.add(i, fftMag[i]);
        }
        rms= Math.sqrt(summatory);
        return rms;
    }

    /**
     * Same as fftCalcIntegratedRMSX, but each bin is also multiplied by 25.4 before the frequency
     * division, so every bin and the result come out exactly 25.4 times the imperial value.
     * saveResults uses these variants for the mm/s labels and the others for ips.
     */
    public double fftCalcIntegratedRMSmetricX(double[]re, double[]im){
        int i = 0;
        double rms = 0;
        double frequencyDomainVector = 0;
        ArrayMeasFFTx.clear();
        if (re.length != im.length)
            return 0;
        FFT fft = new FFT(re.length);
        fft.fft(re,im);
        fftMag = new double[re.length];
        for(i=0; i<re.length; i++){ fftMag[i] = 0; }

        Resolution = 1.0*SAMPLE_RATE/(NUM_SAMPLES);
        double summatory = 0;

        ArrayMeasFFTx.add(0, 0.0);
        ArrayMeasFFTx.add(1, 0.0);
        for(i = 2; i<re.length; i++)
        {
            fftMag[i] = 43.43*Math.sqrt(Math.pow(re[i],2) + Math.pow(im[i],2));
            fftMag[i] = fftMag[i] * (25.4);
            frequencyDomainVector = i*Resolution;
            fftMag[i] = fftMag[i]/(frequencyDomainVector*.707);
            summatory = summatory + Math.pow(fftMag[i],2);
            ArrayMeasFFTx.add(i, fftMag[i]);
        }
        rms= Math.sqrt(summatory);
        return rms;
    }
    /**
     * Metric Y variant, the same as fftCalcIntegratedRMSmetricX on the Y arrays.
     */
    public double fftCalcIntegratedRMSmetricY(double[]re, double[]im){
        int i = 0;
        double rms = 0;
        double frequencyDomainVector = 0;
        ArrayMeasFFTy.clear();
        if (re.length != im.length)
            return 0;
        FFT fft = new FFT(re.length);
        fft.fft(re,im);
        fftMag = new double[re.length];
        for(i=0; i<re.length; i++){ fftMag[i] = 0; }

        Resolution = 1.0*SAMPLE_RATE/(NUM_SAMPLES);
        double summatory = 0;

        ArrayMeasFFTy.add(0, 0.0);
        ArrayMeasFFTy.add(1, 0.0);
        for(i = 2; i<re.length; i++)
        {
            fftMag[i] = 43.43*Math.sqrt(Math.pow(re[i],2) + Math.pow(im[i],2));
            fftMag[i] = fftMag[i] * (25.4);
            frequencyDomainVector = i*Resolution;
            fftMag[i] = fftMag[i]/(frequencyDomainVector*.707);
            summatory = summatory + Math.pow(fftMag[i],2);
            ArrayMeasFFTy.add(i, fftMag[i]);
        }
        rms= Math.sqrt(summatory);
        return rms;
    }
    /**
     * Metric Z variant, the same as fftCalcIntegratedRMSmetricX on the Z arrays.
     */
    public double fftCalcIntegratedRMSmetricZ(double[]re, double[]im){
        int i = 0;
        double rms = 0;
        double frequencyDomainVector = 0;
        ArrayMeasFFTz.clear();
        if (re.length != im.length)
            return 0;
        FFT fft = new FFT(re.length);
        fft.fft(re,im);
        fftMag = new double[re.length];
        for(i=0; i<re.length; i++){ fftMag[i] = 0; }

        Resolution = 1.0*SAMPLE_RATE/(NUM_SAMPLES);
        double summatory = 0;

        ArrayMeasFFTz.add(0, 0.0);
        ArrayMeasFFTz.add(1, 0.0);
        for(i = 2; i<re.length; i++)
        {
            fftMag[i] = 43.43*Math.sqrt(Math.pow(re[i],2) + Math.pow(im[i],2));
            fftMag[i] = fftMag[i] * (25.4);
            frequencyDomainVector = i*Resolution;
            fftMag[i] = fftMag[i]/(frequencyDomainVector*.707);
            summatory = summatory + Math.pow(fftMag[i],2);
            ArrayMeasFFTz.add(i, fftMag[i]);
        }
        rms= Math.sqrt(summatory);
        return rms;
    }

    /**
     * Runs on the main thread through mHandler once counterData has reached all three axes. The
     * offset removal has to come first, because calcOverallRMSfromRawData* copy the corrected
     * buffers into the fftRe arrays used for velocity.
     */
    public void saveResults()  throws JSONException, FileNotFoundException {
        //Remove the DC offset of each axis
        double ch1Offset = 0;
        double ch2Offset = 0;
        double ch3Offset = 0;
        for (int j = 1; j < NUM_SAMPLES; j++) {
            ch1Offset = ch1Offset
                    + (readBuffer.get(j));
            ch2Offset = ch2Offset
                    + (readBuffer2.get(j));
            ch3Offset = ch3Offset
                    + (readBuffer3.get(j));
        }
        // Each sum is divided by NUM_SAMPLES: with 8192 samples, a sum of 81.92 gives an offset of
        // 0.01, which is then subtracted from the samples.
        ch1Offset = ch1Offset / (NUM_SAMPLES);
        ch2Offset = ch2Offset / (NUM_SAMPLES);
        ch3Offset = ch3Offset / (NUM_SAMPLES);
        for (int k = 1; k < NUM_SAMPLES; k++) {
            readBuffer.set(k, readBuffer.get(k)
                    - ch1Offset);
            readBuffer2.set(k, readBuffer2.get(k)
                    - ch2Offset);
            readBuffer3.set(k, readBuffer3.get(k)
                    - ch3Offset);
        }
        // unitsAmpInt 1 selects mm/s velocity and unitsPkRmsInt 1 selects peak. Acceleration is
        // shown in G in both unit systems, and each peak value is the RMS value times 1.4142, the
        // peak-to-RMS ratio of a sine.
        if(unitsAmpInt == 1)
        {
            if(unitsPkRmsInt == 1)
            {
                // In every branch, the X, Y and Z acceleration calls come before the velocity
                // calls, because the shared fftRe and fftIm arrays need that order.
                overallAccTextX.setText(String.format("X: %.4f G(pk)", calcOverallRMSfromRawDataX() * (1.4142)));
                overallAccTextY.setText(String.format("Y: %.4f G(pk)", calcOverallRMSfromRawDataY() * (1.4142)));
                overallAccTextZ.setText(String.format("Z: %.4f G(pk)", calcOverallRMSfromRawDataZ() * (1.4142)));
                overallVelTextX.setText(String.format("X: %.4f mm/s(pk)",fftCalcIntegratedRMSmetricX(fftReX, fftImX) * (1.4142)));
                overallVelTextY.setText(String.format("Y: %.4f mm/s(pk)",fftCalcIntegratedRMSmetricY(fftReY, fftImY) * (1.4142)));
                overallVelTextZ.setText(String.format("Z: %.4f mm/s(pk)",fftCalcIntegratedRMSmetricZ(fftReZ, fftImZ) * (1.4142)));
            }else
            {
                overallAccTextX.setText(String.format("X: %.4f G(rms)", calcOverallRMSfromRawDataX()));
                overallAccTextY.setText(String.format("Y: %.4f G(rms)", calcOverallRMSfromRawDataY()));
                overallAccTextZ.setText(String.format("Z: %.4f G(rms)", calcOverallRMSfromRawDataZ()));
                overallVelTextX.setText(String.format("X: %.4f mm/s(rms)", fftCalcIntegratedRMSmetricX(fftReX, fftImX)));
                overallVelTextY.setText(String.format("Y: %.4f mm/s(rms)",fftCalcIntegratedRMSmetricY(fftReY, fftImY)));
                overallVelTextZ.setText(String.format("Z: %.4f mm/s(rms)",fftCalcIntegratedRMSmetricZ(fftReZ, fftImZ)));
            }
        } else
        {
            if(unitsPkRmsInt == 1)
            {
                overallAccTextX.setText(String.format("X: %.4f G(pk)", calcOverallRMSfromRawDataX() * (1.4142)));
                overallAccTextY.setText(String.format("Y: %.4f G(pk)", calcOverallRMSfromRawDataY() * (1.4142)));
                overallAccTextZ.setText(String.format("Z: %.4f G(pk)", calcOverallRMSfromRawDataZ() * (1.4142)));
                overallVelTextX.setText(String.format("X: %.4f ips(pk)",fftCalcIntegratedRMSX(fftReX, fftImX) * (1.4142)));
                overallVelTextY.setText(String.format("Y: %.4f ips(pk)",fftCalcIntegratedRMSY(fftReY, fftImY) * (1.4142)));
                overallVelTextZ.setText(String.format("Z: %.4f ips(pk)",fftCalcIntegratedRMSZ(fftReZ, fftImZ) * (1.4142)));
            }else {
                overallAccTextX.setText(String.format("X: %.4f G(rms)", calcOverallRMSfromRawDataX()));
                overallAccTextY.setText(String.format("Y: %.4f G(rms)", calcOverallRMSfromRawDataY()));
                overallAccTextZ.setText(String.format("Z: %.4f G(rms)", calcOverallRMSfromRawDataZ()));
                overallVelTextX.setText(String.format("X: %.4f ips(rms)", fftCalcIntegratedRMSX(fftReX, fftImX)));
                overallVelTextY.setText(String.format("Y: %.4f ips(rms)", fftCalcIntegratedRMSY(fftReY, fftImY)));
                overallVelTextZ.setText(String.format("Z: %.4f ips(rms)", fftCalcIntegratedRMSZ(fftReZ, fftImZ)));
            }
        }

    }

    /**
     * Maps requestedSamples to the FFT length and the code sent to the sensor, and stores the
     * length in NUM_SAMPLES. Each doubling raises the code by one: 1024 gives 4, 4096 gives 6 and
     * 32768 gives 9. Any other request, including the default 0, falls back to 512 with code 3.
     */
    public int calcBins(){
        int BinVal = 512;
        numSamplesEq = 3;
        if(requestedSamples == 1024)
        {
            BinVal = 1024;
            numSamplesEq = 4;
        }
        if(requestedSamples == 2048)
        {
            BinVal = 2048;
            numSamplesEq = 5;
        }

        if(requestedSamples == 4096)
        {
            BinVal = 4096;
            numSamplesEq = 6;
        }
        if(requestedSamples == 8192)
        {
            BinVal = 8192;
            numSamplesEq = 7;
        }

        if(requestedSamples == 16384)
        {
            BinVal = 16384;
            numSamplesEq = 8;
        }
        if(requestedSamples == 32768)
        {
            BinVal = 32768;
            numSamplesEq = 9;
        }
        NUM_SAMPLES = BinVal;
        return BinVal;
    }

    /**
     * Same kind of mapping for the sampling rate, stored in SAMPLE_RATE. Here the code falls as
     * the rate rises, from 5 at 1280 to 1 at 25600, and any unlisted request gives 512 with code
     * 6. SAMPLE_RATE feeds Resolution: 5120 over 8192 samples gives 0.625 Hz per bin.
     */
    public int calcSampleRate(){
        int actualSampleRate = 512;
        samplingRateEq = 6;
        if(requestedSamplingRate == 1280)
        {
            actualSampleRate = 1280;
            samplingRateEq = 5;
        }
        if(requestedSamplingRate == 2560)
        {
            actualSampleRate = 2560;
            samplingRateEq = 4;
        }

        if(requestedSamplingRate == 5120)
        {
            actualSampleRate = 5120;
            samplingRateEq = 3;
        }
        if(requestedSamplingRate == 12800)
        {
            actualSampleRate = 12800;
            samplingRateEq = 2;
        }

        if(requestedSamplingRate == 25600)
        {
            actualSampleRate = 25600;
            samplingRateEq = 1;
        }
        SAMPLE_RATE = actualSampleRate;
        return actualSampleRate;
    }

    /**
     * Implemented by the host activity; the fragment sends it a title string when its view is
     * created.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String id);
    }


    //Scan callback function
    private ScanCallback mLeScanCallback = new ScanCallback() {

        // A result leads to a connection only when one of its advertised service UUIDs equals
        // kInfoServiceUUIDString; a null UUID list is skipped. connectToDevice ignores later
        // matches once mGatt is set, so repeated advertisements open no extra connections.
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            List<ParcelUuid> UUIDlist = result.getScanRecord().getServiceUuids();

            if (UUIDlist != null) {
                for (ParcelUuid pu : UUIDlist) {
                    System.out.println("Service UUID: " + pu.getUuid());

                    if(pu.getUuid().equals(kInfoServiceUUIDString)) {
                        Log.d("sens1233", "Selected serviceUuid = " + UUIDlist);

                        btConnectLabel.setText(String.format("Connecting BLE"));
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


    public void connectToDevice(BluetoothDevice device)
    {
        // The null check lets the first matching device win. autoConnect false asks for a direct
        // connection, and the scan is stopped right after.
        if (mGatt == null) {
            mGatt = device.connectGatt(getActivity(), false, gattCallback);
            scanLeDevice(false);// will stop after first device detection

        }

    }

    /**
     * Turns on local delivery for the characteristic and, for the data characteristic only, writes
     * ENABLE_NOTIFICATION_VALUE to its configuration descriptor; the sensor sends samples only
     * after that write. Without an adapter or connection it only logs and returns.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBluetoothAdapter == null || mGatt == null) {
            Log.d("sens1233", "BLE not initialized = " + characteristic);
            return;
        }
        mGatt.setCharacteristicNotification(characteristic, true);
        if (kVibeDataUUIDString.equals(characteristic.getUuid()) ) {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(kBluetoothGattDescriptor);
            Log.d("sens1233", "BLE descriptor = " + descriptor);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mGatt.writeDescriptor(descriptor);
        }
    }
    /**
     * These callbacks run on a Binder thread rather than the main thread, so anything that touches
     * views is posted to mHandler.
     */
    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i("onConnectionStateChange", "Status: " + status);
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    Log.i("gattCallback", "STATE_CONNECTED");
                    // Services have to be discovered before any characteristic can be looked up,
                    // so setup continues in onServicesDiscovered.
                    gatt.discoverServices();
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    Log.e("gattCallback", "STATE_DISCONNECTED");
                    // The sensor went out of range or off: the link is closed, and the screen scans for
                    // the sensor again as it did when it opened.
                    gatt.close();
                    // Posted so that scanAgain resets the views on the main thread.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Skips stale events: when onPause has cleared mGatt or a newer
                            // connection has replaced it, this closed link must not start a scan.
                            if (mGatt != gatt) return;
                            mGatt = null;
                            scanAgain();
                        }
                    });
                    break;
                default:
                    Log.e("gattCallback", "STATE_OTHER");
            }

        }

        // Reads one ReadQueue entry by index, then requests notifications on the data
        // characteristic.
        public void readCharacteristicsFromIndex(int index){
            mGatt.readCharacteristic(ReadQueue.get(index)); //index 0 is calibration, 1 is the data characteristic
            setCharacteristicNotification(mCharacteristic, true);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status){
            // On failed discovery nothing is looked up, and the screen keeps its connecting label
            // and spinner.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }
            mCharacteristic = gatt
                    .getService(kVibrationServicesUUIDString)
                    .getCharacteristic(kVibeDataUUIDString);
            mCharacteristicCal = gatt
                    .getService(kVibrationServicesUUIDString)
                    .getCharacteristic(kVibeCalFactor2UUIDString);

            // The calibration read goes first, because sample scaling divides by calibrationFactor
            // and the card is enabled only when that read returns.
            ReadQueue = new ArrayList<>();
            ReadQueue.add(mCharacteristicCal);
            ReadQueue.add(mCharacteristic);
            readCharacteristicCall(0);//Read Calibration Characteristic First
        }
        // Starts a descriptor read when connected; the result arrives in onDescriptorRead.
        public void getCharacteristicDescriptor(BluetoothGattDescriptor descriptor) {
            if (mBluetoothAdapter == null || mGatt == null) {
                Log.w("sens1233","BluetoothAdapter not initialized");
                return;
            }
            mGatt.readDescriptor(descriptor);
        }


        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Matching both the descriptor and its characteristic means only the data
            // characteristic's notification setup starts acquisition. The read waits for this
            // callback because the stack takes one GATT operation at a time.
            if (kBluetoothGattDescriptor.equals(descriptor.getUuid())
                    && kVibeDataUUIDString.equals(descriptor.getCharacteristic().getUuid())) {
                gatt.readCharacteristic(descriptor.getCharacteristic()); // Start Vibration Data Acquisitions
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            Log.w("sens1233", "onDescriptorRead --> ******************************");
            if(kVibeDataUUIDString.equals(descriptor.getUuid())) {
                Log.d("sens1233", "onDescriptorRead --> Equals");
                BluetoothGattCharacteristic characteristic = gatt
                        .getService(kVibrationServicesUUIDString)
                        .getCharacteristic(kVibeDataUUIDString);
                boolean characteristicRead = gatt.readCharacteristic(characteristic);
                Log.d("sens1233", "onDescriptorRead --> Characteristic read : " + characteristicRead);
                boolean characteristWrite = gatt.writeCharacteristic(characteristic);
                Log.d("sens1233", "onDescriptorRead --> Characteristic write : " + characteristWrite);
            }

        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.e("sens1233","****************************** onCharacteristicRead ******************************");
            // Only the calibration read is handled here. The data read started in
            // onDescriptorWrite also arrives here and is ignored, since samples come through
            // onCharacteristicChanged. The value is read as an unsigned little-endian 16-bit
            // number, from 0 to 65535.
            if (characteristic.getUuid().equals(kVibeCalFactor2UUIDString)) {
                int Value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
                Log.e("sens1233","Device Calibration Value: " + Value);
                calibrationFactor = Value;
                // Connection setup ends here: the view changes are posted to the main thread, and
                // the card becomes tappable.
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

                    // Each configuration write starts the next one only on GATT_SUCCESS: axis
                    // count, then sample-count code, then sampling-rate code, then release. When a
                    // step fails or its write is refused, the chain stops there and no
                    // notifications are enabled.
                    if (characteristic.getUuid().equals(kVibeAxisUUIDString)) {
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            if ( writeCharacteristicVibrationNSamples() ) {
                            }
                        }
                    }
                    if (characteristic.getUuid().equals(kVibeNSamplesUUIDString)) {
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            if ( writeCharacteristicVibrationSRate() ) {
                                Log.d("sens1233","********** writeCharacteristicVibrationSamplingRate ********** ");
                            }
                        }
                    }
                    if (characteristic.getUuid().equals(kVibeSampRateUUIDString)) {
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            // The measurement is posted once the release write completes.
                            if ( writeCharacteristicVibrationFlash() ) {
                                Log.d("sens1233","********** writeCharacteristicVibrationFlash ********** ");
                            }
                        }
                    }
                    if (characteristic.getUuid().equals(kConfigReleaseUUIDString)) {
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            // Posted to the main thread, where saveResults also reads the buffers
                            // that executeBLEmeasurement clears.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    executeBLEmeasurement();
                                }
                            });
                        }
                    }
                    // Disconnects and closes on completion whatever the status; onPause has
                    // already cleared mGatt, so no rescan follows.
                    if (characteristic.getUuid().equals(kSysShutDownUUIDString)) {
                        gatt.disconnect();
                        gatt.close();
                    }
                }



        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            // Index 0 of this scratch array is never written; sample i is kept at i + 1.
            double[] audioData = new double[65];


            // Each notification carries 64 unsigned 16-bit samples; they fill the X, Y and Z buffers in turn
            for (int i = 0; i < 64; i++) {
                // Reads 128 bytes, so each notification has to carry at least that many.
                // Subtracting 32768 maps 0 to 65535 onto -32768 to 32767, and the result is scaled
                // by 3.81 over calibrationFactor: a raw 33768 with a factor of 1000 gives 1000 *
                // 0.00381 = 3.81.
                int BlueVibeInt = characteristic.getIntValue(
                        BluetoothGattCharacteristic.FORMAT_UINT16, i * 2);
                audioData[i + 1] = ( BlueVibeInt - 32768 ) *
                        (3.81 / (calibrationFactor ));
                // counterData is 1-based after this increment: samples 1 to NUM_SAMPLES go to X,
                // the next NUM_SAMPLES to Y and the next NUM_SAMPLES to Z. With 8192 per axis, the
                // 24576 samples take 384 notifications, and samples past 3 * NUM_SAMPLES are
                // counted but not stored.
                counterData++;
                if (counterData < (NUM_SAMPLES+1))
                {
                    readBuffer.add(audioData[i + 1]);
                }
                if (counterData > (NUM_SAMPLES)
                    && counterData < ((NUM_SAMPLES * 2 + 1)))
                {
                    readBuffer2.add(audioData[i + 1]);
                }
                if (counterData > (NUM_SAMPLES * 2)
                    && counterData < ((NUM_SAMPLES * 3 + 1)))
                {
                    readBuffer3.add(audioData[i + 1]);
                }
            }

          // The results are computed on the main thread because saveResults writes to views. The
          // threshold uses NUM_AXIS, which is also the axis count written to the sensor.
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

    /**
     * Reads mBluetoothAdapter, so it needs the field set in onCreateView. Starting a scan posts a
     * stop after SCAN_PERIOD; stopping clears mScanning at once. The same mLeScanCallback object
     * is passed to both calls, which is what stopScan matches on.
     */
    private void scanLeDevice(final boolean enable) {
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
        }
    }

    /**
     * Index 0 is the calibration characteristic and 1 the data one; this needs ReadQueue from
     * onServicesDiscovered and an open mGatt.
     */
    public boolean readCharacteristicCall(int index) {
        mGatt.readCharacteristic(ReadQueue.get(index));
        return true;
    }

    /**
     * Writes the fixed byte 21 to the shutdown characteristic of the system service. It returns
     * false when there is no connection, service or characteristic, and otherwise whether the
     * stack accepted the write; when it returns false, onPause closes the link itself.
     */
    public boolean writeCharacteristicShutDown() {
        if (mGatt == null) {
            Log.e("sens1233","lost connection");
            return false;
        }
        BluetoothGattService Service = mGatt.getService(kSystemServicesUUIDSTring);
        if (Service == null) {
            Log.e("sens1233","service not found!");
            return false;
        }
        BluetoothGattCharacteristic charac = Service
                .getCharacteristic(kSysShutDownUUIDString);
        if (charac == null) {
            Log.e("sens1233","characteristic not found!");
            return false;
        }
        byte[] value = new byte[1];
        value[0] = (byte) (21 & 0xFF);
        charac.setValue(value);
        boolean status = mGatt.writeCharacteristic(charac);
        Log.e("sens1233","Wrote: " + charac);
        return status;
    }


    /**
     * Same pattern as the shutdown write: sends the fixed byte 21 to kConfigResetUUIDString,
     * looked up in the system service.
     */
    public boolean writeCharacteristicFactoryReset() {
        if (mGatt == null) {
            Log.e("sens1233","lost connection");
            return false;
        }
        BluetoothGattService Service = mGatt.getService(kSystemServicesUUIDSTring);
        if (Service == null) {
            Log.e("sens1233","service not found!");
            return false;
        }
        BluetoothGattCharacteristic charac = Service
                .getCharacteristic(kConfigResetUUIDString);
        if (charac == null) {
            Log.e("sens1233","characteristic not found!");
            return false;
        }
        byte[] value = new byte[1];
        value[0] = (byte) (21 & 0xFF);
        charac.setValue(value);
        boolean status = mGatt.writeCharacteristic(charac);
        Log.e("sens1233","Wrote Reset: " + status);
        return status;
    }

    //Set Vibration Number of axes per acquisition
    public boolean writeCharacteristicVibrationAxis() {
        // First write of the measurement chain, sent from the card click. A false return here, as
        // in the other writers, means no measurement starts.
        if (mGatt == null) {
            Log.e("sens1233","lost connection");
            return false;
        }
        BluetoothGattService Service = mGatt.getService(kVibrationServicesUUIDString);
        if (Service == null) {
            Log.e("sens1233","service not found!");
            return false;
        }
        BluetoothGattCharacteristic charac = Service.getCharacteristic(kVibeAxisUUIDString);
        if (charac == null) {
            Log.e("sens1233","characteristic axis not found!");
            return false;
        }
        byte[] value = new byte[1];
        // NUM_AXIS 3 becomes the single byte 3; the mask keeps the low 8 bits.
        value[0] = (byte) (NUM_AXIS & 0xFF);
        charac.setValue(value);
        boolean status = mGatt.writeCharacteristic(charac);
        Log.e("sens1233","Wrote Number Axis: " + status);
        return status;
    }
    //Set Vibration Sampling Rate
    public boolean writeCharacteristicVibrationSRate() {
        if (mGatt == null) {
            Log.e("sens1233","lost connection");
            return false;
        }
        BluetoothGattService Service = mGatt.getService(kVibrationServicesUUIDString);
        if (Service == null) {
            Log.e("sens1233","service not found!");
            return false;
        }
        BluetoothGattCharacteristic charac = Service
                .getCharacteristic(kVibeSampRateUUIDString);
        if (charac == null) {
            Log.e("sens1233","characteristic not found!");
            return false;
        }
        byte[] value = new byte[1];
        // Sends the rate code, not the rate, so samplingRateEq 1 becomes the byte 1. It does not
        // call calcSampleRate, so the code is whatever was last set.
        value[0] = (byte) (samplingRateEq & 0xFF);
        charac.setValue(value);
        boolean status = mGatt.writeCharacteristic(charac);
        Log.e("sens1233","Wrote SamplingRate: " + status + "samplingRateEq: " + samplingRateEq);
        return status;
    }

    //Set Vibration Number of samples
    public boolean writeCharacteristicVibrationNSamples() {
        if (mGatt == null) {
            Log.e("sens1233","lost connection");
            return false;
        }
        BluetoothGattService Service = mGatt.getService(kVibrationServicesUUIDString);
        if (Service == null) {
            Log.e("sens1233","service not found!");
            return false;
        }
        BluetoothGattCharacteristic charac = Service
                .getCharacteristic(kVibeNSamplesUUIDString);
        if (charac == null) {
            Log.e("sens1233","characteristic not found!");
            return false;
        }
        byte[] value = new byte[1];
        // Sends the sample-count code, for example 7 for 8192 samples. The buffers split on
        // NUM_SAMPLES, so the code and that field need to describe the same count.
        value[0] = (byte) (numSamplesEq & 0xFF);
        charac.setValue(value);
        boolean status = mGatt.writeCharacteristic(charac);
        Log.e("sens1233","Wrote NumSamples: " + status + "numSamplesEq: " + numSamplesEq);
        return status;
    }

    //Turn on the RELEASE (flash write) of the BlueVibe values....
    public boolean writeCharacteristicVibrationFlash() {
        if (mGatt == null) {
            Log.e("sens1233","lost connection");
            return false;
        }
        // The release characteristic is in the config service; the completion of this write is
        // what posts executeBLEmeasurement.
        BluetoothGattService Service = mGatt.getService(kConfigServicesUUIDString);
        if (Service == null) {
            Log.e("sens1233","service not found!");
            return false;
        }
        BluetoothGattCharacteristic charac = Service
                .getCharacteristic(kConfigReleaseUUIDString);
        if (charac == null) {
            Log.e("sens1233","characteristic not found!");
            return false;
        }
        byte[] value = new byte[1];
        value[0] = (byte) (21 & 0xFF);
        charac.setValue(value);
        boolean status = mGatt.writeCharacteristic(charac);
        Log.e("sens1233","Wrote Flash: " + status);
        return status;
    }

}
