/*
 * Runs a three-axis vibration measurement from a Bluetooth LE sensor and shows overall
 * acceleration and velocity for each axis. When the view is created it scans for a device named
 * WS, connects, discovers the service and reads the info characteristic, and that read enables the
 * measurement card. A card click writes an 8-byte command, and a successful write subscribes to
 * notifications. Their 16-bit samples collect in readBuffer until there are enough, and then
 * saveResults splits them per axis, removes each axis mean and fills the six text views. BLE
 * callbacks arrive off the main thread, so every view change they cause is posted through
 * mHandler.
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
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;

/**
 * The host activity must implement OnFragmentInteractionListener, or onAttach throws.
 */
public class WiserMiniDiagnostics extends Fragment {
    /**
     * Bundle keys that newInstance writes and onCreate reads back into mParam1 and mParam2.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    private OnFragmentInteractionListener mListener;

    ProgressBar progressBar;
    ProgressBar progressBarMeasure;
    TextView btConnectLabel;
    CardView card_view1;
    TextView overallAccTextX;
    TextView overallAccTextY;
    TextView overallAccTextZ;
    TextView overallVelTextX;
    TextView overallVelTextY;
    TextView overallVelTextZ;

    Spinner spinnerFFTtype;

    Spinner spinnerPksRms;

    /**
     * Per-bin spectrum values for each axis, cleared by every fftCalc method for that axis. Index
     * i holds bin i, so the integrated methods pad bins 0 and 1 with 0.0 to keep that alignment.
     */
    ArrayList<Double> ArrayMeasFFTx = new ArrayList<>();
    ArrayList<Double> ArrayMeasFFTy = new ArrayList<>();
    ArrayList<Double> ArrayMeasFFTz = new ArrayList<>();

    ArrayList<String> ArrayNumberSamples = new ArrayList<>();
    ArrayList<String> ArraySamplingRate = new ArrayList<>();
    ArrayList<String> ArrayFFTType = new ArrayList<>();
    ArrayList<String> ArrayPksRms = new ArrayList<>();
    ArrayList<String>  ArrayLiveSignal = new ArrayList<>();

    /**
     * The characteristic carries the first read that confirms the link, the measurement command
     * write and the sample notifications.
     */
    public static final UUID kInfoServiceUUIDString = UUID.fromString("27741400-BBB9-4791-A240-8CE20A2B6D8D");
    public static final UUID kInfoCharacteristicUUIDString = UUID.fromString("27741401-BBB9-4791-A240-8CE20A2B6D8D");
    /**
     * Standard Client Characteristic Configuration descriptor (0x2902); writing the notification
     * value to it makes the sensor push samples.
     */
    public static final UUID kBluetoothGattDescriptor =  UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private ArrayAdapter<String> adapterObs;

    /**
     * Built in onServicesDiscovered and holding only the info characteristic; ReadQueueIndex is
     * set to 1, one past that single entry.
     */
    private List<BluetoothGattCharacteristic> ReadQueue;
    private int ReadQueueIndex;

    BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mGatt;
    BluetoothManager mBluetoothManager;
    InputStream mInputStream;
    OutputStream mOutputStream;

    BluetoothGattCharacteristic mCharacteristic;
    BluetoothGattCharacteristic mCharacteristicCal;
    BluetoothDevice mDevice;

    /**
     * Decoded samples in arrival order, interleaved Z, X, Y; saveResults reads only its first
     * NUM_SAMPLES * NUM_AXIS = 24576 entries.
     */
    ArrayList<Double>    readBuffer          = new ArrayList<Double>();
    /**
     * Per-axis samples after mean removal: readBuffer1 is X, readBuffer2 is Y and readBuffer3 is
     * Z. saveResults appends to them, so they must be cleared before each run or the RMS methods
     * would read the previous run's first 8192 values.
     */
    ArrayList<Double>    readBuffer1         = new ArrayList<Double>();
    ArrayList<Double>    readBuffer2         = new ArrayList<Double>();
    ArrayList<Double>    readBuffer3         = new ArrayList<Double>();

    /**
     * Used only to derive Resolution: 25600 / 8192 = 3.125 Hz per bin.
     */
    int     SAMPLE_RATE             =   25600;
    int     requestedSamplingRate;
    /**
     * Samples per axis; sets the FFT length, the RMS divisor and how much of readBuffer
     * saveResults uses.
     */
    int     NUM_SAMPLES             =    8192;
    int     requestedSamples;
    int     RANGE                   =    1280;
    int     NUM_AXIS                =       3;
    double Resolution;
    double[] fftMag, fftReX, fftImX, fftReY, fftImY, fftReZ, fftImZ;
    boolean continueAudioCapture    =    true;
    /**
     * Counts decoded values across all notifications of one run, including the six that are
     * skipped; it is compared with 47900 to decide when to compute.
     */
    int counterData = 0;
    private boolean zoomOut = false;

