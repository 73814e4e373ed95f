/*
 * Drives a vibration reading from a Bluetooth LE sensor and shows overall acceleration and
 * velocity for each axis. The fragment scans for a device advertising the name "WS", connects
 * through gattCallback, finds one characteristic, and reads it once to enable the measure card. A
 * card click writes a command to that characteristic; a successful write turns on notifications.
 * onCharacteristicChanged then appends 16-bit words to readBuffer until counterData reaches 47900
 * and posts saveResults to the UI thread through mHandler. saveResults splits the interleaved
 * words per axis, removes each axis mean and fills the text views in the units chosen on two
 * spinners, which are kept in SharedPreferences.
 */
package valreria.roto1233;

import android.app.AlertDialog;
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
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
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
 * The host activity must implement OnFragmentInteractionListener or onAttach throws; the listener
 * is used only in onCreateView to set the title.
 */
public class WiserMiniMeter extends Fragment {

    /**
     * Bundle keys under which newInstance stores its two strings and onCreate reads them back into
     * mParam1 and mParam2.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Set in onServicesDiscovered. executeBLEmeasurement and readCharacteristicsFromIndex enable
     * notifications on it, so it must be set before a measurement starts.
     */
    BluetoothGattCharacteristic mCharacteristic;
    BluetoothGattCharacteristic mCharacteristicCal;

    InputStream mInputStream;
    OutputStream mOutputStream;

    /**
     * Location Permission constant
     */
    private static final int PERMISSION_REQUEST_FINE_LOCATION = 1;

    /**
     * Per-bin spectrum for each axis, cleared and refilled by the fftCalc methods: squared
     * magnitudes from the fftCalcRMS methods, and frequency-divided magnitudes with bins 0 and 1
     * set to zero from the integrated variants.
     */
    ArrayList<Double> ArrayMeasFFTx = new ArrayList<Double>();
    ArrayList<Double> ArrayMeasFFTy = new ArrayList<Double>();
    ArrayList<Double> ArrayMeasFFTz = new ArrayList<Double>();

    /**
     * ArrayFFTType and ArrayPksRms are replaced in onCreateView with the spinner choices; the
     * selected list position, 0 or 1, is what gets stored as unitsAmpInt and unitsPkRmsInt.
     */
    ArrayList<String> ArrayNumberSamples = new ArrayList<String>();
    ArrayList<String> ArraySamplingRate = new ArrayList<String>();
    ArrayList<String> ArrayFFTType = new ArrayList<String>();
    ArrayList<String> ArrayPksRms = new ArrayList<String>();
    ArrayList<String> ArrayLiveSignal = new ArrayList<String>();

    // Scan constants
    private static final long SCAN_PERIOD = 1000000;

    //Service Uuids used for connecting to Wiser using BLE custom GATT
    public static final UUID kInfoServiceUUIDString = UUID.fromString("27741400-BBB9-4791-A240-8CE20A2B6D8D");
    /**
     * The service and characteristic carry both the command write and the sample notifications;
     * onCharacteristicRead, onCharacteristicWrite and setCharacteristicNotification compare
     * against kInfoCharacteristicUUIDString to pick out their traffic.
     */
    public static final UUID kInfoCharacteristicUUIDString = UUID.fromString("27741401-BBB9-4791-A240-8CE20A2B6D8D");
    /**
     * Standard Client Characteristic Configuration descriptor; writing ENABLE_NOTIFICATION_VALUE
     * to it is what makes the sensor send notifications.
     */
    public static final UUID kBluetoothGattDescriptor = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // UI Objects
    TextView overallAccTextX, overallAccTextY, overallAccTextZ;
    TextView overallVelTextX, overallVelTextY, overallVelTextZ;
    TextView btConnectLabel;

    //UI Objects
    ProgressBar progressBar, progressBarMeasure;
    Spinner spinnerFFTtype, spinnerPksRms;
    CardView card_view1;

    /**
     * readBuffer collects raw words from every notification in arrival order, three per time step
     * as Z, X, Y. saveResults splits them into readBuffer1 (X), readBuffer2 (Y) and readBuffer3
     * (Z). All four are cleared in executeBLEmeasurement before each measurement, and the calc
     * methods read only their first NUM_SAMPLES entries.
     */
    ArrayList<Double> readBuffer = new ArrayList<Double>();
    ArrayList<Double> readBuffer1 = new ArrayList<Double>();
    ArrayList<Double> readBuffer2 = new ArrayList<Double>();
    ArrayList<Double> readBuffer3 = new ArrayList<Double>();

    //FFT Variables
    int SAMPLE_RATE = 25600, NUM_SAMPLES = 8192;
    int RANGE = 1280, NUM_AXIS = 3;
    /**
     * Gate for onCharacteristicChanged: set true by executeBLEmeasurement and false once
     * counterData reaches 47900, so saveResults is posted once per measurement.
     */
    boolean continueAudioCapture = true;
    /**
     * Counts every 16-bit word taken from notifications, including the first six that are not
     * stored.
     */
    int counterData = 0;

