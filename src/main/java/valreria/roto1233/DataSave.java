/*
 * Asks for a file name, offered by default as a timestamp, and on Save moves the temporary capture
 * file into filesDir/Data under that name. Save calls renameFile, which also pops the back stack,
 * while Back only pops it. DataLoad later lists that same directory.
 */
package valreria.roto1233;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DataSave extends Fragment {
    EditText fileNameStr;
    SharedPreferences.Editor editor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.data_save, container, false);

        if (mListener != null) {
            mListener.onFragmentInteraction("DataSave");
        }

        fileNameStr = (EditText) view.findViewById(R.id.file_name);
        // Gives year, month and day, an underscore, then hour, minute and second, 15 characters in
        // local time, so names sort by time.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        String currentDateandTime = sdf.format(new Date());
        fileNameStr.setText(currentDateandTime);

        Button button_save = (Button) view.findViewById(R.id.buttonSave);
        Button button_back = (Button) view.findViewById(R.id.buttonBack);

        button_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                renameFile();
            }
        });

        button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack();
                }
            }
        });

        return view;
    }

    /**
     * Moves filesDir/tmp_dat to filesDir/Data/<entered name>. If tmp_dat does not exist, nothing
     * is moved. The screen is popped unless the move fails.
     */
    public void renameFile() {
        // The entered text becomes the file name unchanged, with no trimming or checks.
        String fileName = fileNameStr.getText().toString();
        String dirStr = getContext().getFilesDir().getPath();

        File dir = new File(dirStr);
        String dirSub = getContext().getFilesDir().getPath() + "/Data/";
        File subDirectory = new File(dirSub);

        // The Data directory is created on the first save.
        if(!subDirectory.exists()){
            subDirectory.mkdirs();
        }

        if (dir.exists())
        {
            File from = new File(dir,"tmp_dat");
            File to = new File(dirSub, fileName);
            // renameTo returns false on failure, and returning here leaves the screen open so the
            // user can try another name.
            if (from.exists() && !from.renameTo(to))
                return;
        }

        // Reached when the move succeeds or there was no tmp_dat to move.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        }

    }

    private OnFragmentInteractionListener mListener;

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String fname);
    }
}
