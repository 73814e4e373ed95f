/*
 * Connects to a BLE vibration sensor, runs three-axis captures and shows each capture's time
 * waveform, spectrum and overall values. A scan result carrying the info service UUID starts a
 * connection, service discovery and a read of the calibration factor. A card tap then sends axis,
 * sample-count, sampling-rate and release writes, each from the previous write's success callback.
 * Enabling notifications and reading the data characteristic then begin the capture. Notified
 * samples fill readBuffer, readBuffer2 and readBuffer3 in turn, and saveResults removes DC,
 * computes overall values and spectra, and draws both graphs. GATT callbacks post view work to
 * mHandler, and mGatt is the shared link handle.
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
import android.graphics.Color;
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

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.ixrerix.widget.MultiSpinner;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;

/**
 * The host activity must implement OnFragmentInteractionListener, because onAttach throws
 * otherwise. Spinner choices are turned into the one-byte codes written to the sensor and into the
 * NUM_SAMPLES and SAMPLE_RATE values that size and scale each capture.
 */
public class BluVib3TwfFft extends Fragment {
    /**
     * Bundle keys that newInstance writes and onCreate reads back into mParam1 and mParam2.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Handler.postDelayed takes milliseconds, so scanLeDevice schedules the scan stop 1,000,000 ms
     * (about 16.7 minutes) after the scan starts, unless connectToDevice or onPause stops it
     * sooner.
     */
    private static final long SCAN_PERIOD = 1000000L;

    private String mParam1;
    private String mParam2;
    MultiSpinner spinnerObs;
    private ArrayAdapter<String> adapterObs;
    private OnFragmentInteractionListener mListener;
    static Uri capturedImageUri = null;


    /**
     * The NS and SR spinners feed calcBins and calcSampleRate, the FFT type spinner sets
     * SpectrumTypeStr, and the live spinner sets LiveSignalStr.
     */
    Spinner spinnerNS;
    Spinner spinnerSR;
    Spinner spinnerFFTtype;
    Spinner spinnerLive;

    /**
     * The info service UUID is matched only against scan advertisements to pick the sensor. The
     * other service UUIDs are looked up on the connected GATT by the write methods and by
     * onServicesDiscovered.
     */
    public final static UUID kInfoServiceUUIDString = UUID.fromString("1C930001-D459-11E7-9296-B8E856369374");

    public final static UUID kVibrationServicesUUIDString = UUID.fromString("1C930002-D459-11E7-9296-B8E856369374");
    public final static UUID kConfigServicesUUIDString = UUID.fromString("1C930003-D459-11E7-9296-B8E856369374");
    public final static UUID kSystemServicesUUIDSTring = UUID.fromString("1C930004-D459-11E7-9296-B8E856369374");
    public final static UUID kSysShutDownUUIDString = UUID.fromString("1C930040-D459-11E7-9296-B8E856369374");

    /**
     * These characteristics are looked up under kVibrationServicesUUIDString: notified sample
     * data, sampling-rate code, sample-count code, calibration value and axis count.
     */
    public final static UUID kVibeDataUUIDString = UUID.fromString("1C930020-D459-11E7-9296-B8E856369374");
    public final static UUID kVibeSampRateUUIDString = UUID.fromString("1C930023-D459-11E7-9296-B8E856369374");
    public final static UUID kVibeNSamplesUUIDString = UUID.fromString("1C930024-D459-11E7-9296-B8E856369374");
    public final static UUID kVibeCalFactor2UUIDString = UUID.fromString("1C930029-D459-11E7-9296-B8E856369374");
    public final static UUID kVibeAxisUUIDString = UUID.fromString("1C93002B-D459-11E7-9296-B8E856369374");


    /**
     * The release characteristic is looked up under the config service, and the reset
     * characteristic under the system service together with the shutdown characteristic.
     */
    public final static UUID kConfigReleaseUUIDString = UUID.fromString("1C930030-D459-11E7-9296-B8E856369374");
    public final static UUID kConfigResetUUIDString = UUID.fromString("1C930041-D459-11E7-9296-B8E856369374");


    /**
     * 0x2902 is the standard Client Characteristic Configuration descriptor. Writing
     * ENABLE_NOTIFICATION_VALUE to it on the data characteristic makes the sensor push
     * onCharacteristicChanged updates.
     */
    public final static UUID kBluetoothGattDescriptor = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final String TAG = "sens1233";

    TextView btConnectLabel;
    GraphView graph; // Time Domain Signal
    GraphView graphFFT; // FFT Spectrum

    /**
     * True from startScan until a stop. onResume checks it so a second scan is not started, and
     * onPause checks it so a running scan is stopped.
     */
    private boolean mScanning;
    /**
     * Both handlers are created in onCreateView on the main thread, so posted runnables can touch
     * views. scanHandler carries only the delayed scan stop, so scanLeDevice(false) can cancel it
     * without dropping mHandler's posts.
     */
    private Handler mHandler;
    private Handler scanHandler;
    BluetoothAdapter mBluetoothAdapter;
    BluetoothManager mBluetoothManager;
    /**
     * Null means no live link. connectToDevice sets it only while it is null, and onPause and the
     * disconnect runnable clear it.
     */
    private BluetoothGatt mGatt;
    BluetoothDevice mDevice;

    /**
     * Both are found in onServicesDiscovered: the data characteristic that streams samples and the
     * characteristic holding the calibration value.
     */
    BluetoothGattCharacteristic mCharacteristic;
    BluetoothGattCharacteristic mCharacteristicCal;
    /**
     * Built in onServicesDiscovered with the calibration characteristic at index 0 and the data
     * characteristic at index 1. It stays null until discovery succeeds, so readCharacteristicCall
     * must not run earlier.
     */
    private List<BluetoothGattCharacteristic> ReadQueue;
    TextView overallAccTextX;
    TextView overallAccTextY;
    TextView overallAccTextZ;

    TextView overallVelTextX;
    TextView overallVelTextY;
    TextView overallVelTextZ;
    CardView card_view1;
    ImageView thermalImgCollected;
    ProgressBar progressBar;
    ProgressBar progressBarMeasure;


    /**
     * Per-bin spectrum values written by the fftCalc methods. plotFFT reads the first
     * NUM_SAMPLES/2 entries of each list.
     */
    ArrayList<Double> ArrayMeasFFTx = new ArrayList<>();
    ArrayList<Double> ArrayMeasFFTy = new ArrayList<>();
    ArrayList<Double> ArrayMeasFFTz = new ArrayList<>();

    /**
     * Spinner option strings. The listeners parse the numeric ones back to int.
     */
    ArrayList<String> ArrayNumberSamples = new ArrayList<>();
    ArrayList<String> ArraySamplingRate= new ArrayList<>();
    ArrayList<String> ArrayFFTType= new ArrayList<>();
    ArrayList<String> ArrayLiveSignal= new ArrayList<>();

    ArrayList<Double> readBuffer = new ArrayList<Double>(); // TWF readBuffer X axis
    ArrayList<Double> readBuffer2 = new ArrayList<Double>(); // TWF readBuffer2 Y axis
    ArrayList<Double> readBuffer3 = new ArrayList<Double>(); // TWF readBuffer3 Z axis

    InputStream mInputStream;
    OutputStream mOutputStream;


    /**
     * Zero until a spinner selection arrives. calcBins and calcSampleRate map unmatched values, 0
     * included, to their defaults.
     */
    int requestedSamples;
    int requestedSamplingRate;
    String SpectrumTypeStr;
    String LiveSignalStr;