    private boolean zoomOut = false;
    int requestedSamplingRate, requestedSamples;
    /**
     * unitsAmpInt 0 selects the ips labels and 1 the mm/s labels; unitsPkRmsInt 0 shows RMS and 1
     * shows peak. Both start from SharedPreferences and then follow the spinners.
     */
    int channel = 0, unitsAmpInt = 0, unitsFreqInt = 0, unitsPkRmsInt = 0;
    /**
     * Each axis's fftRe and fftIm pair is allocated by its calcOverallRMSfromRawData method and
     * consumed by the fftCalc methods, so the calc call for an axis must run first. fftMag is
     * scratch space shared by the integrated variants and is replaced on each call.
     */
    double[] fftMag, fftReX, fftImX, fftReY, fftImY, fftReZ, fftImZ;
    /**
     * Bin width in Hz, recomputed as SAMPLE_RATE / NUM_SAMPLES; with 25600 and 8192 it is 3.125,
     * so bin 2 sits at 6.25 Hz.
     */
    double Resolution;

    private String mParam1;
    private String mParam2;

    //Bluetooth Variables
    private List<BluetoothGattCharacteristic> ReadQueue;
    private ArrayAdapter<String> adapterObs;
    /**
     * ReadQueue is rebuilt in onServicesDiscovered with the sensor characteristic as its one
     * entry, which readCharacteristicCall reads by index.
     */
    private int ReadQueueIndex;
    BluetoothAdapter mBluetoothAdapter;
    BluetoothManager mBluetoothManager;
    BluetoothDevice mDevice;
    private boolean mScanning;
    /**
     * onCreateView creates mHandler on the fragment's UI thread. The GATT callbacks post every
     * view change and saveResults through it, and scanLeDevice uses it for the scan timeout, so it
     * must exist before the first scan.
     */
    private Handler mHandler,scanHandler;
    /**
     * The single active connection. connectToDevice connects only while it is null, and onResume,
     * onPause, onDestroy and the disconnect callback close it and set it back to null.
     */
    private BluetoothGatt mGatt;
    private OnFragmentInteractionListener mListener;

    public WiserMiniMeter() {
        // Required empty public constructor
    }

    /**
     * Packs the two strings into the arguments Bundle, which the framework keeps across
     * recreation; onCreate reads them back.
     */
    public static WiserMiniMeter newInstance(String param1, String param2) {
        WiserMiniMeter fragment = new WiserMiniMeter();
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
     * Uses the system default adapter only to check whether Bluetooth is on; the callers take the
     * adapter used for scanning from BluetoothManager.
     */
    public boolean isBluetoothEnabled() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return mBluetoothAdapter.isEnabled();
    }

