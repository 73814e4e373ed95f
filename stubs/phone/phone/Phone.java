// Stand-in for the phone and the person holding it: starts MainActivity under Robolectric, reads one
// command a line (tap, pick, row, menu, type, back, bt, wait, shot, and the sensor commands) and prints
// the screen after each: the title and every visible view that has an id or a text.
package phone;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.content.Intent;
import android.graphics.Canvas;
import android.database.Cursor;
import android.provider.OpenableColumns;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.CardView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jjoe64.graphview.GraphView;
import com.quanotec.NChart.NChart;
import com.quanotec.NChart.NChartCrosshair;
import com.quanotec.NChart.NChartCrosshairHair;
import com.quanotec.NChart.NChartPoint;
import com.quanotec.NChart.NChartPointState;
import com.quanotec.NChart.NChartSeries;
import com.quanotec.NChart.NChartTextureView;
import com.quanotec.NChart.NChartTooltip;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.Series;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

import valreria.roto1233.MainActivity;
import valreria.roto1233.R;

import static org.robolectric.Shadows.shadowOf;

public class Phone {

    public final MainActivity activity;
    PopupMenu popupDone;
    Toast toastSeen;

    public Phone() {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.CAMERA);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Each phone has a new data folder, but FileProvider keeps the roots of the first one it saw.
        try {
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(0);
    }

    /** Runs one command and returns the screen after it. */
    public String run(String line) {
        String[] w = line.trim().split("\\s+", 3);
        String arg = w.length > 1 ? w[1] : "";
        String rest = w.length > 2 ? w[2] : "";
        switch (w[0]) {
            case "tap":
                if (!view(arg).isEnabled()) throw new IllegalStateException(arg + " is disabled");
                // performClick runs on any view that findViewById finds, even one that is
                // invisible, covered or outside the window; only isEnabled is checked, whereas a
                // finger reaches only what is drawn on top.
                view(arg).performClick();
                break;
            case "pick": pick((Spinner) view(arg), rest); break;
            case "row": row((ListView) view(arg), rest); break;
            case "menu": menu(line.trim().substring(4).trim()); break;
            case "type":
                EditText field = (EditText) view(arg);
                // The whole text is set at once, so a TextWatcher sees one change instead of one
                // per keystroke, and IME_ACTION_DONE is sent whatever imeOptions the field
                // declares and even if the field is disabled.
                field.setText(rest);
                field.onEditorAction(EditorInfo.IME_ACTION_DONE);
                break;
            // onBackPressed is called directly, so onKeyDown, dispatchKeyEvent and any key
            // listeners that a real back key passes through are skipped.
            case "back": activity.onBackPressed(); break;
            case "bt": shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(arg.equals("on")); break;
            case "wait": idle(Long.parseLong(arg)); break;
            case "shot": shot(arg); break;
            case "wiser":
            case "bluvib":
            case "sensors": ble.Sensors.command(line); break;
            case "":
            case "show": break;
            default: return "unknown command: " + w[0] + "\n";
        }
        idle(0);
        return screen();
    }

    public View view(String idName) {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        View v = id == 0 ? null : activity.findViewById(id);
        if (v == null) throw new IllegalArgumentException("no view " + idName + " on the screen");
        return v;
    }

