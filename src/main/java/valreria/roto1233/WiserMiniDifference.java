/*
 * Finds a vibration sensor over Bluetooth LE, collects two three-axis spectra from it and plots
 * their bin-by-bin difference. onCreateView reads the saved unit settings and spinner choices and
 * starts a scan. The scan callback connects to the first device named WS or PC, and gattCallback
 * discovers the service, reads the info characteristic and then enables the card. The first two
 * card clicks each write a command; a successful write enables notifications, and
 * onCharacteristicChanged gathers samples until saveResults runs on the main thread to split axes,
 * compute overall values and fill the first or second set of spectrum lists. The third click plots
 * first minus second, and measureNumber decides which list set every step reads or writes.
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

public class WiserMiniDifference extends Fragment {
    /**
     * Bundle keys that newInstance writes and onCreate reads back into mParam1 and mParam2.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Characteristics to read, built in onServicesDiscovered; readCharacteristicCall indexes into
     * it, so it must exist before any read is queued.
     */
    private List<BluetoothGattCharacteristic> ReadQueue;
    /**
     * Info characteristic taken from the discovered service; executeBLEmeasurement enables
     * notifications on it before each measurement.
     */
    BluetoothGattCharacteristic mCharacteristic;
    BluetoothGattCharacteristic mCharacteristicCal;

    // Bluetooth Inititalizers
    private boolean mScanning;
    private Handler scanHandler;
    BluetoothAdapter mBluetoothAdapter;
    BluetoothDevice mDevice;
    BluetoothManager mBluetoothManager;

    private ArrayAdapter<String> adapterObs;

    /**
     * In milliseconds as given to postDelayed: 1,000,000 ms is about 16.7 minutes before an
     * unanswered scan stops itself.
     */
    private static final long SCAN_PERIOD = 1000000;
    private Handler mHandler;
    /**
     * Kept so scanLeDevice(false) can remove the pending stop from mHandler before it fires.
     */
    private Runnable mStopScanRunnable;

    ProgressBar progressBar;
    ProgressBar progressBarMeasure;

    /**
     * Looked up both in onServicesDiscovered and again in writeCharacteristicVibrationAxis before
     * each command.
     */
    public static final UUID kInfoServiceUUIDString = UUID.fromString("27741400-BBB9-4791-A240-8CE20A2B6D8D");
    public static final UUID kInfoCharacteristicUUIDString = UUID.fromString("27741401-BBB9-4791-A240-8CE20A2B6D8D");
    /**
     * 0x2902 is the standard Client Characteristic Configuration descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it makes the peripheral send notifications.
     */
    public static final UUID kBluetoothGattDescriptor = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"); // REQUIRED FOR BLUETOOTH NOTIFICATIONS

    TextView overallAccTextX, overallAccTextY, overallAccTextZ, overallVelTextX, overallVelTextY, overallVelTextZ;

    Spinner spinnerNS, spinnerSR, spinnerFFTtype, spinnerLive;

    String SpectrumTypeStr;

    /**
     * Spectrum lists per axis: the suffix 1 set holds the first measurement, suffix 2 the second,
     * and the unsuffixed set the difference built in plotSpectrumDifference.
     */
    ArrayList<Double> ArrayMeasFFTx = new ArrayList<Double>();
    ArrayList<Double> ArrayMeasFFTy = new ArrayList<Double>();
    ArrayList<Double> ArrayMeasFFTz = new ArrayList<Double>();
    ArrayList<Double> ArrayMeasFFTx1 = new ArrayList<Double>();
    ArrayList<Double> ArrayMeasFFTy1 = new ArrayList<Double>();
    ArrayList<Double> ArrayMeasFFTz1 = new ArrayList<Double>();
    ArrayList<Double> ArrayMeasFFTx2 = new ArrayList<Double>();
    ArrayList<Double> ArrayMeasFFTy2 = new ArrayList<Double>();
    ArrayList<Double> ArrayMeasFFTz2 = new ArrayList<Double>();

    /**
     * Spinner option lists; onCreateView replaces these with the fixed choices before binding the
     * adapters.
     */
    ArrayList<String> ArrayNumberSamples = new ArrayList<String>();
    ArrayList<String> ArraySamplingRate = new ArrayList<String>();
    ArrayList<String> ArrayFFTType = new ArrayList<String>();

    // Creating the objects for the arrayList
    ArrayList<Double> readBuffer = new ArrayList<Double>();
    /**
     * readBuffer holds the interleaved raw samples of one measurement; saveResults splits them
     * into readBuffer1 for X, readBuffer2 for Y and readBuffer3 for Z, in G's with the offset
     * removed.
     */
    ArrayList<Double> readBuffer1 = new ArrayList<Double>();
    ArrayList<Double> readBuffer2 = new ArrayList<Double>();
    ArrayList<Double> readBuffer3 = new ArrayList<Double>();

    /**
     * Starting values only: onCreateView overwrites NUM_SAMPLES and SAMPLE_RATE through calcBins
     * and calcSampleRate, and the spinners change them again.
     */
    int SAMPLE_RATE = 25600;
    int NUM_SAMPLES = 8192;
    int RANGE = 1280;
    int NUM_AXIS = 3;

    /**
     * Read from saved settings: unitsFreqInt 1 plots frequency in CPM instead of Hz, unitsPkRmsInt
     * 1 shows overall values as peak (RMS times 1.4142) instead of RMS.
     */
    int unitsFreqInt = 0;
    int unitsPkRmsInt = 0;

    // Creating the objects of the bluetooth code
    private BluetoothGatt mGatt;

    /**
     * Counts card clicks from 0 to 3: values 1 and 2 pick which list set the FFT methods and
     * plotFFT use, 3 triggers the difference, after which it returns to 0.
     */
    int measureNumber = 0;

    GraphView graph, graphFFT;
    /**
     * The fftRe and fftIm arrays are allocated and filled by the calcOverallRMSfromRawData
     * methods, then read back as the transform result by the fftCalc methods; fftMag holds the
     * last velocity magnitudes computed.
     */
    double[] fftReX, fftReY, fftReZ, fftImX, fftImY, fftImZ, fftMag;

    TextView btConnectLabel;
    CardView card_view1;

    /**
     * Number of samples decoded across all notifications of the current measurement, reset in
     * executeBLEmeasurement.
     */
    int counterData = 0;
    /**
     * volatile because notification callbacks and the posted saveResults run on different threads;
     * it lets only one saveResults post happen per measurement.
     */
    private volatile boolean resultsPosted = false;

    InputStream mInputStream;
    OutputStream mOutputStream;

    /**
     * Set by the spinner listeners; samplingRateEq is the rate code from 0 to 4 that
     * calcSampleRate picks and the command carries in byte 2.
     */
    int requestedSamples;
    int requestedSamplingRate;
    int samplingRateEq = 1;

    // Here are the variables just for the FFT transform
    double Resolution;
    /**
     * Host activity set in onAttach and cleared in onDetach; onCreateView reports this screen's
     * title through it.
     */
    private OnFragmentInteractionListener mListener;

    private boolean zoomOut = false;

    public WiserMiniDifference() {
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
        // Packs both strings into a Bundle under the two keys and attaches it, so onCreate can
        // read them once the fragment is created.
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, as when the public constructor is used directly, both params stay
        // null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    public boolean isBluetoothEnabled(){
        // Uses the default adapter, not the field, so this works before onCreateView has set
        // mBluetoothAdapter.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return mBluetoothAdapter.isEnabled();
    }

    /**
     * Scan results connect only to a device advertising the name WS or PC; connectToDevice ignores
     * later matches once mGatt is set.
     */
    private ScanCallback mLeScanCallback =

            new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);

                    System.out.println("getDevice.name: " + result.getDevice().getName());

                    result.getScanRecord().getServiceUuids();

                    // getName returns null for devices that advertise no name, so it is checked
                    // before equals.
                    if (result.getDevice().getName()!= null && (result.getDevice().getName().equals("WS") || result.getDevice().getName().equals("PC"))){

                        System.out.println("FOUND: " + result.getDevice().getName());
                        final BluetoothDevice device = result.getDevice();
                        connectToDevice(device);
                    }
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                    // Batched results are only logged; no connection is made from them.
                    for (ScanResult sr : results) {
                        Log.i("ScanResult - Results", sr.toString());
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                }
            };

    // CREATING THE BLUETOOTH CLASS OBJECT
    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // gattCallback methods run on a Binder thread, not the main thread, which is why every
        // view change below is posted to mHandler.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i("onConnectionStateChange", "Status: " + status);
            // Only the new state drives behaviour; the status code is just logged.
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    Log.i("gattCallback", "STATE_CONNECTED");
                    // Connection is only the first step; onServicesDiscovered continues the setup
                    // once discovery completes.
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
                            // A late disconnect from a link already closed in onPause, or one that
                            // was replaced, no longer matches mGatt, so it must not reset the
                            // screen or start a second scan.
                            if (mGatt != gatt) return;
                            mGatt = null;
                            // Restores the same waiting state onCreateView shows: loading spinner
                            // visible, card disabled until the info read succeeds again.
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

        /**
         * Helper method to read all the characteristics from a specific header
         * @param index index of the characteristic
         */
        public void readCharacteristicsFromIndex(int index){
            mGatt.readCharacteristic(ReadQueue.get(index));
            setCharacteristicNotification(mCharacteristic,true);
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            // On a failed discovery or a missing service setup stops here, leaving the card
            // disabled and the label at Scanning BLE.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }
            BluetoothGattService service = gatt.getService(kInfoServiceUUIDString);
            if (service == null) {
                return;
            } else {
                // ReadQueue is rebuilt on every discovery, so after a reconnect index 0 is the
                // newly found characteristic.
                mCharacteristic = service.getCharacteristic(kInfoCharacteristicUUIDString);

                // When getting more than 1 characteristic, use a Collection
                ReadQueue = new ArrayList<BluetoothGattCharacteristic>();
                ReadQueue.add(mCharacteristic);
                // Read the info characteristic
                readCharacteristicCall(0);

            }
        }

        /**
         * Method to read a descriptor from the device
         * @param descriptor the descriptor
         */
        public void getCharacteristicDescriptor(BluetoothGattDescriptor descriptor){
            // Queue Read
            if(mBluetoothAdapter == null || mGatt == null) {
                Log.w( "sens3933", "BluetoothAdapter not initialized");
                return;
            }
            mGatt.readDescriptor(descriptor);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            Log.e("sens3933", "****************************** onCharacteristicRead ******************************");
            // The value read is not used; completion of the read for the info UUID is what unlocks
            // the card and spinners, since it proves the link and service are usable.
            if (characteristic.getUuid().equals(kInfoCharacteristicUUIDString)){
                // This ensures that the UI is updated.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        btConnectLabel.setText(String.format("Collect 1st Spectrum"));
                        card_view1.setEnabled(true);
                        spinnerNS.setEnabled(true);
                        spinnerSR.setEnabled(true);
                        spinnerFFTtype.setEnabled(true);
                    }
                });
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            // Only a successful write of the info characteristic, meaning the command from
            // writeCharacteristicVibrationAxis reached the device, starts collection; other writes
            // and statuses are ignored.
            if (characteristic.getUuid().equals(kInfoCharacteristicUUIDString)) {
                if(status == BluetoothGatt.GATT_SUCCESS) {
                    Log.e("sens3933", "Wrote: " + status);
                    // Executing in write
                    executeBLEmeasurement();

                } }
        }

        // Reads the first four bytes of b as a little-endian int, for example {1, 0, 0, 0} gives
        // 1; a shorter array throws BufferUnderflowException.
        public int byteArrayToLeInt(byte[] b) {
            final ByteBuffer bb = ByteBuffer.wrap(b);
            bb.order(ByteOrder.LITTLE_ENDIAN); // PLUG IN LITTLE ENDIAN TO SORT IT
            return bb.getInt();
        }

        // Post an action to take data
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,final BluetoothGattCharacteristic characteristic)
        {
            double[] value = new double[300]; // Sized larger than any notification payload
            // Each notification carries 16-bit samples; the loop starts at j=2 and stops before
            // length/2-1, so for a 20-byte payload j runs 2 to 8, decoding 7 samples from bytes 4
            // to 17 and skipping bytes 0 to 3 and the last pair.
            final int arrayLenght = characteristic.getValue().length;

            // The high byte is a signed Java byte, so shifting it keeps the sample's sign, and
            // masking the low byte with 0xff stops its sign spreading, giving values from -32768
            // to 32767.
            for (int j=2; j<arrayLenght/2-1; j++){
                // Big-endian 16-bit sample
                value[j] = (double) ((characteristic.getValue()[j*2]<<8) | (characteristic.getValue()[j*2 + 1 ] & 0xff));
                int temp = characteristic.getValue()[0] <<8;
                counterData++;

                // Skip the first samples while the sensor stabilises
                if (counterData>6 && !resultsPosted) {
                    // counterData is incremented before the test, so the first six samples of each
                    // measurement are dropped; six is a multiple of three, so the Z, X, Y order
                    // that saveResults expects starts on a Z sample as long as the stream does.
                    readBuffer.add(value[j]);
                }
            }

            // 47900 counted samples leave up to 47894 stored, more than the 24576 (8192 times 3)
            // that saveResults reads at the largest sample count; setting resultsPosted first
            // stops later notifications from appending or posting again.
            if (counterData >= 47900 && !resultsPosted) {
                resultsPosted = true;
                // saveResults writes views and draws graphs, so it must run on the main thread
                // rather than this callback thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            saveResults();
                        } catch (JSONException |FileNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    };

    /**
     * Resets the per-measurement state: all four sample buffers, the counter and the posted flag.
     */
    public void executeBLEmeasurement(){
        counterData = 0;
        readBuffer.clear();
        readBuffer1.clear();
        readBuffer2.clear();
        readBuffer3.clear();
        resultsPosted = false;

        // State is cleared before notifications are enabled, so no sample of the new stream lands
        // in stale buffers or meets a flag still set from the last run.
        setCharacteristicNotification(mCharacteristic,true);
        // ReadQueue holds only the info characteristic, so a second entry is read only if present.
        if (ReadQueue.size() > 1) {
            readCharacteristicCall(1);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_wiserminidifference, container, false);

        // Created on the main thread here; scanLeDevice and every gattCallback post rely on it, so
        // it must exist before the first scan below.
        mHandler = new Handler();

        // mListener is set in onAttach, which runs before onCreateView, so the host normally
        // receives the title here.
        if (mListener != null) {
            mListener.onFragmentInteraction("Spectrum Difference");
        }


        SharedPreferences prefs = this.getActivity().getSharedPreferences("AppDefaults", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // Both settings default to 0, meaning Hz and RMS, when never saved.
        unitsFreqInt = prefs.getInt("unitsFrequency",0);
        unitsPkRmsInt = prefs.getInt("unitsPkRms",0);

        // Getting NUM_SAMPLES
        NUM_SAMPLES = calcBins();

        // Before any spinner selection both requested values are 0, so these give the defaults:
        // 1024 samples, 1600 Hz and rate code 4.
        SAMPLE_RATE = calcSampleRate();

        // Progress Bar Loading
        progressBar = (ProgressBar) view.findViewById(R.id.loading_spinner);
        progressBarMeasure = (ProgressBar) view.findViewById(R.id.measure_spinner);

        card_view1 = (CardView) view.findViewById(R.id.card_view1);

        // Getting the item view and changing the text
        btConnectLabel        = (TextView) view.findViewById(R.id.btLabel);
        btConnectLabel.setText(String.format("Scanning BLE"));

        graph   = (GraphView) view.findViewById(R.id.graph);
        graphFFT= (GraphView) view.findViewById(R.id.graphFFT);


        // With Bluetooth off only a toast is shown: mBluetoothAdapter stays null, so onResume will
        // not scan either until the screen is recreated.
        if( isBluetoothEnabled() ) {
            // Fetches the hardware for bluetooth
            final BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
            // scanLeDevice reads the scanner from this field, so it must be set before the scan
            // starts.
            mBluetoothAdapter = bluetoothManager.getAdapter();

            scanLeDevice(true);
        }
        else {
            Toast.makeText(getActivity(), "Turn Bluetooth ON in your device", Toast.LENGTH_LONG).show();
        }

        // The card stays disabled until onCharacteristicRead confirms the info characteristic can
        // be read.
        progressBar.setVisibility(View.VISIBLE);
        progressBarMeasure.setVisibility(View.GONE);

        card_view1.setEnabled(false);

        // Setting the readings from the Z-x-y axis
        overallAccTextX = (TextView) view.findViewById(R.id.textViewFFTX);
        overallAccTextY = (TextView) view.findViewById(R.id.textViewFFTY);
        overallAccTextZ = (TextView) view.findViewById(R.id.textViewFFTZ);

        overallVelTextX = (TextView) view.findViewById(R.id.textViewFFTX);
        overallVelTextY = (TextView) view.findViewById(R.id.textViewFFTY);
        overallVelTextZ = (TextView) view.findViewById(R.id.textViewFFTZ);

        spinnerNS = (Spinner) view.findViewById(R.id.spinnerNS);
        // Creating the ArrayAdapter instance having the number of samples list
        ArrayNumberSamples = new ArrayList<String>(Arrays.asList("1024", "2048", "4096", "8192"));

        // Each spinner gets a plain text adapter over its fixed list; the first entry is the
        // initial selection.
        ArrayAdapter adaperNS = new ArrayAdapter(this.getActivity().getBaseContext(), android.R.layout.simple_selectable_list_item , ArrayNumberSamples);
        adaperNS.setDropDownViewResource(android.R.layout.select_dialog_item);
        spinnerNS.setAdapter(adaperNS);

        spinnerNS.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String spinnerStr = spinnerNS.getSelectedItem().toString();

                // The strings come from the fixed list, so parseInt always sees a number, for
                // example "4096".
                requestedSamples = Integer.parseInt(spinnerStr);
                Log.d("sens3933", "requestedSamples = " + requestedSamples);

                // The return value is unused; calcBins itself sets NUM_SAMPLES, for example 4096
                // here.
                calcBins();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        spinnerSR = (Spinner) view.findViewById(R.id.spinnerSR);
        // Creating the ArrayAdapter instance having the sampling rate list
        ArraySamplingRate = new ArrayList<String>(Arrays.asList("25600","12800", "6400", "3200", "1600"));

        ArrayAdapter adapterSR = new ArrayAdapter(this.getActivity().getBaseContext(),android.R.layout.simple_selectable_list_item,ArraySamplingRate);
        adapterSR.setDropDownViewResource(android.R.layout.select_dialog_item);
        spinnerSR.setAdapter(adapterSR);

        spinnerSR.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String spinnerStr = spinnerSR.getSelectedItem().toString();

                requestedSamplingRate = Integer.parseInt(spinnerStr);
                Log.d("sens3933", "requestedSamplingRate = " + requestedSamplingRate);

                // For example "6400" sets SAMPLE_RATE to 6400 and samplingRateEq to 2, which the
                // next command sends.
                calcSampleRate();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        spinnerFFTtype = (Spinner) view.findViewById(R.id.spinnerFFTtype);
        // Creating the ArrayAdapter instance having the spectrum type list
        ArrayFFTType = new ArrayList<String>(Arrays.asList("Acc G's", "Vel (ips)", "Vel (mm/s)"));

        ArrayAdapter adapterFFTtype = new ArrayAdapter(this.getActivity().getBaseContext(),android.R.layout.simple_selectable_list_item,ArrayFFTType);
        adapterFFTtype.setDropDownViewResource(android.R.layout.select_dialog_item);
        spinnerFFTtype.setAdapter(adapterFFTtype);

        spinnerFFTtype.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The exact strings of ArrayFFTType are compared in saveResults and the plot
                // methods to pick acceleration, ips or mm/s calculation and title.
                SpectrumTypeStr = spinnerFFTtype.getSelectedItem().toString();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // Each click disables the card until the result is shown; plotFFT or
        // plotSpectrumDifference enables it again.
        card_view1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressBarMeasure.setVisibility(View.VISIBLE);
                card_view1.setEnabled(false);

                // Incremented before dispatch, so the first click makes it 1 and its data fills
                // the suffix 1 lists.
                measureNumber++;

                // First and second click collect a spectrum, the third plots the difference
                if (measureNumber==1 || measureNumber==2)
                writeCharacteristicVibrationAxis();

                // The third click makes no BLE request; it only subtracts the two stored spectra.
                if (measureNumber==3){
                    plotSpectrumDifference();
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Scanning starts again after a pause so the sensor is found and connected again.
        if (mBluetoothAdapter != null && mGatt == null && !mScanning && isBluetoothEnabled()) {
            // On first start onCreateView has already begun scanning, so mScanning is true and no
            // second scan starts; after onPause mGatt is null and mScanning false, so resuming
            // rescans.
            scanLeDevice(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Clearing mGatt lets connectToDevice accept a new device, and a disconnect callback for
        // this closed gatt then fails the mGatt != gatt check and does not rescan while paused.
        if (mGatt!=null){
            mGatt.disconnect();
            mGatt.close();
            mGatt = null;
        }
        // Stopping through scanLeDevice also removes the pending timed stop.
        if (mScanning) {
            scanLeDevice(false);
        }
    }

    public void connectToDevice(BluetoothDevice device) {
        // Only the first matching result connects; autoConnect false asks for a direct connection
        // rather than waiting for the device to appear.
        if (mGatt == null) {
            mGatt = device.connectGatt(getActivity(), false, gattCallback);
            // Scanning stops right after connectGatt is called, without waiting for the connection
            // to succeed; a later disconnect restarts it.
            scanLeDevice(false);// stop scanning once a device is connected
        }
    }

    /**
     * Enable notifications on the device characteristics.
     * @param characteristic - Characteristic to enable notification
     * @param enable not used, notifications are always enabled
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                              boolean enable) {
        // Setup may not have run yet, or the link may have closed in onPause, so both are checked
        // before any GATT call.
        if (mBluetoothAdapter == null || mGatt == null) {
            Log.d("sens3933","BLE not initialized = " + characteristic);
            return;
        }

        // This only turns on local delivery to onCharacteristicChanged; the peripheral sends
        // nothing until its configuration descriptor is written below.
        mGatt.setCharacteristicNotification(characteristic, true);

        if (kInfoCharacteristicUUIDString.equals(characteristic.getUuid())) {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(kBluetoothGattDescriptor);
            Log.d("sens3933", "BLE descriptor = " + descriptor);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mGatt.writeDescriptor(descriptor);
        }
    }

    private void scanLeDevice(final boolean enable) {
        // The scanner is fetched on every call, so mBluetoothAdapter must be non-null; every
        // caller shown checks or sets it first.
        final BluetoothLeScanner bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();

        if (enable) {
            // Stops scanning after a pre-defined scan period.
            mStopScanRunnable = new Runnable() {
                @Override
                public void run() {
                    mScanning = false;
                    bluetoothLeScanner.stopScan(mLeScanCallback);
                }
            };
            mHandler.postDelayed(mStopScanRunnable, SCAN_PERIOD);

            mScanning = true;
            bluetoothLeScanner.startScan(mLeScanCallback);
        } else {
            mHandler.removeCallbacks(mStopScanRunnable);
            mScanning = false;
            bluetoothLeScanner.stopScan(mLeScanCallback);
        }
    }

    /**
     * Helper method to read an specific characteristic from the available Queue
     * @param index index of the queue
     */
    public boolean readCharacteristicCall(int index) {
        // The read's outcome arrives in onCharacteristicRead; true is returned whatever
        // readCharacteristic reports.
        mGatt.readCharacteristic(ReadQueue.get(index));
        return true;
    }

    /**
     * Sends the 8-byte start command to the info characteristic; the write's completion in
     * onCharacteristicWrite begins collection, and false means no connection, service or
     * characteristic, or a rejected write.
     */
    public boolean writeCharacteristicVibrationAxis() {
        // Check if there is any gatt connection
        if (mGatt == null) {
            Log.e("sens3933", "lost connection");
            return false;
        }

        // Retrieve the service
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
        byte[] value = new byte[8];

        // Assing the values for the command on the Client
        value[0] = (byte) 0x05;
        value[1] = (byte) 0x08;
        // Byte 2 carries the rate code from calcSampleRate, for example 3 for 3200 Hz and 0 for
        // 25600 Hz; masking keeps its low eight bits.
        value[2] = (byte) (samplingRateEq & 0xFF); // Setting sampling rate value
        value[3] = (byte) 1;
        value[4] = (byte) 0;
        value[5] = (byte) 0;
        value[6] = (byte) 0;
        value[7] = (byte) 0;

        charac.setValue(value);
        // Returns true only if the write was queued; success is reported later to
        // onCharacteristicWrite.
        boolean status = mGatt.writeCharacteristic(charac);

        Log.e("sens3933", "Wrote value: " + value + ", bool: " + status);

        return status;
    }

    /**
     * Runs on the main thread once collection finishes; turns the raw interleaved samples into
     * per-axis G values, shows overall values and, through the FFT methods, fills this
     * measurement's spectrum lists and plots them.
     */
    public void saveResults() throws JSONException, FileNotFoundException {
        int i;

        // Per-axis sums over NUM_SAMPLES triples give each axis's mean, which is then subtracted
        // as its offset.
        double overallmagX = 0, overallmagY = 0 , overallmagZ = 0;

        // Samples are interleaved as Z, X, Y
        for (i = 0; i < NUM_SAMPLES*3; i = i + 3) {
            overallmagZ += readBuffer.get(i);
            overallmagX += readBuffer.get(i+1);
            overallmagY += readBuffer.get(i+2);
        }

        // For example a Z mean of 4000 counts turns a sample of 4100 into (4100 - 4000) / 4000.0 =
        // 0.025.
        double ch1OffsetX = 0, ch1OffsetY = 0 , ch1OffsetZ = 0;
        ch1OffsetX = overallmagX / NUM_SAMPLES;
        ch1OffsetY = overallmagY / NUM_SAMPLES;
        ch1OffsetZ = overallmagZ / NUM_SAMPLES;

        for (i = 0; i < NUM_SAMPLES*3; i = i + 3) {
            //Converting in G's and removing offset
            readBuffer3.add((readBuffer.get(i)-ch1OffsetZ)/4000.0);
        }
        // readBuffer1 to 3 were cleared in executeBLEmeasurement, so after these loops each holds
        // exactly NUM_SAMPLES values of this measurement.
        for (i = 1; i < NUM_SAMPLES*3; i = i + 3) {
            //Converting in G's and removing offset
            readBuffer1.add((readBuffer.get(i)-ch1OffsetX)/4000.0);
        }
        for (i = 2; i < NUM_SAMPLES*3; i = i + 3) {
            //Converting in G's and removing offset
            readBuffer2.add((readBuffer.get(i)-ch1OffsetY)/4000.0);
        }

        // Calculating overall number for RMS and plotting the FFT values
        overallAccTextX.setVisibility(View.VISIBLE);
        // These three calls must come before the FFT calls below: each allocates and fills the
        // fftRe and fftIm arrays that the fftCalc methods transform.
        overallAccTextY.setVisibility(View.VISIBLE);
        overallAccTextZ.setVisibility(View.VISIBLE);

        // 1.4142 is the square root of two, the peak to RMS ratio of a sine, so pk values are RMS
        // scaled by it.
        if (unitsPkRmsInt==1) {
            overallAccTextX.setText(String.format("Overall X: %.4f G(pk)", 1.4142 * calcOverallRMSfromRawDataX()));
            overallAccTextY.setText(String.format("Overall Y: %.4f G(pk)", 1.4142 * calcOverallRMSfromRawDataY()));
            overallAccTextZ.setText(String.format("Overall Z: %.4f G(pk)", 1.4142 * calcOverallRMSfromRawDataZ()));
        }
        else {
            overallAccTextX.setText(String.format("Overall X: %.4f G(rms)", calcOverallRMSfromRawDataX()));
            overallAccTextY.setText(String.format("Overall Y: %.4f G(rms)", calcOverallRMSfromRawDataY()));
            overallAccTextZ.setText(String.format("Overall Z: %.4f G(rms)", calcOverallRMSfromRawDataZ()));
        }

        // The selected spectrum type determines the calculation performed on the data sets
        if (SpectrumTypeStr.equals("Acc G's")) {
            // X and Y are computed before Z on purpose: each Z method ends by calling plotFFT,
            // which reads all three axes' lists for this measurement.
            if (unitsPkRmsInt==1) {
                overallVelTextX.setText(String.format("Overall X: %.4f G's(pk)", 1.4142 * fftCalcRMSX(fftReX, fftImX)));
                overallVelTextY.setText(String.format("Overall Y: %.4f G's(pk)", 1.4142 * fftCalcRMSY(fftReY, fftImY)));
                overallVelTextZ.setText(String.format("Overall Z: %.4f G's(pk)", 1.4142 * fftCalcRMSZ(fftReZ, fftImZ)));
            }
            else {
                overallVelTextX.setText(String.format("Overall X: %.4f G's(rms)", fftCalcRMSX(fftReX, fftImX)));
                overallVelTextY.setText(String.format("Overall Y: %.4f G's(rms)", fftCalcRMSY(fftReY, fftImY)));
                overallVelTextZ.setText(String.format("Overall Z: %.4f G's(rms)", fftCalcRMSZ(fftReZ, fftImZ)));
            }
        }
        else if (SpectrumTypeStr.equals("Vel (ips)")) {
            if (unitsPkRmsInt==1) {
                overallVelTextX.setText(String.format("Overall X: %.4f ips(pk)", 1.4142 * fftCalcIntegratedRMSX(fftReX, fftImX)));
                overallVelTextY.setText(String.format("Overall Y: %.4f ips(pk)", 1.4142 * fftCalcIntegratedRMSY(fftReY, fftImY)));
                overallVelTextZ.setText(String.format("Overall Z: %.4f ips(pk)", 1.4142 * fftCalcIntegratedRMSZ(fftReZ, fftImZ)));
            }
            else {
                overallVelTextX.setText(String.format("Overall X: %.4f ips(rms)", fftCalcIntegratedRMSX(fftReX, fftImX)));
                overallVelTextY.setText(String.format("Overall Y: %.4f ips(rms)", fftCalcIntegratedRMSY(fftReY, fftImY)));
                overallVelTextZ.setText(String.format("Overall Z: %.4f ips(rms)", fftCalcIntegratedRMSZ(fftReZ, fftImZ)));
            }
        }
        else if (SpectrumTypeStr.equals("Vel (mm/s)")){
            if (unitsPkRmsInt==1) {
                overallVelTextX.setText(String.format("Overall X: %.4f mm/s(pk)", 1.4142 * fftCalcIntegratedRMSmetricX(fftReX, fftImX)));
                overallVelTextY.setText(String.format("Overall Y: %.4f mm/s(pk)", 1.4142 * fftCalcIntegratedRMSmetricY(fftReY, fftImY)));
                overallVelTextZ.setText(String.format("Overall Z: %.4f mm/s(pk)", 1.4142 * fftCalcIntegratedRMSmetricZ(fftReZ, fftImZ)));
            }
            else {
                overallVelTextX.setText(String.format("Overall X: %.4f mm/s(rms)", fftCalcIntegratedRMSmetricX(fftReX, fftImX)));
                overallVelTextY.setText(String.format("Overall Y: %.4f mm/s(rms)", fftCalcIntegratedRMSmetricY(fftReY, fftImY)));
                overallVelTextZ.setText(String.format("Overall Z: %.4f mm/s(rms)", fftCalcIntegratedRMSmetricZ(fftReZ, fftImZ)));
            }
        }

        // The label tells the user what the next click will do.
        if (measureNumber==1)
            btConnectLabel.setText(String.format("Collect 2nd Spectrum"));

        if (measureNumber==2)
            btConnectLabel.setText(String.format("Click for Difference"));

    }

    /**
     * Computes the time-domain RMS of the X samples and, in the same pass, loads them into fresh
     * FFT arrays; new arrays each call keep an earlier in-place transform from leaking into this
     * one.
     */
    public double calcOverallRMSfromRawDataX(){
        int i;
        // A new double array is all zeros in Java, so the imaginary input is zero for real
        // samples.
        fftReX = new double[NUM_SAMPLES];
        fftImX = new double[NUM_SAMPLES];
        double overallsumRaw = 0;

        // Sum of squares for the RMS, and the samples as the FFT's real input
        for (i=0; i < NUM_SAMPLES/1; i++){
            overallsumRaw   = overallsumRaw + readBuffer1.get(i)*readBuffer1.get(i);

            // Each sample is scaled by 1.4142 / NUM_SAMPLES, so a bin holds the RMS of its sine.
            double tempFFTval = (readBuffer1.get(i)/(NUM_SAMPLES/1.4142));

            fftReX[i] = tempFFTval;
        }

        // Dividing by NUM_SAMPLES first gives the mean square: for example samples of +0.1 and
        // -0.1 alternating give an RMS of 0.1.
        double rms = Math.sqrt(overallsumRaw/NUM_SAMPLES);

        return rms ;
    }

    /**
     * Same as the X version, reading readBuffer2 and filling fftReY and fftImY.
     */
    public double calcOverallRMSfromRawDataY(){
        int i;
        fftReY = new double[NUM_SAMPLES];
        fftImY = new double[NUM_SAMPLES];
        double overallsumRaw = 0;

        // Sum of squares for the RMS, and the samples as the FFT's real input
        for (i=0; i < NUM_SAMPLES/1; i++){
            overallsumRaw   = overallsumRaw + readBuffer2.get(i)*readBuffer2.get(i);

            double tempFFTval = (readBuffer2.get(i)/(NUM_SAMPLES/1.4142));

            fftReY[i] = tempFFTval;
        }

        double rms = Math.sqrt(overallsumRaw/NUM_SAMPLES);

        return rms ;
    }

    /**
     * Same as the X version for Z and readBuffer3; it runs last of the three, so it also hides the
     * measurement spinner.
     */
    public double calcOverallRMSfromRawDataZ(){
        int i;

        fftReZ = new double[NUM_SAMPLES];
        fftImZ = new double[NUM_SAMPLES];
        double overallsumRaw = 0;

        // Sum of squares for the RMS, and the samples as the FFT's real input
        for (i=0; i < NUM_SAMPLES/1; i++){
            overallsumRaw   = overallsumRaw + readBuffer3.get(i)*readBuffer3.get(i);

            double tempFFTval = (readBuffer3.get(i)/(NUM_SAMPLES/1.4142));

            fftReZ[i] = tempFFTval;
        }

        double rms = Math.sqrt(overallsumRaw/NUM_SAMPLES);

        progressBarMeasure.setVisibility(View.GONE);

        return rms ;
    }

    /**
     * Acceleration spectrum for X: after fft.fft the method reads re and im back as the transform,
     * stores each bin's squared magnitude at its index in this measurement's list, and returns the
     * square root of their sum times 0.707.
     */
    public double fftCalcRMSX(double[] re, double[] im){
        int i;

        // Only the list of the current measurement is cleared and refilled, so the other
        // measurement's spectrum is kept for the difference.
        if (measureNumber==1)
            ArrayMeasFFTx1.clear();

        if (measureNumber==2)
            ArrayMeasFFTx2.clear();

        if (re.length != im.length) return 0;

        FFT fft = new FFT(re.length);
        fft.fft(re,im);
        double fftMagAcum=0;

        // ADDING A LOOP TO CALCULATE THE MAGNITUDE OF THE FFT
        for(i=0;i<re.length;i++) {
            // The list receives re.length entries, index i for bin i, which plotFFT and
            // plotSpectrumDifference read by index.
            fftMagAcum = fftMagAcum + Math.pow(re[i],2)+ Math.pow(im[i],2);

            if (measureNumber==1)
                ArrayMeasFFTx1.add(i,(Math.pow(re[i],2)+ Math.pow(im[i],2)));

            if (measureNumber==2)
                ArrayMeasFFTx2.add(i,(Math.pow(re[i],2)+ Math.pow(im[i],2)));
        }
        double FFTrms = Math.sqrt(fftMagAcum)*0.707;

        return FFTrms;
    }

    /**
     * Same as fftCalcRMSX for Y, using fftReY and fftImY and the Y lists.
     */
    public double fftCalcRMSY(double[] re, double[] im){
        int i;

        if (measureNumber==1)
            ArrayMeasFFTy1.clear();

        if (measureNumber==2)
            ArrayMeasFFTy2.clear();

        if (re.length != im.length) return 0;

        FFT fft = new FFT(re.length);
        fft.fft(re,im);
        double fftMagAcum=0;

        for(i=0;i<re.length;i++) {
            fftMagAcum = fftMagAcum + Math.pow(re[i],2)+ Math.pow(im[i],2);

            if (measureNumber==1)
                ArrayMeasFFTy1.add(i,(Math.pow(re[i],2)+ Math.pow(im[i],2)));

            if (measureNumber==2)
                ArrayMeasFFTy2.add(i,(Math.pow(re[i],2)+ Math.pow(im[i],2)));
        }
        double FFTrms = Math.sqrt(fftMagAcum)*0.707;

        return FFTrms;
    }

    /**
     * Same as fftCalcRMSX for Z; it ends by plotting, because saveResults calls it after X and Y
     * have been filled.
     */
    public double fftCalcRMSZ(double[] re, double[] im){
        int i;

        if (measureNumber==1)
            ArrayMeasFFTz1.clear();

        if (measureNumber==2)
            ArrayMeasFFTz2.clear();

        if (re.length != im.length) return 0;

        FFT fft = new FFT(re.length);
        fft.fft(re,im);
        double fftMagAcum=0;

        // ADDING A LOOP TO CALCULATE THE MAGNITUDE OF THE FFT
        for(i=0;i<re.length;i++) {
            fftMagAcum = fftMagAcum + Math.pow(re[i],2)+ Math.pow(im[i],2);

            if (measureNumber==1)
                ArrayMeasFFTz1.add(i,(Math.pow(re[i],2)+ Math.pow(im[i],2)));

            if (measureNumber==2)
                ArrayMeasFFTz2.add(i,(Math.pow(re[i],2)+ Math.pow(im[i],2)));
        }
        double FFTrms = Math.sqrt(fftMagAcum)*0.707;

        plotFFT();

        return FFTrms;
    }

    // Calculating the FFT velocity RMS
    public double fftCalcIntegratedRMSX(double[] re, double[] im){
        // Velocity spectrum in ips for X: each bin's magnitude is scaled by 43.43 and divided by
        // its frequency times 0.707, and the overall value is the square root of the summed
        // squares.
        int i;

        // Bins 0 and 1 are stored as 0.0 because the loop starts at 2: bin 0 has frequency 0,
        // which would divide by zero, so the list indices still match bin numbers.
        if (measureNumber==1) {
            ArrayMeasFFTx1.clear();
            ArrayMeasFFTx1.add(0,0.0);
            ArrayMeasFFTx1.add(1,0.0);
        }

        if (measureNumber==2) {
            ArrayMeasFFTx2.clear();
            ArrayMeasFFTx2.add(0,0.0);
            ArrayMeasFFTx2.add(1,0.0);
        }

        if (re.length != im.length) return 0;

        FFT fft = new FFT(re.length);
        fft.fft(re,im);
        fftMag = new double[re.length];
        double fftMagAcum=0;
        // Hz per bin: for example 25600 / 8192 = 3.125 Hz.
        Resolution = (1.0*SAMPLE_RATE)/(NUM_SAMPLES);

        // ADDING A LOOP TO CALCULATE THE MAGNITUDE OF THE FFT
        for(i=2;i<re.length;i++) {
            // WHERE YOU CALCULATE THE FFT MAGNITUDE
            fftMag[i] = Math.sqrt(Math.pow(re[i],2)+ Math.pow(im[i],2))*43.43/((double)((i*Resolution*0.707)));
            // For example at 3.125 Hz per bin, bin 32 is 100 Hz, so its magnitude times 43.43 is
            // divided by 32 * 3.125 * 0.707 = 70.7.
            fftMagAcum = fftMagAcum + Math.pow(fftMag[i],2);

            if (measureNumber==1)
                ArrayMeasFFTx1.add(i,fftMag[i]);
            if (measureNumber==2)
                ArrayMeasFFTx2.add(i,fftMag[i]);
        }
        double FFTrms = Math.sqrt(fftMagAcum);
        return FFTrms;
    }

    /**
     * Same as fftCalcIntegratedRMSX for Y; fftMag is overwritten with Y's values.
     */
    public double fftCalcIntegratedRMSY(double[] re, double[] im){
        int i;

        if (measureNumber==1) {
            ArrayMeasFFTy1.clear();
            ArrayMeasFFTy1.add(0,0.0);
            ArrayMeasFFTy1.add(1,0.0);
        }

        if (measureNumber==2) {
            ArrayMeasFFTy2.clear();
            ArrayMeasFFTy2.add(0,0.0);
            ArrayMeasFFTy2.add(1,0.0);
        }

        if (re.length != im.length) return 0;

        FFT fft = new FFT(re.length);
        fft.fft(re,im);
        fftMag = new double[re.length];
        double fftMagAcum=0;

        Resolution = (1.0*SAMPLE_RATE)/(NUM_SAMPLES);

        // ADDING A LOOP TO CALCULATE THE MAGNITUDE OF THE FFT
        for(i=2;i<re.length;i++) {
            // WHERE YOU CALCULATE THE FFT MAGNITUDE
            fftMag[i] = Math.sqrt(Math.pow(re[i],2)+ Math.pow(im[i],2))*43.43/((double)((i*Resolution*0.707)));
            fftMagAcum = fftMagAcum + Math.pow(fftMag[i],2);
            if (measureNumber==1)
                ArrayMeasFFTy1.add(i,fftMag[i]);
            if (measureNumber==2)
                ArrayMeasFFTy2.add(i,fftMag[i]);
        }
        double FFTrms = Math.sqrt(fftMagAcum);
        return FFTrms;
    }

    /**
     * Same as fftCalcIntegratedRMSX for Z.
     */
    public double fftCalcIntegratedRMSZ(double[] re, double[] im){
        int i;

        if (measureNumber==1) {
            ArrayMeasFFTz1.clear();
            ArrayMeasFFTz1.add(0,0.0);
            ArrayMeasFFTz1.add(1,0.0);
        }

        if (measureNumber==2) {
            ArrayMeasFFTz2.clear();
            ArrayMeasFFTz2.add(0,0.0);
            ArrayMeasFFTz2.add(1,0.0);
        }

        if (re.length != im.length) return 0;

        FFT fft = new FFT(re.length);
        fft.fft(re,im);
        fftMag = new double[re.length];
        double fftMagAcum=0;

        Resolution = (1.0*SAMPLE_RATE)/(NUM_SAMPLES);

        // ADDING A LOOP TO CALCULATE THE MAGNITUDE OF THE FFT
        for(i=2;i<re.length;i++) {
            // WHERE YOU CALCULATE THE FFT MAGNITUDE
            fftMag[i] = Math.sqrt(Math.pow(re[i],2)+ Math.pow(im[i],2))*43.43/((double)((i*Resolution*0.707)));
            fftMagAcum = fftMagAcum + Math.pow(fftMag[i],2);
            if (measureNumber==1)
                ArrayMeasFFTz1.add(i,fftMag[i]);
            if (measureNumber==2)
                ArrayMeasFFTz2.add(i,fftMag[i]);
        }
        double FFTrms = Math.sqrt(fftMagAcum);

        // Plotting comes after the Z list is filled, as the X and Y lists were filled by the
        // earlier calls.
        plotFFT();

        return FFTrms;
    }

    // Calculating the FFT velocity RMS in mm/s
    public double fftCalcIntegratedRMSmetricX(double[] re, double[] im){
        // Same as fftCalcIntegratedRMSX but in mm/s: the extra factor 25.4 is millimetres per
        // inch.
        int i;

        if (measureNumber==1) {
            ArrayMeasFFTx1.clear();
            ArrayMeasFFTx1.add(0,0.0);
            ArrayMeasFFTx1.add(1,0.0);
        }

        if (measureNumber==2) {
            ArrayMeasFFTx2.clear();
            ArrayMeasFFTx2.add(0,0.0);
            ArrayMeasFFTx2.add(1,0.0);
        }
        if (re.length != im.length) return 0;

        FFT fft = new FFT(re.length);
        fft.fft(re,im);
        fftMag = new double[re.length];
        double fftMagAcum=0;

        Resolution = (1.0*SAMPLE_RATE)/(NUM_SAMPLES);

        // ADDING A LOOP TO CALCULATE THE MAGNITUDE OF THE FFT
        for(i=2;i<re.length;i++) {
            // WHERE YOU CALCULATE THE FFT MAGNITUDE
            fftMag[i] = Math.sqrt(Math.pow(re[i],2)+ Math.pow(im[i],2))*43.43*25.4/((double)((i*Resolution*0.707)));
            fftMagAcum = fftMagAcum + Math.pow(fftMag[i],2);
            if (measureNumber==1)
                ArrayMeasFFTx1.add(i,fftMag[i]);
            if (measureNumber==2)
                ArrayMeasFFTx2.add(i,fftMag[i]);
        }

        double FFTrms = Math.sqrt(fftMagAcum);
        return FFTrms;
    }

    /**
     * Same as fftCalcIntegratedRMSmetricX for Y.
     */
    public double fftCalcIntegratedRMSmetricY(double[] re, double[] im){
        int i;

        if (measureNumber==1) {
            ArrayMeasFFTy1.clear();
            ArrayMeasFFTy1.add(0,0.0);
            ArrayMeasFFTy1.add(1,0.0);
        }

        if (measureNumber==2) {
            ArrayMeasFFTy2.clear();
            ArrayMeasFFTy2.add(0,0.0);
            ArrayMeasFFTy2.add(1,0.0);
        }

        if (re.length != im.length) return 0;

        FFT fft = new FFT(re.length);
        fft.fft(re,im);
        fftMag = new double[re.length];
        double fftMagAcum=0;
        Resolution = (1.0*SAMPLE_RATE)/(NUM_SAMPLES);

        // ADDING A LOOP TO CALCULATE THE MAGNITUDE OF THE FFT
        for(i=2;i<re.length;i++) {
            // WHERE YOU CALCULATE THE FFT MAGNITUDE
            fftMag[i] = Math.sqrt(Math.pow(re[i],2)+ Math.pow(im[i],2))*43.43*25.4/((double)((i*Resolution*0.707)));
            fftMagAcum = fftMagAcum + Math.pow(fftMag[i],2);
            if (measureNumber==1)
                ArrayMeasFFTy1.add(i,fftMag[i]);
            if (measureNumber==2)
                ArrayMeasFFTy2.add(i,fftMag[i]);
        }

        double FFTrms = Math.sqrt(fftMagAcum);
        return FFTrms;
    }

    /**
     * Same as fftCalcIntegratedRMSmetricX for Z, ending with the plot as the other Z methods do.
     */
    public double fftCalcIntegratedRMSmetricZ(double[] re, double[] im){
        int i;

        if (measureNumber==1) {
            ArrayMeasFFTz1.clear();
            ArrayMeasFFTz1.add(0,0.0);
            ArrayMeasFFTz1.add(1,0.0);
        }

        if (measureNumber==2) {
            ArrayMeasFFTz2.clear();
            ArrayMeasFFTz2.add(0,0.0);
            ArrayMeasFFTz2.add(1,0.0);
        }

        if (re.length != im.length) return 0;

        FFT fft = new FFT(re.length);
        fft.fft(re,im);
        fftMag = new double[re.length];
        double fftMagAcum=0;

        Resolution = (1.0*SAMPLE_RATE)/(NUM_SAMPLES);

        // ADDING A LOOP TO CALCULATE THE MAGNITUDE OF THE FFT
        for(i=2;i<re.length;i++) {
            // WHERE YOU CALCULATE THE FFT MAGNITUDE
            fftMag[i] = Math.sqrt(Math.pow(re[i],2)+ Math.pow(im[i],2))*43.43*25.4/((double)((i*Resolution*0.707)));
            fftMagAcum = fftMagAcum + Math.pow(fftMag[i],2);
            if (measureNumber==1)
                ArrayMeasFFTz1.add(i,fftMag[i]);
            if (measureNumber==2)
                ArrayMeasFFTz2.add(i,fftMag[i]);
        }

        double FFTrms = Math.sqrt(fftMagAcum);
        plotFFT();

        return FFTrms;
    }

    public int calcBins(){
        // Any value outside the listed choices, including the initial 0, falls back to 1024.
        int NumSamples = 1024;
        if (requestedSamples==2048 )
            NumSamples = 2048;
        if (requestedSamples==4096 )
            NumSamples = 4096;
        if (requestedSamples==8192 )
            NumSamples = 8192;

        // Sets the field as well as returning it, which is why the spinner listener can ignore the
        // result.
        NUM_SAMPLES = NumSamples;

        return NumSamples;
    }

    public int calcSampleRate(){
        // Starts from the slowest case, 1600 Hz with code 4; each match below replaces both, for
        // example 25600 gives code 0.
        int actualSampleRate = 1600;
        samplingRateEq = 4;
        if (requestedSamplingRate==3200 ) {
            actualSampleRate = 3200;
            samplingRateEq = 3;}
        if (requestedSamplingRate==6400 ) {
            actualSampleRate = 6400;
            samplingRateEq = 2;}
        if (requestedSamplingRate==12800) {
            actualSampleRate = 12800;
            samplingRateEq = 1;}
        if (requestedSamplingRate==25600) {
            actualSampleRate = 25600;
            samplingRateEq = 0;}

        // Also stored in the field, since the FFT methods and plots read SAMPLE_RATE directly.
        SAMPLE_RATE = actualSampleRate;
        return actualSampleRate;
    }

    /**
     * Draws the three axis spectra of the current measurement, chosen by measureNumber, then sets
     * title and axis limits and locks the sample settings.
     */
    public void plotFFT(){
        graphFFT.removeAllSeries();

        LineGraphSeries<DataPoint> seriesX = new LineGraphSeries<DataPoint>();
        LineGraphSeries<DataPoint> seriesY = new LineGraphSeries<DataPoint>();
        LineGraphSeries<DataPoint> seriesZ = new LineGraphSeries<DataPoint>();

        // The loop below stops at NUM_SAMPLES/2.56, a double bound: 3200 points at 8192, 400 at
        // 1024. That is within the NUM_SAMPLES entries each list holds. freqConv of 60 turns Hz
        // into CPM.
        double freqConv = 1.0;
        // For example at 25600 Hz and 8192 samples, point 100 sits at 312.5 Hz, or 18750 CPM when
        // freqConv is 60.
        if (unitsFreqInt==1)
            freqConv = 60;

        // Build the spectrum points of the current measurement
        for (int j = 0; j< (NUM_SAMPLES/2.56); j++){
            DataPoint fftPointX;
            DataPoint fftPointY;
            DataPoint fftPointZ;

            if (measureNumber==1){
                fftPointX = new DataPoint(j*freqConv*(SAMPLE_RATE)/(NUM_SAMPLES), ((Double)ArrayMeasFFTx1.get(j)).doubleValue());
                fftPointY = new DataPoint(j*freqConv*(SAMPLE_RATE)/(NUM_SAMPLES), ((Double)ArrayMeasFFTy1.get(j)).doubleValue());;
                fftPointZ = new DataPoint(j*freqConv*(SAMPLE_RATE)/(NUM_SAMPLES), ((Double)ArrayMeasFFTz1.get(j)).doubleValue());;
                // The point limit of NUM_SAMPLES/2 is above the number plotted (4096 against 3200
                // at 8192), so no point is dropped.
                seriesX.appendData(fftPointX, true, (NUM_SAMPLES/2));
                seriesY.appendData(fftPointY, true, (NUM_SAMPLES/2));
                seriesZ.appendData(fftPointZ, true, (NUM_SAMPLES/2));
            }

            if (measureNumber==2){
                fftPointX = new DataPoint(j*freqConv*(SAMPLE_RATE)/(NUM_SAMPLES), ((Double)ArrayMeasFFTx2.get(j)).doubleValue());
                fftPointY = new DataPoint(j*freqConv*(SAMPLE_RATE)/(NUM_SAMPLES), ((Double)ArrayMeasFFTy2.get(j)).doubleValue());
                fftPointZ = new DataPoint(j*freqConv*(SAMPLE_RATE)/(NUM_SAMPLES), ((Double)ArrayMeasFFTz2.get(j)).doubleValue());
                seriesX.appendData(fftPointX, true, (NUM_SAMPLES/2));
                seriesY.appendData(fftPointY, true, (NUM_SAMPLES/2));
                seriesZ.appendData(fftPointZ, true, (NUM_SAMPLES/2));
            }
        }

        seriesX.setThickness(1);
        seriesY.setThickness(1);
        seriesZ.setThickness(1);
        seriesX.setColor(Color.BLUE);
        seriesY.setColor(Color.RED);
        seriesZ.setColor(Color.GREEN);

        graphFFT.getViewport().setXAxisBoundsManual(true);

        // The axis ends at SAMPLE_RATE/2.56, for example 10000 Hz at 25600, matching the last
        // plotted point.
        if (unitsFreqInt==1)
            graphFFT.getViewport().setMaxX(SAMPLE_RATE*60/2.56);
        else
            graphFFT.getViewport().setMaxX(SAMPLE_RATE/2.56);

        // Scaling is enabled so the user can zoom the spectrum on both axes.
        graphFFT.getViewport().setScalable(true);
        graphFFT.getViewport().setScalableY(true);

        graphFFT.addSeries(seriesX);
        graphFFT.addSeries(seriesY);
        graphFFT.addSeries(seriesZ);

        // The title follows the same spectrum type string that picked the calculation in
        // saveResults.
        if (SpectrumTypeStr.equals("Acc G's")) {
            if (unitsFreqInt==1)
                graphFFT.setTitle("Spectrum: Acceleration [G's] vs Freq [CPM]");
            else
                graphFFT.setTitle("Spectrum: Acceleration [G's] vs Freq [Hz]");
        }
        else if (SpectrumTypeStr.equals("Vel (ips)")) {
            if (unitsFreqInt==1)
                graphFFT.setTitle("Spectrum: Velocity [ips] vs Freq [CPM]");
            else
                graphFFT.setTitle("Spectrum: Velocity [ips] vs Freq [Hz]");
        }
        else if (SpectrumTypeStr.equals("Vel (mm/s)")){
            if (unitsFreqInt==1)
                graphFFT.setTitle("Spectrum: Velocity [mm/s] vs Freq [CPM]");
            else
                graphFFT.setTitle("Spectrum: Velocity [mm/s] vs Freq [Hz]");
        }

        // The card is re-enabled for the next click; sample count and rate are locked because the
        // difference subtracts bin by bin, which needs both spectra at the same count and rate.
        card_view1.setEnabled(true);
        // The sample count and rate stay fixed until the difference is plotted.
        spinnerNS.setEnabled(false);
        spinnerSR.setEnabled(false);
        spinnerFFTtype.setEnabled(true);
    }

    public void plotSpectrumDifference(){

        // The overall texts refer to one measurement, so they are hidden while the difference is
        // shown.
        overallAccTextX.setVisibility(View.GONE);
        overallAccTextY.setVisibility(View.GONE);
        overallAccTextZ.setVisibility(View.GONE);

        // Entry k is first minus second, so a positive value means the first spectrum was higher
        // in that bin; for example at 1024 samples this computes 512 entries and the loop below
        // plots the first 400.
        for (int k = 0; k< (NUM_SAMPLES/2) ; k++) {
            ArrayMeasFFTx.add(k,ArrayMeasFFTx1.get(k)-ArrayMeasFFTx2.get(k));
            ArrayMeasFFTy.add(k,ArrayMeasFFTy1.get(k)-ArrayMeasFFTy2.get(k));
            ArrayMeasFFTz.add(k,ArrayMeasFFTz1.get(k)-ArrayMeasFFTz2.get(k));
        }

        // Same plotting steps as plotFFT, but over the difference lists and with a Spectrum Diff.
        // title.
        graphFFT.removeAllSeries();

        LineGraphSeries<DataPoint> seriesX = new LineGraphSeries<DataPoint>();
        LineGraphSeries<DataPoint> seriesY = new LineGraphSeries<DataPoint>();
        LineGraphSeries<DataPoint> seriesZ = new LineGraphSeries<DataPoint>();

        double freqConv = 1.0;
        if (unitsFreqInt==1)
            freqConv = 60;

        // Build the difference spectrum points
        for (int j = 0; j< (NUM_SAMPLES/2.56); j++){
            DataPoint fftPointX;
            DataPoint fftPointY;
            DataPoint fftPointZ;

            fftPointX = new DataPoint(j*freqConv*(SAMPLE_RATE)/(NUM_SAMPLES), ((Double)ArrayMeasFFTx.get(j)).doubleValue());
            fftPointY = new DataPoint(j*freqConv*(SAMPLE_RATE)/(NUM_SAMPLES), ((Double)ArrayMeasFFTy.get(j)).doubleValue());;
            fftPointZ = new DataPoint(j*freqConv*(SAMPLE_RATE)/(NUM_SAMPLES), ((Double)ArrayMeasFFTz.get(j)).doubleValue());;

            seriesX.appendData(fftPointX, true, (NUM_SAMPLES/2));
            seriesY.appendData(fftPointY, true, (NUM_SAMPLES/2));
            seriesZ.appendData(fftPointZ, true, (NUM_SAMPLES/2));
        }

        seriesX.setThickness(1);
        seriesY.setThickness(1);
        seriesZ.setThickness(1);

        seriesX.setColor(Color.BLUE);
        seriesY.setColor(Color.RED);
        seriesZ.setColor(Color.GREEN);

        graphFFT.getViewport().setXAxisBoundsManual(true);

        if (unitsFreqInt==1)
            graphFFT.getViewport().setMaxX(SAMPLE_RATE*60/2.56);
        else
            graphFFT.getViewport().setMaxX(SAMPLE_RATE/2.56);

        graphFFT.getViewport().setScalable(true);
        graphFFT.getViewport().setScalableY(true);

        graphFFT.addSeries(seriesX);
        graphFFT.addSeries(seriesY);
        graphFFT.addSeries(seriesZ);

        if (SpectrumTypeStr.equals("Acc G's")) {
            if (unitsFreqInt==1)
                graphFFT.setTitle("Spectrum Diff.: Acceleration [G's] vs Freq [CPM]");
            else
                graphFFT.setTitle("Spectrum Diff.: Acceleration [G's] vs Freq [Hz]");
        }
        else if (SpectrumTypeStr.equals("Vel (ips)")) {
            if (unitsFreqInt==1)
                graphFFT.setTitle("Spectrum Diff.: Velocity [ips] vs Freq [CPM]");
            else
                graphFFT.setTitle("Spectrum Diff.: Velocity [ips] vs Freq [Hz]");
        }
        else if (SpectrumTypeStr.equals("Vel (mm/s)")){
            if (unitsFreqInt==1)
                graphFFT.setTitle("Spectrum Diff.: Velocity [mm/s] vs Freq [CPM]");
            else
                graphFFT.setTitle("Spectrum Diff.: Velocity [mm/s] vs Freq [Hz]");
        }

        // Unlocking the spinners allows a new sample count or rate for the next pair, since both
        // new spectra will use it.
        card_view1.setEnabled(true);
        spinnerNS.setEnabled(true);
        spinnerSR.setEnabled(true);
        spinnerFFTtype.setEnabled(true);

        progressBarMeasure.setVisibility(View.GONE);
        btConnectLabel.setText(String.format("Collect 1st Spectrum"));

        // Resetting to 0 makes the next click the first measurement of a new pair, refilling the
        // suffix 1 lists.
        measureNumber = 0;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; any other context fails here before the
        // view is created.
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
        // Cleared so no callback reaches a detached activity; onCreateView checks for null.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the screen title, here "Spectrum Difference", when the view is created.
         */
        void onFragmentInteraction(String title);
    }
}