    /**
     * Inflates the meter view, requests location access, restores unit settings, starts the scan
     * if Bluetooth is on, and wires the spinners and the measure card. The card starts disabled
     * and is enabled by onCharacteristicRead after the connection is made.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_wiserminimeter, container, false);
        // Must be created before scanLeDevice below, because the scan schedules its stop on this
        // handler.
        mHandler = new Handler();

        // From API 23, BLE scanning needs location permission granted at runtime. When a rationale
        // should be shown, only the dialog appears and no request is made on that path; otherwise
        // fine and background location are requested together under
        // PERMISSION_REQUEST_FINE_LOCATION.
        if (Build.VERSION.SDK_INT >= 23) {
            if (getContext().checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle("Functionality limited");
                    builder.setMessage("Since location access has not been granted, this app will not be able to discover beacons.  Please go to Settings -> Applications -> Permissions and grant location access to this app.");
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                        }

                    });
                    builder.show();
                } else {
                    requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION}, PERMISSION_REQUEST_FINE_LOCATION);
                }
            }
        }

        if (null != mListener) {
            // Set title bar
            mListener.onFragmentInteraction("Vibration Meter");
        }

        // Both spinner listeners share one editor; commit writes each change synchronously, so the
        // choice is there on the next onCreateView.
        SharedPreferences prefs = getActivity().getSharedPreferences("AppDefaults", 0);
        final SharedPreferences.Editor editor = prefs.edit();

        // Missing keys default to 0, which selects Imperial and RMS.
        unitsAmpInt = prefs.getInt("unitsAmplitude", 0);
        unitsFreqInt = prefs.getInt("unitsFrequency", 0);
        unitsPkRmsInt = prefs.getInt("unitsPkRms", 0);

        progressBar = (ProgressBar) view.findViewById(R.id.loading_spinner);
        progressBarMeasure = (ProgressBar) view.findViewById(R.id.measure_spinner);
        card_view1 = (CardView) view.findViewById(R.id.card_view1);

        // Connection status
        btConnectLabel = (TextView) view.findViewById(R.id.btLabel);
        btConnectLabel.setText(String.format("Scanning BLE"));

        // mBluetoothAdapter is assigned only here and in onResume, and scanLeDevice returns at
        // once while it is null, so with Bluetooth off no scan starts.
        if (isBluetoothEnabled()) {
            BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
            scanLeDevice(true);
        } else
            Toast.makeText(getActivity(), "Turn Bluetooth ON in your device", Toast.LENGTH_LONG).show();

        // The loading spinner runs until onCharacteristicRead hides it, so no measurement can
        // start before the characteristic read completes.
        progressBar.setVisibility(View.VISIBLE);
        progressBarMeasure.setVisibility(View.GONE);
        card_view1.setEnabled(false);

        overallAccTextX = (TextView) view.findViewById(R.id.textViewFFTX);
        overallAccTextY = (TextView) view.findViewById(R.id.textViewFFTY);
        overallAccTextZ = (TextView) view.findViewById(R.id.textViewFFTZ);

        overallVelTextX = (TextView) view.findViewById(R.id.textViewVelFFTX);
        overallVelTextY = (TextView) view.findViewById(R.id.textViewVelFFTY);
        overallVelTextZ = (TextView) view.findViewById(R.id.textViewVelFFTZ);

        // Add data to Spinner and initialize them
        spinnerFFTtype = (Spinner) view.findViewById(R.id.spinnerFFTtype);
        // List order fixes the stored values: position 0 is Imperial and 1 is Metric, matching the
        // unitsAmpInt test in saveResults.
        ArrayFFTType = new ArrayList<String>(Arrays.asList("Imperial", "Metric"));
        ArrayAdapter<String> adapterFFTtype = new ArrayAdapter<String>(
                getActivity().getBaseContext(), android.R.layout.simple_selectable_list_item, ArrayFFTType);
        adapterFFTtype
                .setDropDownViewResource(android.R.layout.select_dialog_item);
        spinnerFFTtype.setAdapter(adapterFFTtype);
        // Restores the saved choice before the listener is attached.
        spinnerFFTtype.setSelection(unitsAmpInt);
        spinnerFFTtype.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only updates the setting; readings already on screen keep their units until the
                // next saveResults.
                unitsAmpInt = position;
                editor.putInt("unitsAmplitude", position);
                editor.commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Add data to Spinner and initialize them
        spinnerPksRms = (Spinner) view.findViewById(R.id.spinnerPeakRms);
        // Position 0 is RMS and 1 is Pk; saveResults multiplies by 1.4142 when unitsPkRmsInt is 1.
        ArrayPksRms = new ArrayList<String>(Arrays.asList("RMS", "Pk"));
        ArrayAdapter<String> adapterPksRms = new ArrayAdapter<String>(
                getActivity().getBaseContext(), android.R.layout.simple_selectable_list_item, ArrayPksRms);
        adapterPksRms
                .setDropDownViewResource(android.R.layout.select_dialog_item);
        spinnerPksRms.setAdapter(adapterPksRms);
        spinnerPksRms.setSelection(unitsPkRmsInt);
        spinnerPksRms.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                unitsPkRmsInt = position;
                editor.putInt("unitsPkRms", position);
                editor.commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spinnerPksRms.setEnabled(true);

        //onClick Listener to collect data from Wiser sensor via Bluetooth
        card_view1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The card stays disabled until calcOverallRMSfromRawDataZ finishes or the command
                // fails, so a second command cannot start while samples are still arriving.
                progressBarMeasure.setVisibility(View.VISIBLE);
                card_view1.setEnabled(false);
                if (!writeCharacteristicVibrationAxis()) {   // sends command to Wiser to collect data
                    progressBarMeasure.setVisibility(View.GONE);
                    card_view1.setEnabled(true);
                }
            }
        });

        return view;
    }

    /**
     * Drops any open connection before scanning again, because connectToDevice ignores new devices
     * while mGatt is not null; without this the fragment would keep the old connection.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isBluetoothEnabled()) {
            if (mGatt != null) {
                mGatt.disconnect();
                mGatt.close();
                mGatt = null;
            }

            BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
            scanLeDevice(true);

        } else {
            Toast.makeText(getActivity(), "Turn Bluetooth ON in your device", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stops the scan and releases the connection; scanLeDevice returns at once if
     * mBluetoothAdapter was never set.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        scanLeDevice(false);
        if (mGatt != null) {
            mGatt.disconnect();
            mGatt.close();
            mGatt = null;
            mDevice = null;
        }
    }

    /**
     * Same teardown as onDestroy, so each pause ends the connection and onResume finds the device
     * by scanning again.
     */
    @Override
    public void onPause() {
        super.onPause();
        scanLeDevice(false);
        if (mGatt != null) {
            mGatt.disconnect();
            mGatt.close();
            mGatt = null;
            mDevice = null;
        }
    }

   //Initialize new data vector after receiving command and sets NOTIFY on to collect data from Wiser
    public void executeBLEmeasurement() {

        // Resets the word counter and buffers before notifications start, so samples from an
        // earlier run do not mix with this one.
        counterData = 0;
        channel = 0;
        continueAudioCapture = true;
        readBuffer.clear();
        readBuffer1.clear();
        readBuffer2.clear();
        readBuffer3.clear();

        // Requests notifications through the descriptor write; the onCharacteristicChanged calls
        // that feed readBuffer arrive after this.
        setCharacteristicNotification(mCharacteristic, true);
    }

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

    /**
     * Returns the RMS of the X samples. It also puts them into fftReX, scaled by 1.4142/8192, with
     * fftImX zero. All 8192 squares are summed and then divided by 8192.
     */
    public double calcOverallRMSfromRawDataX() {
        double tempFFTval, overallSum = 0;
        // Fresh arrays on each call; fftImX stays all zeros, so the spectrum methods transform a
        // purely real signal.
        fftReX = new double[NUM_SAMPLES];
        fftImX = new double[NUM_SAMPLES];

        for (int i = 0; i < NUM_SAMPLES; i++) {
            overallSum += readBuffer1.get(i) * readBuffer1.get(i);
            tempFFTval = readBuffer1.get(i) / (NUM_SAMPLES / 1.4142);

            fftReX[i] = tempFFTval;
        }
        return Math.sqrt(overallSum / NUM_SAMPLES);
    }

