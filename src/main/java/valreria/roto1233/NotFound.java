package valreria.roto1233;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shown by a dashboard card when the chosen sensor family has no such screen.
 */
public class NotFound extends Fragment {

    public NotFound() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView text = new TextView(getActivity());
        text.setText("This screen is not available for the selected sensor.");
        text.setGravity(Gravity.CENTER);
        return text;
    }
}
