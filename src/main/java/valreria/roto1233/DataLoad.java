/*
 * Lists the files saved under filesDir/Data and passes the user's choice on through the
 * "AppDefaults" preferences. Tapping a file stores its name under defFileNameToLoad. Load then
 * sets defLoadFromFile to 1 and pops the back stack. readFiles runs inside onCreateView after
 * button_load is found, because it hides that button when no files exist.
 */
package valreria.roto1233;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

public class DataLoad extends Fragment {
    View view;
    Button button_load;
    /**
     * Filled in listing order, so a list position indexes straight into this list.
     */
    ArrayList<String> ArrayFileName;
    /**
     * Created in onCreateView and shared by the Load button and list item listeners.
     */
    SharedPreferences.Editor editor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.data_load, container, false);
        SharedPreferences prefs = getContext().getSharedPreferences("AppDefaults", Context.MODE_PRIVATE);
        editor = prefs.edit();

        if (mListener != null) {
            mListener.onFragmentInteraction("DataLoad");
        }

        // Must be assigned before readFiles runs, since the empty case hides this button.
        button_load = (Button)view.findViewById(R.id.buttonLoad);
        Button button_back = (Button)view.findViewById(R.id.buttonBack);

        button_load.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // commit writes synchronously, so the flag is saved before the screen is popped.
                editor.putInt("defLoadFromFile", 1).commit();
                // With an empty back stack the screen stays open.
                if (getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack();
                }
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

//get files list
        readFiles();

        return view;
    }

    public void readFiles() {
        // The same directory that DataSave moves files into.
        String dirStr = getContext().getFilesDir().getPath() + "/Data/";
        File dir = new File(dirStr);
        File[] files = dir.listFiles();
        // The data directory does not exist until something has been saved
        if (files == null) {
            files = new File[0];
        }
        int i;

        Log.d("Files", "Size: "+ files.length);

        ArrayFileName = new ArrayList<String>();

        // With no files, no adapter is set, so the list stays empty and only Back is usable.
        if (files.length > 0) {
            for (i = 0; i < files.length; i++)
            {
                // File.listFiles gives no guaranteed order, so the list order may not be
                // alphabetical.
                ArrayFileName.add(i, files[i].getName());
                Log.d("Files", "FileName:" + files[i].getName());
            }
            ListView listView = (ListView)view.findViewById(R.id.listFiles);
            ListAdapter adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, ArrayFileName);
            listView.setAdapter(adapter);
            ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();

            registerForContextMenu(listView);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Only records the selection; nothing is loaded until Load is pressed.
                    editor.putString("defFileNameToLoad", ArrayFileName.get(position)).commit();
                }
            });

        } else {

            button_load.setVisibility(View.GONE);

        }
    }

    private OnFragmentInteractionListener mListener;
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String fname);
    }
}