    /**
     * Same as calcOverallRMSfromRawDataX, for readBuffer2 into fftReY and fftImY. For example,
     * samples alternating 0.5 and -0.5 give squares of 0.25, a mean of 0.25 and an RMS of 0.5.
     */
    public double calcOverallRMSfromRawDataY() {
        double tempFFTval, overallSum = 0;
        fftReY = new double[NUM_SAMPLES];
        fftImY = new double[NUM_SAMPLES];

        for (int i = 0; i < NUM_SAMPLES; i++) {
            overallSum += readBuffer2.get(i) * readBuffer2.get(i);
            tempFFTval = readBuffer2.get(i) / (NUM_SAMPLES / 1.4142);

            fftReY[i] = tempFFTval;
        }
        return Math.sqrt(overallSum / NUM_SAMPLES);
    }

    /**
     * Same as the X version for readBuffer3, but also hides the measure spinner and re-enables the
     * card. saveResults calls it after X and Y on every branch, so it marks the end of a
     * measurement on the UI thread.
     */
    public double calcOverallRMSfromRawDataZ() {
        double tempFFTval, overallSum = 0;
        fftReZ = new double[NUM_SAMPLES];
        fftImZ = new double[NUM_SAMPLES];

        for (int i = 0; i < NUM_SAMPLES; i++) {
            overallSum += readBuffer3.get(i) * readBuffer3.get(i);
            tempFFTval = readBuffer3.get(i) / (NUM_SAMPLES / 1.4142);

            fftReZ[i] = tempFFTval;
        }
        double overallRms = Math.sqrt(overallSum / NUM_SAMPLES);
        progressBarMeasure.setVisibility(View.GONE);
        card_view1.setEnabled(true);
        return overallRms;
    }

    /**
     * Runs FFT on re and im and sums the squared magnitude of every bin. The loop reads re and im
     * after fft.fft returns, so it relies on the result being left in those arrays. When the
     * lengths differ, the spectrum list has already been cleared and 0.0 is returned.
     */
    public double fftCalcRMSX(double[] re, double[] im) {
        ArrayMeasFFTx.clear();
        double fftMagAcum = 0, FFTrms;
        if (re.length != im.length)
            return 0.0;
        FFT fft = new FFT(re.length);

        fft.fft(re, im);
        for (int i = 0; i < re.length; i++) {
            fftMagAcum += Math.pow(re[i], 2) + Math.pow(im[i], 2);
            ArrayMeasFFTx.add(i, Math.pow(re[i], 2) + Math.pow(im[i], 2));
        }
        // The square root of the total power is scaled by 0.707; ArrayMeasFFTx keeps the power of
        // each bin, not its magnitude.
        FFTrms = Math.sqrt(fftMagAcum) * 0.707;
        return FFTrms;
    }

    /**
     * Y-axis copy of fftCalcRMSX, writing ArrayMeasFFTy.
     */
    public double fftCalcRMSY(double[] re, double[] im) {
        ArrayMeasFFTy.clear();
        double fftMagAcum = 0, FFTrms;
        if (re.length != im.length)
            return 0.0;
        FFT fft = new FFT(re.length);

        fft.fft(re, im);
        for (int i = 0; i < re.length; i++) {
            fftMagAcum += Math.pow(re[i], 2) + Math.pow(im[i], 2);
            ArrayMeasFFTy.add(i, Math.pow(re[i], 2) + Math.pow(im[i], 2));
        }
        FFTrms = Math.sqrt(fftMagAcum) * 0.707;
        return FFTrms;
    }

    /**
     * Z-axis copy of fftCalcRMSX, writing ArrayMeasFFTz.
     */
    public double fftCalcRMSZ(double[] re, double[] im) {
        ArrayMeasFFTz.clear();
        double fftMagAcum = 0, FFTrms;
        if (re.length != im.length)
            return 0.0;
        FFT fft = new FFT(re.length);

        fft.fft(re, im);
        for (int i = 0; i < re.length; i++) {
            fftMagAcum += Math.pow(re[i], 2) + Math.pow(im[i], 2);
            ArrayMeasFFTz.add(i, Math.pow(re[i], 2) + Math.pow(im[i], 2));
        }
        FFTrms = Math.sqrt(fftMagAcum) * 0.707;
        return FFTrms;
    }

    /**
     * Divides each bin's magnitude by its frequency i * Resolution, then returns the root of the
     * summed squares. saveResults shows the result in the velocity views labelled ips.
     */
    public double fftCalcIntegratedRMSX(double[] re, double[] im) {
        ArrayMeasFFTx.clear();
        double FFTrms, fftMagAcum = 0.0;
        if (re.length != im.length)
            return 0.0;
        FFT fft = new FFT(re.length);

        fft.fft(re, im);
        fftMag = new double[re.length];
        // With the default 25600 and 8192 this is 3.125 Hz per bin.
        Resolution = 1.0 * SAMPLE_RATE / NUM_SAMPLES;

        // Bins 0 and 1 are skipped because at bin 0 the divisor i * Resolution is zero. Both get a
        // 0 placeholder so that the list index still equals the bin number.
        ArrayMeasFFTx.add(0, 0d);
        ArrayMeasFFTx.add(1, 0d);

        for (int i = 2; i < re.length; i++) {
            // Example for bin 4: the divisor is 4 * 3.125 * 0.707 = 8.8375, so a bin magnitude of
            // 0.01 gives 0.01 * 43.43 / 8.8375, about 0.0491.
            fftMag[i] = ((Math.sqrt(Math.pow(re[i], 2) + Math.pow(im[i], 2))) * 43.43) / (i * Resolution * 0.707);
            fftMagAcum += Math.pow(fftMag[i], 2);
            ArrayMeasFFTx.add(i, fftMag[i]);
        }

        // Unlike fftCalcRMSX, no 0.707 is applied here; it is already inside each bin's divisor.
        FFTrms = Math.sqrt(fftMagAcum);
        return FFTrms;
    }