    /**
     * calcSampleRate and calcBins in onCreateView overwrite both values before any capture.
     * NUM_SAMPLES sizes the buffers, the capture-end threshold and the FFT arrays. NUM_AXIS is
     * written to the sensor as one byte and multiplies NUM_SAMPLES to set when a capture ends.
     */
    int SAMPLE_RATE = 25600;
    int NUM_SAMPLES = 16384;
    int NUM_AXIS = 3;
    /**
     * Divides 3.81 when each raw sample is scaled. It holds 0.0 until onCharacteristicRead stores
     * the uint16 read right after connecting.
     */
    double calibrationFactor = 0.0;


    int mStatus = 0;
    /**
     * Counts samples since executeBLEmeasurement reset it to 0, and decides which axis buffer gets
     * each sample.
     */
    int counterData = 0;
    /**
     * The one-byte codes sent to the sensor for sample count and sampling rate. calcBins and
     * calcSampleRate replace these starting values in onCreateView.
     */
    int numSamplesEq = 6;
    int samplingRateEq = 1;

    private boolean zoomOut = false;
    /**
     * Hz per spectrum bin, recomputed by each integrated method as SAMPLE_RATE/NUM_SAMPLES.
     */
    double Resolution;
    /**
     * Loaded once in onCreateView from preferences. unitsFreqInt 1 makes plotFFT use CPM, and
     * unitsPkRmsInt 1 makes saveResults show peak values.
     */
    int unitsFreqInt = 0;
    int unitsPkRmsInt = 0;


