/*
 * Shows a dashboard of cards, and each card opens a screen picked by the sensor type stored in the
 * "AppDefaults" preferences. onAttach keeps the host activity as the listener. onCreateView then
 * asks for permissions, reports the title "Vibration Studio" to the host, reads sensorType and
 * wires every card to swap the contents of mainFrame. Card listeners read sensorType when tapped,
 * so they use the value loaded by the latest onCreateView. A nested background task builds a URL
 * from env and UserUuid and stores the parsed JSON array in the fields projects and
 * numberOfRoutes.
 */
package valreria.roto1233;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link Dashboard.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link Dashboard#newInstance} factory method to
 * create an instance of this fragment.
 */
public class Dashboard extends Fragment {
    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Selects which family of screens the cards open: 0 maps to the WiserMini classes, 1 to
     * BluVib3 and 2 to BluVib1.
     */
    int sensorType;

    public Dashboard() {
        // Required empty public constructor
    }

    /**
     * Storing the strings in the arguments Bundle rather than in fields lets Android restore them
     * when it re-creates the fragment.
     */
    public static Dashboard newInstance(String param1, String param2) {
        Dashboard fragment = new Dashboard();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment is built with the bare constructor, and then
        // mParam1 and mParam2 stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * Below API 23 these permissions are granted at install time, so nothing is requested;
     * otherwise the result comes back with request code 10.
     */
    private void checkRunTimePermission() {
        String[] permissionArrays=new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA};
        if(Build.VERSION.SDK_INT>=23){
            requestPermissions(permissionArrays,10);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_dashboard, container, false);
        // Runs each time the view is rebuilt; permissions already granted come back granted
        // without showing a prompt.
        checkRunTimePermission();

        // onAttach runs before onCreateView and sets mListener, so the title normally reaches the
        // host here.
        if (mListener != null) {
            mListener.onFragmentInteraction("Vibration Studio");
        }

        // A missing key gives 0, so the WiserMini screens open until another type is saved.
        sensorType = getActivity().getSharedPreferences("AppDefaults",Context.MODE_PRIVATE).getInt("sensorType",0);

        CardView card_meter = (CardView) view.findViewById(R.id.card_meter);
        // Replaces whatever fragment is in mainFrame; for example, with sensorType 1 this opens
        // BluVib3Meter. The transaction is not added to the back stack.
        card_meter.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                Fragment mFragment = null;
                if (sensorType == 0)
                    mFragment = new WiserMiniMeter();
                if (sensorType == 1)
                    mFragment = new BluVib3Meter();
                if (sensorType == 2)
                    mFragment = new BluVib1Meter();
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.mainFrame, mFragment);
                ft.commit();
            }
        });

        // Same pattern as the meter card, opening the waveform/spectrum screen for each of the
        // three sensor types.
        CardView card_twffft = (CardView) view.findViewById(R.id.card_twffft);
        card_twffft.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                Fragment mFragment = null;
                if (sensorType == 0)
                    mFragment = new WiserMiniTwfFft();
                if (sensorType == 1)
                    mFragment = new BluVib3TwfFft();
                if (sensorType == 2)
                    mFragment = new BluVib1TwfFft();
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.mainFrame, mFragment);
                ft.commit();
            }
        });
        // Only type 0 has a difference screen; types 1 and 2 open NotFound.
        CardView card_diff = (CardView) view.findViewById(R.id.card_difference);
        card_diff.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                Fragment mFragment = null;
                if (sensorType == 0)
                    mFragment = new WiserMiniDifference();
                if (sensorType == 1)
                    mFragment = new NotFound();
                if (sensorType == 2)
                    mFragment = new NotFound();
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.mainFrame, mFragment);
                ft.commit();
            }
        });
        // Only type 2 has a polar screen; the other types open NotFound.
        CardView card_polartwf = (CardView) view.findViewById(R.id.card_polartwf);
        card_polartwf.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                Fragment mFragment = null;
                if (sensorType == 0)
                    mFragment = new NotFound();
                if (sensorType == 1)
                    mFragment = new NotFound();
                if (sensorType == 2)
                    mFragment = new BluVib1PolarTwf();
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.mainFrame, mFragment);
                ft.commit();
            }
        });

        // Only type 1 has an orbit screen.
        CardView orbit = (CardView) view.findViewById(R.id.card_orbit);
        orbit.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                Fragment mFragment = null;
                if (sensorType == 0)
                    mFragment = new NotFound();
                if (sensorType == 1)
                    mFragment = new BluVib3Orbit();
                if (sensorType == 2)
                    mFragment = new NotFound();
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.mainFrame, mFragment);
                ft.commit();
            }
        });

        // Only type 2 has a phase screen.
        CardView phase = (CardView) view.findViewById(R.id.card_phase);
        phase.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                Fragment mFragment = null;
                if (sensorType == 0)
                    mFragment = new NotFound();
                if (sensorType == 1)
                    mFragment = new NotFound();
                if (sensorType == 2)
                    mFragment = new BluVib1Phase();
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.mainFrame, mFragment);
                ft.commit();
            }
        });

        // Only type 1 has a logger screen.
        CardView logger = (CardView) view.findViewById(R.id.card_logger);
        logger.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                Fragment mFragment = null;
                if (sensorType == 0)
                    mFragment = new NotFound();
                if (sensorType == 1)
                    mFragment = new BluVib3Logger();
                if (sensorType == 2)
                    mFragment = new NotFound();
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.mainFrame, mFragment);
                ft.commit();
            }
        });

        // Only type 2 has a waterfall screen.
        CardView waterfall = (CardView) view.findViewById(R.id.card_waterfall);
        waterfall.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                Fragment mFragment = null;
                if (sensorType == 0)
                    mFragment = new NotFound();
                if (sensorType == 1)
                    mFragment = new NotFound();
                if (sensorType == 2)
                    mFragment = new BluVib1Waterfall();
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.mainFrame, mFragment);
                ft.commit();
            }
        });

        ConstraintLayout layout = (ConstraintLayout) view.findViewById(R.id.card_constBV3);

        return view;
    }

    /**
     * Any host that does not implement OnFragmentInteractionListener makes attaching fail with a
     * RuntimeException, so every activity that shows this fragment must implement it.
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
        // Clearing the reference stops the fragment from holding the activity after it detaches.
        mListener = null;
    }

    /**
     * Returns true as soon as any network reports CONNECTED, and false when the service or its
     * list is null or no network is connected.
     */
    public boolean isConnectingToInternet() {
        ConnectivityManager connectivity = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null)
        {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null)
                for (int i = 0; i < info.length; i++)
                    if (info[i].getState() == NetworkInfo.State.CONNECTED)
                    {
                        return true;
                    }

        }
        return false;
    }

    /**
     * Runs a GET request off the main thread and writes the result into the fragment's fields.
     */
    private class HTTPReqTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            HttpURLConnection urlConnection = null;
            try {
                // The id is added to the query string as it is, with no encoding.
                URL url = new URL(env + "sensos/AvailableRoutesToCheckout?id=" + UserUuid);
                System.out.println(url);
                urlConnection = (HttpURLConnection) url.openConnection();
                int code = urlConnection.getResponseCode();
                // A non-200 status throws, and the catch below handles it, so projects and
                // numberOfRoutes keep their earlier values.
                if (code != 200) {
                    throw new IOException("Invalid response from server: " + code);
                }
                BufferedReader rd = new BufferedReader(
                        new InputStreamReader(
                                urlConnection.getInputStream()));
                String line;
                // Each response line is parsed as its own JSON object that must hold a "$values"
                // array; if there are several lines, the last one decides projects.
                while ((line = rd.readLine()) != null) {
                    Log.i("data", line);
                    JSONObject obj = new JSONObject(line);
                    projects = obj.getJSONArray("$values");

                    numberOfRoutes = projects.length();

                    Handler mainHandler = new Handler(Looper.getMainLooper());

                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                        }
                    };

                    mainHandler.post(runnable);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs on both success and failure so the connection is always released.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return null;
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * fname is the title string a screen reports, such as "Vibration Studio".
         */
        void onFragmentInteraction(String fname);
    }

    private OnFragmentInteractionListener mListener;
    private String mParam1;
    private String mParam2;
    String bearer = "";
    String env = "";
    /**
     * Set from the "$values" array by HTTPReqTask; numberOfRoutes is its length and stays 0 until
     * a response is parsed.
     */
    JSONArray projects = null;
    int numberOfRoutes = 0;
    String UserUuid;

}