    /**
     * Y-axis copy of fftCalcIntegratedRMSX, filling ArrayMeasFFTy and replacing the shared fftMag
     * and Resolution.
     */
    public double fftCalcIntegratedRMSY(double[] re, double[] im) {
        ArrayMeasFFTy.clear();
        double FFTrms, fftMagAcum = 0.0;
        if (re.length != im.length)
            return 0.0;
        FFT fft = new FFT(re.length);

        fft.fft(re, im);
        fftMag = new double[re.length];
        Resolution = 1.0 * SAMPLE_RATE / NUM_SAMPLES;

        ArrayMeasFFTy.add(0, 0d);
        ArrayMeasFFTy.add(1, 0d);

        for (int i = 2; i < re.length; i++) {
            fftMag[i] = ((Math.sqrt(Math.pow(re[i], 2) + Math.pow(im[i], 2))) * 43.43) / (i * Resolution * 0.707);
            fftMagAcum += Math.pow(fftMag[i], 2);
            ArrayMeasFFTy.add(i, fftMag[i]);
        }

        FFTrms = Math.sqrt(fftMagAcum);
        return FFTrms;
    }

    /**
     * Z-axis copy of fftCalcIntegratedRMSX, filling ArrayMeasFFTz.
     */
    public double fftCalcIntegratedRMSZ(double[] re, double[] im) {
        ArrayMeasFFTz.clear();
        double FFTrms, fftMagAcum = 0.0;
        if (re.length != im.length)
            return 0.0;
        FFT fft = new FFT(re.length);

        fft.fft(re, im);
        fftMag = new double[re.length];
        Resolution = 1.0 * SAMPLE_RATE / NUM_SAMPLES;

        ArrayMeasFFTz.add(0, 0d);
        ArrayMeasFFTz.add(1, 0d);

        for (int i = 2; i < re.length; i++) {
            fftMag[i] = ((Math.sqrt(Math.pow(re[i], 2) + Math.pow(im[i], 2))) * 43.43) / (i * Resolution * 0.707);
            fftMagAcum += Math.pow(fftMag[i], 2);
            ArrayMeasFFTz.add(i, fftMag[i]);
        }

        FFTrms = Math.sqrt(fftMagAcum);

        return FFTrms;
    }

    /**
     * Same as fftCalcIntegratedRMSX with an extra factor of 25.4 in each bin; saveResults uses it
     * when unitsAmpInt is 1 and labels the result mm/s.
     */
    public double fftCalcIntegratedRMSmetricX(double[] re, double[] im) {
        ArrayMeasFFTx.clear();
        double FFTrms, fftMagAcum = 0.0;
        if (re.length != im.length)
            return 0.0;
        FFT fft = new FFT(re.length);

        fft.fft(re, im);
        fftMag = new double[re.length];
        Resolution = 1.0 * SAMPLE_RATE / NUM_SAMPLES;

        ArrayMeasFFTx.add(0, 0d);
        ArrayMeasFFTx.add(1, 0d);

        for (int i = 2; i < re.length; i++) {
            // In the bin 4 example above, 0.0491 becomes about 1.248.
            fftMag[i] = ((Math.sqrt(Math.pow(re[i], 2) + Math.pow(im[i], 2))) * 43.43 * 25.4) / (i * Resolution * 0.707);
            fftMagAcum += Math.pow(fftMag[i], 2);
            ArrayMeasFFTx.add(i, fftMag[i]);
        }

        FFTrms = Math.sqrt(fftMagAcum);

        return FFTrms;
    }

    /**
     * Y-axis copy of fftCalcIntegratedRMSmetricX.
     */
    public double fftCalcIntegratedRMSmetricY(double[] re, double[] im) {
        ArrayMeasFFTy.clear();
        double FFTrms, fftMagAcum = 0.0;
        if (re.length != im.length)
            return 0.0;
        FFT fft = new FFT(re.length);

        fft.fft(re, im);
        fftMag = new double[re.length];
        Resolution = 1.0 * SAMPLE_RATE / NUM_SAMPLES;

        ArrayMeasFFTy.add(0, 0d);
        ArrayMeasFFTy.add(1, 0d);

        for (int i = 2; i < re.length; i++) {
            fftMag[i] = ((Math.sqrt(Math.pow(re[i], 2) + Math.pow(im[i], 2))) * 43.43 * 25.4) / (i * Resolution * 0.707);
            fftMagAcum += Math.pow(fftMag[i], 2);
            ArrayMeasFFTy.add(i, fftMag[i]);
        }

        FFTrms = Math.sqrt(fftMagAcum);

        return FFTrms;
    }

    /**
     * Z-axis copy of fftCalcIntegratedRMSmetricX.
     */
    public double fftCalcIntegratedRMSmetricZ(double[] re, double[] im) {
        ArrayMeasFFTz.clear();
        double FFTrms, fftMagAcum = 0.0;
        if (re.length != im.length)
            return 0.0;
        FFT fft = new FFT(re.length);

        fft.fft(re, im);
        fftMag = new double[re.length];
        Resolution = 1.0 * SAMPLE_RATE / NUM_SAMPLES;

        ArrayMeasFFTz.add(0, 0d);
        ArrayMeasFFTz.add(1, 0d);

        for (int i = 2; i < re.length; i++) {
            fftMag[i] = ((Math.sqrt(Math.pow(re[i], 2) + Math.pow(im[i], 2))) * 43.43 * 25.4) / (i * Resolution * 0.707);
            fftMagAcum += Math.pow(fftMag[i], 2);
            ArrayMeasFFTz.add(i, fftMag[i]);
        }

        FFTrms = Math.sqrt(fftMagAcum);

        return FFTrms;
    }