    void pick(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (String.valueOf(spinner.getItemAtPosition(i)).equals(item)) {
                spinner.setSelection(i);
                return;
            }
        }
        throw new IllegalArgumentException("no item " + item);
    }

    /** Taps the row of a list that shows that text. */
    void row(ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            if (String.valueOf(list.getItemAtPosition(i)).equals(text)) {
                // performItemClick fires even for a row the adapter reports as disabled or one
                // scrolled out of sight, and the view passed is a new one from getView, not the
                // row the list shows.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
                return;
            }
        }
        throw new IllegalArgumentException("no row " + text);
    }

    /** Chooses an item of the menu on show (a popup) or else of the options menu, by its title. */
    void menu(String title) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        if (popup != null && popup != popupDone) {
            popupDone = popup;
            MenuItem item = find(popup.getMenu(), title);
            popup.dismiss();
            // The listener gets the item directly: find does not check whether it is enabled or
            // visible, and an item in a submenu is taken without that submenu being opened, unlike
            // a touch on a real popup.
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
            return;
        }
        // The options menu is inflated anew from main_menu without calling the activity's
        // onCreateOptionsMenu or onPrepareOptionsMenu, so changes those methods make to the items
        // are not seen, and a hidden or disabled item can still be chosen.
        Menu options = new PopupMenu(activity, null).getMenu();
        activity.getMenuInflater().inflate(R.menu.main_menu, options);
        activity.onOptionsItemSelected(find(options, title));
    }

    /** The item with that title, in the menu or in one of its submenus (a submenu's item is picked as if opened). */
    static MenuItem find(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) return menu.getItem(i);
            if (menu.getItem(i).hasSubMenu()) {
                try {
                    return find(menu.getItem(i).getSubMenu(), title);
                } catch (IllegalArgumentException notThere) { /* look on */ }
            }
        }
        throw new IllegalArgumentException("no menu item " + title);
    }

    /** Lets time pass on the main thread and gives background threads a moment. */
    public void idle(long millis) {
        long step = 10;
        for (long t = 0; t <= millis; t += step) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(step, millis - t)));
            if (millis > 0) {
                try { Thread.sleep(1); } catch (InterruptedException e) { return; }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    void shot(String file) {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public String screen() {
        StringBuilder s = new StringBuilder("== " + activity.getTitle() + " ==\n");
        if (activity.isFinishing()) return s.append("(the app is closed)\n").toString();
        print(activity.findViewById(android.R.id.content), s, "");
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        if (popup != null && popup != popupDone) {
            s.append("menu:");
            items(popup.getMenu(), s);
            s.append("\n");
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            s.append("dialog:");
            print(dialog.getWindow().getDecorView(), s, " ");
        }
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) s.append("started: ").append(intent(started)).append("\n");
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != toastSeen) {
            toastSeen = toast;
            s.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append("\n");
        }
        return s.toString();
    }

    /** A menu's titles, each in brackets; a submenu's titles follow its own after a colon. */
    static void items(Menu menu, StringBuilder s) {
        for (int i = 0; i < menu.size(); i++) {
            s.append(" [").append(menu.getItem(i).getTitle());
            if (menu.getItem(i).hasSubMenu()) {
                s.append(":");
                items(menu.getItem(i).getSubMenu(), s);
            }
            s.append("]");
        }
    }

    void print(View v, StringBuilder s, String indent) {
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        String line = describe(v);
        if (line != null) s.append(indent).append(line).append(v.isEnabled() ? "" : " (disabled)").append("\n");
        if (v instanceof ViewGroup && !(v instanceof GraphView) && !(v instanceof ListView)) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), s, indent + (line != null ? "  " : ""));
        }
    }

    String describe(View v) {
        String id = v.getId() > 0 ? name(v.getId()) : null;
        String text = null;
        if (v instanceof Spinner) text = "[" + ((Spinner) v).getSelectedItem() + "]";
        else if (v instanceof CompoundButton) text = (((CompoundButton) v).isChecked() ? "(x) " : "( ) ") + ((TextView) v).getText();
        else if (v instanceof TextView && ((TextView) v).getText().length() > 0) text = "\"" + ((TextView) v).getText() + "\"";
        else if (v instanceof CardView) text = "card" + (((CardView) v).getCardBackgroundColor().getDefaultColor() == android.graphics.Color.LTGRAY ? " (marked)" : "");
        else if (v instanceof GraphView) text = graph((GraphView) v);
        else if (v instanceof NChartTextureView) text = chart(((NChartTextureView) v).getChart());
        else if (v instanceof ListView) {
            StringBuilder rows = new StringBuilder("list");
            for (int i = 0; i < ((ListView) v).getCount(); i++) rows.append(" [").append(((ListView) v).getItemAtPosition(i)).append("]");
            text = rows.toString();
        }
        if (id == null && text == null) return null;
        return (id != null ? id + ": " : "") + (text != null ? text : v.getClass().getSimpleName());
    }

    String name(int id) {
        try {
            return activity.getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** An intent as a line: action, type and extras; a file or content Uri among the extras with its size, or why not. */
    static String intent(Intent intent) {
        StringBuilder s = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getType() != null) s.append(" type=").append(intent.getType());
        Bundle extras = intent.getExtras();
        for (String key : extras == null ? new TreeSet<String>() : new TreeSet<>(extras.keySet())) {
            Object value = extras.get(key);
            s.append(" ").append(key).append("=").append(value);
            if (value instanceof File) s.append(((File) value).isFile() ? " (" + ((File) value).length() + " bytes)" : " (missing)");
            if (value instanceof Uri) s.append(" (" + readable((Uri) value, intent) + ")");
        }
        return s.toString();
    }

    /** What the app receiving the intent can read at that Uri: its size, or why it can't. */
    static String readable(Uri uri, Intent intent) {
        if ((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) == 0) return "no read grant";
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
            return c != null && c.moveToFirst() ? c.getLong(0) + " bytes" : "missing";
        } catch (RuntimeException e) {
            return "unreadable: " + e;
        }
    }

    /** A graph as a line: its title, and each series' point count and highest point. */
    static String graph(GraphView graph) {
        StringBuilder s = new StringBuilder("graph \"" + graph.getTitle() + "\"");
        for (Series<?> series : graph.getSeries()) {
            int n = 0;
            DataPointInterface top = null;
            Iterator<? extends DataPointInterface> it = series.getValues(series.getLowestValueX(), series.getHighestValueX());
            while (it.hasNext()) {
                DataPointInterface p = it.next();
                n++;
                if (top == null || p.getY() > top.getY()) top = p;
            }
            s.append(String.format(" | %d points", n));
            if (top != null) s.append(String.format(", highest (%.4g, %.4f)", top.getX(), top.getY()));
        }
        return s.toString();
    }

    /** A chart as a line: each series' kind, point count and highest point. */
    static String chart(NChart chart) {
        StringBuilder s = new StringBuilder("chart");
        for (NChartSeries series : chart.getSeries()) {
            NChartPoint[] points = series.getPoints();
            NChartPointState top = null;
            for (NChartPoint p : points) {
                if (top == null || p.getState().getY() > top.getY()) top = p.getState();
            }
            s.append(String.format(" | %s %d points", series.getClass().getSimpleName(), points.length));
            if (top != null) s.append(String.format(", highest (%.4g, %.4f, %.4g)", top.getX(), top.getY(), top.getZ()));
        }
        NChartCrosshair[] cursors = chart.getCartesianSystem().getCrosshairs();
        if (cursors.length > 0) s.append(" | cursors");
        for (NChartCrosshair c : cursors) s.append(" (").append(hair(c.getXHair())).append(", ").append(hair(c.getYHair())).append(")");
        return s.toString();
    }

    /** A cursor line as its tooltip shows it, or else its value. */
    static String hair(NChartCrosshairHair hair) {
        NChartTooltip tip = hair.getTooltip();
        return tip != null && tip.getText() != null ? tip.getText() : String.format("%.4g", hair.getValue());
    }

    public static void main(String[] args) {
        runSession(Session.class);
    }

    /** Runs a Robolectric session class, prints what failed and exits with its outcome. */
    public static void runSession(Class<?> session) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        org.junit.runner.Result result = JUnitCore.runClasses(session);
        for (org.junit.runner.notification.Failure failure : result.getFailures()) System.out.println("! " + failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The session that main runs: one phone, commands from standard input until it ends. */
    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        @Test
        public void run() throws Exception {
            Phone phone = new Phone();
            System.out.print(phone.screen());
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String line;
            while ((line = in.readLine()) != null) {
                if (line.trim().isEmpty() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                try {
                    System.out.print(phone.run(line));
                } catch (RuntimeException e) {
                    System.out.println("! " + e);
                }
            }
        }
    }
}