    public BluVib3TwfFft() {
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
        // Creates a NotFound instance and stores both strings in its arguments under ARG_PARAM1
        // and ARG_PARAM2, the same keys this class's onCreate reads.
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
        // Arguments are absent when the fragment is built with the no-argument constructor, and
        // mParam1 and mParam2 then stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    public boolean isBluetoothEnabled(){
        // This local hides the field, so the check uses the default adapter whether or not
        // onCreateView has set mBluetoothAdapter yet.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return mBluetoothAdapter.isEnabled();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bluvib3twffft, container, false);

        // Both handlers are built here, so GATT callbacks can post view updates and the scan stop
        // only once the view exists.
        mHandler = new Handler();
        scanHandler = new Handler();

        /* Initialize toolbar title*/
        if (mListener != null) {
            mListener.onFragmentInteraction("Acme BluVib M-V-T-3");
        }

        // Preferences are read only when the view is created, so a changed unit setting shows on
        // the next view creation.
        SharedPreferences AppDefaults  = getActivity().getSharedPreferences("AppDefaults", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = AppDefaults.edit();
        unitsFreqInt = AppDefaults.getInt("unitsFrequency", 0);
        unitsPkRmsInt = AppDefaults.getInt("unitsPkRms", 0);

        // These run before any spinner callback, while requestedSamples and requestedSamplingRate
        // are still 0. NUM_SAMPLES and SAMPLE_RATE therefore start at 512, with codes 3 and 6.
        calcBins();
        calcSampleRate();



        progressBar = (ProgressBar) view.findViewById(R.id.loading_spinner);
        progressBarMeasure = (ProgressBar) view.findViewById(R.id.measure_spinner);
        card_view1 = (CardView) view.findViewById(R.id.card_view1);
        btConnectLabel = (TextView) view.findViewById(R.id.btLabel);
        btConnectLabel.setText(String.format("Scanning BT"));

        graph = (GraphView) view.findViewById(R.id.graph);
        graphFFT = (GraphView) view.findViewById(R.id.graphFFT);


        // With Bluetooth off, mBluetoothAdapter stays null. That makes onResume skip scanning and
        // setCharacteristicNotification return early.
        if (isBluetoothEnabled()) {
            BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
            scanLeDevice(true);
        } else {
            Toast.makeText(getActivity(), "Turn Bluetooth ON in your device", Toast.LENGTH_LONG).show();
        }


        // The card starts disabled, and the runnable posted from onCharacteristicRead enables it
        // once calibration is known.
        progressBar.setVisibility(View.VISIBLE);
        progressBarMeasure.setVisibility(View.GONE);
        card_view1.setEnabled(false);

        overallAccTextX = (TextView) view.findViewById(R.id.textViewFFTX);
        overallAccTextY = (TextView) view.findViewById(R.id.textViewFFTY);
        overallAccTextZ = (TextView) view.findViewById(R.id.textViewFFTZ);

        overallVelTextX = (TextView) view.findViewById(R.id.textViewVelFFTX);
        overallVelTextY = (TextView) view.findViewById(R.id.textViewVelFFTY);
        overallVelTextZ = (TextView) view.findViewById(R.id.textViewVelFFTZ);



        spinnerNS = (Spinner) view.findViewById(R.id.spinnerNS);
        ArrayNumberSamples = new ArrayList<>(Arrays.asList("1024", "2048", "4096", "8192", "16384"));
        final ArrayAdapter<String> adaperNS = new ArrayAdapter<String>(getActivity().getBaseContext(), android.R.layout.simple_selectable_list_item, ArrayNumberSamples);
        adaperNS.setDropDownViewResource(android.R.layout.select_dialog_item);
        spinnerNS.setAdapter(adaperNS);
        // Each selection recomputes NUM_SAMPLES and numSamplesEq. Choosing "4096" gives
        // NUM_SAMPLES 4096 and code 6. The new code reaches the sensor on the next card tap.
        spinnerNS.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                String spinnerStr1 = spinnerNS.getSelectedItem().toString();
                requestedSamples = Integer.parseInt(spinnerStr1);
                Log.d(TAG, "requestedSamples = " + requestedSamples);
                calcBins();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinnerSR = (Spinner) view.findViewById(R.id.spinnerSR);
        ArraySamplingRate = new ArrayList<>(Arrays.asList("25600", "12800", "5120", "2560", "1280","512"));
        final ArrayAdapter<String> adapterSR = new ArrayAdapter<String>(getActivity().getBaseContext(), android.R.layout.simple_selectable_list_item, ArraySamplingRate);
        adapterSR.setDropDownViewResource(android.R.layout.select_dialog_item);
        spinnerSR.setAdapter(adapterSR);
        // Choosing "5120" gives SAMPLE_RATE 5120 and samplingRateEq 3. The code is sent in the
        // write chain of the next capture.
        spinnerSR.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String spinnerStr2 = spinnerSR.getSelectedItem().toString();
                requestedSamplingRate = Integer.parseInt(spinnerStr2);
                Log.d(TAG, "requestedSamplingRate = " + requestedSamplingRate);
                calcSampleRate();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // FFT Type
        spinnerFFTtype = (Spinner) view.findViewById(R.id.spinnerFFTtype);
        ArrayFFTType = new ArrayList<>(Arrays.asList("Acceleration G's", "Velocity (ips)", "Velocity (mm/s)"));
        final ArrayAdapter<String> adapterFFTtype = new ArrayAdapter<String>(getActivity().getBaseContext(), android.R.layout.simple_selectable_list_item, ArrayFFTType);
        adapterFFTtype.setDropDownViewResource(android.R.layout.select_dialog_item);
        spinnerFFTtype.setAdapter(adapterFFTtype);
        // SpectrumTypeStr must match one of the three strings that saveResults and plotFFT compare
        // against, so renaming an item here needs the same change there.
        spinnerFFTtype.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                 SpectrumTypeStr = spinnerFFTtype.getSelectedItem().toString();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Live Signal
        spinnerLive = (Spinner) view.findViewById(R.id.spinnerLive);
        ArrayLiveSignal = new ArrayList<>(Arrays.asList("Live Signal OFF", "Live Signal ON", "Reset Sensor"));
        final ArrayAdapter<String> adapterLiveSignal = new ArrayAdapter<String>(getActivity().getBaseContext(), android.R.layout.simple_selectable_list_item, ArrayLiveSignal);
        adapterLiveSignal.setDropDownViewResource(android.R.layout.select_dialog_item);
        spinnerLive.setAdapter(adapterLiveSignal);
        spinnerLive.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                 LiveSignalStr = spinnerLive.getSelectedItem().toString();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // The tap locks the card and the three measurement spinners. plotFFT unlocks them once a
        // spectrum has been drawn.
        card_view1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressBarMeasure.setVisibility(View.VISIBLE);
                card_view1.setEnabled(false);
                spinnerNS.setEnabled(false);
                spinnerSR.setEnabled(false);
                spinnerFFTtype.setEnabled(false);
                // First of four chained writes. Each later write is issued from
                // onCharacteristicWrite after the previous one succeeds, because the Android GATT
                // client handles one request at a time.
                writeCharacteristicVibrationAxis();



            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Scanning restarts on resume only when an adapter exists, no link is held and no scan is
        // running. onPause clears mGatt, so resuming after a pause scans again.
        if (mBluetoothAdapter != null && mGatt == null && !mScanning) {
            scanLeDevice(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scan is stopped first so a result arriving during the pause cannot call
        // connectToDevice.
        if (mScanning) {
            scanLeDevice(false);
        }
        // Drops pending posts, such as a queued saveResults or the rescan runnable, so they do not
        // update views after the pause.
        mHandler.removeCallbacksAndMessages(null);
        // Sent before disconnect and close, since the write needs the open connection. It returns
        // false when no mGatt exists; once accepted, the link is closed when the write completes.
        if (!writeCharacteristicShutDown() && BluVib3TwfFft.this.mGatt != null) {
            BluVib3TwfFft.this.mGatt.disconnect();
            BluVib3TwfFft.this.mGatt.close();
        }
        // Cleared whether or not the shutdown write was accepted. The old link's
        // STATE_DISCONNECTED runnable then fails the mGatt identity test and does not restart
        // scanning.
        BluVib3TwfFft.this.mGatt = null;

    }

    private ScanCallback mLeScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            // getServiceUuids lists the service UUIDs found in the advertisement and returns null
            // when none are advertised, which the check below handles.
            List<ParcelUuid> uuids = result.getScanRecord().getServiceUuids();

            if (uuids != null) {
                for (ParcelUuid uuid : uuids) {

                    System.out.println("Service UUID: " + uuid.getUuid());

                    // The first matching advertisement connects. connectToDevice ignores later
                    // matches while mGatt is set, and stops the scan.
                    if (uuid.getUuid().equals(kInfoServiceUUIDString)) {
                        Log.d(TAG, "Selected serviceUuid = " + uuids);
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
            // Batched results are only logged. Connections start only from onScanResult.
            for (ScanResult sr : results) {
                Log.i("ScanResult - Results", sr.toString());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }
    };

    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        // Android delivers this on a binder thread, which is why the disconnect branch posts its
        // view changes to mHandler.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i("onConnectionStateChange", "Status: " + status);

            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    Log.i("gattCallback", "STATE_CONNECTED");
                    // The result arrives in onServicesDiscovered, which starts the calibration
                    // read.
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
                            // A late disconnect from a link that onPause already cleared or
                            // replaced finds a different mGatt and returns, so only the current
                            // link's loss resets the screen.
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

        // Issues the read of the ReadQueue entry at index and then the data characteristic's
        // notification setup.
        public void readCharacteristicsFromIndex(int index){
            mGatt.readCharacteristic(ReadQueue.get(index));
            setCharacteristicNotification(mCharacteristic, true);

        }



        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // When discovery fails, nothing further is requested, and the screen stays in its
            // connecting state.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }

            // Both characteristics are taken from the vibration service. Their order in ReadQueue
            // below sets the indexes that the read calls use.
            mCharacteristic = gatt.getService(kVibrationServicesUUIDString).getCharacteristic(kVibeDataUUIDString);
            mCharacteristicCal = gatt.getService(kVibrationServicesUUIDString).getCharacteristic(kVibeCalFactor2UUIDString);

            ReadQueue = new ArrayList<>();
            // Order matters here. Index 0 must stay the calibration characteristic and index 1 the
            // data characteristic, because readCharacteristicCall(0) below and
            // readCharacteristicCall(1) in onDescriptorWrite use these positions.
            ReadQueue.add(mCharacteristicCal);
            ReadQueue.add(mCharacteristic);

            // The result lands in onCharacteristicRead, which stores calibrationFactor and enables
            // the controls.
            readCharacteristicCall(0);
        }

        // Requests a descriptor read whose result arrives in onDescriptorRead. It does nothing
        // when there is no adapter or no link.
        public void getCharacteristicDescriptor(BluetoothGattDescriptor descriptor) {

            if (mBluetoothAdapter == null || mGatt == null) {
                Log.w(TAG, "BluetoothAdapter not initialized");
                return;
            }

            mGatt.readDescriptor(descriptor);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            Log.w(TAG, "onDescriptorRead --> ******************************" + "");

            // The branch compares the descriptor's own UUID with the data characteristic UUID. On
            // a match it requests a read and a write of the data characteristic and logs whether
            // each was accepted.
            boolean characteristicRead = false, characteristWrite = false;

            //Debug Descriptor Callback
            if (kVibeDataUUIDString.equals(descriptor.getUuid())) {

                Log.d(TAG, "onDescriptorRead --> Equals");
                BluetoothGattCharacteristic c = gatt.getService(kVibrationServicesUUIDString).getCharacteristic(kVibeDataUUIDString);


                characteristicRead = gatt.readCharacteristic(c);
                Log.d(TAG, "onDescriptorRead --> Characteristic read : " + characteristicRead);

                characteristWrite = gatt.writeCharacteristic(c);
                Log.d(TAG, "onDescriptorRead --> Characteristic write : " + characteristWrite);

            }
        }


        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.e(TAG, "****************************** onCharacteristicRead ******************************");
            if (characteristic.getUuid().equals(kVibeCalFactor2UUIDString)) {
                // FORMAT_UINT16 at offset 0 reads two bytes little-endian, so bytes 0x10, 0x27
                // give 10000. Each later sample count is then scaled by 3.81/10000.
                int x = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
                Log.e(TAG, "Device Calibration Value: " + x);
                calibrationFactor = x;


                // The capture card is enabled here, after the calibration value has been stored,
                // so a capture started from it scales samples with this link's value.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {


                        progressBar.setVisibility(View.GONE);
                        btConnectLabel.setText(String.format("BluVib Connected"));
                        card_view1.setEnabled(true);
                        spinnerNS.setEnabled(true);
                        spinnerSR.setEnabled(true);
                        spinnerFFTtype.setEnabled(true);

                    }
                });


            }


        }


        // Callbacks are dispatched by UUID to form the capture chain: axis, then sample count,
        // then sampling rate, then release. A write whose status is not GATT_SUCCESS stops the
        // chain at that step.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // onPause leaves the connection open until the shutdown write completes.
            if (characteristic.getUuid().equals(kSysShutDownUUIDString)) {
                gatt.disconnect();
                gatt.close();
            }