    // Call all the Vibration calculations and organize data for displays and other calculations
    public void saveResults() throws JSONException, FileNotFoundException {
        // Needs at least NUM_SAMPLES * 3 = 24576 words in readBuffer and runs on the UI thread,
        // posted once from onCharacteristicChanged. Each axis is centred on its own mean and
        // divided by 4000 before any reading is computed.
        double ch1OffsetX;
        double ch1OffsetY;
        double ch1OffsetZ;

        double overallAvgX = 0.0;
        double overallAvgY = 0.0;
        double overallAvgZ = 0.0;

        // Samples are interleaved as Z, X, Y
        for (int i = 0; i < (NUM_SAMPLES * 3); i = i + 3) {
            // Each step reads one Z, X, Y triple, so 8192 iterations cover 24576 words.
            overallAvgZ += (double) readBuffer.get(i);
            overallAvgX += (double) readBuffer.get(i + 1);
            overallAvgY += (double) readBuffer.get(i + 2);
        }
        // These means are removed below. Example: if the Z words average 500, a Z word of 4500
        // becomes (4500 - 500) / 4000 = 1.0.
        ch1OffsetX = (overallAvgX / NUM_SAMPLES);
        ch1OffsetY = (overallAvgY / NUM_SAMPLES);
        ch1OffsetZ = (overallAvgZ / NUM_SAMPLES);

        // Read each channel and separate as their own array
        for (int i = 0; i < (NUM_SAMPLES * 3); i = i + 3) {
            // Appends to readBuffer3, which executeBLEmeasurement cleared, so index 0 is the first
            // Z sample of this run.
            readBuffer3.add((double) (readBuffer.get(i) - ch1OffsetZ) / 4000);  // called read buffer 3 to seem as a Z vector
        }

        for (int i = 1; i < (NUM_SAMPLES * 3); i = i + 3) {
            readBuffer1.add((double) (readBuffer.get(i) - ch1OffsetX) / 4000);  // called read buffer 1 to seem as a X vector
        }

        for (int i = 2; i < (NUM_SAMPLES * 3); i = i + 3) {
            readBuffer2.add((double) (readBuffer.get(i) - ch1OffsetY) / 4000);  // called read buffer 2 to seem as a Y vector
        }

        // Chooses units, then RMS or peak. In each branch the calcOverallRMSfromRawData call for
        // an axis runs before that axis's fftCalc call because it allocates and fills the fftRe
        // and fftIm arrays; reversing them would pass null or earlier arrays.
        if (unitsAmpInt == 1) {
            if (unitsPkRmsInt == 1) {
                // Peak readings are the RMS value times 1.4142, so an RMS of 0.5 G shows as 0.7071
                // G(pk).
                overallAccTextX.setText(String.format("X: %.4f G(pk)", calcOverallRMSfromRawDataX() * 1.4142));
                overallAccTextY.setText(String.format("Y: %.4f G(pk)", calcOverallRMSfromRawDataY() * 1.4142));
                overallAccTextZ.setText(String.format("Z: %.4f G(pk)", calcOverallRMSfromRawDataZ() * 1.4142));
                // Metric velocity uses the 25.4-scaled variants.
                overallVelTextX.setText(String.format("X: %.4f mm/s(pk)", fftCalcIntegratedRMSmetricX(fftReX, fftImX) * 1.4142));
                overallVelTextY.setText(String.format("Y: %.4f mm/s(pk)", fftCalcIntegratedRMSmetricY(fftReY, fftImY) * 1.4142));
                overallVelTextZ.setText(String.format("Z: %.4f mm/s(pk)", fftCalcIntegratedRMSmetricZ(fftReZ, fftImZ) * 1.4142));

            } else {
                overallAccTextX.setText(String.format("X: %.4f G(rms)", calcOverallRMSfromRawDataX()));
                overallAccTextY.setText(String.format("Y: %.4f G(rms)", calcOverallRMSfromRawDataY()));
                overallAccTextZ.setText(String.format("Z: %.4f G(rms)", calcOverallRMSfromRawDataZ()));
                overallVelTextX.setText(String.format("X: %.4f mm/s(rms)", fftCalcIntegratedRMSmetricX(fftReX, fftImX)));
                overallVelTextY.setText(String.format("Y: %.4f mm/s(rms)", fftCalcIntegratedRMSmetricY(fftReY, fftImY)));
                overallVelTextZ.setText(String.format("Z: %.4f mm/s(rms)", fftCalcIntegratedRMSmetricZ(fftReZ, fftImZ)));
            }

        } else {
            if (unitsPkRmsInt == 1) {
                overallAccTextX.setText(String.format("X: %.4f G(pk)", calcOverallRMSfromRawDataX() * 1.4142));
                overallAccTextY.setText(String.format("Y: %.4f G(pk)", calcOverallRMSfromRawDataY() * 1.4142));
                overallAccTextZ.setText(String.format("Z: %.4f G(pk)", calcOverallRMSfromRawDataZ() * 1.4142));
                // Imperial velocity uses the unscaled integrated variants, labelled ips.
                overallVelTextX.setText(String.format("X: %.4f ips(pk)", fftCalcIntegratedRMSX(fftReX, fftImX) * 1.4142));
                overallVelTextY.setText(String.format("Y: %.4f ips(pk)", fftCalcIntegratedRMSY(fftReY, fftImY) * 1.4142));
                overallVelTextZ.setText(String.format("Z: %.4f ips(pk)", fftCalcIntegratedRMSZ(fftReZ, fftImZ) * 1.4142));

            } else {
                overallAccTextX.setText(String.format("X: %.4f G(rms)", calcOverallRMSfromRawDataX()));
                overallAccTextY.setText(String.format("Y: %.4f G(rms)", calcOverallRMSfromRawDataY()));
                overallAccTextZ.setText(String.format("Z: %.4f G(rms)", calcOverallRMSfromRawDataZ()));
                overallVelTextX.setText(String.format("X: %.4f ips(rms)", fftCalcIntegratedRMSX(fftReX, fftImX)));
                overallVelTextY.setText(String.format("Y: %.4f ips(rms)", fftCalcIntegratedRMSY(fftReY, fftImY)));
                overallVelTextZ.setText(String.format("Z: %.4f ips(rms)", fftCalcIntegratedRMSZ(fftReZ, fftImZ)));
            }
        }
    }