    /**
     * postDelayed takes milliseconds, so the scan stops by itself after 1000 seconds.
     */
    private static final long SCAN_PERIOD = 1000000;
    private boolean mScanning;
    /**
     * Created on the main thread; BLE callbacks post view work to it, and onPause drops everything
     * still queued.
     */
    private Handler mHandler;
    private Handler scanHandler;

    int channel = 0;

    /**
     * Spinner positions mirrored in SharedPreferences: unitsAmpInt is 0 for Imperial and 1 for
     * Metric, and unitsPkRmsInt is 0 for RMS and 1 for Pk.
     */
    int     unitsAmpInt=0;
    int     unitsFreqInt=0;
    int     unitsPkRmsInt=0;

    /**
     * Stores both strings in the arguments Bundle, which Android keeps across fragment
     * re-creation, so onCreate can read them back.
     */
    public static WiserMiniDiagnostics newInstance(String param1, String param2) {
        WiserMiniDiagnostics fragment = new WiserMiniDiagnostics();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public WiserMiniDiagnostics() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * Uses a local adapter that hides the mBluetoothAdapter field; the field is set from
     * BluetoothManager afterwards.
     */
    public boolean isBluetoothEnabled() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return mBluetoothAdapter.isEnabled();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_wiserminidiagnostics, container, false);
        // Must exist before scanLeDevice below, which posts its delayed stop on this handler.
        mHandler = new Handler();

        // Change Title Bar of App
        if (mListener != null) {
            mListener.onFragmentInteraction("Fault Detection -Beta-");
        }

        // Shared Preferences variables
        SharedPreferences prefs = getActivity().getSharedPreferences("AppDefaults",
                Context.MODE_PRIVATE);
        // Both spinner listeners share this one editor, and commit writes each choice at once.
        final SharedPreferences.Editor editor = prefs.edit();

        // Number of units opened the last time the user was in the app
        unitsAmpInt = prefs.getInt("unitsAmplitude", 0);

        // Number of units opened the last time the user was in the app for frequency/time waveform
        unitsFreqInt = prefs.getInt("unitsFrequency", 0);

        // Peak or RMS selection from the last time the user was in the app
        unitsPkRmsInt = prefs.getInt("unitsPkRms", 0);

        // Check if Bluetooth is enabled; if not, ask the user to turn it on
        progressBar = (ProgressBar) view.findViewById(R.id.loading_spinner);
        progressBarMeasure = (ProgressBar) view.findViewById(R.id.measure_spinner);
        card_view1 = (CardView) view.findViewById(R.id.card_view1);
        btConnectLabel = (TextView) view.findViewById(R.id.btLabel);

        btConnectLabel.setText(String.format("Scanning BLE"));
        // When Bluetooth is off, mBluetoothAdapter stays null, and that also makes onResume skip
        // scanning.
        if (isBluetoothEnabled()) {
            BluetoothManager manager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = manager.getAdapter();
            scanLeDevice(true);
        }
        else {
            Toast.makeText(getActivity(),"Turn Bluetooth ON in your device",Toast.LENGTH_LONG).show();
        }

        // The card stays disabled until onCharacteristicRead confirms the link, so no command can
        // be sent without a connection.
        progressBar.setVisibility(View.VISIBLE);
        progressBarMeasure.setVisibility(View.GONE);
        card_view1.setEnabled(false);

        // Text for overall values, one per each axis
        overallAccTextX = (TextView) view.findViewById(R.id.textViewFFTX);
        overallAccTextY = (TextView) view.findViewById(R.id.textViewFFTY);
        overallAccTextZ = (TextView) view.findViewById(R.id.textViewFFTZ);
        overallVelTextX = (TextView) view.findViewById(R.id.textViewVelFFTX);
        overallVelTextY = (TextView) view.findViewById(R.id.textViewVelFFTY);
        overallVelTextZ = (TextView) view.findViewById(R.id.textViewVelFFTZ);

