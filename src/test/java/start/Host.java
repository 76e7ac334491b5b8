package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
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
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;


/**
 * The host's part under Robolectric, for the start and the tests: opens activities, runs the main
 * looper with the clock moving on, runs the activities and services the app starts, and finds,
 * taps and writes what is on screen.
 */
class Host {

    final Deque<Activity> stack = new ArrayDeque<>();
    private final Map<Activity, Intent> startedBy = new HashMap<>();
    private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();
    /** The request code each activity started for a result was started with. */
    private final Map<Activity, Integer> requestCodes = new HashMap<>();
    /** The intents the app hands to other apps (a browser, ...), in turn. */
    final List<Intent> outside = new ArrayList<>();
    private final java.util.Set<ShadowActivity.PermissionsRequest> answered = new java.util.HashSet<>();
    /** The activities paused (under another one), and of those the ones stopped (under an opaque one). */
    private final java.util.Set<Activity> paused = new java.util.HashSet<>(), stopped = new java.util.HashSet<>();
    File out;

    /** Opens the manifest's launcher activity and lets the app run its start-up. */
    void launch() throws Exception {
        // a device's public folders (Pictures, ...) lie in its external storage; Robolectric keeps the two apart
        ShadowEnvironment.setExternalStorageDirectory(android.os.Environment.getExternalStoragePublicDirectory(null).toPath());
        // FileProvider keeps the directories of the JVM's first test: each test is a device of its own
        java.lang.reflect.Field paths = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        // the device's Google Play services draw the maps: here the maps stand-in
        mapservices.MapServices.install();
        Application app = RuntimeEnvironment.getApplication();
        Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(start);
        settle();
        // on a busy machine the start-up's sync can outlast a quiet spell: wait while only the start screen shows
        long deadline = System.currentTimeMillis() + 60000;
        while (stack.peek().getClass().getName().equals(start.getComponent().getClassName()) && System.currentTimeMillis() < deadline) settle();
    }

    @SuppressWarnings("unchecked")
    void open(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // a start in a new, cleared task (a notification's, a launcher's): the old task's activities close
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && (intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
            while (!stack.isEmpty()) {
                Activity old = stack.pop();
                old.finish();
                destroy(old);
            }
        }
        for (Activity running : stack) {
            // a clear-top start of a running activity: the ones above it close and it takes the intent
            if (running.getClass() == type && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                pause(stack.peek());
                List<Activity> above = new ArrayList<>();
                while (stack.peek() != running) {
                    above.add(stack.pop());
                    above.get(above.size() - 1).finish();
                }
                pause(running);
                restart(running);
                controllers.get(running).newIntent(intent);
                resume(running);
                for (Activity old : above) destroy(old);
                return;
            }
        }
        Activity covered = stack.peek();
        if (covered != null) pause(covered);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        Activity activity = controller.get();
        controllers.put(activity, controller);
        startedBy.put(activity, intent);
        stack.push(activity);
        if (covered != null && opaque(activity)) stop(covered);
    }

    /** Whether the activity hides the one under it (not a translucent or dialog-themed one). */
    private static boolean opaque(Activity activity) {
        android.content.res.TypedArray theme = activity.getTheme().obtainStyledAttributes(
                new int[] {android.R.attr.windowIsFloating, android.R.attr.windowIsTranslucent});
        boolean opaque = !theme.getBoolean(0, false) && !theme.getBoolean(1, false);
        theme.recycle();
        return opaque;
    }

    private void pause(Activity activity) {
        if (paused.add(activity)) controllers.get(activity).pause();
    }

    private void stop(Activity activity) {
        pause(activity);
        if (stopped.add(activity)) controllers.get(activity).stop();
    }

    /** Restarts the activity if it was stopped (Robolectric's restart starts it too). */
    private void restart(Activity activity) {
        if (stopped.remove(activity)) controllers.get(activity).restart();
    }

    /** Restarts the activity if it was stopped and resumes it, unless it is finishing. */
    private void resume(Activity activity) {
        restart(activity);
        if (activity.isFinishing()) return;
        if (paused.remove(activity)) controllers.get(activity).resume();
    }

    private void destroy(Activity activity) {
        stop(activity);
        paused.remove(activity);
        stopped.remove(activity);
        controllers.remove(activity).destroy();
    }