    //Connect to Wiser sensor based on callback
    public void connectToDevice(BluetoothDevice device) {
        // The null check keeps a single connection when the scan reports the device more than once
        // before it stops.
        if (mGatt == null) {
            // autoConnect false asks for a direct connection over LE; connection events arrive on
            // gattCallback.
            mGatt = device.connectGatt(getActivity(), false, gattCallback, BluetoothDevice.TRANSPORT_LE);
            scanLeDevice(false);// will stop after first device detection
        }
    }

    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {

        // Returns without any change before a connection exists, for example when called before
        // onServicesDiscovered.
        if (mBluetoothAdapter == null || mGatt == null) {
            Log.d("sens3933", "BLE not initialized = " + characteristic);
            return;
        }

        /*Enabled will notify the peripheral of any changes to the peripheral characteristic value*/
        mGatt.setCharacteristicNotification(characteristic, true);

        // Only the sensor characteristic gets the descriptor write; for any other characteristic
        // only the local notification flag is set.
        if (kInfoCharacteristicUUIDString.equals(characteristic.getUuid())) {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(kBluetoothGattDescriptor);
            Log.d("sens3933", "BLE descriptor = " + descriptor);

            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mGatt.writeDescriptor(descriptor);
        }
    }

    // Initiate Bluetooth scanner
    private void scanLeDevice(final boolean enable) {
        // Returns early when Bluetooth was off at startup, so onPause and onDestroy can call it
        // without an adapter.
        if (mBluetoothAdapter == null) {
            return;
        }
        List<ScanFilter> filters = new ArrayList<>();
        // The filter keeps only devices advertising the name WS; onScanResult checks the name
        // again.
        ScanFilter scanFilterName = new ScanFilter.Builder().setDeviceName("WS").build();
        filters.add(scanFilterName);
        ScanSettings.Builder settingsBuilder = new ScanSettings.Builder();
        settingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);

        final BluetoothLeScanner bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (bluetoothLeScanner == null) {
            return;
        }

