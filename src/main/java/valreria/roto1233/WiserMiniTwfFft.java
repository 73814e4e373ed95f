/*
 * Measures three axes of samples from a Bluetooth LE device and shows their time waveform, overall
 * levels and spectrum. A scan for the name WS leads to a connection, service discovery and one
 * characteristic read that unlocks the UI; a tap writes an 8-byte request, and its successful
 * write enables notifications. Notified 16-bit samples collect in readBuffer until counterData
 * reaches 47900, then saveResults runs on the main thread, splits the interleaved samples into X,
 * Y and Z, removes each mean and computes the results. The spinners set NUM_SAMPLES and
 * SAMPLE_RATE, and the Z-axis methods draw the plots, so X and Y must run first.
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
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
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

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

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
 * Holds the connection, the raw and per-axis sample lists and the spectrum lists as instance state
 * shared between BLE callbacks and the main thread; the host activity must implement
 * OnFragmentInteractionListener or onAttach throws.
 */
public class WiserMiniTwfFft extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Primary service looked up after discovery and again before each measurement request;
     * kInfoCharacteristicUUIDString is both the characteristic written with the request and the
     * one whose notifications carry samples.
     */
    public static final UUID kInfoServiceUUIDString = UUID.fromString("27741400-BBB9-4791-A240-8CE20A2B6D8D");
    public static final UUID kInfoCharacteristicUUIDString = UUID.fromString("27741401-BBB9-4791-A240-8CE20A2B6D8D");
    /**
     * Standard Client Characteristic Configuration descriptor; writing ENABLE_NOTIFICATION_VALUE
     * to it is what makes the peripheral start sending notifications, while
     * BluetoothGatt.setCharacteristicNotification only routes them to the local callback.
     */
    public static final UUID kBluetoothGattDescriptor = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");


    GraphView graph;
    GraphView graphFFT;

    ProgressBar progressBar;
    ProgressBar progressBarMeasure;
    TextView overallAccTextX;
    TextView overallAccTextY;
    TextView overallAccTextZ;

    TextView overallVelTextX;
    TextView overallVelTextY;
    TextView overallVelTextZ;

    Spinner spinnerNS;
    Spinner spinnerSR;
    Spinner spinnerFFTtype;

    Spinner spinnerLive;


    /**
     * Per-bin spectrum values for X, Y and Z. Each fftCalc method clears its axis list and refills
     * it with NUM_SAMPLES entries, squared magnitudes in the acceleration case and velocity values
     * in the integrated ones, and plotFFT reads the first NUM_SAMPLES/2.56 of each.
     */
    ArrayList<Double> ArrayMeasFFTx = new ArrayList<>();
    ArrayList<Double> ArrayMeasFFTy = new ArrayList<>();
    ArrayList<Double> ArrayMeasFFTz = new ArrayList<>();

    TextView btConnectLabel;

    ArrayList<String> ArrayNumberSamples = new ArrayList<>();
    ArrayList<String> ArraySamplingRate = new ArrayList<>();

    ArrayList<String> ArrayFFTType = new ArrayList<>();

    private ArrayAdapter<String> adapterObs;

    CardView card_view1;
    BluetoothAdapter mBluetoothAdapter;
    BluetoothManager mBluetoothManager;
    BluetoothDevice mDevice;
    BluetoothGattCharacteristic mCharacteristic;
    BluetoothGattCharacteristic mCharacteristicCal;


    /**
     * The one GATT connection; null means none. connectToDevice only connects while it is null, so
     * onResume and onPause reset it to let a fresh scan reconnect.
     */
    private BluetoothGatt mGatt;

    InputStream mInputStream;
    OutputStream mOutputStream;

    /**
     * Created on the main thread in onCreateView, so posted work runs there; BLE callbacks use it
     * to touch views and to run saveResults, and scanLeDevice uses it to stop the scan later.
     */
    private Handler mHandler;
    private Handler scanHandler;

    private boolean mScanning;


    /**
     * Delay in milliseconds before a running scan is stopped by the timer: 1000000 ms is about
     * 16.7 minutes, though a found device stops the scan sooner.
     */
    private static final long SCAN_PERIOD = 1000000;


    /**
     * Values last picked in the spinners; they stay 0 until a spinner reports a selection, and
     * calcBins and calcSampleRate then fall back to 1024 samples and 1600 Hz.
     */
    int requestedSamples;
    int requestedSamplingRate;


    /**
     * Raw interleaved samples in Z, X, Y order. onCharacteristicChanged appends on a Binder thread
     * while saveResults reads on the main thread, so both lock on this list.
     */
    ArrayList<Double> readBuffer = new ArrayList<>();
    /**
     * X, Y and Z samples after mean removal and division by 4000, appended only in saveResults and
     * cleared only in executeBLEmeasurement, so each measurement has to start there to begin from
     * index 0.
     */
    ArrayList<Double> readBuffer1 = new ArrayList<>();
    ArrayList<Double> readBuffer2 = new ArrayList<>();
    ArrayList<Double> readBuffer3 = new ArrayList<>();
    double[] fftReX;        //input data for the FFT, real part
    double[] fftImX;        //input data for the FFT, imaginary part
    double[] fftReY;        //input data for the FFT, real part
    double[] fftImY;        //input data for the FFT, imaginary part
    double[] fftReZ;        //input data for the FFT, real part
    double[] fftImZ;        //input data for the FFT, imaginary part
    private List<BluetoothGattCharacteristic> ReadQueue;

    /**
     * Starting values only: onCreateView replaces both through calcSampleRate and calcBins.
     */
    int SAMPLE_RATE = 25600; // Data aquisiiton sampling rate
    int NUM_SAMPLES = 8192;   // Number of samples for FFT calculation
    int RANGE = 1280;
    double[] fftMag;

    /**
     * Hertz per spectrum bin, SAMPLE_RATE/NUM_SAMPLES, set by the integrated fftCalc methods;
     * 25600/8192 gives 3.125 Hz.
     */
    double Resolution;
    int NUM_AXIS = 3;
    int unitsFreqInt = 0;  // 0 = Hz, 1 = CPM
    int unitsPkRmsInt = 0; // 0 = rms, 1 = pk

    /**
     * Number of samples decoded since executeBLEmeasurement, counted per sample rather than per
     * packet and including the first six that are dropped.
     */
    int counterData = 0;
    /**
     * Rate code sent in byte 2 of the measurement request, set by calcSampleRate: 0 for 25600 Hz
     * down to 4 for 1600 Hz.
     */
    int samplingRateEq = 1;

    /**
     * Text of the chosen spectrum-type entry. saveResults and plotFFT compare it against the exact
     * spinner strings, so renaming an entry in ArrayFFTType means changing those comparisons too.
     */
    String SpectrumTypeStr;
    private boolean zoomOut = false;

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    public WiserMiniTwfFft() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment NotFound.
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
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * Checks the default adapter's state; onCreateView and onResume only scan when it is true, and
     * otherwise show a toast.
     */
    public boolean isBluetoothEnabled() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return mBluetoothAdapter.isEnabled();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_wiserminitwffft, container, false);


        // Must exist before scanLeDevice(true) below, which posts the scan-stop timer on it.
        mHandler = new Handler();

        if (mListener != null) {
            mListener.onFragmentInteraction("TWF + FFT");
        }

        // load defaults values for the current fragment
        SharedPreferences prefs = getActivity().getSharedPreferences(
                "AppDefaults", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();

        // Unit choices from the shared AppDefaults store: unitsFrequency 1 selects CPM on the
        // spectrum axis, unitsPkRms 1 multiplies overall values by 1.4142 and labels them pk; both
        // default to 0.
        unitsFreqInt = prefs.getInt("unitsFrequency", 0);
        unitsPkRmsInt = prefs.getInt("unitsPkRms", 0);

        // requestedSamples and requestedSamplingRate are still 0 here, so these give 1024 samples
        // and 1600 Hz with rate code 4 until the spinners report a selection.
        NUM_SAMPLES = calcBins();
        SAMPLE_RATE = calcSampleRate();

        progressBar = (ProgressBar) view.findViewById(R.id.loading_spinner); // progress bar when opening the view
        progressBarMeasure = (ProgressBar) view.findViewById(R.id.measure_spinner); // progress bar while measuring

        card_view1 = (CardView) view.findViewById(R.id.card_view1);
        btConnectLabel = (TextView) view.findViewById(R.id.btLabel);
        btConnectLabel.setText(String.format("Scanning BLE"));

        graph = (GraphView) view.findViewById(R.id.graph);
        graphFFT = (GraphView) view.findViewById(R.id.graphFFT);

        boolean bluetoothEnabled = isBluetoothEnabled();

        if (bluetoothEnabled) {
            // The adapter stored here is what scanLeDevice and setCharacteristicNotification
            // check; both skip their work while it is null.
            BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);

            mBluetoothAdapter = bluetoothManager.getAdapter();

            scanLeDevice(true);
        } else {
            Toast toast = Toast.makeText(getActivity(), "Turn Bluetooth ON in your device", Toast.LENGTH_LONG);
            toast.show();
        }

        // The loading spinner stays visible and the measure card stays disabled until
        // onCharacteristicRead reports the connection ready.
        progressBar.setVisibility(View.VISIBLE); //enable loading progress bar
        progressBarMeasure.setVisibility(View.GONE); //disable measuring progress bar
        card_view1.setEnabled(false);

        overallAccTextX = (TextView) view.findViewById(R.id.textViewFFTX);
        overallAccTextY = (TextView) view.findViewById(R.id.textViewFFTY);
        overallAccTextZ = (TextView) view.findViewById(R.id.textViewFFTZ);

        overallVelTextX = (TextView) view.findViewById(R.id.textViewVelFFTX);
        overallVelTextY = (TextView) view.findViewById(R.id.textViewVelFFTY);
        overallVelTextZ = (TextView) view.findViewById(R.id.textViewVelFFTZ);


        //Spinner - Number Samples
        spinnerNS = (Spinner) view.findViewById(R.id.spinnerNS);
        // All options are powers of two from 1024 to 8192, matching the cases calcBins accepts;
        // any other text would fall back to 1024.
        ArrayNumberSamples = new ArrayList<>(Arrays.asList("1024", "2048", "4096","8192"));
        ArrayAdapter<String> adaperNS = new ArrayAdapter<>(getActivity().getBaseContext(),
                android.R.layout.simple_selectable_list_item, ArrayNumberSamples);
        adaperNS.setDropDownViewResource(android.R.layout.select_dialog_item);
        spinnerNS.setAdapter(adaperNS);
        spinnerNS.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View lview, int position, long id) {
                String spinnerStr = spinnerNS.getSelectedItem().toString();
                requestedSamples = Integer.parseInt(spinnerStr);
                Log.d("sens3933", "requestedSamples = " + requestedSamples);
                // calcBins writes NUM_SAMPLES itself, so its return value can be ignored; the new
                // count applies to the next saveResults.
                calcBins();
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });



        //Spinner - Sampling Rate
        spinnerSR = (Spinner) view.findViewById(R.id.spinnerSR);
        // Each rate here has its own branch in calcSampleRate, which turns it into the code sent
        // with the next request.
        ArraySamplingRate = new ArrayList<>(Arrays.asList("25600", "12800", "6400","3200","1600"));
        ArrayAdapter<String> adapterSR = new ArrayAdapter<>(getActivity().getBaseContext(),
                android.R.layout.simple_selectable_list_item, ArraySamplingRate);
        adapterSR.setDropDownViewResource(android.R.layout.select_dialog_item);
        spinnerSR.setAdapter(adapterSR);
        spinnerSR.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View lview, int position, long id) {
                String spinnerStr = spinnerSR.getSelectedItem().toString();
                requestedSamplingRate = Integer.parseInt(spinnerStr);
                Log.d("sens3933", "requestedSamplingRate = " + requestedSamplingRate);
                calcSampleRate();
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });


        //Spinner - FFTtype (measure type)
        spinnerFFTtype = (Spinner) view.findViewById(R.id.spinnerFFTtype);
        // These strings are matched literally in saveResults and plotFFT to choose acceleration,
        // inch-based velocity or millimetre-based velocity.
        ArrayFFTType = new ArrayList<>(Arrays.asList("Acc G's","Vel (ips)","Vel (mm/s)"));
        ArrayAdapter<String> adapterFFTtype = new ArrayAdapter<>(getActivity().getBaseContext(),
                android.R.layout.simple_selectable_list_item, ArrayFFTType);
        adapterFFTtype.setDropDownViewResource(android.R.layout.select_dialog_item);
        spinnerFFTtype.setAdapter(adapterFFTtype);
        spinnerFFTtype.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View lview, int position, long id) {
                SpectrumTypeStr = spinnerFFTtype.getSelectedItem().toString();
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });



        //Click to measure to start taking samples
        card_view1.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Disabling the card keeps a second tap from sending another request;
                        // plotFFT enables it again when the spectrum is drawn.
                        progressBarMeasure.setVisibility(View.VISIBLE);
                        card_view1.setEnabled(false);
                        // Only sends the request; the measurement itself starts in
                        // onCharacteristicWrite once the write succeeds.
                        writeCharacteristicVibrationAxis();
                    }
                }
        );



        return view;
    }


    @Override
    public void onResume() {
        super.onResume();

        boolean bluetoothEnabled = isBluetoothEnabled();

        if (bluetoothEnabled) {
            // Closing any earlier connection and clearing mGatt lets connectToDevice accept the
            // device that the new scan finds.
            if (mGatt != null) {
                mGatt.disconnect();
                mGatt.close();
                mGatt = null;
            }

            BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);

            mBluetoothAdapter = bluetoothManager.getAdapter();

            scanLeDevice(true);

        } else {
            Toast toast = Toast.makeText(getActivity(), "Turn Bluetooth ON in your device", Toast.LENGTH_LONG);
            toast.show();
        }


    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops the scan and releases the connection when the fragment is destroyed.
        scanLeDevice(false);

        if (mGatt != null) {
            mGatt.disconnect();
            mGatt.close();
            mDevice = null;
        }
    }
    @Override
    public void onPause() {
        super.onPause();

        // Leaving the screen stops the scan and drops the connection; onResume scans again and
        // reconnects from scratch.
        scanLeDevice(false);

        if (mGatt != null) {
            mGatt.disconnect();
            mGatt.close();
            mGatt = null;
            mDevice = null;
        }
    }


    public void executeBLEmeasurement() {

        // Reset before notifications are enabled, because onCharacteristicChanged compares
        // counterData with its threshold and saveResults appends to the per-axis lists, both
        // assuming a fresh start.
        counterData = 0;

        synchronized (readBuffer) {
            readBuffer.clear();
        }

        readBuffer1.clear();
        readBuffer2.clear();
        readBuffer3.clear();

        // Enables notifications on the measurement characteristic; from here on samples arrive in
        // onCharacteristicChanged.
        setCharacteristicNotification(mCharacteristic, true);

    }

    @Override
    public void onAttach(Context context)

    {
        super.onAttach(context);
        // The listener is needed in onCreateView to report the screen title; a host without it
        // fails here with a RuntimeException.
        if (context instanceof OnFragmentInteractionListener)

        {
            mListener = (OnFragmentInteractionListener) context;
        } else

        {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }

    }

    @Override
    public void onDetach()

    {
        super.onDetach();
        // Cleared so nothing holds the detached activity; onCreateView checks for null before
        // using it.
        mListener = null;
    }

    /**
     * Squares and sums the NUM_SAMPLES samples of X for the overall rms. It also replaces
     * fftReX/fftImX with new arrays: the samples go to the real array and the imaginary array
     * stays zero. Example: 8192 samples give two 8192-slot arrays, and every value is divided by
     * 8192/1.4142.
     */
    public double calcOverallRMSfromRawDataX() {
        // the overall acceleration will always be in G's DC value subtracted

        double overallSum = 0;
        double tempFFTval = 0;

        fftReX = new double[NUM_SAMPLES];
        fftImX = new double[NUM_SAMPLES];


        // Reads readBuffer1 from index 0 to NUM_SAMPLES-1, so saveResults must have appended at
        // least that many values first. Example for the overall: if every sample is 0.5 or -0.5,
        // the sum is NUM_SAMPLES*0.25 and the result is sqrt(0.25) = 0.5.
        for (int i = 0; i < NUM_SAMPLES; i++) {
            overallSum += (readBuffer1.get(i) * readBuffer1.get(i));
            tempFFTval = (readBuffer1.get(i) / (NUM_SAMPLES / 1.4142));

            fftReX[i] = tempFFTval;
        }

        double overallRMS = Math.sqrt(overallSum / NUM_SAMPLES);

        return overallRMS;
    }


    /**
     * Same as calcOverallRMSfromRawDataX but on readBuffer2, filling fftReY and a zeroed fftImY
     * for the Y transform.
     */
    public double calcOverallRMSfromRawDataY() {
        // the overall acceleration will always be in G's DC value subtracted

        double overallSum = 0;
        double tempFFTval = 0;

        fftReY = new double[NUM_SAMPLES];
        fftImY = new double[NUM_SAMPLES];


        for (int i = 0; i < NUM_SAMPLES; i++) {
            overallSum += (readBuffer2.get(i) * readBuffer2.get(i));
            tempFFTval = (readBuffer2.get(i) / (NUM_SAMPLES / 1.4142));

            fftReY[i] = tempFFTval;
        }

        double overallRMS = Math.sqrt(overallSum / NUM_SAMPLES);

        return overallRMS;
    }

    /**
     * Same as the X version on readBuffer3; as the last of the three calls in saveResults it also
     * ends the measuring indicator and draws the time waveform, which needs all three per-axis
     * lists filled.
     */
    public double calcOverallRMSfromRawDataZ() {
        // the overall acceleration will always be in G's DC value subtracted

        double overallSum = 0;
        double tempFFTval = 0;

        fftReZ = new double[NUM_SAMPLES];
        fftImZ = new double[NUM_SAMPLES];


        for (int i = 0; i < NUM_SAMPLES; i++) {
            overallSum += (readBuffer3.get(i) * readBuffer3.get(i));
            tempFFTval = (readBuffer3.get(i) / (NUM_SAMPLES / 1.4142));

            fftReZ[i] = tempFFTval;
        }

        double overallRMS = Math.sqrt(overallSum / NUM_SAMPLES);

        // Touches a view, so it relies on saveResults being posted to the main thread.
        progressBarMeasure.setVisibility(View.GONE); //disable loading progress bar

        plotTWF();

        return overallRMS;
    }

    /**
     * Transforms re and im in place, so fftReX and fftImX hold the spectrum afterwards, and stores
     * each bin's squared magnitude re²+im² in ArrayMeasFFTx. Unequal lengths return 0.0 and leave
     * the list empty.
     */
    public double fftCalcRMSX(double[] re, double[] im) {
        ArrayMeasFFTx.clear();

        if (re.length != im.length) {
            return 0.0;
        } else {

            FFT fft = new FFT(re.length);
            fft.fft(re, im); // do the FFT Transform in-place on the re and im vectors

            double fftMagAcum = 0;

            for (int i = 0; i < re.length; i++) {

                // Summed over all re.length bins, both halves of the spectrum; the overall is
                // sqrt(sum)*0.707, so a bin sum of 4.0 gives 2*0.707 = 1.414.
                fftMagAcum += Math.pow(re[i], 2) + Math.pow(im[i], 2);
                ArrayMeasFFTx.add(i,(Math.pow(re[i], 2) + Math.pow(im[i], 2)));

            }
            //to get an overall rms
            //term .707 is to convert Amplitude to a true rms value
            double FFTrms = Math.sqrt(fftMagAcum)*0.707;

            return FFTrms;
        }

    }


    /**
     * Y counterpart of fftCalcRMSX, filling ArrayMeasFFTy; it does not plot, so it must run before
     * fftCalcRMSZ.
     */
    public double fftCalcRMSY(double[] re, double[] im) {
        ArrayMeasFFTy.clear();

        if (re.length != im.length) {
            return 0.0;
        } else {

            FFT fft = new FFT(re.length);
            fft.fft(re, im); // do the FFT Transform in-place on the re and im vectors

            double fftMagAcum = 0;

            for (int i = 0; i < re.length; i++) {

                fftMagAcum += Math.pow(re[i], 2) + Math.pow(im[i], 2);
                ArrayMeasFFTy.add(i,(Math.pow(re[i], 2) + Math.pow(im[i], 2)));

            }
            //to get an overall rms
            //term .707 is to convert Amplitude to a true rms value
            double FFTrms = Math.sqrt(fftMagAcum)*0.707;

            return FFTrms;
        }

    }

    /**
     * Z counterpart of fftCalcRMSX; it ends by plotting, which reads the X and Y lists too, so it
     * has to be called after the other two.
     */
    public double fftCalcRMSZ(double[] re, double[] im) {
        ArrayMeasFFTz.clear();

        if (re.length != im.length) {
            return 0.0;
        } else {

            FFT fft = new FFT(re.length);
            fft.fft(re, im); // do the FFT Transform in-place on the re and im vectors

            double fftMagAcum = 0;

            for (int i = 0; i < re.length; i++) {

                fftMagAcum += Math.pow(re[i], 2) + Math.pow(im[i], 2);
                ArrayMeasFFTz.add(i,(Math.pow(re[i], 2) + Math.pow(im[i], 2)));

            }
            //to get an overall rms
            //term .707 is to convert Amplitude to a true rms value
            double FFTrms = Math.sqrt(fftMagAcum)*0.707;

            // Z is the last axis computed, so plot all three spectra now
            plotFFT();

            return FFTrms;
        }

    }

    /**
     * Turns each bin into a velocity value by dividing its magnitude by the bin frequency
     * i*Resolution: value = |bin|*43.43/(i*Resolution*0.707). The overall is the root of the
     * summed squares, with no further 0.707 factor.
     */
    public double fftCalcIntegratedRMSX(double[] re, double[] im) {
        ArrayMeasFFTx.clear();

        if (re.length != im.length) {
            return 0.0;
        } else {


            FFT fft = new FFT(re.length);
            fft.fft(re, im); // do the FFT Transform in-place on the re and im vectors
            // fftMag is one shared field replaced on every call, so after all three axes only Z's
            // values remain in it.
            fftMag = new double[re.length];

            double fftMagAcum = 0;


            // calculate Frequency resolution from sampling rate and number of samples
            Resolution = 1.0 * SAMPLE_RATE / NUM_SAMPLES;

            //set Magnitude of the first 2 FFT positions to zero
            ArrayMeasFFTx.add(0,0.0);
            ArrayMeasFFTx.add(1,0.0);

            //skip the first 2 positions of the FFT
            for (int i = 2; i < re.length; i++) {

                // Bins 0 and 1 are left out because the divisor i*Resolution is zero at i = 0.
                // Example at 8192 samples and 25600 Hz: Resolution is 3.125, so bin 2 divides by
                // 2*3.125*0.707 = 4.41875 and a magnitude of 0.01 becomes 0.4343/4.41875, about
                // 0.098.
                fftMag[i] = Math.sqrt(Math.pow(re[i], 2.0) + Math.pow(im[i], 2.0))*43.43/((i)*Resolution*0.707);
                // Bins 0 and 1 add nothing to the sum, since the loop starts at 2.
                fftMagAcum += Math.pow(fftMag[i], 2.0);
                ArrayMeasFFTx.add(i,fftMag[i]);

            }
            //to get an overall rms
            double FFTrms = Math.sqrt(fftMagAcum);

            return FFTrms;

        }

    }

    /**
     * Y counterpart of fftCalcIntegratedRMSX over ArrayMeasFFTy; like the other Y methods it does
     * not plot.
     */
    public double fftCalcIntegratedRMSY(double[] re, double[] im) {
        ArrayMeasFFTy.clear();

        if (re.length != im.length) {
            return 0.0;
        } else {


            FFT fft = new FFT(re.length);
            fft.fft(re, im); // do the FFT Transform in-place on the re and im vectors
            fftMag = new double[re.length];

            double fftMagAcum = 0;


            // calculate Frequency resolution from sampling rate and number of samples
            Resolution = 1.0 * SAMPLE_RATE / NUM_SAMPLES;

            //set Magnitude of the first 2 FFT positions to zero
            ArrayMeasFFTy.add(0,0.0);
            ArrayMeasFFTy.add(1,0.0);

            //skip the first 2 positions of the FFT
            for (int i = 2; i < re.length; i++) {

                fftMag[i] = Math.sqrt(Math.pow(re[i], 2.0) + Math.pow(im[i], 2.0))*43.43/((i)*Resolution*0.707);
                fftMagAcum += Math.pow(fftMag[i], 2.0);
                ArrayMeasFFTy.add(i,fftMag[i]);

            }
            //to get an overall rms
            double FFTrms = Math.sqrt(fftMagAcum);

            return FFTrms;

        }

    }


    /**
     * Z counterpart of fftCalcIntegratedRMSX; it plots all three axes at the end, so X and Y must
     * already be computed.
     */
    public double fftCalcIntegratedRMSZ(double[] re, double[] im) {
        ArrayMeasFFTz.clear();

        if (re.length != im.length) {
            return 0.0;
        } else {


            FFT fft = new FFT(re.length);
            fft.fft(re, im); // do the FFT Transform in-place on the re and im vectors
            fftMag = new double[re.length];

            double fftMagAcum = 0;


            // calculate Frequency resolution from sampling rate and number of samples
            Resolution = 1.0 * SAMPLE_RATE / NUM_SAMPLES;

            //set Magnitude of the first 2 FFT positions to zero
            ArrayMeasFFTz.add(0,0.0);
            ArrayMeasFFTz.add(1,0.0);

            //skip the first 2 positions of the FFT
            for (int i = 2; i < re.length; i++) {

                fftMag[i] = Math.sqrt(Math.pow(re[i], 2.0) + Math.pow(im[i], 2.0))*43.43/((i)*Resolution*0.707);
                fftMagAcum += Math.pow(fftMag[i], 2.0);
                ArrayMeasFFTz.add(i,fftMag[i]);

            }
            //to get an overall rms
            double FFTrms = Math.sqrt(fftMagAcum);

            // Z is the last axis computed, so plot all three spectra now
            plotFFT();

            return FFTrms;

        }

    }


    /**
     * Same as fftCalcIntegratedRMSX except for the extra factor 25.4, millimetres per inch, so
     * every bin and the overall come out 25.4 times the ips result for the same input.
     */
    public double fftCalcIntegratedRMSmetricX(double[] re, double[] im) {
        ArrayMeasFFTx.clear();

        if (re.length != im.length) {
            return 0.0;
        } else {

            FFT fft = new FFT(re.length);
            fft.fft(re, im); // do the FFT Transform in-place on the re and im vectors
            fftMag = new double[re.length];

            double fftMagAcum = 0;

            // calculate Frequency resolution from sampling rate and number of samples
            Resolution = 1.0 * SAMPLE_RATE / NUM_SAMPLES;


            //set Magnitude of the first 2 FFT positions to zero
            ArrayMeasFFTx.add(0,0.0);
            ArrayMeasFFTx.add(1,0.0);

            //eliminate the first 2 points of the FFT signal
            for (int i = 2; i < re.length; i++) {
                // Example: a bin that gives 0.098 in the ips version gives about 0.098*25.4 = 2.49
                // here.
                fftMag[i] = Math.sqrt(Math.pow(re[i], 2.0) + Math.pow(im[i], 2.0))*43.43*25.4/((i)*Resolution*0.707);
                fftMagAcum += Math.pow(fftMag[i], 2.0);
                ArrayMeasFFTx.add(i,fftMag[i]);

            }
            //to get an overall rms
            double FFTrms = Math.sqrt(fftMagAcum);

            return FFTrms;

        }
    }

    /**
     * Y counterpart of fftCalcIntegratedRMSmetricX; it does not plot.
     */
    public double fftCalcIntegratedRMSmetricY(double[] re, double[] im) {
        ArrayMeasFFTy.clear();

        if (re.length != im.length) {
            return 0.0;
        } else {

            FFT fft = new FFT(re.length);
            fft.fft(re, im); // do the FFT Transform in-place on the re and im vectors
            fftMag = new double[re.length];

            double fftMagAcum = 0;

            // calculate Frequency resolution from sampling rate and number of samples
            Resolution = 1.0 * SAMPLE_RATE / NUM_SAMPLES;


            //set Magnitude of the first 2 FFT positions to zero
            ArrayMeasFFTy.add(0,0.0);
            ArrayMeasFFTy.add(1,0.0);

            //eliminate the first 2 points of the FFT signal
            for (int i = 2; i < re.length; i++) {
                fftMag[i] = Math.sqrt(Math.pow(re[i], 2.0) + Math.pow(im[i], 2.0))*43.43*25.4/((i)*Resolution*0.707);
                fftMagAcum += Math.pow(fftMag[i], 2.0);
                ArrayMeasFFTy.add(i,fftMag[i]);

            }
            //to get an overall rms
            double FFTrms = Math.sqrt(fftMagAcum);

            return FFTrms;

        }
    }


    /**
     * Z counterpart of fftCalcIntegratedRMSmetricX, plotting all three axes at the end.
     */
    public double fftCalcIntegratedRMSmetricZ(double[] re, double[] im) {
        ArrayMeasFFTz.clear();

        if (re.length != im.length) {
            return 0.0;
        } else {

            FFT fft = new FFT(re.length);
            fft.fft(re, im); // do the FFT Transform in-place on the re and im vectors
            fftMag = new double[re.length];

            double fftMagAcum = 0;

            // calculate Frequency resolution from sampling rate and number of samples
            Resolution = 1.0 * SAMPLE_RATE / NUM_SAMPLES;


            //set Magnitude of the first 2 FFT positions to zero
            ArrayMeasFFTz.add(0,0.0);
            ArrayMeasFFTz.add(1,0.0);

            //eliminate the first 2 points of the FFT signal
            for (int i = 2; i < re.length; i++) {
                fftMag[i] = Math.sqrt(Math.pow(re[i], 2.0) + Math.pow(im[i], 2.0))*43.43*25.4/((i)*Resolution*0.707);
                fftMagAcum += Math.pow(fftMag[i], 2.0);
                ArrayMeasFFTz.add(i,fftMag[i]);

            }
            //to get an overall rms
            double FFTrms = Math.sqrt(fftMagAcum);

            // Z is the last axis computed, so plot all three spectra now
            plotFFT();

            return FFTrms;

        }
    }


    /**
     * Runs on the main thread once enough samples are buffered. It needs readBuffer to hold at
     * least NUM_SAMPLES*3 entries; with 8192 that is 24576, below the at least 47894 kept after
     * the first six are dropped. The overall calls must precede the fftCalc calls, because they
     * create the fftRe and fftIm arrays those transforms use.
     */
    public void saveResults() throws JSONException, FileNotFoundException  {

        double ch1OffsetX = 0;
        double ch1OffsetY = 0;
        double ch1OffsetZ = 0;

        synchronized (readBuffer) {
        // Three consecutive entries form one frame, so stepping by 3 over NUM_SAMPLES*3 entries
        // visits NUM_SAMPLES frames; entries past that are ignored.
        for (int i=0; i< NUM_SAMPLES*3; i+=3){
            //sum each channel to get its DC offset (samples are interleaved Z, X, Y)
            ch1OffsetZ += readBuffer.get(i);
            ch1OffsetX += readBuffer.get(i+1);
            ch1OffsetY += readBuffer.get(i+2);
        }

        //calculate the DC voltage
        ch1OffsetX = ch1OffsetX/NUM_SAMPLES; //calculate the average
        // The means are subtracted below so each axis is centred on zero before its RMS and
        // spectrum are taken.
        ch1OffsetY = ch1OffsetY/NUM_SAMPLES;
        ch1OffsetZ = ch1OffsetZ/NUM_SAMPLES;

        for (int i=0; i< NUM_SAMPLES*3; i+=3){
            // Each axis list gets its offset-corrected values divided by 4000: a raw 4200 against
            // a mean of 200 becomes 1.0.
            readBuffer3.add((readBuffer.get(i)-ch1OffsetZ)/4000.0);
        }


        for (int i=1; i< NUM_SAMPLES*3; i+=3){
            readBuffer1.add((readBuffer.get(i)-ch1OffsetX)/4000.0);
        }

        for (int i=2; i< NUM_SAMPLES*3; i+=3){
            readBuffer2.add((readBuffer.get(i)-ch1OffsetY)/4000.0);
        }
        }

        // 1.4142 scales an RMS value to the peak of a sine with that RMS, matching the pk label.
        if  (unitsPkRmsInt==1) {//peak values

            // These run X, Y, Z in that order; the Z call also draws the time waveform.
            overallAccTextX.setText(String.format("Overall X: %.4f G(pk)", calcOverallRMSfromRawDataX()*1.4142));
            overallAccTextY.setText(String.format("Overall Y: %.4f G(pk)", calcOverallRMSfromRawDataY()*1.4142));
            overallAccTextZ.setText(String.format("Overall Z: %.4f G(pk)", calcOverallRMSfromRawDataZ()*1.4142));

        } else {

            overallAccTextX.setText(String.format("Overall X: %.4f G(rms)", calcOverallRMSfromRawDataX()));
            overallAccTextY.setText(String.format("Overall Y: %.4f G(rms)", calcOverallRMSfromRawDataY()));
            overallAccTextZ.setText(String.format("Overall Z: %.4f G(rms)", calcOverallRMSfromRawDataZ()));

        }

        // The transforms run on the arrays just built by the overall calls; each branch's Z call
        // draws the spectrum, and a type matching no branch leaves the lower overall texts and the
        // spectrum untouched.
        if (SpectrumTypeStr.equals("Acc G's")){
            if  (unitsPkRmsInt==1) {//peak values
                overallVelTextX.setText(String.format("Overall X: %.4f G's(pk)", fftCalcRMSX(fftReX, fftImX)*1.4142));
                overallVelTextY.setText(String.format("Overall Y: %.4f G's(pk)", fftCalcRMSY(fftReY, fftImY)*1.4142));
                overallVelTextZ.setText(String.format("Overall Z: %.4f G's(pk)", fftCalcRMSZ(fftReZ, fftImZ)*1.4142));
            } else{
                overallVelTextX.setText(String.format("Overall X: %.4f G's(rms)", fftCalcRMSX(fftReX, fftImX)));
                overallVelTextY.setText(String.format("Overall Y: %.4f G's(rms)", fftCalcRMSY(fftReY, fftImY)));
                overallVelTextZ.setText(String.format("Overall Z: %.4f G's(rms)", fftCalcRMSZ(fftReZ, fftImZ)));
            }
        } else if (SpectrumTypeStr.equals("Vel (ips)")){
            if  (unitsPkRmsInt==1) {//peak values
                overallVelTextX.setText(String.format("Overall X: %.4f ips(pk)", fftCalcIntegratedRMSX(fftReX, fftImX)*1.4142));
                overallVelTextY.setText(String.format("Overall Y: %.4f ips(pk)", fftCalcIntegratedRMSY(fftReY, fftImY)*1.4142));
                overallVelTextZ.setText(String.format("Overall Z: %.4f ips(pk)", fftCalcIntegratedRMSZ(fftReZ, fftImZ)*1.4142));
            } else{
                overallVelTextX.setText(String.format("Overall X: %.4f ips(rms)", fftCalcIntegratedRMSX(fftReX, fftImX)));
                overallVelTextY.setText(String.format("Overall Y: %.4f ips(rms)", fftCalcIntegratedRMSY(fftReY, fftImY)));
                overallVelTextZ.setText(String.format("Overall Z: %.4f ips(rms)", fftCalcIntegratedRMSZ(fftReZ, fftImZ)));
            }
        } else if (SpectrumTypeStr.equals("Vel (mm/s)")){
            if  (unitsPkRmsInt==1) {//peak values
                overallVelTextX.setText(String.format("Overall X: %.4f mm/s(pk)", fftCalcIntegratedRMSmetricX(fftReX, fftImX)*1.4142));
                overallVelTextY.setText(String.format("Overall Y: %.4f mm/s(pk)", fftCalcIntegratedRMSmetricY(fftReY, fftImY)*1.4142));
                overallVelTextZ.setText(String.format("Overall Z: %.4f mm/s(pk)", fftCalcIntegratedRMSmetricZ(fftReZ, fftImZ)*1.4142));
            } else{
                overallVelTextX.setText(String.format("Overall X: %.4f mm/s(rms)", fftCalcIntegratedRMSmetricX(fftReX, fftImX)));
                overallVelTextY.setText(String.format("Overall Y: %.4f mm/s(rms)", fftCalcIntegratedRMSmetricY(fftReY, fftImY)));
                overallVelTextZ.setText(String.format("Overall Z: %.4f mm/s(rms)", fftCalcIntegratedRMSmetricZ(fftReZ, fftImZ)));
            }
        }



    }

    /**
     * Maps requestedSamples onto 1024, 2048, 4096 or 8192 and stores it in NUM_SAMPLES; any other
     * value, including the initial 0, gives 1024. Example: 4096 passes only the second test and
     * yields 4096.
     */
    public int calcBins(){
        int NumSamples = 1024;

        if (requestedSamples == 2048) {
            NumSamples = 2048;
        }

        if (requestedSamples == 4096) {
            NumSamples = 4096;
        }

        if (requestedSamples == 8192) {
            NumSamples = 8192;
        }

        NUM_SAMPLES = NumSamples;

        return NumSamples;
    }


    /**
     * Maps requestedSamplingRate to SAMPLE_RATE and the request code samplingRateEq: 25600 to 0,
     * 12800 to 1, 6400 to 2, 3200 to 3, and anything else, including 0, to 1600 with code 4.
     * Example: 6400 matches only the second test, giving 6400 and code 2.
     */
    public int calcSampleRate(){

        int sampleRate = 1600;
        samplingRateEq = 4;

        if (requestedSamplingRate == 3200) {
            sampleRate = 3200;
            samplingRateEq = 3;
        }

        if (requestedSamplingRate == 6400) {
            sampleRate = 6400;
            samplingRateEq = 2;
        }

        if (requestedSamplingRate == 12800) {
            sampleRate = 12800;
            samplingRateEq = 1;
        }

        if (requestedSamplingRate == 25600) {
            sampleRate = 25600;
            samplingRateEq = 0;
        }

        SAMPLE_RATE = sampleRate;

        return sampleRate;

    }

    /**
     * Draws the three per-axis lists against time in seconds, sample i at i/SAMPLE_RATE; 8192
     * samples at 25600 Hz span 0.32 s, which becomes the fixed right edge of the x axis.
     */
    public void plotTWF() {


        graph.removeAllSeries();

        LineGraphSeries<DataPoint> seriesX = new LineGraphSeries<>();
        LineGraphSeries<DataPoint> seriesY = new LineGraphSeries<>();
        LineGraphSeries<DataPoint> seriesZ = new LineGraphSeries<>();
        DataPoint TempData1X;
        DataPoint TempData1Y;
        DataPoint TempData1Z;

        for (int i = 0; i < NUM_SAMPLES; i++) {
            TempData1X = new DataPoint( (i * 1.00 / (SAMPLE_RATE)), readBuffer1.get(i));
            TempData1Y = new DataPoint((i * 1.00 / (SAMPLE_RATE)), readBuffer2.get(i));
            TempData1Z = new DataPoint((i * 1.00 / (SAMPLE_RATE)), readBuffer3.get(i));
            // The cap of NUM_SAMPLES points matches the loop count, so no point is dropped.
            seriesX.appendData(TempData1X, true, NUM_SAMPLES);
            seriesY.appendData(TempData1Y, true, NUM_SAMPLES);
            seriesZ.appendData(TempData1Z, true, NUM_SAMPLES);
        }

        seriesX.setColor(Color.BLUE);
        seriesY.setColor(Color.RED);
        seriesZ.setColor(Color.GREEN);
        seriesX.setThickness(1);
        seriesY.setThickness(1);
        seriesZ.setThickness(1);


        graph.getViewport().setXAxisBoundsManual(true);
        graph.getViewport().setMaxX(NUM_SAMPLES*1.00/SAMPLE_RATE);

        graph.getViewport().setScalable(true);
        graph.getViewport().setScalableY(true);

        graph.addSeries(seriesX);
        graph.addSeries(seriesY);
        graph.addSeries(seriesZ);
        graph.setTitle("TWF: Acceleration [G's] vs Time");
    }


    /**
     * Draws the first NUM_SAMPLES/2.56 bins of each axis list at i*SAMPLE_RATE/NUM_SAMPLES Hz,
     * times 60 for CPM. Example: 8192 samples at 25600 Hz draw 3200 bins, up to about 10000 Hz.
     * The lists hold NUM_SAMPLES entries, so all three must be filled before this runs.
     */
    public void plotFFT() {
        graphFFT.removeAllSeries();
        LineGraphSeries<DataPoint> seriesX = new LineGraphSeries<>();
        LineGraphSeries<DataPoint> seriesY = new LineGraphSeries<>();
        LineGraphSeries<DataPoint> seriesZ = new LineGraphSeries<>();
        DataPoint TempData1FFTX;
        DataPoint TempData1FFTY;
        DataPoint TempData1FFTZ;

        // Multiplying hertz by 60 gives cycles per minute when unitsFreqInt is 1.
        double FreqFactor = 1.0;

        if (unitsFreqInt == 1){
            FreqFactor = 60.0;
        } // convert X axis hertz to CPM


        for (int i = 0; i < NUM_SAMPLES/2.56; i++) {
            // Bin i sits at i*SAMPLE_RATE/NUM_SAMPLES Hz; at 1024 samples and 1600 Hz that is
            // 1.5625 Hz per bin, and the loop stops after 400 bins, near 625 Hz.
            TempData1FFTX = new DataPoint((i * FreqFactor * SAMPLE_RATE / (1.0 * NUM_SAMPLES)), ArrayMeasFFTx.get(i));
            TempData1FFTY = new DataPoint((i * FreqFactor * SAMPLE_RATE / (1.0 * NUM_SAMPLES)), ArrayMeasFFTy.get(i));
            TempData1FFTZ = new DataPoint((i * FreqFactor * SAMPLE_RATE / (1.0 * NUM_SAMPLES)), ArrayMeasFFTz.get(i));

            // The cap of NUM_SAMPLES/2 exceeds the NUM_SAMPLES/2.56 points appended, so none are
            // dropped.
            seriesX.appendData(TempData1FFTX, true, NUM_SAMPLES / 2);
            seriesY.appendData(TempData1FFTY, true, NUM_SAMPLES / 2);
            seriesZ.appendData(TempData1FFTZ, true, NUM_SAMPLES / 2);
        }

        seriesX.setThickness(1);
        seriesY.setThickness(1);
        seriesZ.setThickness(1);
        seriesX.setColor(Color.BLUE);
        seriesY.setColor(Color.RED);
        seriesZ.setColor(Color.GREEN);

        graphFFT.getViewport().setXAxisBoundsManual(true);

        if (unitsFreqInt == 1){
            // The right edge is SAMPLE_RATE/2.56 in Hz, or 60 times that in CPM: 25600 Hz gives
            // 10000 Hz or 600000 CPM.
            graphFFT.getViewport().setMaxX(60.0*SAMPLE_RATE/2.56);
        } else {
            graphFFT.getViewport().setMaxX(SAMPLE_RATE/2.56);
        }

        graphFFT.getViewport().setScalable(true);
        graphFFT.getViewport().setScalableY(true);
        graphFFT.addSeries(seriesX);
        graphFFT.addSeries(seriesY);
        graphFFT.addSeries(seriesZ);

        if (SpectrumTypeStr.equals("Acc G's")){
            if (unitsFreqInt == 1){
                graphFFT.setTitle("Spectrum: Acceleration [G's] vs Freq [CPM]");
            } else {
                graphFFT.setTitle("Spectrum: Acceleration [G's] vs Freq [Hz]");
            }
        } else if (SpectrumTypeStr.equals("Vel (ips)")){
            if (unitsFreqInt == 1){
                graphFFT.setTitle("Spectrum: Velocity [ips] vs Freq [CPM]");
            } else {
                graphFFT.setTitle("Spectrum: Velocity [ips] vs Freq [Hz]");
            }
        } else if (SpectrumTypeStr.equals("Vel (mm/s)")) {
            if (unitsFreqInt == 1){
                graphFFT.setTitle("Spectrum: Velocity [mm/s] vs Freq [CPM]");
            } else {
                graphFFT.setTitle("Spectrum: Velocity [mm/s] vs Freq [Hz]");
            }
        }

        // Re-enabling the card and spinners here ends the measurement cycle started by the card
        // tap.
        card_view1.setEnabled(true);
        spinnerNS.setEnabled(true);
        spinnerSR.setEnabled(true);
        spinnerFFTtype.setEnabled(true);
    }


    /**
     * Connects only when no connection exists, so repeated scan results for the same name do not
     * open a second one; autoConnect false makes a direct attempt over LE transport.
     */
    public void connectToDevice(BluetoothDevice device) {
        if (mGatt == null) {

            mGatt = device.connectGatt(getActivity(), false, gattCallback, BluetoothDevice.TRANSPORT_LE);
            scanLeDevice(false);    // will stop after first device detection
        }
    }

    /**
     * Needs both the adapter and a connection, else only logs. For the measurement characteristic
     * it also writes the configuration descriptor, and that write is what turns notifications on
     * at the peripheral.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBluetoothAdapter == null || this.mGatt == null) {
            Log.d("sens3933", "BLE not initialized = " + characteristic);

        }
        else {

            this.mGatt.setCharacteristicNotification(characteristic, true);

            if (kInfoCharacteristicUUIDString.equals(characteristic.getUuid())) {

                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(kBluetoothGattDescriptor);
                Log.d("sens3933", "BLE descriptor = " + descriptor);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                this.mGatt.writeDescriptor(descriptor);
            }
        }
    }

    /**
     * Does nothing without an adapter, which is only set when Bluetooth was on. Scans with a
     * filter on the advertised name WS in low-latency mode; stopping uses the same callback object
     * that started the scan.
     */
    private void scanLeDevice(final boolean enable) {
        if (mBluetoothAdapter == null) {
            return;
        }

        List<ScanFilter> filters = new ArrayList<>();
        ScanFilter scanFilterName = new ScanFilter.Builder().setDeviceName("WS").build();

        filters.add(scanFilterName);

        ScanSettings.Builder settingsBuilder = new ScanSettings.Builder();
        settingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);

        final BluetoothLeScanner bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();


        if (enable) {
            // Each enabled scan schedules its own stop after SCAN_PERIOD; that stop also runs if
            // the scan already ended through a found device.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScanning = false;
                    bluetoothLeScanner.stopScan(mLeScanCallback);
                }
            }, SCAN_PERIOD);

            mScanning = true;
            bluetoothLeScanner.startScan(filters, settingsBuilder.build(), mLeScanCallback);
        } else {
            mScanning = false;
            bluetoothLeScanner.stopScan(mLeScanCallback);
        }
    }

    private ScanCallback mLeScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            if (result.getDevice().getName()!=null) {
                System.out.println("getDevice.name: " + result.getDevice().getName());
                // The first WS result stops the scan, waits 500 ms on the scan callback thread,
                // then connects.
                if (result.getDevice().getName().equals("WS")) {
                    System.out.println("Found: " + result.getDevice().getName());
                    BluetoothDevice device = result.getDevice();
                    scanLeDevice(false);
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e){
                        e.printStackTrace();
                    }
                    connectToDevice(device);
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
     * These callbacks arrive on a Binder thread rather than the main thread, which is why view
     * changes and saveResults go through mHandler.
     */
    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            Log.i("onConnectionStateChange", "Status: " + status);
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    Log.i("gattCallback", "STATE_CONNECTED");
                    // Service discovery must finish before the service and characteristic can be
                    // looked up; its result arrives in onServicesDiscovered.
                    gatt.discoverServices();
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    Log.e("gattCallback", "STATE_DISCONNECTED");
                    // Any disconnect closes the connection and then, on the main thread, leaves
                    // the screen through onBackPressed, provided the fragment is still attached.
                    if (mGatt != null) {
                        scanLeDevice(false);
                        mGatt.disconnect();
                        mGatt.close();
                    }

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null) {
                                getActivity().onBackPressed(); // go back to previous screen
                            }
                        }
                    });
                    break;
                default:
                    Log.e("gattCallback", "STATE_OTHER");

            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // 0 is BluetoothGatt.GATT_SUCCESS; on any other status discovery is abandoned and the
            // UI stays locked.
            if (status != 0)
                return;

            BluetoothGattService service = gatt.getService(kInfoServiceUUIDString);
            mCharacteristic = service.getCharacteristic(kInfoCharacteristicUUIDString);

            //queue characteristics for reading
            ReadQueue = new ArrayList<>();

            // A one-entry queue; the read at index 0 serves only to confirm the link, and its
            // reply unlocks the UI.
            ReadQueue.add(mCharacteristic);

            readCharacteristicCall(0);

        }

        public void getCharacteristicDescriptor(BluetoothGattDescriptor descriptor) {
            if (mBluetoothAdapter == null || mGatt == null) {
                Log.w("sens3933", "BluetoothAdapter not initialized");
                return;
            }
            mGatt.readDescriptor(descriptor);
        }


        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {

            Log.e("sens3933", "****************************** onCharacteristicRead ******************************" );

            // The value read is not used; a reply from the measurement characteristic is taken as
            // the sign the connection is ready.
            if (characteristic.getUuid().equals(kInfoCharacteristicUUIDString)) {

                // update the UI once the connection is ready
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE); // disable the spinner
                        btConnectLabel.setText(String.format("Wiser Connected"));
                        card_view1.setEnabled(true);
                        spinnerNS.setEnabled(true);
                        spinnerSR.setEnabled(true);
                        spinnerFFTtype.setEnabled(true);

                    }
                });

            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {

            if (characteristic.getUuid().equals(kInfoCharacteristicUUIDString)) {

                // A successful write of the request starts the measurement by clearing the buffers
                // and enabling notifications.
                if (status == BluetoothGatt.GATT_SUCCESS) {

                    Log.e("sens3933", "Wrote: " + status);
                    executeBLEmeasurement();

                }

            }

        }


        // Reads the first four bytes as a little-endian int: {0x01, 0x00, 0x00, 0x00} gives 1.
        // Fewer than four bytes makes getInt throw BufferUnderflowException.
        public int byteArrayToLeInt(byte[] b) {
            final ByteBuffer bb = ByteBuffer.wrap(b);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            return bb.getInt();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {

            // Scratch space for one packet's decoded samples, indexed by sample position; the
            // highest index used is length/2-2, so 300 slots cover payloads of up to 603 bytes.
            double[] value = new double[300];

            // Example: a 20-byte payload gives a loop bound of 20/2-1 = 9, so i runs 2 to 8 and
            // decodes seven samples from bytes 4 to 17. The high byte keeps its sign when shifted,
            // so 0xFF followed by 0x38 decodes to -200.
            int arrayLenght = characteristic.getValue().length;

            //skip the first two Value positions as they reflect the counter in the MCU
            for (int i = 2; i < ((arrayLenght / 2) - 1); i++) {

                // big-endian signed 16-bit sample
                value[i] = ((characteristic.getValue()[i * 2] << 8) | (0x00ff & (characteristic.getValue()[i * 2 + 1])));

                int x = (characteristic.getValue()[0] << 8);

                // Counted per decoded sample, so samples 1 to 6 of a measurement are dropped and
                // storage starts with the seventh.
                counterData++;
                if (counterData > 6){  // skip the first samples
                    // Locks against saveResults reading the same list on the main thread.
                    synchronized (readBuffer) {
                        readBuffer.add(value[i]);
                    }
                }

            }

            // Checked once per packet after its samples are stored; saveResults is posted because
            // it updates views. 47900 counted samples leave at least 47894 stored, enough for 8192
            // frames of three axes.
            if (counterData >= 47900){


                    mHandler.post(() -> {
                                try {
                                    saveResults();
                                } catch (JSONException | FileNotFoundException e) {
                                    e.printStackTrace();
                                }
                    });

            }

        }


    };


    /**
     * Starts an asynchronous read of queue entry p; the value comes back in onCharacteristicRead.
     */
    public boolean readCharacteristicCall(int p) {
        mGatt.readCharacteristic(ReadQueue.get(p));
        return true;
    }


    /**
     * Builds and writes the 8-byte measurement request, returning false if the connection, service
     * or characteristic is missing, otherwise whether the write was initiated. Only the sampling
     * rate travels in the request; NUM_SAMPLES just decides how many buffered frames saveResults
     * uses.
     */
    public boolean writeCharacteristicVibrationAxis() {
        if (this.mGatt == null) {
            Log.e("sens3933", "lost connection");
            return false;
        }
        BluetoothGattService service = mGatt.getService(kInfoServiceUUIDString);
        if (service == null) {
            Log.e("sens3933", "service not found!");
            return false;
        }
        BluetoothGattCharacteristic charac = service.getCharacteristic(kInfoCharacteristicUUIDString);
        if (charac == null) {
            Log.e("sens3933", "characteristic axis not found!");
            return false;
        }

        // measurement request; byte 2 carries the sampling rate code
        byte[] value = new byte[8];

        value[0] = 0x05;
        value[1] = 0x08;
        // Example: 12800 Hz chosen gives samplingRateEq 1, so this byte is 0x01.
        value[2] = (byte)(samplingRateEq & 0xff); // sampling rate code
        value[3] = 0x01;
        value[4] = 0x00;
        value[5] = 0x00;
        value[6] = 0x00;
        value[7] = 0x00;

        charac.setValue(value);
        // The outcome arrives later in onCharacteristicWrite, which starts the measurement only on
        // GATT_SUCCESS.
        boolean status = mGatt.writeCharacteristic(charac);
        Log.e("sens3933", "Wrote value: " + value + ", bool: " + status);
        return status;
    }




    /**
     * Lets the host activity learn the screen title; onCreateView sends "TWF + FFT" through it.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String title);
    }

}
