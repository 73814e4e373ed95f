/*
 * Fragment that lets the user pick one of three sensor types, stored as 0, 1 or 2 under the key
 * sensorType in the private AppDefaults preferences. The stored choice is read when the view is
 * created, and its card is shaded light gray while the others stay white. Tapping a card writes
 * its number, commits it, and repaints all three cards so only the tapped one is gray. The hosting
 * activity receives the screen title through the listener set in onAttach.
 */
package valreria.roto1233;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Configuration extends Fragment {

    private OnFragmentInteractionListener mListener;


    CardView card_viewWM;
    CardView card_viewBV3;
    CardView card_viewBV1;

    /**
     * Copy of the stored preference taken in onCreateView. The click handlers write to preferences
     * but do not update this field.
     */
    int sensorType = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.configuration, container, false);
        // mListener is set in onAttach, which runs before onCreateView, so the host normally
        // receives the title here.
        if (mListener != null) {
            mListener.onFragmentInteraction("Configuration");;
        }

        final SharedPreferences prefs = getActivity().getSharedPreferences("AppDefaults", Context.MODE_PRIVATE);
        // All three click handlers share one editor. Each handler commits right away, so the last
        // tap wins.
        final SharedPreferences.Editor editor = prefs.edit();

        sensorType = prefs.getInt("sensorType", 0);

        card_viewWM = (CardView) v.findViewById(R.id.card_viewWM);
        card_viewBV3 = (CardView) v.findViewById(R.id.card_viewBV3);
        card_viewBV1 = (CardView) v.findViewById(R.id.card_viewBV1);

        // A stored value other than 0, 1 or 2 leaves every card white.
        if (sensorType == 0)
            card_viewWM.setCardBackgroundColor(Color.LTGRAY);
        else card_viewWM.setCardBackgroundColor(Color.WHITE);
        card_viewWM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.putInt("sensorType", 0);
                card_viewWM.setCardBackgroundColor(Color.LTGRAY);
                card_viewBV3.setCardBackgroundColor(Color.WHITE);
                card_viewBV1.setCardBackgroundColor(Color.WHITE);
                editor.commit();
            }
        });

        if (sensorType == 1)
            card_viewBV3.setCardBackgroundColor(Color.LTGRAY);
        else card_viewBV3.setCardBackgroundColor(Color.WHITE);
        card_viewBV3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.putInt("sensorType", 1);
                card_viewBV3.setCardBackgroundColor(Color.LTGRAY);
                card_viewWM.setCardBackgroundColor(Color.WHITE);
                card_viewBV1.setCardBackgroundColor(Color.WHITE);
                editor.commit();
            }
        });

        if (sensorType == 2)
            card_viewBV1.setCardBackgroundColor(Color.LTGRAY);
        else card_viewBV1.setCardBackgroundColor(Color.WHITE);
        card_viewBV1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.putInt("sensorType", 2);
                card_viewBV1.setCardBackgroundColor(Color.LTGRAY);
                card_viewBV3.setCardBackgroundColor(Color.WHITE);
                card_viewWM.setCardBackgroundColor(Color.WHITE);
                editor.commit();
            }
        });



        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement OnFragmentInteractionListener, or this cast throws
        // ClassCastException when the fragment attaches.
        mListener = (OnFragmentInteractionListener) context;
    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(String str);
    }
}