        // Starting also schedules a stop on mHandler after SCAN_PERIOD milliseconds, 1000000 ms or
        // about 16.7 minutes. A scan already stopped by finding the device gets this second
        // stopScan later.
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
            bluetoothLeScanner.startScan(filters, settingsBuilder.build(), mLeScanCallback);

        } else {
            mScanning = false;
            bluetoothLeScanner.stopScan(mLeScanCallback);
         }
    }

    // Scan callback: connects to the first device named "WS"
    private ScanCallback mLeScanCallback = new ScanCallback() {
        // Every result that has a name is logged; only an exact WS match leads to a connection.
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            super.onScanResult(callbackType, result);

            if(result.getDevice().getName() != null) {
                System.out.println("getDevice.name: " + result.getDevice().getName());

                if (result.getDevice().getName().equals("WS")) {
                    System.out.println("Found: " + result.getDevice().getName());
                    BluetoothDevice device = result.getDevice();
                    // Scanning stops first, then the connection starts after a 500 ms pause on the
                    // callback thread.
                    scanLeDevice(false);

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    };

                    connectToDevice(device);
                }
            }
        }

        //For BLE not in use on this application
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

    // Call back use to manage Wiser GATT protocol
    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // Connected leads to service discovery; disconnected closes the connection and posts
        // onBackPressed, so losing the sensor leaves this screen.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i("onConnectionStateChange", "Status: " + status);

            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    Log.i("gattCallback", "STATE_CONNECTED");
                    gatt.discoverServices();
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    Log.e("gattCallback", "STATE_DISCONNECTED");
                    // mGatt may already be null here when onPause closed it first.
                    if (mGatt != null) {
                        scanLeDevice(false);
                        mGatt.disconnect();
                        mGatt.close();
                        mGatt = null;
                    }
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null) {
                                getActivity().onBackPressed();
                            }
                        }
                    });
                    break;
                default:
                    Log.e("gattCallback", "STATE_OTHER");
            }
        }

        // Reads the queued characteristic at index and requests notifications on mCharacteristic
        // in the same call.
        public void readCharacteristicsFromIndex(int index){
            mGatt.readCharacteristic(ReadQueue.get(index));
            setCharacteristicNotification(mCharacteristic, true);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // On failure nothing else happens: the card stays disabled and the loading spinner
            // keeps running.
            if (status != BluetoothGatt.GATT_SUCCESS)
                return;

            // Looks up the fixed service and characteristic by UUID and keeps the characteristic
            // for later notification setup.
            mCharacteristic = gatt.getService(kInfoServiceUUIDString).getCharacteristic(kInfoCharacteristicUUIDString);

            ReadQueue = new ArrayList<>(); /*setup a list of characteristics to read */
            ReadQueue.add(mCharacteristic);

            ReadQueueIndex = 1;
            // Starts the single read whose completion in onCharacteristicRead enables the measure
            // UI.
            readCharacteristicCall(0);
        }

        //For BLE not in use on this application
        public void getCharacteristicDescriptor(BluetoothGattDescriptor descriptor) {
            if (mBluetoothAdapter == null || mGatt == null) {
                Log.w("sens3933", "BluetoothAdapter not initialized");
                return;
            }

            mGatt.readDescriptor(descriptor);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            Log.e("sens3933", "****************************** onCharacteristicRead ******************************");

            // Any read of the sensor characteristic enables the UI, whatever its status or value.
            if(characteristic.getUuid().equals(kInfoCharacteristicUUIDString)) {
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
                // A measurement starts only when the command write succeeds. Otherwise the measure
                // spinner is hidden and the card is enabled again.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.e("sens3933", "Wrote: " + status);
                    executeBLEmeasurement();    //command has been accepted, start a new data vector
                } else {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressBarMeasure.setVisibility(View.GONE);
                            card_view1.setEnabled(true);
                        }
                    });
                }
            }
        }

        // Reads the first four bytes as a little-endian int, so {0x01, 0x00, 0x00, 0x00} gives 1;
        // with fewer than four bytes ByteBuffer.getInt throws BufferUnderflowException.
        public int byteArrayToLeInt(byte[] b) {
            final ByteBuffer bb = ByteBuffer.wrap(b);
            bb.order(ByteOrder.LITTLE_ENDIAN);

            return bb.getInt();
        }

        // Runs once per notification on the Bluetooth callback thread; samples are appended to
        // readBuffer here, and all UI work is posted to mHandler.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (!continueAudioCapture)
                return;
            double[] value = new double[300];
            int highByte = 0;
            int arrayLenght = characteristic.getValue().length;

            // Words 0 and 1 and the last word of each payload are not stored. For a 20-byte
            // payload i runs from 2 to 8, reading bytes 4 to 17 as seven words. The high byte
            // keeps its sign through the shift, so bytes 0xFF and 0x38 give -256 + 56 = -200.
            for (int i = 2; i < (arrayLenght / 2) - 1; i++) {
                // Big-endian signed 16-bit sample
                value[i] = ((characteristic.getValue()[i * 2] << 8) | (characteristic.getValue()[(i * 2) + 1] & 0xff));
                highByte = characteristic.getValue()[0] << 8;

                counterData++;
                // The first six words of a measurement are counted but dropped, so readBuffer
                // always holds six fewer entries than counterData once past them.
                if (counterData > 6) { // skip the first values of the stream
                    readBuffer.add(value[i]);   // stores Wiser data
                }
            }

            // At 47900 words readBuffer holds at least 47894 values, which is more than the 24576
            // (8192 samples x 3 axes) that saveResults reads. Once it is posted, later
            // notifications are ignored until the next measurement.
            if (counterData >= 47900)
            {
                // continueAudioCapture is cleared before posting, so no more words are appended
                // while saveResults reads readBuffer on the UI thread.
                continueAudioCapture = false;
                //Once the all data has been transmitted perform data calculations before continuing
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

    //Read the queued characteristic at the given index
    public boolean readCharacteristicCall(int index) {
        // Only issues the read request; the result arrives in onCharacteristicRead. Returns true
        // whatever readCharacteristic reports.
        mGatt.readCharacteristic(ReadQueue.get(index));

        return true;
    }

    //Write command from phone to Wiser in order to collect data
    public boolean writeCharacteristicVibrationAxis()
    {
        // Returns false without writing when the connection, service or characteristic is missing.
        // The caller enables the card again in that case.
        if(mGatt == null)
        {
            Log.e("sens3933", "lost connection");
            return false;
        }

        BluetoothGattService serv = mGatt.getService(kInfoServiceUUIDString);
        if(serv == null)
        {
            Log.e("sens3933", "service not found!");
            return false;
        }

        BluetoothGattCharacteristic charac = serv.getCharacteristic(kInfoCharacteristicUUIDString);
        if(charac == null)
        {
            Log.e("sens3933", "characteristic axis not found!");
            return false;
        }

        // Measurement command sent to the sensor
        byte[] value = {0x05,0x08,0x00,0x01,0x00,0x00,0x00,0x00};
        // The command goes to the same characteristic that later carries the samples;
        // onCharacteristicWrite starts the measurement once this write succeeds.
        charac.setValue(value);
        boolean status = false;

        // Returns whether the write was queued; a false here makes the click handler hide the
        // spinner and re-enable the card.
        status = mGatt.writeCharacteristic(charac);
        Log.e("sens3933", "Wrote value: " + value + ", bool: " + status);

        return status;
    }

    /**
     * Implemented by the host activity; onCreateView passes the screen title through it.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String title);
    }
}