        // spinnerFFTtype Amplitude units
        spinnerFFTtype = (Spinner) view.findViewById(R.id.spinnerFFTtype);
        // List order sets the stored value: 0 is Imperial (ips) and 1 is Metric (mm/s).
        String[] unitsAmp = new String[] {"Imperial","Metric"};
        ArrayFFTType = new ArrayList<>(Arrays.asList(unitsAmp));
        ArrayAdapter<String> dataAdapterFFTtype = new ArrayAdapter<>(getActivity().
                getBaseContext(),
                android.R.layout.simple_selectable_list_item, ArrayFFTType);
        dataAdapterFFTtype.setDropDownViewResource
                (android.R.layout.select_dialog_item);
        spinnerFFTtype.setAdapter(dataAdapterFFTtype);
        spinnerFFTtype.setSelection(unitsAmpInt);
        spinnerFFTtype.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, final View view,
                                       int position, long id) {
                // saveResults reads this field when it formats the results, so a change applies to
                // the next finished measurement.
                unitsAmpInt = position;

                editor.putInt("unitsAmplitude", unitsAmpInt);
                editor.commit();
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                // only if there are no items
            }
        });

        // spinnerFFTtype units or Peak or RMS -- Peak value will be RMS value * 1.4142
        spinnerPksRms = (Spinner) view.findViewById(R.id.spinnerPeakRms);
        // Position 1 (Pk) makes saveResults multiply all six values by 1.4142.
        String[] pksRms = new String[] {"RMS","Pk"};
        ArrayPksRms = new ArrayList<>(Arrays.asList(pksRms));
        ArrayAdapter<String> dataAdapterPksRms = new ArrayAdapter<>(getActivity().getBaseContext(),
                android.R.layout.simple_selectable_list_item, ArrayPksRms);
        dataAdapterPksRms.setDropDownViewResource
                (android.R.layout.select_dialog_item);
        spinnerPksRms.setAdapter(dataAdapterPksRms);
        spinnerPksRms.setSelection(unitsPkRmsInt);
        spinnerPksRms.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, final View view,
                                       int position, long id) {
                unitsPkRmsInt = position;

                editor.putInt("unitsPkRms", unitsPkRmsInt);
                editor.commit();
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                // only if there are no items
            }
        });
        spinnerPksRms.setEnabled(true);

        // Start a measurement when card_view1 is clicked
        card_view1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The card is disabled until calcOverallRMSfromRawDataZ re-enables it, or until the
                // write cannot be queued. This stops a second click from starting an overlapping
                // measurement.
                progressBarMeasure.setVisibility(View.VISIBLE);

                card_view1.setEnabled(false);
                if (!writeCharacteristicVibrationAxis()) {
                    progressBarMeasure.setVisibility(View.GONE);
                    card_view1.setEnabled(true);
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the first resume after onCreateView a scan is already running, so mScanning prevents
        // a second one. After onPause closes the link, mGatt is null and this starts a new search.
        if (mGatt == null && !mScanning && mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            scanLeDevice(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mScanning) {
            scanLeDevice(false);
        }
        // Drops the pending automatic scan stop and any UI runnable that a BLE callback posted, so
        // none of them runs while the fragment is paused.
        mHandler.removeCallbacksAndMessages(null);
        // Once mGatt is null, a late disconnect callback for this link fails the mGatt != gatt
        // check and does not start a scan.
        if (mGatt != null) {
            mGatt.disconnect();
            mGatt.close();
            mGatt = null;
        }
    }

    /**
     * Called from onCharacteristicWrite after the command succeeds. Counters and buffers are reset
     * before subscribing, so the new run's samples start at index 0.
     */
    public void executeBLEmeasurement() {
        counterData = 0;
        channel = 0;
        readBuffer.clear();
        readBuffer1.clear();
        readBuffer2.clear();
        readBuffer3.clear();

        // Samples then arrive through onCharacteristicChanged.
        setCharacteristicNotification(mCharacteristic, true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // mListener is used in onCreateView to set the title.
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
     * Returns the RMS of the X samples in readBuffer1 and puts them into fftReX for the FFT, with
     * fftImX zero. Each sample is divided by NUM_SAMPLES / 1.4142. readBuffer1 must already hold
     * at least 8192 values.
     */
    public double calcOverallRMSfromRawDataX() {
        // Divides by NUM_SAMPLES and not by the list size, so only the first 8192 values count. If
        // every sample is 0.5, the sum is 8192 * 0.25 = 2048 and the result is sqrt(2048 / 8192) =
        // 0.5.
        double overallSum = 0;
        fftReX  = new double[NUM_SAMPLES];
        // Java array creation fills this with zeros, and that zero array is the imaginary input
        // the fftCalc methods receive.
        fftImX  = new double[NUM_SAMPLES];
        for (int i = 0; i < NUM_SAMPLES; i++) {
            overallSum  += readBuffer1.get(i) * readBuffer1.get(i);
            double tempFFTval =   (readBuffer1.get(i)               // N points FFT
                    / (NUM_SAMPLES / 1.4142));
            // Every sample goes to the real array; the imaginary array stays zero.
            fftReX[i] = tempFFTval;
        }
        double overallVel;
        overallVel = Math.sqrt(overallSum / NUM_SAMPLES);
        return overallVel;
    }

    /**
     * Same as the X version, using readBuffer2 and filling fftReY and fftImY.
     */
    public double calcOverallRMSfromRawDataY() {
        double overallSum = 0;
        fftReY  = new double[NUM_SAMPLES];
        fftImY  = new double[NUM_SAMPLES];
        for (int i = 0; i < NUM_SAMPLES; i++) {
            overallSum  += readBuffer2.get(i) * readBuffer2.get(i);
            double tempFFTval =   (readBuffer2.get(i)               // N points FFT
                    / (NUM_SAMPLES / 1.4142));
            fftReY[i] = tempFFTval;
        }
        double overallVel;
        overallVel = Math.sqrt(overallSum / NUM_SAMPLES);

        return overallVel;
    }

    /**
     * Same computation for Z from readBuffer3. In each saveResults branch this is the third
     * acceleration call, and it also ends the busy state that the card click started.
     */
    public double calcOverallRMSfromRawDataZ() {
        double overallSum = 0;
        fftReZ  = new double[NUM_SAMPLES];
        fftImZ  = new double[NUM_SAMPLES];
        for (int i = 0; i < NUM_SAMPLES; i++) {
            overallSum  += readBuffer3.get(i) * readBuffer3.get(i);
            double tempFFTval =   (readBuffer3.get(i)               // N points FFT
                    / (NUM_SAMPLES / 1.4142));
            fftReZ[i] = tempFFTval;
        }
        double overallVel;
        overallVel = Math.sqrt(overallSum / NUM_SAMPLES);

        // Without this the card would stay disabled after a finished measurement.
        progressBarMeasure.setVisibility(View.GONE);
        card_view1.setEnabled(true);

        return overallVel;
    }

    /**
     * Returns the square root of the summed power over all bins times 0.707, and stores each bin's
     * power in ArrayMeasFFTx. If the array lengths differ it returns 0 and leaves the list empty.
     */
    public double fftCalcRMSX(double[] re, double[] im) {

        ArrayMeasFFTx.clear();
        double FFTrms;

        if(re.length != im.length)
            return 0;

        // re and im are read again after fft(re, im), so the code relies on the call filling those
        // same arrays with the spectrum.
        FFT fft = new FFT(re.length);
        fft.fft(re, im);
        double fftMagAcum=0;

        for(int i =0; i < re.length; i++) {
            fftMagAcum += Math.pow(re[i],2)+Math.pow(im[i],2);
            ArrayMeasFFTx.add(i,Math.pow(re[i],2)+Math.pow(im[i],2));
        }

        FFTrms = Math.sqrt(fftMagAcum)  * 0.707;
        return FFTrms;
    }

    /**
     * Y version of fftCalcRMSX, filling ArrayMeasFFTy.
     */
    public double fftCalcRMSY(double[] re, double[] im) {

        ArrayMeasFFTy.clear();

        double FFTrms;

        if(re.length != im.length)
            return 0;

        FFT fft = new FFT(re.length);
        fft.fft(re, im);
        double fftMagAcum=0;

        for(int i =0; i < re.length; i++) {
            fftMagAcum += Math.pow(re[i],2)+Math.pow(im[i],2);
            ArrayMeasFFTy.add(i,Math.pow(re[i],2)+Math.pow(im[i],2));
        }

        FFTrms = Math.sqrt(fftMagAcum)  * 0.707;
        return FFTrms;
    }

    /**
     * Z version of fftCalcRMSX, filling ArrayMeasFFTz.
     */
    public double fftCalcRMSZ(double[] re, double[] im) {

        ArrayMeasFFTz.clear();

        double FFTrms;

        if(re.length != im.length)
            return 0;

        FFT fft = new FFT(re.length);
        fft.fft(re, im);
        double fftMagAcum=0;

        for(int i =0; i < re.length; i++) {
            fftMagAcum += Math.pow(re[i],2)+Math.pow(im[i],2);
            ArrayMeasFFTz.add(i,Math.pow(re[i],2)+Math.pow(im[i],2));
        }

        FFTrms = Math.sqrt(fftMagAcum)  * 0.707;

        return FFTrms;
    }

    /**
     * Imperial velocity: each bin magnitude is divided by its frequency i * Resolution and by
     * 0.707, then scaled by 43.43. The result is the square root of the summed squares, and each
     * bin value also goes to ArrayMeasFFTx.
     */
    public double fftCalcIntegratedRMSX(double[] re, double[] im) {

        ArrayMeasFFTx.clear();

        double FFTrms;

        if(re.length != im.length)
            return 0;

        FFT fft = new FFT(re.length);
        fft.fft(re, im);

        fftMag  = new double[re.length];
        double fftMagAcum=0;

        Resolution=SAMPLE_RATE*1.0/NUM_SAMPLES;

        // The first two bins are skipped
        ArrayMeasFFTx.add(0,0.0);
        // Bin 0 has zero frequency, which the division below cannot take; the placeholders keep
        // the list index equal to the bin number.
        ArrayMeasFFTx.add(1,0.0);
        for(int i =2; i < re.length; i++) {
            // Worked bin 2: the frequency is 2 * 3.125 = 6.25 Hz and the denominator is 6.25 *
            // 0.707 = 4.41875, so a magnitude of 1 gives 43.43 / 4.41875 ≈ 9.83.
            fftMag[i] = 43.43*Math.sqrt(Math.pow(re[i],2)+Math.pow(im[i],2))/(i*Resolution*0.707);
            fftMagAcum+=Math.pow(fftMag[i],2);
            ArrayMeasFFTx.add(i,fftMag[i]);
        }
        FFTrms = Math.sqrt(fftMagAcum);
        return FFTrms;
    }

    /**
     * Y version of fftCalcIntegratedRMSX; it fills ArrayMeasFFTy and replaces fftMag.
     */
    public double fftCalcIntegratedRMSY(double[] re, double[] im) {

        ArrayMeasFFTy.clear();
        double FFTrms;

        if(re.length != im.length)
            return 0;

        FFT fft = new FFT(re.length);
        fft.fft(re, im);
        fftMag  = new double[re.length];
        double fftMagAcum=0;

        Resolution=SAMPLE_RATE*1.0/NUM_SAMPLES;
        ArrayMeasFFTy.add(0,0.0);
        ArrayMeasFFTy.add(1,0.0);
        for(int i =2; i < re.length; i++) {
            fftMag[i] = 43.43*Math.sqrt(Math.pow(re[i],2)+Math.pow(im[i],2))/(i*Resolution*0.707);
            fftMagAcum+=Math.pow(fftMag[i],2);
            ArrayMeasFFTy.add(i,fftMag[i]);
        }
        FFTrms = Math.sqrt(fftMagAcum);

        return FFTrms;
    }

    /**
     * Z version of fftCalcIntegratedRMSX; it fills ArrayMeasFFTz and replaces fftMag.
     */
    public double fftCalcIntegratedRMSZ(double[] re, double[] im) {

        ArrayMeasFFTz.clear();
        double FFTrms;

        if(re.length != im.length)
            return 0;

        FFT fft = new FFT(re.length);
        fft.fft(re, im);
        fftMag  = new double[re.length];
        double fftMagAcum=0;

        Resolution=SAMPLE_RATE*1.0/NUM_SAMPLES;
        ArrayMeasFFTz.add(0,0.0);
        ArrayMeasFFTz.add(1,0.0);
        for(int i =2; i < re.length; i++) {
            fftMag[i] = 43.43*Math.sqrt(Math.pow(re[i],2)+Math.pow(im[i],2))/(i*Resolution*0.707);
            fftMagAcum+=Math.pow(fftMag[i],2);
            ArrayMeasFFTz.add(i,fftMag[i]);
        }
        FFTrms = Math.sqrt(fftMagAcum);
        return FFTrms;
    }

    /**
     * Metric velocity: the same as fftCalcIntegratedRMSX except that each bin is also multiplied
     * by 25.4.
     */
    public double fftCalcIntegratedRMSmetricX(double[] re, double[] im) {
        ArrayMeasFFTx.clear();

        double FFTrms;
        if(re.length != im.length)
            return 0;
        FFT fft = new FFT(re.length);
        fft.fft(re, im);

        fftMag  = new double[re.length];
        double fftMagAcum=0;

        Resolution=SAMPLE_RATE*1.0/NUM_SAMPLES;
        ArrayMeasFFTx.add(0,0.0);
        ArrayMeasFFTx.add(1,0.0);
        for(int i =2; i < re.length; i++) {
            // 25.4 converts inches to millimetres, so the same spectrum gives 25.4 times the
            // Imperial result.
            fftMag[i] = 43.43*Math.sqrt(Math.pow(re[i],2)+Math.pow(im[i],2))*25.4/(i*Resolution*0.707);
            fftMagAcum+=Math.pow(fftMag[i],2);
            ArrayMeasFFTx.add(i,fftMag[i]);
        }
        FFTrms = Math.sqrt(fftMagAcum);
        return FFTrms;
    }

    /**
     * Y version of the metric velocity, filling ArrayMeasFFTy.
     */
    public double fftCalcIntegratedRMSmetricY(double[] re, double[] im) {
        ArrayMeasFFTy.clear();

        double FFTrms;
        if(re.length != im.length)
            return 0;
        FFT fft = new FFT(re.length);
        fft.fft(re, im);
        fftMag  = new double[re.length];
        double fftMagAcum=0;

        Resolution=SAMPLE_RATE*1.0/NUM_SAMPLES;
        ArrayMeasFFTy.add(0,0.0);
        ArrayMeasFFTy.add(1,0.0);
        for(int i =2; i < re.length; i++) {
            fftMag[i] = 43.43*Math.sqrt(Math.pow(re[i],2)+Math.pow(im[i],2))*25.4/(i*Resolution*0.707);
            fftMagAcum+=Math.pow(fftMag[i],2);
            ArrayMeasFFTy.add(i,fftMag[i]);

        }
        FFTrms = Math.sqrt(fftMagAcum);
        return FFTrms;
    }

    /**
     * Z version of the metric velocity, filling ArrayMeasFFTz.
     */
    public double fftCalcIntegratedRMSmetricZ(double[] re, double[] im) {
        ArrayMeasFFTz.clear();

        double FFTrms;
        if(re.length != im.length)
            return 0;
        FFT fft = new FFT(re.length);
        fft.fft(re, im);
        fftMag  = new double[re.length];
        double fftMagAcum=0;

        Resolution=SAMPLE_RATE*1.0/NUM_SAMPLES;
        ArrayMeasFFTz.add(0,0.0);
        ArrayMeasFFTz.add(1,0.0);
        for(int i =2; i < re.length; i++) {
            fftMag[i] = 43.43*Math.sqrt(Math.pow(re[i],2)+Math.pow(im[i],2))*25.4/(i*Resolution*0.707);
            fftMagAcum+=Math.pow(fftMag[i],2);
            ArrayMeasFFTz.add(i,fftMag[i]);
        }
        FFTrms = Math.sqrt(fftMagAcum);
        return FFTrms;
    }

    /**
     * Runs on the main thread through mHandler. readBuffer must hold at least 24576 entries, and
     * the 47900 threshold in onCharacteristicChanged guarantees that.
     */
    public void saveResults() throws JSONException, FileNotFoundException {

        double overallAvgX=0;
        double overallAvgY=0;
        double overallAvgZ=0;

        // Each group of three values is Z, X, Y in that order; only the first 8192 groups are
        // summed.
        for(int i = 0 ; i < NUM_SAMPLES*NUM_AXIS; i+=3 ) {
            overallAvgZ += readBuffer.get(i);
            overallAvgX += readBuffer.get(i+1);
            overallAvgY += readBuffer.get(i+2);
        }

        // The per-axis mean is the offset. If Z raw values alternate between 1900 and 2100, the
        // offset is 2000, and after subtraction and division by 4000 they become -0.025 and 0.025.
        double ch1OffsetX = overallAvgX / (NUM_SAMPLES);
        double ch1OffsetY = overallAvgY / (NUM_SAMPLES);
        double ch1OffsetZ = overallAvgZ / (NUM_SAMPLES);

        // Each loop starts at its axis position within the group and steps by 3.
        for(int i = 0 ; i < NUM_SAMPLES*NUM_AXIS; i+=3 ) {
            readBuffer3.add((readBuffer.get(i) - ch1OffsetZ) / 4000);
        }
        for(int i = 1 ; i < NUM_SAMPLES*NUM_AXIS; i+=3 ) {
            readBuffer1.add((readBuffer.get(i) - ch1OffsetX) / 4000);
        }
        for(int i = 2 ; i < NUM_SAMPLES*NUM_AXIS; i+=3 ) {
            readBuffer2.add((readBuffer.get(i) - ch1OffsetY) / 4000);
        }

        // Acceleration is always labelled G. Only the velocity method and its unit change with
        // unitsAmpInt, and unitsPkRmsInt applies the 1.4142 factor to all six values.
        if(unitsAmpInt==1)
        {
            if(unitsPkRmsInt==1) {
                overallAccTextX.setText(String.format("X: %.4f G(pk)", 1.4142*calcOverallRMSfromRawDataX()));
                overallAccTextY.setText(String.format("Y: %.4f G(pk)", 1.4142*calcOverallRMSfromRawDataY()));
                overallAccTextZ.setText(String.format("Z: %.4f G(pk)", 1.4142*calcOverallRMSfromRawDataZ()));
                overallVelTextX.setText(String.format("X: %.4f mm/s(pk)", 1.4142*fftCalcIntegratedRMSmetricX(fftReX,fftImX)));
                overallVelTextY.setText(String.format("Y: %.4f mm/s(pk)", 1.4142*fftCalcIntegratedRMSmetricY(fftReY,fftImY)));
                overallVelTextZ.setText(String.format("Z: %.4f mm/s(pk)", 1.4142*fftCalcIntegratedRMSmetricZ(fftReZ, fftImZ)));
            }
            else {
                overallAccTextX.setText(String.format("X: %.4f G(rms)", calcOverallRMSfromRawDataX()));
                overallAccTextY.setText(String.format("Y: %.4f G(rms)", calcOverallRMSfromRawDataY()));
                overallAccTextZ.setText(String.format("Z: %.4f G(rms)", calcOverallRMSfromRawDataZ()));
                overallVelTextX.setText(String.format("X: %.4f mm/s(rms)", fftCalcIntegratedRMSmetricX(fftReX, fftImX)));
                overallVelTextY.setText(String.format("Y: %.4f mm/s(rms)", fftCalcIntegratedRMSmetricY(fftReY, fftImY)));
                overallVelTextZ.setText(String.format("Z: %.4f mm/s(rms)", fftCalcIntegratedRMSmetricZ(fftReZ, fftImZ)));
            }
        }
        else {
            if(unitsPkRmsInt==1) {
                overallAccTextX.setText(String.format("X: %.4f G(pk)", 1.4142*calcOverallRMSfromRawDataX()));
                overallAccTextY.setText(String.format("Y: %.4f G(pk)", 1.4142*calcOverallRMSfromRawDataY()));
                overallAccTextZ.setText(String.format("Z: %.4f G(pk)", 1.4142*calcOverallRMSfromRawDataZ()));
                // Imperial velocity, labelled ips.
                overallVelTextX.setText(String.format("X: %.4f ips(pk)", 1.4142*fftCalcIntegratedRMSX(fftReX, fftImX)));
                overallVelTextY.setText(String.format("Y: %.4f ips(pk)", 1.4142*fftCalcIntegratedRMSY(fftReY, fftImY)));
                overallVelTextZ.setText(String.format("Z: %.4f ips(pk)", 1.4142*fftCalcIntegratedRMSZ(fftReZ, fftImZ)));
            }
            else {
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
     * Receives results while scanLeDevice(true) is active; batch results are only logged and scan
     * failures are ignored.
     */
    private ScanCallback mLeScanCallback =
            new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    System.out.println("getDevice.name: "+result.getDevice().getName());
                    result.getScanRecord().getServiceUuids();
                    // Matching uses the exact name only, and devices without a name are skipped; a
                    // match connects and stops the scan.
                    if((result.getDevice().getName()!=null))
                            if(result.getDevice().getName().equals("WS")) {
                                System.out.println("Found: "+result.getDevice().getName());
                                BluetoothDevice device = result.getDevice();
                                connectToDevice(device);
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
     * Because of the mGatt null check, repeated results for the sensor that arrive before the scan
     * stops open only one connection.
     */
    public void connectToDevice(BluetoothDevice device) {
        if (mGatt == null) {
            // With autoConnect false this is a direct connection; state changes arrive in
            // gattCallback.
            mGatt = device.connectGatt(getActivity(), false, gattCallback);
            scanLeDevice(false);
        }
    }
    /**
     * These methods run on a Bluetooth binder thread. View work is posted to mHandler, while the
     * sample buffers are filled directly on this thread.
     */
    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i("onConnectionStateChange", "Status: " + status);
            switch (newState) {
                case BluetoothGatt.STATE_CONNECTED:
                {
                    Log.i("gattCallback", "STATE_CONNECTED");
                    // The result arrives in onServicesDiscovered, which continues the setup.
                    gatt.discoverServices();
                    break;
                }
                case BluetoothGatt.STATE_DISCONNECTED:
                    // The link is closed on this thread, and the screen reset and new scan run on
                    // the main thread.
                    Log.e("gattCallback", "STATE_DISCONNECTED");
                    // The sensor went out of range or off: the link is closed, and the screen scans for
                    // the sensor again as it did when it opened.
                    gatt.close();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Ignores a disconnect from a link that onPause already closed or that
                            // has been replaced; only the current link resets the screen.
                            if (mGatt != gatt) return;
                            mGatt = null;
                            progressBar.setVisibility(View.VISIBLE);
                            progressBarMeasure.setVisibility(View.GONE);
                            btConnectLabel.setText(String.format("Scanning BLE"));
                            card_view1.setEnabled(false);
                            scanLeDevice(true);
                        }
                    });
                    break;
                default:
                    Log.e("gattCallback", "STATE_OTHER");
            }

        }

        // Reads the queued characteristic at index and then asks for notifications on
        // mCharacteristic.
        public void readCharacteristicsFromIndex(int index) {
            mGatt.readCharacteristic(ReadQueue.get(index));

            setCharacteristicNotification(mCharacteristic, true);
        }

        // After a failed discovery nothing changes, so the screen keeps showing Scanning BLE and
        // the progress bar.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            // this will get called after the client initiates a BluetoothGatt.discoverServices() call
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }

            mCharacteristic = gatt.getService(kInfoServiceUUIDString).getCharacteristic(kInfoCharacteristicUUIDString);
            ReadQueue = new ArrayList<>();

            ReadQueue.add(mCharacteristic);

            // Index of the next entry to read; with a single entry there is none.
            ReadQueueIndex = 1;
            readCharacteristicCall(0);

        }

        // Asks to read a descriptor on the current link, and does nothing if there is no adapter
        // or link.
        public void getCharacteristicDescriptor(BluetoothGattDescriptor descriptor) {
            if (mBluetoothAdapter == null || mGatt == null) {
                Log.w("sens3933", "BluetoothAdapter not initialized");
                return;
            }

            mGatt.readDescriptor(descriptor);
        }

        // The info characteristic is matched by UUID alone, and its read marks the connection as
        // ready for a measurement.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.e("sens3933", "****************************** onCharacteristicRead ******************************");
            if (characteristic.getUuid().equals(kInfoCharacteristicUUIDString)) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        btConnectLabel.setText(String.format("Wiser Connected"));
                        card_view1.setEnabled(true);
                        spinnerFFTtype.setEnabled(true);
                    }
                });
            }
        }
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (characteristic.getUuid().equals(kInfoCharacteristicUUIDString)) {
                // 0 is BluetoothGatt.GATT_SUCCESS; sample collection starts only after a
                // successful write.
                if(status==0) {
                    Log.e("sens3933", "Wrote: " + status);
                    executeBLEmeasurement();
                }
            }
        }

        // Reads the first four bytes as a little-endian int: {0x10, 0x27, 0, 0} gives 0x2710 =
        // 10000. Fewer than four bytes throw BufferUnderflowException.
        public int byteArrayToLeInt(byte[] b) {
            final ByteBuffer bb = ByteBuffer.wrap(b);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            return bb.getInt();
        }

        // Decodes one notification into signed 16-bit samples and appends them to readBuffer. Once
        // enough values have arrived, it posts saveResults to the main thread.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic
        ) {
            // i reaches at most length / 2 - 2, so packets of up to 603 bytes fit these 300 slots.
            double[] value = new double[300];

            int arrayLenght = characteristic.getValue().length;

            // Bytes 0 to 3 and the trailing two bytes (three when the length is odd) are not
            // treated as samples. A 244-byte packet gives i = 2..120, which is 119 samples.
            for(int i=2; i< arrayLenght/2-1; i++ ) {
                // Big-endian signed 16-bit: the high byte keeps its sign through the shift and the
                // low byte is masked to 0..255, so 0xFF, 0x38 gives -256 | 56 = -200.
                value[i] = ((characteristic.getValue()[i*2])<<8) | (int) (characteristic.getValue()[i*2+1]&0xFF);
                int firstByteShifted = ((characteristic.getValue()[0])<<8);
                counterData++;
                // counterData counts every decoded value, so the first six samples of a run are
                // dropped.
                if (counterData>6){ // skip the first values
                    readBuffer.add(value[i]);
                }
            }
            // Enough data received, compute the results
            if(counterData >= 47900) {

                // Posted once counterData reaches or passes 47900. With six values skipped,
                // readBuffer then holds at least 47894 entries, more than the 24576 that
                // saveResults reads.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Posted so that saveResults touches the views only on the main
                            // thread.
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
     * Needs mBluetoothAdapter to be set. mScanning tracks the scan state for onPause and onResume.
     */
    private void scanLeDevice(final boolean enable) {
        BluetoothLeScanner bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        // Each start posts its own delayed stop, and onPause removes any that are still pending.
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
            // Explicit stop, used by connectToDevice and onPause.
            mScanning = false;
            bluetoothLeScanner.stopScan(mLeScanCallback);
        }
    }

    /**
     * Sends read GATT Characteristic request.
     */
    public boolean readCharacteristicCall(int index) {
        // Always returns true; the read result comes back in onCharacteristicRead.
        mGatt.readCharacteristic(ReadQueue.get(index));
        return true;
    }

    /**
     * Returns false when there is no link, service or characteristic, and otherwise the result of
     * writeCharacteristic. The card click uses a false result to undo its busy state.
     */
    public boolean writeCharacteristicVibrationAxis() {

        byte[] value = new byte[8];
        boolean status = false;

        if (mGatt == null) {
            Log.e("sens3933", "lost connection");
            return false;
        }
        BluetoothGattService Service = mGatt.getService(kInfoServiceUUIDString);
        if (Service == null) {
            Log.e("sens3933", "service not found!");
            return false;
        }
        BluetoothGattCharacteristic charac = Service.getCharacteristic(kInfoCharacteristicUUIDString);
        if (charac == null) {
            Log.e("sens3933", "characteristic axis not found!");
            return false;
        }

        // Fixed 8-byte command; its success callback, onCharacteristicWrite, starts sample
        // collection.
        value[0] = (byte) 0x05;
        value[1] = (byte) 0x08;
        value[2] = (byte) 0x00;
        value[3] = (byte) 0x01;
        value[4] = (byte) 0x00;
        value[5] = (byte) 0x00;
        value[6] = (byte) 0x00;
        value[7] = (byte) 0x00;

        charac.setValue(value);
        // true means only that the write was queued; completion arrives in onCharacteristicWrite.
        status = mGatt.writeCharacteristic(charac);
        Log.e("sens3933", "Wrote value: "+value+ ", bool: " + status);

        return status;
    }

    /**
     * Needs an open link, and otherwise only logs.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {

        if (mBluetoothAdapter == null || mGatt == null) {
            Log.d("sens3933", "BLE not initialized = " + characteristic);
            return;
        }
        // This only routes notifications to onCharacteristicChanged on the phone; the descriptor
        // write below is what tells the sensor to send them.
        mGatt.setCharacteristicNotification(characteristic, true);

        if(kInfoCharacteristicUUIDString.equals(characteristic.getUuid())) {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(kBluetoothGattDescriptor);
            Log.d("sens3933", "BLE descriptor = " + descriptor);
            // ENABLE_NOTIFICATION_VALUE requests notifications rather than indications.
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * onCreateView passes the screen title to the host through this.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String title);
    }

}
