/*
 * Shows three radio groups for amplitude units, peak or RMS, and frequency units. Each group is
 * preset from an int stored in the AppDefaults shared preferences, and a new int is written back
 * as soon as the user picks another button. The host activity must implement
 * OnFragmentInteractionListener: onAttach stores it, and onCreateView passes it the screen title.
 * Each stored int also serves as a child index into its radio group, so the order of buttons in
 * the layout must match the values the listeners write.
 */
package valreria.roto1233;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class Settings extends Fragment {



    /**
     * Shared by onCreateView and the three listeners, so every write goes through this one editor.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    private OnFragmentInteractionListener mListener;

    private RadioGroup radio_group_amp;
    private RadioGroup radio_group_rmspk;
    private RadioGroup radio_group_freq;

    View view;

    /**
     * Hold the values read when the view is created. The listeners write to prefs but don't update
     * these fields.
     */
    int unitsAmpInt = 0;
    int unitsPkRmsInt = 0;
    int unitsFreqInt = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

      view = inflater.inflate(R.layout.settings, container, false);

        // onAttach runs before onCreateView in the fragment lifecycle, so the listener is set by
        // this point.
        if (mListener != null) {
            mListener.onFragmentInteraction("Settings");
        }

       prefs = getActivity().getSharedPreferences("AppDefaults", Context.MODE_PRIVATE);
        editor = prefs.edit();

        // The stored value is used directly as a child index, so 0 selects the first button. A
        // value past the last child makes getChildAt return null, and setChecked then throws.
        unitsAmpInt = prefs.getInt("unitsAmplitude",0);  //default imperial

        radio_group_amp = (RadioGroup) view.findViewById(R.id.radio_group_amplitude);
        RadioButton rb_amp = (RadioButton) radio_group_amp.getChildAt(unitsAmpInt);
        rb_amp.setChecked(true);

        unitsPkRmsInt = prefs.getInt("unitsPkRms",0);  //default amp-rms

        // The listener below writes rms as 0 and peak as 1, so the rms button must be the group's
        // first child for the preset to show the saved choice. Likewise, hz must come first in the
        // frequency group.
        radio_group_rmspk = (RadioGroup) view.findViewById(R.id.radio_group_pkrms);
        RadioButton rb_rmspk = (RadioButton) radio_group_rmspk.getChildAt(unitsPkRmsInt);
        rb_rmspk.setChecked(true);

        unitsFreqInt = prefs.getInt("unitsFrequency",0);  //default hz

        radio_group_freq = (RadioGroup) view.findViewById(R.id.radio_group_frequency);
        RadioButton rb_freq = (RadioButton) radio_group_freq.getChildAt(unitsFreqInt);
        rb_freq.setChecked(true);



        // The listeners are attached only after the presets are checked, so restoring the saved
        // state writes nothing back.
        radio_group_amp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                switch (checkedId) {
                    case R.id.units_amp_imperial:
                        editor.putInt("unitsAmplitude", 0);
                        break;
                    case R.id.units_amp_metric:
                        editor.putInt("unitsAmplitude", 1);
                        break;
                }
                // commit saves synchronously on every change. An id matching neither case still
                // commits, but with nothing new.
                editor.commit();

            }
        });


        radio_group_rmspk.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                switch (checkedId) {
                    case R.id.units_amp_pk:
                        editor.putInt("unitsPkRms", 1);
                        break;
                    case R.id.units_amp_rms:
                        editor.putInt("unitsPkRms", 0);
                        break;
                }
                editor.commit();

            }
        });


        radio_group_freq.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                switch (checkedId) {
                    case R.id.units_freq_cpm:
                        editor.putInt("unitsFrequency", 1);
                        break;
                    case R.id.units_freq_hz:
                        editor.putInt("unitsFrequency", 0);
                        break;
                }
                editor.commit();

            }
        });

        return view;

    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException at attach time if the host doesn't implement the
        // interface.
        mListener = (OnFragmentInteractionListener) context;
    }

    /**
     * Lets the host react when this fragment shows its view, passing only the title string.
     */
    public interface OnFragmentInteractionListener {

        void onFragmentInteraction(String title);
    }

}
