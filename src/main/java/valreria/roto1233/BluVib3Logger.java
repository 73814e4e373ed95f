/*
 * Connects to a BLE vibration sensor, configures a three-axis capture, collects the streamed
 * samples and shows each axis's overall acceleration, repeating captures while logging is on.
 * Scanning starts when the view is created, and the first device advertising
 * kInfoServiceUUIDString is connected. Its services are then discovered and its calibration factor
 * is read, which enables the measurement card. A card click starts a chain of one-byte
 * configuration writes, each issued from the previous write's completion callback, and the last
 * one leads to a notification subscription on the data characteristic. Notifications fill
 * readBuffer, readBuffer2 and readBuffer3 in turn until NUM_SAMPLES*NUM_AXIS samples arrive;
 * saveResults then removes each axis's mean, updates the text views and log, and restarts the
 * chain while logging stays true. GATT callbacks hand view work to mHandler, and mGatt is the
 * shared connection that each write helper checks and that onPause and a disconnect clear.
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
import android.text.Layout;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;


/**
 * A simple {@link Fragment} subclass that logs three-axis vibration data from a BLE sensor.
 * Activities that contain this fragment must implement the
 * {@link BluVib3Logger.OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class BluVib3Logger extends Fragment {

    /**
     * Bundle keys that newInstance writes and onCreate reads back into mParam1 and mParam2.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    static Uri capturedImageUri = null;

    BluetoothDevice mDevice;
    /**
     * Set only in onCreateView when Bluetooth is on; scanLeDevice dereferences it, so onResume and
     * the notification and descriptor helpers check it for null first.
     */
    BluetoothAdapter mBluetoothAdapter;
    BluetoothManager mBluetoothManager;

    /**
     * Delay in milliseconds before the posted stop runnable ends a scan: 1,000,000 ms is 1,000
     * seconds, a little under 17 minutes.
     */
    private static final long SCAN_PERIOD = 1000000;

    /**
     * The scan callback connects to a device only when its advertisement lists this service UUID.
     */
    public final static UUID kInfoServiceUUIDString = UUID.fromString("1C930001-D459-11E7-9296-B8E856369374");
    /**
     * The data and calibration characteristics, and the axis, sample-count and sampling-rate
     * settings, are all looked up under this service.
     */
    public final static UUID kVibrationServicesUUIDString = UUID.fromString("1C930002-D459-11E7-9296-B8E856369374");
    /**
     * Holds kConfigReleaseUUIDString, the target of the last write in the configuration chain.
     */
    public final static UUID kConfigServicesUUIDString = UUID.fromString("1C930003-D459-11E7-9296-B8E856369374");
    /**
     * Holds the shutdown and reset characteristics written by writeCharacteristicShutDown and
     * writeCharacteristicFactoryReset.
     */
    public final static UUID kSystemServicesUUIDSTring = UUID.fromString("1C930004-D459-11E7-9296-B8E856369374");
    public final static UUID kSysShutDownUUIDString = UUID.fromString("1C930040-D459-11E7-9296-B8E856369374");
    /**
     * Characteristic whose notifications carry the sample stream; it is entry 1 of ReadQueue.
     */
    public final static UUID kVibeDataUUIDString = UUID.fromString("1C930020-D459-11E7-9296-B8E856369374");

    /**
     * The sampling-rate, sample-count and axis characteristics each take a single byte from the
     * matching write helper, while the calibration characteristic is read once after service
     * discovery.
     */
    public final static UUID kVibeSampRateUUIDString = UUID.fromString("1C930023-D459-11E7-9296-B8E856369374");
    public final static UUID kVibeNSamplesUUIDString = UUID.fromString("1C930024-D459-11E7-9296-B8E856369374");
    public final static UUID kVibeCalFactor2UUIDString = UUID.fromString("1C930029-D459-11E7-9296-B8E856369374");
    public final static UUID kVibeAxisUUIDString = UUID.fromString("1C93002B-D459-11E7-9296-B8E856369374");
    /**
     * A successful write to this characteristic is what triggers executeBLEmeasurement.
     */
    public final static UUID kConfigReleaseUUIDString = UUID.fromString("1C930030-D459-11E7-9296-B8E856369374");
    public final static UUID kConfigResetUUIDString = UUID.fromString("1C930041-D459-11E7-9296-B8E856369374");
    /**
     * Standard Client Characteristic Configuration descriptor UUID, written with
     * ENABLE_NOTIFICATION_VALUE to turn on notifications for the data characteristic.
     */
    public final static UUID kBluetoothGattDescriptor = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Both are set in onServicesDiscovered; executeBLEmeasurement passes mCharacteristic to
     * setCharacteristicNotification, so a capture needs discovery to have completed.
     */
    BluetoothGattCharacteristic mCharacteristic;
    BluetoothGattCharacteristic mCharacteristicCal;


    // FFT variables
    double Resolution;
    /**
     * Per-bin spectra rebuilt by the fft methods; the RMS, integrated and metric variants for one
     * axis share one list, so whichever ran last decides its contents.
     */
    ArrayList<Double>  ArrayMeasFFTx = new ArrayList<>();
    ArrayList<Double>  ArrayMeasFFTy = new ArrayList<>();
    ArrayList<Double>  ArrayMeasFFTz = new ArrayList<>();
    ArrayList<String> ArrayFFTType= new ArrayList<>();
    ArrayList<String> ArrayPksRms = new ArrayList<>();

    /**
     * Reallocated by each integrated variant, so it holds the spectrum of the most recent such
     * call, whichever axis that was.
     */
    double[] fftMag;

    /**
     * Time-domain inputs scaled by the calcOverallRMSfromRawData methods; each call allocates
     * fresh arrays of NUM_SAMPLES entries with the imaginary parts left at zero.
     */
    double[] fftReX;
    double[] fftImX;
    double[] fftReY;
    double[] fftImY;
    double[] fftReZ;
    double[] fftImZ;


    // Cards, Buttons, Images
    CardView card_view1;
    ProgressBar progressBar;
    ProgressBar progressBarMeasure;
    TextView btConnectLabel;
    ImageView thermalImgCollected;

    //TextViews
    TextView tv1;

    // Filed Items
    TextView overallAccTextX;
    TextView overallAccTextY;
    TextView overallAccTextZ;
    MultiSpinner spinnerObs;
    private ArrayAdapter<String> adapterObs;
    Spinner spinnerFFTtype;
    Spinner spinnerPksRms;

    // BLE variables
    InputStream mInputStream;
    OutputStream mOutputStream;

    private BluetoothGatt mGatt;
    /**
     * True between scanLeDevice(true) and the next stop; onResume and onPause read it so they
     * neither start a second scan nor stop a scan that is not running.
     */
    private boolean mScanning;
    /**
     * Set by the first card click; a disconnect also clears it, and saveResults restarts the
     * configuration chain only while it is true.
     */
    private boolean logging;
    /**
     * Created in onCreateView, so it posts to the main thread; GATT callbacks use it for every
     * view update and for saveResults.
     */
    private Handler mHandler;
    private Handler scanHandler;

    /**
     * Built in onServicesDiscovered and indexed by readCharacteristicCall, so it is null until
     * discovery succeeds.
     */
    private List<BluetoothGattCharacteristic> ReadQueue;

    /**
     * X, Y and Z samples of the current capture in arrival order; executeBLEmeasurement clears
     * them, onCharacteristicChanged fills them, and saveResults expects NUM_SAMPLES entries in
     * each.
     */
    ArrayList<Double> readBuffer = new ArrayList<>();
    ArrayList<Double> readBuffer2 = new ArrayList<>();
    ArrayList<Double> readBuffer3 = new ArrayList<>();

    /**
     * Defaults that calcSampleRate and calcBins overwrite; the integrated spectra take their bin
     * width from these two values.
     */
    int SAMPLE_RATE = 25600;
    int NUM_SAMPLES = 8192;
    /**
     * Sent to the sensor as the axis count and multiplied by NUM_SAMPLES to give the sample total
     * that ends a capture.
     */
    int NUM_AXIS = 3;

    /**
     * Inputs to calcBins and calcSampleRate; a value outside their tables falls back to 512
     * samples or 512 Hz.
     */
    int requestedSamples;
    int requestedSamplingRate;


    /**
     * Raw 16-bit factor read from the sensor, 0 until that read completes; dividing 3.81 by 0
     * makes each converted sample infinite, or NaN when the raw value is exactly 32768.
     */
    double calibrationFactor=0;

    int pointIndex = 0;
    PrintStream printStream = null;
    int mStatus = 0;

    /**
     * Counts samples received in the current capture across all axes; it decides which buffer each
     * sample enters and when the capture is complete.
     */
    int counterData = 0;


    /**
     * One-byte codes sent to the sensor; 7 and 1 are the codes calcBins and calcSampleRate assign
     * to the default 8192 samples and 25600 Hz.
     */
    int numSamplesEq = 7;
    int samplingRateEq = 1;


    int flagFirstTimeSpinner =0;

    boolean isDoneMeasuring = false;

    private boolean zoomOut = false;

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    public BluVib3Logger() {
        // Required empty public constructor
    }

    /**
     * Factory method that creates a fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment NotFound.
     */
    public static NotFound newInstance(String param1, String param2) {
        // Builds a NotFound instance, not a BluVib3Logger, and stores both strings in its argument
        // bundle under the keys declared above.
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
        // Arguments exist only when the fragment was created with a bundle; without one mParam1
        // and mParam2 stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

    }


    public boolean isBluetoothEnabled(){

        // Returns the default adapter's enabled state; onCreateView scans only when this is true,
        // and otherwise shows a toast and leaves the card disabled.
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!bluetoothAdapter.isEnabled()) {

            return false;
        }

        return true;
    }


    /**
     * Saved unit choices: unitsAmpInt 0 is Imperial and 1 Metric, unitsPkRmsInt 0 is RMS and 1 Pk,
     * matching the spinner entry order; saveResults reads them on each capture.
     */
    int unitsAmpInt = 0;
    int unitsFreqInt = 0;
    int unitsPkRmsInt = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.fragment_bluvib3logger, container, false);
        // Must exist before scanLeDevice runs, because that method posts its stop runnable through
        // this handler.
        mHandler= new Handler();

        // mListener is set in onAttach, which runs before this, and receives the sensor's display
        // name.
        if (mListener != null) {
            mListener.onFragmentInteraction("Acme Devices BluVib M-V-T-3");
        }


        //SharedPreferencs parameters
        final SharedPreferences prefs = getActivity().getSharedPreferences(
                "AppDefaults", Context.MODE_PRIVATE);
        // One editor is shared by both spinner listeners, and each selection is committed right
        // away.
        final SharedPreferences.Editor editor = prefs.edit();

        // Saved spinner positions, defaulting to 0, that is Imperial and RMS, on first run.
        unitsAmpInt = prefs.getInt("unitsAmplitude", 0 /* default value */);
        unitsFreqInt = prefs.getInt("unitsFrequency", 0 /* default value */);
        unitsPkRmsInt = prefs.getInt("unitsPkRms", 0 /* default value */);

        progressBar = (ProgressBar) view.findViewById(R.id.loading_spinner);
        progressBarMeasure = (ProgressBar) view.findViewById(R.id.measure_spinner);
        card_view1 = (CardView) view.findViewById(R.id.card_view1);
        btConnectLabel = (TextView) view.findViewById(R.id.btLabel);
        tv1 =(TextView) view.findViewById(R.id.tv1);


        // If BT is OFF prompt to turn it ON
        btConnectLabel.setText(String.format("Scanning BT"));
        // The adapter is fetched only on this branch, so with Bluetooth off mBluetoothAdapter
        // stays null and onResume does not scan either.
        if (isBluetoothEnabled()) {
            BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
            scanLeDevice(true); // Start scanning for the BLE sensor

        }
        else {
            Toast.makeText(getActivity(), "Turn Bluetooth ON in your device", Toast.LENGTH_LONG).show();

        }


        // The card stays disabled until the calibration read succeeds, so no measurement can start
        // before the sensor is connected.
        progressBar.setVisibility(View.VISIBLE);
        progressBarMeasure.setVisibility(View.GONE);
        card_view1.setEnabled(false);

        overallAccTextX = (TextView) view.findViewById(R.id.textViewFFTX);
        overallAccTextY = (TextView) view.findViewById(R.id.textViewFFTY);
        overallAccTextZ = (TextView) view.findViewById(R.id.textViewFFTZ);


        spinnerFFTtype =(Spinner) view.findViewById(R.id.spinnerFFTtype);
        String[] choiceArrayFFTGroup = {"Imperial","Metric"};
        ArrayFFTType =new ArrayList<String>(Arrays.asList(choiceArrayFFTGroup));
        ArrayAdapter<String> adapterFFTtype = new ArrayAdapter<>(getActivity().getBaseContext(),
                android.R.layout.simple_selectable_list_item,
                ArrayFFTType
        );
        adapterFFTtype.setDropDownViewResource(android.R.layout.select_dialog_item);
        spinnerFFTtype.setAdapter(adapterFFTtype);
        // The saved choice is restored before the listener is attached.
        spinnerFFTtype.setSelection(unitsAmpInt);
        spinnerFFTtype.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The field and the stored preference follow the spinner at once, so the next
                // saveResults uses the new choice.
                unitsAmpInt = position;
                editor.putInt("unitsAmplitude",position);
                editor.commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        spinnerPksRms =(Spinner) view.findViewById(R.id.spinnerPeakRms);
        String[] choiceArrayPksRmsGroup = {"RMS","Pk"};
        ArrayPksRms =new ArrayList<String>(Arrays.asList(choiceArrayPksRmsGroup));
        ArrayAdapter<String> adapterPksRms = new ArrayAdapter<>(getActivity().getBaseContext(),
                android.R.layout.simple_selectable_list_item,
                ArrayPksRms
        );
        adapterPksRms.setDropDownViewResource(android.R.layout.select_dialog_item);
        spinnerPksRms.setAdapter(adapterPksRms);
        spinnerPksRms.setSelection(unitsPkRmsInt);
        spinnerPksRms.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                unitsPkRmsInt = position;
                editor.putInt("unitsPkRms",position);
                editor.commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        spinnerPksRms.setEnabled(true);


        card_view1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A click while logging stops the loop after the capture under way.
                if (logging) {
                    logging = false;
                    return;
                }
                // Disabling the card blocks a second start until calcOverallRMSfromRawDataZ
                // re-enables it after the capture; the axis write begins the chain that
                // onCharacteristicWrite continues.
                logging = true;
                progressBarMeasure.setVisibility(View.VISIBLE);
                card_view1.setEnabled(false);
                writeCharacteristicVibrationAxis();

            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // On first start onCreateView has already set mScanning, so no second scan begins here;
        // later resumes rescan only when there is no connection and an adapter exists.
        if (mGatt == null && !mScanning && mBluetoothAdapter != null) {
            scanLeDevice(true);
        }
    }

    @Override
    public void onPause() {

        super.onPause();
        if (mScanning) {
            scanLeDevice(false);
        }

        // The shutdown write is issued before disconnect and close. It writes nothing when there
        // is no connection or the system service is missing; once accepted, the link is closed
        // when the write completes.
        if (!writeCharacteristicShutDown() && mGatt!= null){
            mGatt.disconnect();
            mGatt.close();
        }
        // With mGatt cleared, a later disconnect callback for this link finds mGatt != gatt and
        // does not start a scan; onResume then scans afresh.
        mGatt = null;

    }


    public void executeBLEmeasurement(){

        // Reset before notifications start so the first notification's samples land at the start
        // of readBuffer.
        counterData = 0;

        readBuffer.clear();
        readBuffer2.clear();
        readBuffer3.clear();

        // This writes the notification descriptor; onDescriptorWrite then reads the data
        // characteristic, and samples arrive through onCharacteristicChanged.
        setCharacteristicNotification(mCharacteristic, true);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast makes the host's listener available to onCreateView, and a host without it
        // fails at attach time with this exception.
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
     * saveResults calls it after removing the mean, so the result is the standard deviation of the
     * X samples; it is called twice per capture, rebuilding fftReX and fftImX each time.
     */
    public double calcOverallRMSfromRawDataX(){

        double rmsSum = 0;
        fftReX = new double[NUM_SAMPLES];
        fftImX = new double[NUM_SAMPLES];

        double ArraytempFFTval;

        // readBuffer must hold at least NUM_SAMPLES entries, or get() throws.
        for(int i=0; i < NUM_SAMPLES; i++) {
            rmsSum = rmsSum + (readBuffer.get(i) * readBuffer.get(i));

            // Every sample fills fftReX and fftImX stays zero. Each is divided by
            // NUM_SAMPLES/1.4142, so a bin holds the RMS amplitude of its sine.
            ArraytempFFTval = readBuffer.get(i) / (NUM_SAMPLES/1.4142);
            fftReX[i] = ArraytempFFTval;
        }

        // For example, samples alternating +1 and -1 over 8192 entries sum to 8192 here, which
        // gives 1.0.
        return Math.sqrt((rmsSum) / NUM_SAMPLES) ;
    }

    /**
     * Same computation as the X variant over readBuffer2, refilling fftReY and fftImY.
     */
    public double calcOverallRMSfromRawDataY(){

        double rmsSum = 0;
        fftReY = new double[NUM_SAMPLES];
        fftImY = new double[NUM_SAMPLES];

        double ArraytempFFTval;

        for(int i=0; i < NUM_SAMPLES; i++) {
            rmsSum = rmsSum + (readBuffer2.get(i) * readBuffer2.get(i));

            ArraytempFFTval = readBuffer2.get(i) / (NUM_SAMPLES/1.4142);
            fftReY[i] = ArraytempFFTval;
        }

        return Math.sqrt((rmsSum) / NUM_SAMPLES) ;
    }


    /**
     * Same computation over readBuffer3, filling fftReZ and fftImZ; because it also touches views
     * it must run on the main thread, as saveResults does.
     */
    public double calcOverallRMSfromRawDataZ(){

        double rmsSum = 0;
        fftReZ = new double[NUM_SAMPLES];
        fftImZ = new double[NUM_SAMPLES];

        double ArraytempFFTval;

        for(int i=0; i < NUM_SAMPLES; i++) {
            rmsSum = rmsSum + (readBuffer3.get(i) * readBuffer3.get(i));

            ArraytempFFTval = readBuffer3.get(i) / (NUM_SAMPLES/1.4142);
            fftReZ[i] = ArraytempFFTval;
        }

        double overallLogValZ =Math.sqrt((rmsSum) / NUM_SAMPLES);

        // Z is the last axis computed, so the measurement UI is released here
        progressBarMeasure.setVisibility(View.GONE);
        card_view1.setEnabled(true);

        return overallLogValZ;
    }

    // Periodogram RMS of the acceleration
    // -> inputs in the time domain
    public double fftCalcRMSX(double [] re, double [] im) {

        // The list is cleared before the length check, so with mismatched arrays it is left empty
        // and 0 is returned.
        ArrayMeasFFTx.clear();

        // Use the FFT class to perform the FFT on the data
        if(re.length != im.length)
            return 0;

        // A new FFT object is built on each call, sized to the input length.
        FFT fft = new FFT(re.length);

        // re and im are read again after this call, so the sums below use whatever fft.fft leaves
        // in them.
        fft.fft(re, im);

        double fftMagAcum = 0;
        double FFTrms;

        // Each bin's squared magnitude is stored at its index and added to the total; for example,
        // bins with re 3 and 4 and im 0 sum to 25, giving sqrt(25)*0.707 = 3.535.
        for(int i = 0; i < re.length; i++) {
            fftMagAcum = Math.pow(re[i],2) + Math.pow(im[i],2) + fftMagAcum;
            ArrayMeasFFTx.add(i,(Math.pow(re[i],2) + Math.pow(im[i],2)));
        }

        FFTrms = Math.sqrt(fftMagAcum)*(0.707);

        return FFTrms;

    }

    // Periodogram RMS of the acceleration
    // -> inputs in the time domain
    public double fftCalcRMSY(double [] re, double [] im) {

        // Y counterpart of fftCalcRMSX, writing its per-bin powers to ArrayMeasFFTy.
        ArrayMeasFFTy.clear();

        // Use the FFT class to perform the FFT on the data
        if(re.length != im.length)
            return 0;

        FFT fft = new FFT(re.length);

        fft.fft(re, im);

        double fftMagAcum = 0;
        double FFTrms;

        for(int i = 0; i < re.length; i++) {
            fftMagAcum = Math.pow(re[i],2) + Math.pow(im[i],2) + fftMagAcum;
             ArrayMeasFFTy.add(i,(Math.pow(re[i],2) + Math.pow(im[i],2)));
        }

        FFTrms = Math.sqrt(fftMagAcum)*(0.707);

        return FFTrms;

    }


    // Periodogram RMS of the acceleration
    // -> inputs in the time domain
    public double fftCalcRMSZ(double [] re, double [] im) {

        // Z counterpart of fftCalcRMSX, writing its per-bin powers to ArrayMeasFFTz.
        ArrayMeasFFTz.clear();

        // Use the FFT class to perform the FFT on the data
        if(re.length != im.length)
            return 0;

        FFT fft = new FFT(re.length);

        fft.fft(re, im);

        double fftMagAcum = 0;
        double FFTrms;

        for(int i = 0; i < re.length; i++) {
            fftMagAcum = Math.pow(re[i],2) + Math.pow(im[i],2) + fftMagAcum;
            ArrayMeasFFTz.add(i,(Math.pow(re[i],2) + Math.pow(im[i],2)));
        }

        FFTrms = Math.sqrt(fftMagAcum)*(0.707);

        return FFTrms;

    }

    // Integrated RMS of the acceleration spectrum
    public double fftCalcIntegratedRMSX(double [] re, double [] im) {

        // Each bin's magnitude is divided by its frequency i*Resolution before summing, so low
        // frequencies weigh more than in fftCalcRMSX; the two methods share ArrayMeasFFTx.
        ArrayMeasFFTx.clear();

        // Use the FFT class to perform the FFT on the data
        if(re.length != im.length) return 0;

        FFT fft = new FFT(re.length);

        fft.fft(re, im);

        fftMag = new double[re.length];
        double fftMagAcum = 0;
        double FFTrms;

        // Bin width in hertz: with the defaults, 25600/8192 = 3.125 Hz, so bin 10 sits at 31.25
        // Hz.
        Resolution = (1.0*SAMPLE_RATE)/(NUM_SAMPLES);
        // Bins 0 and 1 are stored as zero and skipped by the loop; at bin 0 the divisor
        // i*Resolution would be zero.
        ArrayMeasFFTx.add(0,0.0);
        ArrayMeasFFTx.add(1,0.0);

        for(int i = 2; i <re.length; i++) {
            // Worked example with the defaults: a bin-10 magnitude of 1 gives 43.43/(31.25*0.707),
            // about 1.966.
            fftMag[i] = (Math.sqrt(Math.pow(re[i], 2) + Math.pow(im[i], 2)))*(43.43) /( (i*(Resolution)*(0.707)));
            fftMagAcum = Math.pow(fftMag[i],2) + fftMagAcum;
            ArrayMeasFFTx.add(i,fftMag[i]);
        }
        // Square root of the summed squares of the scaled bins from 2 onward.
        FFTrms = Math.sqrt(fftMagAcum);
        return FFTrms;
    }


    // Integrated RMS of the acceleration spectrum
    public double fftCalcIntegratedRMSY(double [] re, double [] im) {

        // Y counterpart of fftCalcIntegratedRMSX; it also overwrites the shared fftMag and
        // Resolution fields.
        ArrayMeasFFTy.clear();

        // Use the FFT class to perform the FFT on the data
        if(re.length != im.length) return 0;

        FFT fft = new FFT(re.length);

        fft.fft(re, im);

        fftMag = new double[re.length];
        double fftMagAcum = 0;
        double FFTrms;

        Resolution = (1.0*SAMPLE_RATE)/(NUM_SAMPLES);
        ArrayMeasFFTy.add(0,0.0);
        ArrayMeasFFTy.add(1,0.0);


        for(int i = 2; i <re.length; i++) {
            fftMag[i] = (Math.sqrt(Math.pow(re[i], 2) + Math.pow(im[i], 2)))*(43.43) /( (i*(Resolution)*(0.707)));
            fftMagAcum = Math.pow(fftMag[i],2) + fftMagAcum;
            ArrayMeasFFTy.add(i,fftMag[i]);
        }
        FFTrms = Math.sqrt(fftMagAcum);
        return FFTrms;
    }

    // Integrated RMS of the acceleration spectrum
    public double fftCalcIntegratedRMSZ(double [] re, double [] im) {

        // Z counterpart of fftCalcIntegratedRMSX, writing to ArrayMeasFFTz and the shared fftMag
        // and Resolution fields.
        ArrayMeasFFTz.clear();

        // Use the FFT class to perform the FFT on the data
        if(re.length != im.length) return 0;

        FFT fft = new FFT(re.length);

        fft.fft(re, im);

        fftMag = new double[re.length];
        double fftMagAcum = 0;
        double FFTrms;

        Resolution = (1.0*SAMPLE_RATE)/(NUM_SAMPLES);
        ArrayMeasFFTz.add(0,0.0);
        ArrayMeasFFTz.add(1,0.0);

        for(int i = 2; i <re.length; i++) {
            fftMag[i] = (Math.sqrt(Math.pow(re[i], 2) + Math.pow(im[i], 2)))*(43.43) /( (i*(Resolution)*(0.707)));
            fftMagAcum = Math.pow(fftMag[i],2) + fftMagAcum;
            ArrayMeasFFTz.add(i,fftMag[i]);
        }
        FFTrms = Math.sqrt(fftMagAcum);
        return FFTrms;
    }


    /**
     * Same as fftCalcIntegratedRMSX apart from the extra factor 25.4, so each bin and the total
     * come out 25.4 times larger; the bin-10 example gives about 49.93.
     */
    public double fftCalcIntegratedRMSmetricX(double [] re, double [] im) {

        ArrayMeasFFTx.clear();

        // Use the FFT class to perform the FFT on the data
        if(re.length != im.length) return 0;

        FFT fft = new FFT(re.length);

        fft.fft(re, im);

        fftMag = new double[re.length];
        double fftMagAcum = 0;
        double FFTrms;

        Resolution = (1.0*SAMPLE_RATE)/(NUM_SAMPLES);

        ArrayMeasFFTx.add(0,0.0);
        ArrayMeasFFTx.add(1,0.0);


        for(int i = 2; i <re.length; i++) {
            fftMag[i] = (Math.sqrt(Math.pow(re[i], 2) + Math.pow(im[i], 2)))*(43.43)*25.4 /( (i*(Resolution)*(0.707)));
            fftMagAcum = Math.pow(fftMag[i],2) + fftMagAcum;
            ArrayMeasFFTx.add(i,fftMag[i]);
        }
        FFTrms = Math.sqrt(fftMagAcum);
        return FFTrms;
    }


    /**
     * Y counterpart of fftCalcIntegratedRMSmetricX, writing to ArrayMeasFFTy.
     */
    public double fftCalcIntegratedRMSmetricY(double [] re, double [] im) {

        ArrayMeasFFTy.clear();

        // Use the FFT class to perform the FFT on the data
        if(re.length != im.length) return 0;

        FFT fft = new FFT(re.length);

        fft.fft(re, im);

        fftMag = new double[re.length];
        double fftMagAcum = 0;
        double FFTrms;

        Resolution = (1.0*SAMPLE_RATE)/(NUM_SAMPLES);
        ArrayMeasFFTy.add(0,0.0);
        ArrayMeasFFTy.add(1,0.0);


        for(int i = 2; i <re.length; i++) {
            fftMag[i] = (Math.sqrt(Math.pow(re[i], 2) + Math.pow(im[i], 2)))*(43.43)*25.4 /( (i*(Resolution)*(0.707)));
            fftMagAcum = Math.pow(fftMag[i],2) + fftMagAcum;
            ArrayMeasFFTy.add(i,fftMag[i]);
        }
        FFTrms = Math.sqrt(fftMagAcum);
        return FFTrms;
    }


    /**
     * Z counterpart of fftCalcIntegratedRMSmetricX, writing to ArrayMeasFFTz.
     */
    public double fftCalcIntegratedRMSmetricZ(double [] re, double [] im) {

        ArrayMeasFFTz.clear();

        // Use the FFT class to perform the FFT on the data
        if(re.length != im.length) return 0;

        FFT fft = new FFT(re.length);

        fft.fft(re, im);

        fftMag = new double[re.length];
        double fftMagAcum = 0;
        double FFTrms;

        Resolution = (1.0*SAMPLE_RATE)/(NUM_SAMPLES);
        ArrayMeasFFTz.add(0,0.0);
        ArrayMeasFFTz.add(1,0.0);


        for(int i = 2; i <re.length; i++) {
            fftMag[i] = (Math.sqrt(Math.pow(re[i], 2) + Math.pow(im[i], 2)))*(43.43)*25.4 /( (i*(Resolution)*(0.707)));
            fftMagAcum = Math.pow(fftMag[i],2) + fftMagAcum;
            ArrayMeasFFTz.add(i,fftMag[i]);
        }
        FFTrms = Math.sqrt(fftMagAcum);
        return FFTrms;
    }


    int flagSpinnerSkip = 0;
    /**
     * Runs on the main thread once a capture is complete; each buffer needs NUM_SAMPLES entries,
     * and fewer make get throw IndexOutOfBoundsException before any text changes.
     */
    public void saveResults() throws JSONException, FileNotFoundException {

        double ch1OffsetX = 0;
        double ch1OffsetY = 0;
        double ch1OffsetZ = 0;


        // The mean of all NUM_SAMPLES samples is taken as each axis's DC offset.
        for(int i = 0; i < NUM_SAMPLES; i++){
            ch1OffsetX = readBuffer.get(i) +  ch1OffsetX;
            ch1OffsetY = readBuffer2.get(i) +  ch1OffsetY;
            ch1OffsetZ = readBuffer3.get(i) +  ch1OffsetZ;
         }

        // For example, X samples summing to 8192*2.0 give an offset of 2.0, which the next loop
        // subtracts from each sample, so the RMS values that follow measure only variation about
        // the mean.
        ch1OffsetX = ch1OffsetX/ NUM_SAMPLES;
        ch1OffsetY = ch1OffsetY/ NUM_SAMPLES ;
        ch1OffsetZ = ch1OffsetZ/ NUM_SAMPLES ;

        // Remove the DC offset from each axis
        for(int i = 0; i < NUM_SAMPLES; i++){
            readBuffer.set(i, readBuffer.get(i) - ch1OffsetX);
            readBuffer2.set(i, readBuffer2.get(i) - ch1OffsetY);
            readBuffer3.set(i, readBuffer3.get(i) - ch1OffsetZ);
        }

        // Peak values are the RMS results times 1.4142, so an RMS of 0.5 G shows as 0.7071 G(pk).
        if (unitsAmpInt == 1) {
            if (unitsPkRmsInt == 1 ){
                overallAccTextX.setText(String.format("X: %.4f G(pk)", ((calcOverallRMSfromRawDataX()*1.4142))));
                overallAccTextY.setText(String.format("Y: %.4f G(pk)", calcOverallRMSfromRawDataY()*1.4142));
                overallAccTextZ.setText(String.format("Z: %.4f G(pk)", calcOverallRMSfromRawDataZ()*1.4142));
            }
            else{
                overallAccTextX.setText(String.format("X: %.4f G(rms)", ((calcOverallRMSfromRawDataX()))));
                overallAccTextY.setText(String.format("Y: %.4f G(rms)", calcOverallRMSfromRawDataY()));
                overallAccTextZ.setText(String.format("Z: %.4f G(rms)", calcOverallRMSfromRawDataZ()));
            }
        }
        else
        {
            // Pk Rms Selection
            if (unitsPkRmsInt == 1 ){
                overallAccTextX.setText(String.format("X: %.4f G(pk)", (calcOverallRMSfromRawDataX()*1.4142)));
                overallAccTextY.setText(String.format("Y: %.4f G(pk)", calcOverallRMSfromRawDataY()*1.4142));
                overallAccTextZ.setText(String.format("Z: %.4f G(pk)", calcOverallRMSfromRawDataZ()*1.4142));
            }
            else{
                overallAccTextX.setText(String.format("X: %.4f G(rms)",(calcOverallRMSfromRawDataX())));
                overallAccTextY.setText(String.format("Y: %.4f G(rms)", calcOverallRMSfromRawDataY()));
                overallAccTextZ.setText(String.format("Z: %.4f G(rms)", calcOverallRMSfromRawDataZ()));
            }
        }

        // The timestamp uses the default time zone and locale, with a 12-hour hour field and no
        // AM/PM marker.
        SimpleDateFormat timestamp = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss");
        Date now = new Date();
        String formated_date = timestamp.format(now);

        // The log line always reports RMS whatever the spinners say, and recomputing each axis
        // refills the fftRe and fftIm arrays and repeats the Z method's view updates.
        appendTextAndScroll(String.format("   %s - X: %.4f G(rms) - Y: %.4f G(rms) - Z: %.4f G(rms)", formated_date, calcOverallRMSfromRawDataX(), calcOverallRMSfromRawDataY(), calcOverallRMSfromRawDataZ() ));

        // Starting the axis write again restarts the whole configure-and-measure chain, so
        // measurements repeat back to back until the card is clicked again or a step in the chain fails.
        if (logging) writeCharacteristicVibrationAxis();

    }

    /**
     * Appends a line and scrolls only as far as needed to show it; a last line ending at 900 px
     * with scrollY 200 and height 600 gives a delta of 100, so the view scrolls 100 px. Before
     * layout getLayout returns null and the text is appended without scrolling.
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
     * Maps requestedSamples to a sample count and its one-byte code and stores the count in
     * NUM_SAMPLES; only the seven listed sizes are recognized, anything else giving 512 with code
     * 3, while 4096 gives code 6.
     */
    public int calcBins(){

        int NumSamples = 512;
        numSamplesEq = 3;
        if ( requestedSamples==1024) {NumSamples = 1024; numSamplesEq = 4;}
        if ( requestedSamples==2048) {NumSamples = 2048; numSamplesEq = 5;}
        if ( requestedSamples==4096) {NumSamples = 4096; numSamplesEq = 6;}
        if ( requestedSamples==8192) {NumSamples = 8192; numSamplesEq = 7;}
        if ( requestedSamples==16384) {NumSamples = 16384; numSamplesEq = 8;}
        if ( requestedSamples==32768) {NumSamples = 32768; numSamplesEq = 9;}

        NUM_SAMPLES = NumSamples;
        return NumSamples;

    }


    /**
     * Same pattern for the rate, stored in SAMPLE_RATE; codes fall as the rate rises, from 6 for
     * the 512 Hz fallback to 1 for 25600 Hz, so 12800 gives code 2.
     */
    public int calcSampleRate(){
        int actualSampleRate = 512;
        samplingRateEq = 6;
        if ( requestedSamplingRate == 1280  ){actualSampleRate = 1280; samplingRateEq = 5;}
        if ( requestedSamplingRate == 2560  ){actualSampleRate = 2560; samplingRateEq = 4;}
        if ( requestedSamplingRate == 5120  ){actualSampleRate = 5120; samplingRateEq = 3;}
        if ( requestedSamplingRate == 12800 ){actualSampleRate = 12800; samplingRateEq = 2;}
        if ( requestedSamplingRate == 25600 ){actualSampleRate = 25600; samplingRateEq = 1;}

        SAMPLE_RATE = actualSampleRate;
        return actualSampleRate;
    }

    /**
     * Connects only while no connection exists, so later matching scan results are ignored, and
     * stops the scan once the connection is requested; autoConnect is false, so this is a direct
     * connection attempt.
     */
    public void connectToDevice(BluetoothDevice device) {

        if (mGatt == null) {
            mGatt = device.connectGatt(getActivity(), false, gattCallback);

            scanLeDevice(false);// will stop after first device detection
        }
    }



    // gatt BLE on connection changes
    public final BluetoothGattCallback gattCallback =
            new BluetoothGattCallback() {
                // Runs on a Bluetooth binder thread, so view updates are posted to mHandler; the
                // status value is only logged.
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    Log.i("onConnectionStateChange", "Status: " + status);
                    switch (newState) {
                        case BluetoothProfile.STATE_CONNECTED:
                            Log.i("gattCallback", "STATE_CONNECTED");
                            // Discovery results arrive in onServicesDiscovered, which starts the
                            // calibration read.
                            gatt.discoverServices();
                            break;
                        case BluetoothProfile.STATE_DISCONNECTED:
                            Log.e("gattCallback", "STATE_DISCONNECTED");
                            // The sensor went out of range or off: the link is closed, and the
                            // screen scans for the sensor again as it did when it opened.
                            gatt.close();
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Skips the reset when this link is no longer current, for
                                    // example after onPause cleared mGatt or a newer connection
                                    // replaced it.
                                    if (mGatt != gatt) return;
                                    mGatt = null;
                                    // The card stays disabled until the calibration is read again
                                    // on a new connection.
                                    logging = false;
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

                // Reads the ReadQueue entry at index and then starts the notification descriptor
                // write for the data characteristic at once; ReadQueue must be built and index in
                // range.
                public void readCharacteristicsFromIndex(int index){
                    mGatt.readCharacteristic(ReadQueue.get(index));
                    setCharacteristicNotification(mCharacteristic, true);

                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {

                    // On failed discovery nothing is read, so the card stays disabled.
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        return;
                    }

                    // create a list of characteristics to read in via bluetooth
                    mCharacteristic = gatt.getService(kVibrationServicesUUIDString).getCharacteristic(kVibeDataUUIDString);
                    mCharacteristicCal = gatt.getService(kVibrationServicesUUIDString).getCharacteristic(kVibeCalFactor2UUIDString);
                    // The order of ReadQueue matters. readCharacteristicCall(0) below reads the
                    // calibration factor, and onDescriptorWrite later reads index 1, the data
                    // characteristic.
                    ReadQueue = new ArrayList<>();

                    ReadQueue.add(mCharacteristicCal);
                    ReadQueue.add(mCharacteristic);

                    readCharacteristicCall(0);

                 }

                // Issues a descriptor read whose result arrives in onDescriptorRead, and does
                // nothing when the adapter or connection is missing.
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

                    // Acts only when the descriptor's UUID equals the data characteristic UUID,
                    // then issues a read and a write of the data characteristic back to back,
                    // logging whether each was accepted.
                    if (kVibeDataUUIDString.equals(descriptor.getUuid())) {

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

                // Reading the calibration factor marks the sensor as connected
                @Override
                public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    Log.e("sens1233", "****************************** onCharacteristicRead ******************************");

                    // Only the calibration characteristic is handled; the data read issued from
                    // onDescriptorWrite also arrives here and changes nothing.
                    if (characteristic.getUuid().equals(kVibeCalFactor2UUIDString)) {
                        // The first two bytes as an unsigned 16-bit value, 0 to 65535, which the
                        // sample conversion divides into 3.81.
                        int deviceCal= characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
                        Log.e("sens1233", "Device Calibration Value: "+deviceCal);

                        calibrationFactor = deviceCal;

                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The connection counts as complete only here, where the spinner
                                // hides and the card becomes clickable.
                                progressBar.setVisibility(View.GONE);
                                btConnectLabel.setText(String.format("BluVib Connected"));
                                card_view1.setEnabled(true);
                                spinnerFFTtype.setEnabled(true);
                                spinnerPksRms.setEnabled(true);

                            }
                        });

                    }

                }

        // Chains the configuration writes: axis -> number of samples -> sampling rate -> flash
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // onPause leaves the connection open until the shutdown write completes.
            if (characteristic.getUuid().equals(kSysShutDownUUIDString)) {
                // By this point onPause has cleared mGatt, so this gatt is the only reference left
                // to the link.
                gatt.disconnect();
                gatt.close();
            }

                    // Each next write is issued only from the previous write's callback, keeping
                    // one write outstanding at a time, and a failed status ends the chain at that
                    // step; with the defaults the bytes sent are 3, 7 and 1.
                    if (characteristic.getUuid().equals(kVibeAxisUUIDString) && (status == BluetoothGatt.GATT_SUCCESS)) {

                                writeCharacteristicVibrationNSamples();

                    }

                    if (characteristic.getUuid().equals(kVibeNSamplesUUIDString) && (status == BluetoothGatt.GATT_SUCCESS)) {

                            // Sends samplingRateEq as it stands, so calcSampleRate must run first
                            // for a different rate to reach the sensor.
                            if (writeCharacteristicVibrationSRate()){
                                 Log.d("sens1233", "********** writeCharacteristicVibrationSamplingRate ********** ");
                            }


                    }
                    if (characteristic.getUuid().equals(kVibeSampRateUUIDString) && (status == BluetoothGatt.GATT_SUCCESS)) {

                        // The measurement is posted once the final write's own callback arrives.
                        if (writeCharacteristicVibrationFlash()){
                            Log.d("sens1233", "********** writeCharacteristicVibrationFlash ********** ");
                        }
                    }
                    // Posted to mHandler so the buffer reset runs on the main thread, the same
                    // thread as saveResults.
                    if (characteristic.getUuid().equals(kConfigReleaseUUIDString) && (status == BluetoothGatt.GATT_SUCCESS)) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                executeBLEmeasurement();
                            }
                        });

            }

        }


        // Each notification carries 64 unsigned 16-bit samples, filled into X, Y and Z buffers in turn
        // The data read is issued once the notification descriptor write has completed, so the
        // two operations do not overlap.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Status 0 is GATT_SUCCESS, and ReadQueue index 1 is the data characteristic.
            if (kVibeDataUUIDString.equals(descriptor.getCharacteristic().getUuid()) && (status == 0)) {
                readCharacteristicCall(1);
            }
        }

        // Each value must hold at least 128 bytes. Samples are placed by running count: with
        // NUM_SAMPLES 8192, samples 1 to 8192 go to X, 8193 to 16384 to Y, 16385 to 24576 to Z,
        // and any beyond that are not stored.
        @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            // Index 0 is never written, because sample i goes to index 1+i.
            double[] newValues = new double[65];

            for (int i = 0; i < 64; i++){

                // The raw value is centered on 32768 and scaled by 3.81/calibrationFactor; raw
                // 33768 with a factor of 1000 gives 1000*0.00381 = 3.81.
                newValues[1+i] = (((double)characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, (0+i*2)))-32768)*(3.81 / calibrationFactor );
                counterData ++;

                if (counterData < NUM_SAMPLES+1){
                    readBuffer.add(newValues[1+i]); // X axis
                }

                if (counterData > NUM_SAMPLES && counterData < NUM_SAMPLES*2+1){
                    readBuffer2.add(newValues[1+i]);  // Y axis
                }

                if (counterData > NUM_SAMPLES*2 && counterData < NUM_SAMPLES*3+1){
                    readBuffer3.add(newValues[1+i]);  // Z axis
                }

            }

            // With 8192 samples and 3 axes the capture ends at 24576 samples, exactly 384
            // notifications of 64.
            if (counterData >= NUM_SAMPLES*NUM_AXIS){

                // process the results on the UI thread
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            // Runs on the main thread because saveResults updates views and may
                            // restart the configuration chain.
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
     * Prints each advertised service UUID to standard output and connects to a device whose
     * advertisement lists the info service.
     */
    private ScanCallback mLeScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // result one device result
            super.onScanResult(callbackType, result);

            List<ParcelUuid> uuids = result.getScanRecord().getServiceUuids();

            if (uuids != null) {
                // print all uuids
                for (ParcelUuid uuid : uuids) {
                    System.out.println("Service UUID: " + uuid.getUuid());
                    // connect to the device advertising the info service
                        if (uuid.getUuid().equals(kInfoServiceUUIDString)){

                            Log.d("sens1233", "Selected serviceUuid = " + uuids);

                            btConnectLabel.setText(String.format("Connecting BLE"));
                            BluetoothDevice device = result.getDevice();
                            // connectToDevice also stops the scan after the first match.
                            connectToDevice(device);

                        }
                }
            }


        }

        // Batch results are only logged; connection happens only through onScanResult.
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


    public  void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        // nofications on data change
        if ( mBluetoothAdapter == null || mGatt == null ) {
            Log.d("sens1233", "BLE not initialized = " + characteristic);
            return;
        }

        mGatt.setCharacteristicNotification(characteristic, true);

        if (kVibeDataUUIDString.equals(characteristic.getUuid())) {

            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(kBluetoothGattDescriptor);

            Log.d("sens1233", "BLE descriptor = " + descriptor);

            // Writing ENABLE_NOTIFICATION_VALUE to this descriptor asks the sensor to send
            // notifications, while mGatt.setCharacteristicNotification above only enables their
            // delivery on the phone.
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mGatt.writeDescriptor(descriptor);
        }

    }



    /**
     * Needs mBluetoothAdapter set. Starting also posts a runnable that stops the scan after
     * SCAN_PERIOD, while stopping clears mScanning at once; both paths use mLeScanCallback so
     * stopScan matches the scan started here.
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

    // Call to service for read
    public boolean readCharacteristicCall (final int index) {

        // Index 0 reads the calibration factor and 1 the data characteristic, with results in
        // onCharacteristicRead; it needs mGatt and ReadQueue set and returns true in every case.
        mGatt.readCharacteristic(ReadQueue.get(index));

        return true;
    }


    // Shut down if device Active
    public boolean writeCharacteristicShutDown(){

        // Returns false without writing when there is no connection or the system service or
        // characteristic is missing, and onPause then closes the link itself; true means the write
        // was queued and onCharacteristicWrite closes the link.
        if (mGatt == null) {
            Log.e("sens1233", "lost connection");
            return false;
        }

        BluetoothGattService Service = mGatt.getService(this.kSystemServicesUUIDSTring);

        if (Service == null) {
            Log.e("sens1233", "service not found!");
            return false;
        }
        BluetoothGattCharacteristic charac = Service.getCharacteristic(this.kSysShutDownUUIDString);
        if (charac == null) {
            Log.e("sens1233", "characteristic not found!");
            return false;
        }

        byte[] value = new byte[1];
        value[0] = (byte) (0x15);

        charac.setValue(value);
        boolean status = mGatt.writeCharacteristic(charac) ;
        Log.e("sens1233", "Wrote: "+charac);

        return status;
    }

    // Factory reset of the sensor
    public boolean writeCharacteristicFactoryReset(){

        // Same checks as the shutdown write, sending one byte to the reset characteristic of the
        // system service and returning whether the write was queued.
        if (mGatt == null) {
            Log.e("sens1233", "lost connection");
            return false;
        }

        BluetoothGattService Service = mGatt.getService(this.kSystemServicesUUIDSTring);

        if (Service == null) {
            Log.e("sens1233", "service not found!");
            return false;
        }
        BluetoothGattCharacteristic charac = Service.getCharacteristic(this.kConfigResetUUIDString);
        if (charac == null) {
            Log.e("sens1233", "characteristic not found!");
            return false;
        }

        byte[] value = new byte[1];
        value[0] = (byte) (0x15);

        charac.setValue(value);
        boolean status = mGatt.writeCharacteristic(charac);
        Log.e("sens1233", "Wrote Reset: "+status);

        return status;
    }

    // Sets the number of accelerometer axes to collect
    public boolean writeCharacteristicVibrationAxis() {

        // First link of the configuration chain, after which onCharacteristicWrite sends the
        // sample count; a false return from a missing connection, service or characteristic leaves
        // the chain unstarted.
        if (mGatt == null) {
            Log.e("sens1233", "lost connection");
            return false;
        }
        BluetoothGattService Service = mGatt.getService(this.kVibrationServicesUUIDString);

        if (Service == null) {
            Log.e("sens1233", "service not found!");
            return false;
        }
        BluetoothGattCharacteristic charac = Service.getCharacteristic(this.kVibeAxisUUIDString);
        if (charac == null) {
            Log.e("sens1233", "characteristic axis not found!");
            return false;
        }

        byte[] value = new byte[1];
        // Masking with 0xFF keeps the low byte, so 3 axes are sent as the single byte 3.
        value[0] = (byte) (NUM_AXIS & 0xFF);
        charac.setValue(value);
        boolean status = mGatt.writeCharacteristic(charac) ;
        Log.e("sens1233", "Wrote Number Axis: " + status);

        return status;
    }

    // Sends the sampling rate code
    public boolean writeCharacteristicVibrationSRate(){

        // Third link: sends the current samplingRateEq code, and its successful completion
        // triggers the flash write.
        if (mGatt == null) {
            Log.e("sens1233", "lost connection");
            return false;
        }
        BluetoothGattService Service = mGatt.getService(this.kVibrationServicesUUIDString);

        if (Service == null) {
            Log.e("sens1233", "service not found!");
            return false;
        }
        BluetoothGattCharacteristic charac = Service.getCharacteristic(this.kVibeSampRateUUIDString);
        if (charac == null) {
            Log.e("sens1233", "characteristic not found!");
            return false;
        }

        byte[] value = new byte[1];
        value[0] = (byte) (samplingRateEq & 0xFF);
        charac.setValue(value);
        boolean status = mGatt.writeCharacteristic(charac) ;
        Log.e("sens1233", "Wrote SamplingRate: " + status + "samplingRateEq: " + samplingRateEq);

        return status;

    }


    // Sends the number of samples code
    public boolean writeCharacteristicVibrationNSamples(){

        // Second link: sends numSamplesEq, 7 by default for 8192 samples; onCharacteristicChanged
        // counts against NUM_SAMPLES, so this code and NUM_SAMPLES must agree, as calcBins keeps
        // them.
        if (mGatt == null) {
            Log.e("sens1233", "lost connection");
            return false;
        }
        BluetoothGattService Service = mGatt.getService(this.kVibrationServicesUUIDString);

        if (Service == null) {
            Log.e("sens1233", "service not found!");
            return false;
        }
        BluetoothGattCharacteristic charac = Service.getCharacteristic(this.kVibeNSamplesUUIDString);
        if (charac == null) {
            Log.e("sens1233", "characteristic not found!");
            return false;
        }

        byte[] value = new byte[1];
        value[0] = (byte) (numSamplesEq & 0xFF);
        charac.setValue(value);
        boolean status = mGatt.writeCharacteristic(charac) ;
        Log.e("sens1233", "Wrote NumSamples: " + status + "numSamplesEq: " + numSamplesEq);

        return status;

    }

    public boolean writeCharacteristicVibrationFlash(){

        // Last link: writes one byte to the release characteristic of the config service, and its
        // successful completion posts executeBLEmeasurement.
        if (mGatt == null) {
            Log.e("sens1233", "lost connection");
            return false;
        }
        BluetoothGattService Service = mGatt.getService(this.kConfigServicesUUIDString);

        if (Service == null) {
            Log.e("sens1233", "service not found!");
            return false;
        }
        BluetoothGattCharacteristic charac = Service.getCharacteristic(this.kConfigReleaseUUIDString);
        if (charac == null) {
            Log.e("sens1233", "characteristic not found!");
            return false;
        }

        byte[] value = new byte[1];
        value[0] = (byte) (0x15);

        charac.setValue(value);
        boolean status = mGatt.writeCharacteristic(charac) ;
        Log.e("sens1233", "Wrote Flash: " + status);

        return status;
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Called once from onCreateView with the sensor's display name.
         */
        void onFragmentInteraction(String title);
    }
}
