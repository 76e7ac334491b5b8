package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import backend.BackendServer;

/**
 * The start (build/start.sh): does the host's part for the app. Starts the back-end stand-in,
 * launches the manifest's launcher activity under Robolectric, lets the app run its start-up, then
 * writes the screen (visible texts and a PNG of the window) to target/screens/. Each entry of the
 * system property start.taps (separated by '|') taps the view showing that text, or, written
 * field=value, types value into the field whose hint or id is field; each screen reached is
 * written the same way. Not a test: surefire runs it only when asked for by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private final Deque<Activity> stack = new ArrayDeque<>();
    private File out;

    @Test
    public void start() throws Exception {
        out = new File(System.getProperty("start.out", "target/screens"));
        out.mkdirs();
        BackendServer.start(18080);
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            open(launch);
            settle();
            write(0, "start");
            String taps = System.getProperty("start.taps", "");
            int n = 1;
            for (String step : taps.isEmpty() ? new String[0] : taps.split("\\|")) {
                int eq = step.indexOf('=');
                if (eq > 0) type(step.substring(0, eq), step.substring(eq + 1));
                else tap(step);
                settle();
                write(n++, step);
            }
        } finally {
            BackendServer.stop();
        }
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        stack.push(Robolectric.buildActivity(type, intent).setup().get());
    }

    /** Runs the main looper, and the activities the app starts, until the app is quiet. */
    private void settle() throws Exception {
        long quietSince = System.currentTimeMillis(), deadline = quietSince + 30000;
        while (System.currentTimeMillis() < deadline && System.currentTimeMillis() - quietSince < 1500) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                open(next);
                busy = true;
            }
            while (stack.size() > 1 && stack.peek().isFinishing()) {
                stack.pop();
                busy = true;
            }
            if (busy) quietSince = System.currentTimeMillis();
            Thread.sleep(50);
        }
    }

    private View root() {
        return stack.peek().getWindow().getDecorView();
    }

    private void write(int n, String step) throws Exception {
        View root = root();
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        String name = String.format("%02d", n);
        try (PrintWriter w = new PrintWriter(new File(out, name + ".txt"), "UTF-8")) {
            w.println("# " + step + " -> " + stack.peek().getClass().getName());
            for (String t : texts) w.println(t);
        }
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream png = new FileOutputStream(new File(out, name + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
        }
        System.out.println("screen " + name + " (" + step + "): " + stack.peek().getClass().getSimpleName() + " " + texts);
    }

    private static void collect(View v, List<String> texts) {
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            String t = ((TextView) v).getText().toString().trim();
            if (!t.isEmpty()) texts.add(t);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), texts);
        }
    }

    private static View find(View v, String text) {
        if (!v.isShown()) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().trim().equalsIgnoreCase(text)) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void tap(String text) {
        View v = find(root(), text);
        if (v == null) throw new AssertionError("no view shows \"" + text + "\"");
        for (View child = v; child.getParent() instanceof View; child = (View) child.getParent()) {
            View parent = (View) child.getParent();
            if (child.isClickable() || child.hasOnClickListeners()) {
                child.performClick();
                return;
            }
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        v.performClick();
    }

    private void type(String field, String value) {
        EditText e = findField(root(), field);
        if (e == null) throw new AssertionError("no field \"" + field + "\"");
        e.setText(value);
    }

    private static EditText findField(View v, String field) {
        if (v instanceof EditText) {
            EditText e = (EditText) v;
            CharSequence hint = e.getHint();
            String id = "";
            try {
                id = v.getResources().getResourceEntryName(v.getId());
            } catch (android.content.res.Resources.NotFoundException noName) {
                // a view id made at run time has no name
            }
            if (field.equals(id) || (hint != null && field.equalsIgnoreCase(hint.toString().trim()))) return e;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText found = findField(g.getChildAt(i), field);
                if (found != null) return found;
            }
        }
        return null;
    }
}