    /**
     * An up navigation, as the system does it: the activities down to the nearest one of the up
     * intent's class close, and that one (launched in the standard mode) is made anew with the intent.
     */
    private void navigateUp() throws Exception {
        Intent up = UpNavigation.pending;
        UpNavigation.pending = null;
        boolean reached = false;
        for (boolean first = true; !stack.isEmpty() && !reached; first = false) {
            Activity old = stack.pop();
            reached = !first && old.getClass().getName().equals(up.getComponent().getClassName());
            old.finish();
            destroy(old);
        }
        open(up);
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) throws Exception {
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /** Runs the main looper, and the activities the app starts, until the app is quiet. */
    void settle() throws Exception {
        long quietSince = System.currentTimeMillis(), deadline = quietSince + 30000;
        while (System.currentTimeMillis() < deadline && System.currentTimeMillis() - quietSince < 1500) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            if (UpNavigation.pending != null) {
                navigateUp();
                busy = true;
            }
            // the clock moves on with the run, so that the app's delayed steps come due
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                Integer requestCode = requestCodeOf(next);
                open(next);
                if (requestCode != null) requestCodes.put(stack.peek(), requestCode);
                busy = true;
            } else if (next != null) {
                outside.add(next);
            }
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (service != null && service.getComponent() != null) {
                startService(service);
                busy = true;
            }
            // a finished activity under the top one (one that started another and finished) is destroyed
            for (Activity a : new ArrayList<>(stack)) {
                if (a != stack.peek() && a.isFinishing()) {
                    stack.remove(a);
                    destroy(a);
                }
            }
            // the top one finished: it pauses, the one under it restarts, takes its result and
            // resumes, and then the finished one stops and is destroyed
            while (stack.size() > 1 && stack.peek().isFinishing()) {
                Activity done = stack.pop(), below = stack.peek();
                pause(done);
                restart(below);
                deliverResult(done, below);
                resume(below);
                destroy(done);
                busy = true;
            }
            if (busy) quietSince = System.currentTimeMillis();
            Thread.sleep(50);
        }
    }

    /**
     * The request code of the intent if it was started for a result (the starts for a result are
     * taken in turn). Robolectric's own lookup goes by the intent's filter, which the starts of one
     * activity class share (BaseActivity opening BaseActivity for a result, twice in a row).
     */
    private Integer requestCodeOf(Intent intent) {
        if (stack.isEmpty()) return null;
        org.robolectric.shadows.ShadowActivity.IntentForResult started;
        while ((started = shadowOf(stack.peek()).getNextStartedActivityForResult()) != null)
            if (started.intent == intent) return started.requestCode;
        return null;
    }

    /** A finished activity that was started for a result hands it to the one that started it. */
    private void deliverResult(Activity done, Activity caller) {
        Integer requestCode = requestCodes.remove(done);
        // an activity started for a result by one of its own class: Robolectric's lookup by the
        // intent's filter would give the code of the latest such start
        if (requestCode != null && done.getClass() == caller.getClass()) {
            shadowOf(caller).callOnActivityResult(requestCode, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
            return;
        }
        try {
            shadowOf(caller).receiveResult(startedBy.get(done), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        } catch (RuntimeException notStartedForResult) {
            // a plain start: no one waits for a result
        }
    }

    /** The system's permission dialog over the screen on top, when the app has asked: the user allows. */
    void allowAskedPermissions() throws Exception {
        ShadowActivity.PermissionsRequest asked = shadowOf(stack.peek()).getLastRequestedPermission();
        if (asked == null || !answered.add(asked)) return;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        stack.peek().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        settle();
    }

    /**
     * The user picks a picture in the gallery that the screen on top opened for a result: the
     * gallery hands back the picture's content URI, which reads as a JPEG.
     */
    void pickPicture() throws Exception {
        ShadowActivity.IntentForResult asked = null, next;
        List<String> seen = new ArrayList<>();
        while ((next = shadowOf(stack.peek()).getNextStartedActivityForResult()) != null) {
            seen.add(next.intent + " " + next.requestCode);
            if (Intent.ACTION_OPEN_DOCUMENT.equals(next.intent.getAction()) || Intent.ACTION_GET_CONTENT.equals(next.intent.getAction())) asked = next;
        }
        if (asked == null) throw new AssertionError("no picture asked for: " + seen);
        Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF2E7D32);
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        android.net.Uri uri = android.net.Uri.parse("content://com.android.providers.media.documents/document/image%3A1");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(uri, () -> new java.io.ByteArrayInputStream(jpeg.toByteArray()));
        int requestCode = asked.requestCode;
        returnWith(() -> shadowOf(stack.peek()).callOnActivityResult(requestCode, Activity.RESULT_OK, new Intent().setData(uri)));
        settle();
    }

    /**
     * The camera app the app started for a picture: the user takes one, the camera writes it to
     * the file the app named (EXTRA_OUTPUT) and hands back RESULT_OK.
     */
    void takePicture() throws Exception {
        Intent capture = null;
        for (Intent i : outside) if (android.provider.MediaStore.ACTION_IMAGE_CAPTURE.equals(i.getAction())) capture = i;
        if (capture == null) throw new AssertionError("no camera started");
        outside.remove(capture);
        Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        photo.eraseColor(android.graphics.Color.rgb(40, 110, 180));
        android.net.Uri target = capture.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        try (java.io.OutputStream picture = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(target)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, picture);
        }
        Intent captured = capture;
        returnWith(() -> shadowOf(stack.peek()).receiveResult(captured, Activity.RESULT_OK, new Intent()));
        settle();
    }

    /** Another app (the gallery, the camera) covered the screen on top: it restarts, takes the result and resumes. */
    private void returnWith(Runnable result) {
        Activity top = stack.peek();
        stop(top);
        restart(top);
        result.run();
        resume(top);
    }

    /** The screen on top goes to the background and comes back (the user leaves the app and returns). */
    void leaveAndReturn() throws Exception {
        stop(stack.peek());
        resume(stack.peek());
        settle();
    }

    View root() {
        return stack.peek().getWindow().getDecorView();
    }

    /**
     * Draws the screen on top frame by frame, as a device's choreographer does, while a view asks
     * for the next frame (an animation's invalidate from its onDraw), at most 300 frames; the last one.
     */
    Bitmap frames() {
        View root = root();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        for (int frame = 0; frame < 300; frame++) {
            bitmap.eraseColor(0);
            root.draw(new Canvas(bitmap));
            // a frame's time passes: a view that asked for another has made the window dirty again
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            if (!root.isDirty()) break;
        }
        return bitmap;
    }

    void write(int n, String step) throws Exception {
        View root = root();
        Bitmap bitmap = root.getWidth() > 0 && root.getHeight() > 0 ? frames() : null;
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        // and the dialog showing over the screen, if any
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts.add("[dialog]");
            collect(dialog.getWindow().getDecorView(), texts);
        }
        String name = String.format("%02d", n);
        try (PrintWriter w = new PrintWriter(new File(out, name + ".txt"), "UTF-8")) {
            w.println("# " + step + " -> " + stack.peek().getClass().getName());
            for (String t : texts) w.println(t);
        }
        if (bitmap != null) {
            try (FileOutputStream png = new FileOutputStream(new File(out, name + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
        }
        System.out.println("screen " + name + " (" + step + "): " + stack.peek().getClass().getSimpleName() + " " + texts);
    }

    /** How many views on the screen on top show the text. */
    int count(String text) {
        List<String> texts = new ArrayList<>();
        collect(root(), texts);
        int n = 0;
        for (String t : texts) if (t.equalsIgnoreCase(text)) n++;
        return n;
    }

    static void collect(View v, List<String> texts) {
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

    /** The first view showing the text; one that can be tapped (a menu item) before one that can't (a title). */
    static View find(View v, String text) {
        List<View> found = new ArrayList<>();
        findAll(v, text, found);
        for (View f : found) if (f.isClickable()) return f;
        return found.isEmpty() ? null : found.get(0);
    }

    private static void findAll(View v, String text, List<View> found) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().toString().trim().equalsIgnoreCase(text)) found.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) findAll(g.getChildAt(i), text, found);
        }
    }

    /** The icon whose content description is the text. */
    private static View findDescribed(View v, String text) {
        if (!v.isShown()) return null;
        if (v.getContentDescription() != null && v.getContentDescription().toString().trim().equalsIgnoreCase(text)) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findDescribed(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The view showing the text on the screen on top, or else in the dialog showing over it, or else an icon described by it. */
    private View findShowing(String text) {
        View v = find(root(), text);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (v == null && dialog != null && dialog.isShowing()) v = find(dialog.getWindow().getDecorView(), text);
        if (v == null) v = findDescribed(root(), text);
        // the toolbar's overflow menu shows in a popup window over the screen
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (v == null && popup != null && popup.isShowing()) v = find(popup.getContentView(), text);
        return v;
    }

    boolean showing(String text) {
        return findShowing(text) != null;
    }

    void tap(String text) {
        View v = findShowing(text);
        // on a busy machine a screen's rows (the launcher's tiles after the sync) can come a little later
        for (int i = 0; v == null && i < 10; i++) {
            try {
                settle();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            v = findShowing(text);
        }
        if (v == null) {
            List<String> texts = new ArrayList<>();
            collect(root(), texts);
            throw new AssertionError("no view shows \"" + text + "\" on " + stack.peek().getClass().getSimpleName() + " " + texts);
        }
        click(v);
    }

    /** A finger's tap (down, then up) at a point of the screen. */
    void touch(float x, float y) {
        long t = android.os.SystemClock.uptimeMillis();
        root().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        root().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Clicks the view, or the first of its parents that takes clicks, or its row in a list. */
    private static void click(View v) {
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

    /** Taps the view showing the text (or the icon described by it) in the list row that shows rowText. */
    void tapIn(String rowText, String text) {
        View row = find(root(), rowText);
        if (row == null) throw new AssertionError("no row shows \"" + rowText + "\"");
        while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView || row.getParent() instanceof androidx.recyclerview.widget.RecyclerView))
            row = (View) row.getParent();
        View v = findDescribed(row, text);
        if (v == null) v = find(row, text);
        if (v == null) throw new AssertionError("no view shows \"" + text + "\" in the row of \"" + rowText + "\"");
        click(v);
    }

    /** Signs in on the login screen that the app shows, as a user does. */
    void logIn(String email, String password) throws Exception {
        type("E-mail", email);
        type("Password", password);
        tap("Log in");
        settle();
    }

    /** Types the value into the field, taps the button and lets the app answer. */
    void submit(String field, String value, String button) throws Exception {
        type(field, value);
        tap(button);
        settle();
    }

    void type(String field, String value) {
        EditText e = findField(root(), field);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (e == null && dialog != null && dialog.isShowing()) e = findField(dialog.getWindow().getDecorView(), field);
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
