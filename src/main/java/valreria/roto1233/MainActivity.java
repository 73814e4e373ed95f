/*
 * A single activity whose mainFrame holds one screen fragment at a time. show swaps the current
 * fragment for a new one, onCreate starts with the Dashboard, and the options menu maps item
 * titles to screens. The implemented fragments call back through onFragmentInteraction, which only
 * sets the activity title.
 */
package valreria.roto1233;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * The start: hosts every screen in mainFrame, opens the Dashboard first, shows the title each
 * screen reports, and its menu opens the screens that no card starts.
 */
public class MainActivity extends FragmentActivity implements
        Dashboard.OnFragmentInteractionListener, Configuration.OnFragmentInteractionListener,
        Settings.OnFragmentInteractionListener, WiserMiniMeter.OnFragmentInteractionListener,
        WiserMiniTwfFft.OnFragmentInteractionListener, WiserMiniDifference.OnFragmentInteractionListener,
        WiserMiniDiagnostics.OnFragmentInteractionListener, BluVib3Meter.OnFragmentInteractionListener,
        BluVib3TwfFft.OnFragmentInteractionListener, BluVib3Logger.OnFragmentInteractionListener,
        BluVib3Orbit.OnFragmentInteractionListener, BluVib1Meter.OnFragmentInteractionListener,
        BluVib1TwfFft.OnFragmentInteractionListener, BluVib1Phase.OnFragmentInteractionListener,
        BluVib1PolarTwf.OnFragmentInteractionListener, BluVib1Waterfall.OnFragmentInteractionListener,
        BluVib1Surface.OnFragmentInteractionListener, DataLoad.OnFragmentInteractionListener,
        DataSave.OnFragmentInteractionListener, ReportView.OnFragmentInteractionListener,
        ReportView2.OnFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // After a restore, the fragment manager has already put the previous screen back, and
        // replacing it with a new Dashboard would throw that screen away.
        if (savedInstanceState == null) {
            show(new Dashboard());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items are matched by their displayed text, so a title changed in the menu resource no
        // longer opens its screen and falls through to the superclass.
        String title = item.getTitle().toString();
        if (title.equals("Dashboard")) show(new Dashboard());
        else if (title.equals("Configuration")) show(new Configuration());
        else if (title.equals("Settings")) show(new Settings());
        else if (title.equals("Fault Detection")) show(new WiserMiniDiagnostics());
        else if (title.equals("Surface")) show(new BluVib1Surface());
        else return super.onOptionsItemSelected(item);
        return true;
    }

    void show(Fragment fragment) {
        // replace removes whatever fragment is in mainFrame, and because the transaction is not
        // added to the back stack, Back leaves the activity rather than returning to the previous
        // screen.
        getSupportFragmentManager().beginTransaction().replace(R.id.mainFrame, fragment).commit();
    }

    @Override
    public void onFragmentInteraction(String title) {
        // Each screen reports its own title here when it is shown.
        setTitle(title);
    }
}