            if (characteristic.getUuid().equals(kVibeAxisUUIDString)){
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // The next link in the chain sends numSamplesEq.
                    writeCharacteristicVibrationNSamples();

                }
            }

            if (characteristic.getUuid().equals(kVibeNSamplesUUIDString)){
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // After the sample-count code is accepted, the sampling-rate code follows.
                    if (writeCharacteristicVibrationSRate()) {
                        Log.d(TAG, "********** writeCharacteristicVibrationSamplingRate ********** ");
                    }
                }
            }
            if (characteristic.getUuid().equals(kVibeSampRateUUIDString)){
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // After the rate code is accepted, the release write ends the configuration.
                    if (writeCharacteristicVibrationFlash()) {
                        Log.d(TAG, "********** writeCharacteristicVibrationFlash ********** ");
                    }
                }
            }
            if (characteristic.getUuid().equals(kConfigReleaseUUIDString)){
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // executeBLEmeasurement is posted so the buffer reset runs on the main thread,
                    // in order with any saveResults already queued there.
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
            // Status 0 is BluetoothGatt.GATT_SUCCESS. Index 1 of ReadQueue is the data
            // characteristic.
            if (kVibeDataUUIDString.equals(descriptor.getCharacteristic().getUuid()) && (status == 0)) {
                readCharacteristicCall(1);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Each notification is read as 64 uint16 values, 128 bytes, stored in slots 1 to 64 of
            // List1.
            double[] List1 = new double[65];
            for (int j = 0; j < 64; j++) {
                // The sample is the unsigned value minus the 32768 midpoint, scaled by
                // 3.81/calibrationFactor. Raw 33768 with calibration 10000 gives 1000 × 3.81/10000
                // = 0.381.
                List1[j + 1] = (characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, j * 2) - 32768) * (3.81 / calibrationFactor);
                counterData++;
                // With NUM_SAMPLES 1024, counts 1–1024 go to X, 1025–2048 to Y and 2049–3072 to Z.
                // At 64 samples per notification, each axis takes 16 notifications.
                if (counterData < NUM_SAMPLES + 1) readBuffer.add(List1[j + 1]);
                if ((counterData > NUM_SAMPLES) && (counterData < NUM_SAMPLES * 2 + 1)) readBuffer2.add(List1[j + 1]);
                if ((counterData > NUM_SAMPLES * 2) && (counterData < NUM_SAMPLES * 3 + 1)) readBuffer3.add(List1[j + 1]);
            }


            // With 1024 samples, the 48th notification brings counterData to 3072. saveResults is
            // then posted to the main thread, since it writes TextViews and graphs.
            if (counterData >= NUM_SAMPLES*NUM_AXIS) {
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
     * The count and buffers are reset before notifications are enabled, so the first new sample
     * lands at index 0. The descriptor write's completion then triggers the data read in
     * onDescriptorWrite.
     */
    public void executeBLEmeasurement() {
        counterData = 0;
        readBuffer.clear();
        readBuffer2.clear();
        readBuffer3.clear();
        setCharacteristicNotification(mCharacteristic, true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is used once, in onCreateView, to set the title. onDetach clears it.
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
        void onFragmentInteraction(String Value);
    }

   /**
    * Filled by the calcOverallRMSfromRawData methods and passed to the fftCalc methods. The
    * imaginary arrays start as zeros because Java zero-fills new arrays.
    */
   double[] fftReX;
   double[] fftImX;
   double[] fftReY;
   double[] fftImY;
   double[] fftReZ;
   double[] fftImZ;

    /**
     * Returns sqrt(sum of squares / NUM_SAMPLES) of the X buffer; a sum of 4096 over 1024 samples
     * gives 2. It also puts the samples into fftReX, with fftImX zero. Each array is NUM_SAMPLES
     * long with values divided by NUM_SAMPLES / 1.4142, and the spectrum methods take them as
     * input.
     */
    public double calcOverallRMSfromRawDataX(){
        double overall = 0;
        double tempFFTval = 0;
        fftReX = new double[NUM_SAMPLES];
        fftImX = new double[NUM_SAMPLES];
        for (int i = 0; i < NUM_SAMPLES; i++) {
            overall+= readBuffer.get(i)*readBuffer.get(i);
            tempFFTval = readBuffer.get(i)/(NUM_SAMPLES/1.4142);
            fftReX[i] = tempFFTval;
        }
        return (Math.sqrt(overall/NUM_SAMPLES))  ;

    }

    /**
     * Same as the X version, using readBuffer2, and fills fftReY and fftImY. It must run before
     * any fftCalc method for Y.
     */
    public double calcOverallRMSfromRawDataY(){
        double overall = 0;
        double tempFFTval = 0;
        fftReY = new double[NUM_SAMPLES];
        fftImY = new double[NUM_SAMPLES];
        for (int i = 0; i < NUM_SAMPLES; i++) {
            overall+= readBuffer2.get(i)*readBuffer2.get(i);
            tempFFTval = readBuffer2.get(i)/(NUM_SAMPLES/1.4142);
            fftReY[i] = tempFFTval;
        }
        return (Math.sqrt(overall/NUM_SAMPLES)) ;

    }

    /**
     * Same as the X version, using readBuffer3. It also hides the measuring spinner and draws the
     * waveform, so it touches views and must run on the main thread.
     */
    public double calcOverallRMSfromRawDataZ(){
        double overall = 0;
        double tempFFTval = 0;

        fftReZ = new double[NUM_SAMPLES];
        fftImZ = new double[NUM_SAMPLES];

        for (int i = 0; i < NUM_SAMPLES; i++) {
            overall+= readBuffer3.get(i)*readBuffer3.get(i);
            tempFFTval = readBuffer3.get(i)/(NUM_SAMPLES/1.4142);
            fftReZ[i] = tempFFTval;
        }
        double overallRMS = (Math.sqrt(overall/NUM_SAMPLES)) ;
        progressBarMeasure.setVisibility(View.GONE);
        plotTWF();
        return overallRMS;
    }



    /**
     * Shared scratch array that each integrated method reallocates. It holds only the most recent
     * call's values.
     */
    double[] fftMag;
    /**
     * Transforms X and Y with an FFT of length X.length, stores each bin's squared magnitude
     * re²+im² in ArrayMeasFFTx, and returns 0.707 × the square root of their sum.
     */
    public double fftCalcRMSX(double[] X, double[] Y){
        ArrayMeasFFTx.clear();
        if (X.length != Y.length) return 0.0;
        FFT f = new FFT(X.length);
        // The loop reads X and Y after this call as the transform's real and imaginary parts, so
        // it depends on fft writing its result into the same arrays.
        f.fft(X,Y);
        double fftMagAcum= 0.0;
        double FFTrms;

        for (int i = 0; i < X.length; i++) {
            fftMagAcum += Math.pow(X[i], 2) + Math.pow(Y[i], 2);
            // A bin with re 0.3 and im 0.4 stores 0.25. add(i, …) appends because the list was
            // just cleared and i counts up from 0.
            ArrayMeasFFTx.add(i,Math.pow(X[i], 2) + Math.pow(Y[i], 2));
        }
        // Bins summing to 0.5 give sqrt 0.707, and × 0.707 about 0.5.
        FFTrms = (Math.sqrt(fftMagAcum))*0.707;
        return FFTrms;
    }


    /**
     * Same steps as fftCalcRMSX, writing ArrayMeasFFTy.
     */
    public double fftCalcRMSY(double[] X, double[] Y){
        ArrayMeasFFTy.clear();
        if (X.length != Y.length) return 0.0;
        FFT f = new FFT(X.length);
        f.fft(X,Y);
        double fftMagAcum= 0.0;
        double FFTrms;
        for (int i = 0; i < X.length; i++) {
            fftMagAcum += Math.pow(X[i], 2) + Math.pow(Y[i], 2);
            ArrayMeasFFTy.add(i,Math.pow(X[i], 2) + Math.pow(Y[i], 2));
        }
        FFTrms = (Math.sqrt(fftMagAcum))*0.707;
        return FFTrms;
    }
    /**
     * Same steps as fftCalcRMSX, writing ArrayMeasFFTz, then it draws the spectrum. It must run
     * after the X and Y versions, since plotFFT reads all three lists.
     */
    public double fftCalcRMSZ(double[] X, double[] Y){
        ArrayMeasFFTz.clear();
        if (X.length != Y.length) return 0.0;
        FFT f = new FFT(X.length);
        f.fft(X,Y);
        double fftMagAcum= 0.0;
        double FFTrms;
        for (int i = 0; i < X.length; i++) {
            fftMagAcum += Math.pow(X[i], 2) + Math.pow(Y[i], 2);
            ArrayMeasFFTz.add(i,Math.pow(X[i], 2) + Math.pow(Y[i], 2));
        }
        FFTrms = (Math.sqrt(fftMagAcum))*0.707;
        plotFFT();
        return FFTrms;
    }



    /**
     * From bin 2 upward, each bin magnitude is divided by its frequency i × Resolution and scaled.
     * The method returns the square root of the sum of squares of those values.
     */
    public double fftCalcIntegratedRMSX(double[] X, double[] Y){
        ArrayMeasFFTx.clear();
        if (X.length != Y.length) return 0.0;
        FFT f = new FFT(X.length);
        f.fft(X,Y);
        fftMag = new double[X.length];
        double fftMagAcum= 0.0;
        double FFTrms;

         // At 25600 samples per second and 1024 samples, each bin is 25 Hz wide.
         Resolution = (SAMPLE_RATE*1.0)/(NUM_SAMPLES);
        // Bins 0 and 1 are set to 0 and skipped, which avoids dividing by the zero frequency at i
        // = 0. List index i still matches bin i for plotFFT.
        ArrayMeasFFTx.add(0,0.0);
        ArrayMeasFFTx.add(1,0.0);

        for (int i = 2; i < X.length; i++) {
            // fftMag[i] = magnitude, Resolution*i = freq in Hz
            fftMag[i] = (Math.sqrt((Math.pow(X[i], 2) + Math.pow(Y[i], 2))))*43.43/((i*Resolution)*0.707);
            // At i = 4 with 25 Hz bins (100 Hz), a magnitude of 0.01 becomes 0.01 × 43.43 / (100 ×
            // 0.707) ≈ 0.00614.
            fftMagAcum += Math.pow(fftMag[i], 2) ;
            ArrayMeasFFTx.add(i,fftMag[i]);
        }
        FFTrms = Math.sqrt(fftMagAcum);

        return FFTrms;
    }

    /**
     * Same steps as fftCalcIntegratedRMSX, writing ArrayMeasFFTy.
     */
    public double fftCalcIntegratedRMSY(double[] X, double[] Y){
        ArrayMeasFFTy.clear();
        if (X.length != Y.length) return 0.0;
        FFT f = new FFT(X.length);
        f.fft(X,Y);
        fftMag = new double[X.length];
        double fftMagAcum= 0.0;
        double FFTrms;

        Resolution = (SAMPLE_RATE*1.0)/(NUM_SAMPLES);
        ArrayMeasFFTy.add(0,0.0);
        ArrayMeasFFTy.add(1,0.0);

        for (int i = 2; i < X.length; i++) {
            // fftMag[i] = magnitude, Resolution*i = freq in Hz
            fftMag[i] = (Math.sqrt((Math.pow(X[i], 2) + Math.pow(Y[i], 2))))*43.43/((i*Resolution)*0.707);
            fftMagAcum += Math.pow(fftMag[i], 2) ;
            ArrayMeasFFTy.add(i,fftMag[i]);
        }
        FFTrms = Math.sqrt(fftMagAcum);

        return FFTrms;
    }

    /**
     * Same steps as fftCalcIntegratedRMSX, writing ArrayMeasFFTz, then it draws the spectrum after
     * X and Y are filled.
     */
    public double fftCalcIntegratedRMSZ(double[] X, double[] Y){
        ArrayMeasFFTz.clear();
        if (X.length != Y.length) return 0.0;
        FFT f = new FFT(X.length);
        f.fft(X,Y);
        fftMag = new double[X.length];
        double fftMagAcum= 0.0;
        double FFTrms;

        Resolution = (SAMPLE_RATE*1.0)/(NUM_SAMPLES);
        ArrayMeasFFTz.add(0,0.0);
        ArrayMeasFFTz.add(1,0.0);

        for (int i = 2; i < X.length; i++) {
            // fftMag[i] = magnitude, Resolution*i = freq in Hz
            fftMag[i] = (Math.sqrt((Math.pow(X[i], 2) + Math.pow(Y[i], 2))))*43.43/((i*Resolution)*0.707);
            fftMagAcum += Math.pow(fftMag[i], 2) ;
            ArrayMeasFFTz.add(i,fftMag[i]);
        }
        FFTrms = Math.sqrt(fftMagAcum);
        plotFFT();

        return FFTrms;
    }


    /**
     * Same as fftCalcIntegratedRMSX apart from the extra 25.4 factor, the millimetres in an inch,
     * matching the mm/s label. The 100 Hz example above becomes about 0.156.
     */
    public double fftCalcIntegratedRMSmetricX(double[] X, double[] Y){
        ArrayMeasFFTx.clear();
        if (X.length != Y.length) return 0.0;
        FFT f = new FFT(X.length);
        f.fft(X,Y);
        fftMag = new double[X.length];
        double fftMagAcum= 0.0;
        double FFTrms;

        Resolution = (SAMPLE_RATE*1.0)/(NUM_SAMPLES);
        ArrayMeasFFTx.add(0,0.0);
        ArrayMeasFFTx.add(1,0.0);

        for (int i = 2; i < X.length; i++) {
            // fftMag[i] = magnitude, Resolution*i = freq in Hz
            fftMag[i] = (Math.sqrt((Math.pow(X[i], 2) + Math.pow(Y[i], 2))))*43.43*25.4/((i*Resolution)*0.707);
            fftMagAcum += Math.pow(fftMag[i], 2) ;
            ArrayMeasFFTx.add(i,fftMag[i]);
        }
        FFTrms = Math.sqrt(fftMagAcum);

        return FFTrms;
    }

    /**
     * Same steps as the metric X version, writing ArrayMeasFFTy.
     */
    public double fftCalcIntegratedRMSmetricY(double[] X, double[] Y){
        ArrayMeasFFTy.clear();
        if (X.length != Y.length) return 0.0;
        FFT f = new FFT(X.length);
        f.fft(X,Y);
        fftMag = new double[X.length];
        double fftMagAcum= 0.0;
        double FFTrms;

        Resolution = (SAMPLE_RATE*1.0)/(NUM_SAMPLES);
        ArrayMeasFFTy.add(0,0.0);
        ArrayMeasFFTy.add(1,0.0);

        for (int i = 2; i < X.length; i++) {
            // fftMag[i] = magnitude, Resolution*i = freq in Hz
            fftMag[i] = (Math.sqrt((Math.pow(X[i], 2) + Math.pow(Y[i], 2))))*43.43*25.4/((i*Resolution)*0.707);
            fftMagAcum += Math.pow(fftMag[i], 2) ;
            ArrayMeasFFTy.add(i,fftMag[i]);
        }
        FFTrms = Math.sqrt(fftMagAcum);

        return FFTrms;
    }

    /**
     * Same steps as the metric X version, writing ArrayMeasFFTz, then it draws the spectrum.
     */
    public double fftCalcIntegratedRMSmetricZ(double[] X, double[] Y){
        ArrayMeasFFTz.clear();
        if (X.length != Y.length) return 0.0;
        FFT f = new FFT(X.length);
        f.fft(X,Y);
        fftMag = new double[X.length];
        double fftMagAcum= 0.0;
        double FFTrms;

        Resolution = (SAMPLE_RATE*1.0)/(NUM_SAMPLES);
        ArrayMeasFFTz.add(0,0.0);
        ArrayMeasFFTz.add(1,0.0);

        for (int i = 2; i < X.length; i++) {
            // fftMag[i] = magnitude, Resolution*i = freq in Hz
            fftMag[i] = (Math.sqrt((Math.pow(X[i], 2) + Math.pow(Y[i], 2))))*43.43*25.4/((i*Resolution)*0.707);
            fftMagAcum += Math.pow(fftMag[i], 2) ;
            ArrayMeasFFTz.add(i,fftMag[i]);
        }
        FFTrms = Math.sqrt(fftMagAcum);
        plotFFT();

        return FFTrms;
    }


    /**
     * Runs on the main thread. Each buffer must hold at least NUM_SAMPLES entries. The steps go in
     * order: DC removal, then time-domain overall values (which fill the FFT input arrays), then
     * spectrum overall values (which consume them).
     */
    public void saveResults() throws JSONException, FileNotFoundException {


        // DC Correction
        double ch1OffsetX = 0;
        double ch1OffsetY = 0;
        double ch1OffsetZ = 0;
        // DC correction subtracts each axis mean. Samples 1.0, 1.2 and 0.8 average 1.0 and become
        // 0, 0.2 and -0.2.
        int len = NUM_SAMPLES;
        for (int i = 0; i < len ; i++) {
            ch1OffsetX += readBuffer.get(i);
            ch1OffsetY += readBuffer2.get(i);
            ch1OffsetZ += readBuffer3.get(i);

        }
        ch1OffsetX = ch1OffsetX/(len);
        ch1OffsetY = ch1OffsetY/(len);
        ch1OffsetZ = ch1OffsetZ/(len);

        for (int i = 0; i < NUM_SAMPLES; i++) {
            readBuffer.set(i,(readBuffer.get(i)-ch1OffsetX));
            readBuffer2.set(i,(readBuffer2.get(i)-ch1OffsetY));
            readBuffer3.set(i,(readBuffer3.get(i)-ch1OffsetZ));
        }

        // Selection of Time Domain units

        if (unitsPkRmsInt == 1){
            // The peak form multiplies rms by 1.4142, so 0.5 G rms shows as 0.7071 G(pk). These
            // calls also fill the fftRe and fftIm arrays, so this block must run before the
            // spectrum block.
            overallAccTextX.setText(String.format("Overall X: %.4f G(pk)", (calcOverallRMSfromRawDataX()*1.4142)));
            overallAccTextY.setText(String.format("Overall Y: %.4f G(pk)", (calcOverallRMSfromRawDataY()*1.4142)));
            overallAccTextZ.setText(String.format("Overall Z: %.4f G(pk)", (calcOverallRMSfromRawDataZ()*1.4142)));

        }
        else {
            overallAccTextX.setText(String.format("Overall X: %.4f G(rms)", (calcOverallRMSfromRawDataX())));
            overallAccTextY.setText(String.format("Overall Y: %.4f G(rms)", (calcOverallRMSfromRawDataY())));
            overallAccTextZ.setText(String.format("Overall Z: %.4f G(rms)", (calcOverallRMSfromRawDataZ())));

        }

        // Selection of Frequency Domain units
        // Acceleration
        if (SpectrumTypeStr.equals("Acceleration G's")) {// Overall at Frequency Domain
            // Acceleration spectrum, shown as rms or, with the 1.4142 factor, as peak. The Z call
            // draws the spectrum.
            if (unitsPkRmsInt == 1){
                overallVelTextX.setText(String.format("Overall X: %.4f G's(pk)", (fftCalcRMSX(fftReX, fftImX))*1.4142));
                overallVelTextY.setText(String.format("Overall Y: %.4f G's(pk)", (fftCalcRMSY(fftReY, fftImY))*1.4142));
                overallVelTextZ.setText(String.format("Overall Z: %.4f G's(pk)", (fftCalcRMSZ(fftReZ, fftImZ))*1.4142));

            }
            else {
                overallVelTextX.setText(String.format("Overall X: %.4f G's(rms)", (fftCalcRMSX(fftReX, fftImX))));
                overallVelTextY.setText(String.format("Overall Y: %.4f G's(rms)", (fftCalcRMSY(fftReY, fftImY))));
                overallVelTextZ.setText(String.format("Overall Z: %.4f G's(rms)", (fftCalcRMSZ(fftReZ, fftImZ))));
            }

        }
        else if (SpectrumTypeStr.equals("Velocity (ips)")) {// Overall at Frequency Domain (ips)
            // Velocity in ips, built from the frequency-divided spectrum, with the same rms or
            // peak choice.
            if (unitsPkRmsInt == 1){
                overallVelTextX.setText(String.format("Overall X: %.4f ips(pk)", (fftCalcIntegratedRMSX(fftReX, fftImX))*1.4142));
                overallVelTextY.setText(String.format("Overall Y: %.4f ips(pk)", (fftCalcIntegratedRMSY(fftReY, fftImY))*1.4142));
                overallVelTextZ.setText(String.format("Overall Z: %.4f ips(pk)", (fftCalcIntegratedRMSZ(fftReZ, fftImZ))*1.4142));
            }
            else {
                overallVelTextX.setText(String.format("Overall X: %.4f ips(rms)", (fftCalcIntegratedRMSX(fftReX, fftImX))));
                overallVelTextY.setText(String.format("Overall Y: %.4f ips(rms)", (fftCalcIntegratedRMSY(fftReY, fftImY))));
                overallVelTextZ.setText(String.format("Overall Z: %.4f ips(rms)", (fftCalcIntegratedRMSZ(fftReZ, fftImZ))));
            }

        }
        else if (SpectrumTypeStr.equals("Velocity (mm/s)")){
            // Velocity in mm/s, the ips figure times 25.4, with the same rms or peak choice.
            if (unitsPkRmsInt == 1){
                overallVelTextX.setText(String.format("Overall X: %.4f mm/s(pk)", (fftCalcIntegratedRMSmetricX(fftReX, fftImX))*1.4142));
                overallVelTextY.setText(String.format("Overall Y: %.4f mm/s(pk)", (fftCalcIntegratedRMSmetricY(fftReY, fftImY))*1.4142));
                overallVelTextZ.setText(String.format("Overall Z: %.4f mm/s(pk)", (fftCalcIntegratedRMSmetricZ(fftReZ, fftImZ))*1.4142));
            }
            else {
                overallVelTextX.setText(String.format("Overall X: %.4f mm/s(rms)", (fftCalcIntegratedRMSmetricX(fftReX, fftImX))));
                overallVelTextY.setText(String.format("Overall Y: %.4f mm/s(rms)", (fftCalcIntegratedRMSmetricY(fftReY, fftImY))));
                overallVelTextZ.setText(String.format("Overall Z: %.4f mm/s(rms)", (fftCalcIntegratedRMSmetricZ(fftReZ, fftImZ))));
            }

        }

    }


    /**
     * Maps requestedSamples to NUM_SAMPLES and a code that rises by one per doubling, from 1024→4
     * up to 32768→9. Unmatched values, including 0 before any selection, give 512 and code 3.
     */
    public int calcBins(){
        int NumSamplesReturn = 512;
        numSamplesEq = 3;
        if( requestedSamples ==1024 ) {
            NumSamplesReturn = 1024;
            numSamplesEq = 4;

        }
        if( requestedSamples ==2048 ) {
            NumSamplesReturn = 2048;
            numSamplesEq = 5;
        }
        if( requestedSamples ==4096 ) {
            NumSamplesReturn = 4096;
            numSamplesEq = 6;
        }
        if( requestedSamples ==8192 ) {
            NumSamplesReturn = 8192;
            numSamplesEq = 7;

        }
        if( requestedSamples ==16384 ) {
            NumSamplesReturn = 16384;
            numSamplesEq = 8;
        }
        if( requestedSamples ==32768 ) {
            NumSamplesReturn = 32768;
            numSamplesEq = 9;
        }


        NUM_SAMPLES = NumSamplesReturn;
        return NumSamplesReturn;
    }

    /**
     * Maps requestedSamplingRate to SAMPLE_RATE and a code: 25600→1, 12800→2, 5120→3, 2560→4,
     * 1280→5, 512→6. Unmatched values give 512 and code 6.
     */
    public int calcSampleRate(){
        int SampleRateReturn = 512;
        samplingRateEq = 6;
        if( requestedSamplingRate ==512 ) {
            SampleRateReturn = 512;
            samplingRateEq = 6;
        }
        if( requestedSamplingRate ==1280 ) {
            SampleRateReturn = 1280;
            samplingRateEq = 5;
        }
        if( requestedSamplingRate ==2560 ) {
            SampleRateReturn = 2560;
            samplingRateEq = 4;
        }
        if( requestedSamplingRate ==5120 ) {
            SampleRateReturn = 5120;
            samplingRateEq = 3;
        }
        if( requestedSamplingRate ==12800 ) {
            SampleRateReturn = 12800;
            samplingRateEq = 2;
        }
        if( requestedSamplingRate ==25600 ) {
            SampleRateReturn = 25600;
            samplingRateEq = 1;
        }

        SAMPLE_RATE = SampleRateReturn;
        return SampleRateReturn;
    }

    /**
     * The x-axis is time i/SAMPLE_RATE in seconds, so 1024 samples at 25600 span 0.04 s. The third
     * appendData argument caps each series at NUM_SAMPLES points.
     */
    public void plotTWF(){
        graph.removeAllSeries();
        LineGraphSeries<DataPoint> seriesX = new LineGraphSeries<>();
        LineGraphSeries<DataPoint> seriesY = new LineGraphSeries<>();
        LineGraphSeries<DataPoint> seriesZ = new LineGraphSeries<>();
        for (int i = 0; i < NUM_SAMPLES ; i++) {
            DataPoint valueX = new DataPoint(i/ (double)SAMPLE_RATE, readBuffer.get(i));
            DataPoint valueY = new DataPoint(i/ (double)SAMPLE_RATE, readBuffer2.get(i));
            DataPoint valueZ = new DataPoint(i/ (double)SAMPLE_RATE, readBuffer3.get(i));
            seriesX.appendData(valueX, true, NUM_SAMPLES);
            seriesY.appendData(valueY, true, NUM_SAMPLES);
            seriesZ.appendData(valueZ, true, NUM_SAMPLES);
        }
        seriesX.setColor(Color.BLUE);
        seriesY.setColor(Color.RED);
        seriesZ.setColor(Color.GREEN);
        seriesX.setThickness(1);
        seriesY.setThickness(1);
        seriesZ.setThickness(1);
        graph.getViewport().setXAxisBoundsManual(true);
        graph.getViewport().setMaxX(NUM_SAMPLES/ (double)SAMPLE_RATE);
        graph.getViewport().setScalable(true);
        graph.getViewport().setScalableY(true);
        graph.addSeries(seriesX);
        graph.addSeries(seriesY);
        graph.addSeries(seriesZ);
        graph.setTitle("TWF: Acceleration [G's] vs Time");
    }

    /**
     * Draws bins 0 to NUM_SAMPLES/2−1 of the three lists, so each list needs at least that many
     * entries.
     */
    public void plotFFT(){
        graphFFT.removeAllSeries();
        LineGraphSeries<DataPoint> seriesX = new LineGraphSeries<>();
        LineGraphSeries<DataPoint> seriesY = new LineGraphSeries<>();
        LineGraphSeries<DataPoint> seriesZ = new LineGraphSeries<>();
        // Bin 10 at 25 Hz resolution sits at 250 Hz, or 15000 CPM when the 60 scale is chosen.
        double freqScale = (unitsFreqInt == 1) ? 60.0 : 1.0;
        for (int i = 0; i < NUM_SAMPLES/2 ; i++) {
            DataPoint valueX = new DataPoint(i*(double)SAMPLE_RATE/NUM_SAMPLES*freqScale  , ArrayMeasFFTx.get(i));
            DataPoint valueY = new DataPoint(i*(double)SAMPLE_RATE/NUM_SAMPLES*freqScale  , ArrayMeasFFTy.get(i));
            DataPoint valueZ = new DataPoint(i*(double)SAMPLE_RATE/NUM_SAMPLES*freqScale  , ArrayMeasFFTz.get(i));
            seriesX.appendData(valueX, true, NUM_SAMPLES/2);
            seriesY.appendData(valueY, true, NUM_SAMPLES/2);
            seriesZ.appendData(valueZ, true, NUM_SAMPLES/2);
        }
        seriesX.setThickness(1);
        seriesY.setThickness(1);
        seriesZ.setThickness(1);

        seriesX.setColor(Color.BLUE);
        seriesY.setColor(Color.RED);
        seriesZ.setColor(Color.GREEN);

        // The upper x bound is SAMPLE_RATE/2.56, so 25600 gives 10000 Hz, or 600000 CPM.
        graphFFT.getViewport().setXAxisBoundsManual(true);

        if (unitsFreqInt == 1  ) // CPM
            graphFFT.getViewport().setMaxX( SAMPLE_RATE*60.0/ (2.56) ); // Limit to 0.4*SR;
        else //Hz
            graphFFT.getViewport().setMaxX(SAMPLE_RATE / (2.56) ); // Limit to 0.4*SR;

        graphFFT.getViewport().setScalable(true);
        graphFFT.getViewport().setScalableY(true);

        graphFFT.addSeries(seriesX);
        graphFFT.addSeries(seriesY);
        graphFFT.addSeries(seriesZ);

        // Spectrum Title, consider frequency Units
        if (SpectrumTypeStr.equals("Acceleration G's")) {
            if (unitsFreqInt == 1)
                graphFFT.setTitle("Spectrum: Acceleration [G's] vs Freq [CPM]");
            else
                graphFFT.setTitle("Spectrum: Acceleration [G's] vs Freq [Hz]");
        }
        else if (SpectrumTypeStr.equals("Velocity (ips)"))
            if (unitsFreqInt == 1)
                graphFFT.setTitle("Spectrum: Velocity [ips] vs Freq [CPM]");
            else
                graphFFT.setTitle("Spectrum: Velocity [ips] vs Freq [Hz]");

        else if (SpectrumTypeStr.equals("Velocity (mm/s)"))
            if (unitsFreqInt == 1)
                graphFFT.setTitle("Spectrum: Velocity [mm/s] vs Freq [CPM]");
            else
                graphFFT.setTitle("Spectrum: Velocity [mm/s] vs Freq [Hz]");

        // Unlocks the controls the card's click locked. It runs once per capture, through the Z
        // spectrum method.
        card_view1.setEnabled(true);
        spinnerNS.setEnabled(true);
        spinnerSR.setEnabled(true);
        spinnerFFTtype.setEnabled(true);

    }




    /**
     * Connects with autoConnect false, a direct attempt. A set mGatt blocks further attempts until
     * onPause or the disconnect runnable clears it.
     */
    public void connectToDevice(BluetoothDevice device) {
        if (mGatt == null) {
            mGatt = device.connectGatt(getActivity(), false, gattCallback);
            scanLeDevice(false);// will stop after first device detection
        }
    }

    /**
     * Returns early without an adapter or link. For the data characteristic it also writes the
     * notification descriptor, whose completion arrives in onDescriptorWrite.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                              boolean enabled) {

        if (mBluetoothAdapter == null || mGatt == null) {
            Log.d(TAG, "BLE not initialized = " + characteristic);
            return;
        }

        mGatt.setCharacteristicNotification(characteristic, true);

        // This is specific to data capture
        if (kVibeDataUUIDString.equals(characteristic.getUuid())) {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(kBluetoothGattDescriptor);
            Log.d(TAG, "BLE descriptor = " + descriptor);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Needs mBluetoothAdapter to be set. Enabling schedules the stop and then starts the scan.
     * Disabling cancels the pending stop and stops the scan at once, using the same callback
     * object so stopScan matches it.
     */
    private void scanLeDevice(final boolean enable) {

        final BluetoothLeScanner bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();

        if (enable) {
            scanHandler.postDelayed(new Runnable() {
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
            scanHandler.removeCallbacksAndMessages(null);
            bluetoothLeScanner.stopScan(mLeScanCallback);
        }
    }

    /**
     * Reads the ReadQueue entry at index, 0 for calibration and 1 for data. ReadQueue must already
     * be built by onServicesDiscovered.
     */
    public boolean readCharacteristicCall(int index) {
        mGatt.readCharacteristic(ReadQueue.get(index));
        return true;
    }

    /**
     * Returns false when the link, the system service or the shutdown characteristic is missing. A
     * true result makes onPause leave the disconnect to onCharacteristicWrite.
     */
    public boolean writeCharacteristicShutDown() {

        if (mGatt == null) {
            Log.e(TAG, "lost connection");
            return false;
        }
        BluetoothGattService Service = mGatt.getService(kSystemServicesUUIDSTring);
        if (Service == null) {
            Log.e(TAG, "service not found!");
            return false;
        }
        BluetoothGattCharacteristic charac = Service.getCharacteristic(kSysShutDownUUIDString);
        if (charac == null) {
            Log.e(TAG, "characteristic not found!");
            return false;
        }
        // The one-byte payload is 21.
        byte[] value = new byte[1];
        value[0] = (byte) (21 & 0xFF);
        charac.setValue(value);
        boolean success = mGatt.writeCharacteristic(charac);
        Log.e(TAG, "Wrote: " + charac);

        return success;
    }

    /**
     * Same shape as the shutdown write, aimed at the reset characteristic in the system service.
     * The accepted flag is logged and returned.
     */
    public boolean writeCharacteristicFactoryReset() {

        if (mGatt == null) {
            Log.e(TAG, "lost connection");
            return false;
        }
        BluetoothGattService Service = mGatt.getService(kSystemServicesUUIDSTring);
        if (Service == null) {
            Log.e(TAG, "service not found!");
            return false;
        }
        BluetoothGattCharacteristic charac = Service.getCharacteristic(kConfigResetUUIDString);
        if (charac == null) {
            Log.e(TAG, "characteristic not found!");
            return false;
        }
        byte[] value = new byte[1];
        value[0] = (byte) (21 & 0xFF);
        charac.setValue(value);
        boolean success = mGatt.writeCharacteristic(charac);
        Log.e(TAG, "Wrote Reset: " + success);

        return success;
    }


    /**
     * Sends NUM_AXIS, 3, as one byte and starts the capture chain. A false result means no write
     * was queued, so no chain follows.
     */
    public boolean writeCharacteristicVibrationAxis() {

        if (mGatt == null) {
            Log.e(TAG, "lost connection");
            return false;
        }
        BluetoothGattService Service = mGatt.getService(kVibrationServicesUUIDString);
        if (Service == null) {
            Log.e(TAG, "service not found!");

            return false;
        }
        BluetoothGattCharacteristic charac = Service.getCharacteristic(kVibeAxisUUIDString);
        if (charac == null) {
            Log.e(TAG, "characteristic axis not found!");
            return false;
        }
        byte[] value = new byte[1];
        value[0] = (byte) (NUM_AXIS & 0xFF);
        charac.setValue(value);
        boolean success = mGatt.writeCharacteristic(charac);
        Log.e(TAG, "Wrote Number Axis: " + success );

        return success;
    }

    /**
     * Sends samplingRateEq as one byte; a 25600 selection sends 1.
     */
    public boolean writeCharacteristicVibrationSRate() {

        if (mGatt == null) {
            Log.e(TAG, "lost connection");
            return false;
        }
        BluetoothGattService Service = mGatt.getService(kVibrationServicesUUIDString);
        if (Service == null) {
            Log.e(TAG, "service not found!");

            return false;
        }
        BluetoothGattCharacteristic charac = Service.getCharacteristic(kVibeSampRateUUIDString);
        if (charac == null) {
            Log.e(TAG, "characteristic not found!");
            return false;
        }
        byte[] value = new byte[1];
        value[0] = (byte) (samplingRateEq & 0xFF);
        charac.setValue(value);
        boolean success = mGatt.writeCharacteristic(charac);
        Log.e(TAG, "Wrote SamplingRate: " + success + "samplingRateEq: "+ samplingRateEq);

        return success;
    }

    /**
     * Sends numSamplesEq as one byte; a 4096 selection sends 6.
     */
    public boolean writeCharacteristicVibrationNSamples() {

        if (mGatt == null) {
            Log.e(TAG, "lost connection");
            return false;
        }
        BluetoothGattService Service = mGatt.getService(kVibrationServicesUUIDString);
        if (Service == null) {
            Log.e(TAG, "service not found!");

            return false;
        }
        BluetoothGattCharacteristic charac = Service.getCharacteristic(kVibeNSamplesUUIDString);
        if (charac == null) {
            Log.e(TAG, "characteristic not found!");
            return false;
        }
        byte[] value = new byte[1];
        value[0] = (byte) (numSamplesEq & 0xFF);
        charac.setValue(value);
        boolean success = mGatt.writeCharacteristic(charac);
        Log.e(TAG, "Wrote NumSamples: " + success + "numSamplesEq: "+ numSamplesEq);

        return success;
    }

    /**
     * Last write of the chain. Once this write succeeds, its own callback posts
     * executeBLEmeasurement.
     */
    public boolean writeCharacteristicVibrationFlash() {

        if (mGatt == null) {
            Log.e(TAG, "lost connection");
            return false;
        }
        // Unlike the vibration writes, this one uses the config service. A missing service or
        // characteristic returns false, and no measurement is started.
        BluetoothGattService Service = mGatt.getService(kConfigServicesUUIDString);
        if (Service == null) {
            Log.e(TAG, "service not found!");
            return false;
        }
        BluetoothGattCharacteristic charac = Service.getCharacteristic(kConfigReleaseUUIDString);
        if (charac == null) {
            Log.e(TAG, "characteristic not found!");
            return false;
        }
        byte[] value = new byte[1];
        value[0] = (byte) (21 & 0xFF);
        charac.setValue(value);
        boolean success = mGatt.writeCharacteristic(charac);

        Log.e(TAG, "Wrote Flash: " + success);

        return success;
    }

}
