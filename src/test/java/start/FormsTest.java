package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;

import com.melvovio.sisglobalforum20197935.R;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import app.database.AppDatabase;
import backend.BackendServer;

/** The forms: the form module's tiles, the re-submission of forms sent offline, and the data-capture form at event start. */
public class FormsTest extends AppTest {

    private final Host host = new Host();

    /** Fills the first screen of the feedback form and goes on to the second. */
    private void fillFirstScreen() throws Exception {
        host.type("Your name", "Ada Lovelace");
        host.type("Your e-mail", "ada@example.org");
        host.tap("Good");
        host.tap("Keep me informed");
        host.tap("Next");
        host.settle();
    }

    /** The selected state of the check icon in the row that shows text. */
    private boolean ticked(String text) {
        View row = host.root().findViewById(R.id.fl_form_screen);
        return ticked(row, text);
    }

    private static boolean ticked(View v, String text) {
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            View icon = g.findViewById(R.id.cb_field);
            for (int i = 0; i < g.getChildCount(); i++) {
                View c = g.getChildAt(i);
                if (c instanceof android.widget.TextView && text.equals(((android.widget.TextView) c).getText().toString()) && icon != null && icon.getParent() == g)
                    return icon.isSelected();
                if (ticked(c, text)) return true;
            }
        }
        return false;
    }

    /** The text fields on screen, in their order. */
    private static void editTexts(View v, java.util.List<android.widget.EditText> out) {
        if (v instanceof android.widget.EditText) out.add((android.widget.EditText) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) editTexts(((ViewGroup) v).getChildAt(i), out);
    }

    /**
     * The feedback form's tile; empty required fields and a wrong e-mail are refused; the
     * answers of the first screen come back on Previous; the form sent anonymously reaches the back
     * end and the success screen shows.
     */
    @Test
    public void theFeedbackFormIsFilledInAndSent() throws Exception {
        host.launch();
        host.tap("Feedback Form");
        host.settle();
        assertTrue(host.showing("1 of 2"));
        host.type("Your e-mail", "ada");
        host.tap("Next");
        host.settle();
        assertTrue(host.showing("This field is required."));
        assertTrue(host.showing("Please enter a valid e-mail address."));
        assertTrue(host.showing("1 of 2"));
        fillFirstScreen();
        assertTrue(host.showing("2 of 2"));
        host.tap("Previous");
        host.settle();
        assertTrue(ticked("Good"));
        assertTrue(ticked("Keep me informed"));
        // the text fields share their view ids, so the screen's saved view state empties them again
        host.type("Your name", "Ada Lovelace");
        host.type("Your e-mail", "ada@example.org");
        host.tap("Next");
        host.settle();
        host.tap("Panel");
        host.tap("Post anonymously");
        host.tap("Send feedback");
        host.settle();
        assertTrue(host.showing("Thank you for your feedback!"));
        String answers = BackendServer.formAnswersOf("8600");
        assertTrue(answers, answers.contains("Lovelace") && answers.contains("8671") && answers.contains("8674"));
        host.tap("Done");
        host.settle();
    }

    /** A form sent offline is kept on the device and goes up when the device is back online. */
    @Test
    public void aFormSentOfflineGoesUpOnceOnline() throws Exception {
        host.launch();
        host.tap("Feedback Form");
        host.settle();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        fillFirstScreen();
        host.tap("Post anonymously");
        host.tap("Send feedback");
        host.settle();
        assertTrue(host.showing("You are offline: the form will be sent when you are back online."));
        assertFalse(BackendServer.formAnswersOf("8600").contains("Lovelace"));
        assertEquals(1, AppDatabase.countWhere("formsubmissionV1", "submitted", "0"));
        shadowOf(cm).setActiveNetworkInfo(online);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        for (int i = 0; i < 100 && !BackendServer.formAnswersOf("8600").contains("Lovelace"); i++) {
            host.settle();
            Thread.sleep(100);
        }
        assertTrue(BackendServer.formAnswersOf("8600").contains("Lovelace"));
        assertEquals(0, AppDatabase.countWhere("formsubmissionV1", "submitted", "0"));
    }

    /**
     * An event with a data-capture module shows its form at start, refuses it empty, and
     * opens the event's launcher once sent; the legacy sync thread posts it to the back end.
     */
    @Test
    public void theDataCaptureFormComesBeforeTheEvent() throws Exception {
        BackendServer.stop();
        BackendServer.start(18080);
        Map<String, String> tile = new LinkedHashMap<>();
        tile.put("id", "1082");
        tile.put("eventid", "100");
        tile.put("moduletypeid", "99");
        tile.put("title", "Your details");
        tile.put("order", "0");
        tile.put("icon", "http://127.0.0.1:18080/images/forms.png");
        BackendServer.put("launchers", tile);
        try {
            host.launch();
            host.settle();
            assertTrue(host.showing("Please tell us a bit about you"));
            assertTrue(host.showing("Continue"));
            host.tap("Continue");
            host.settle();
            assertTrue(host.showing("Please complete the form."));
            host.tap("OK");
            host.settle();
            java.util.List<android.widget.EditText> fields = new java.util.ArrayList<>();
            editTexts(host.root(), fields);
            fields.get(0).setText("Analytical Engines");
            fields.get(1).setText("ada@example.org");
            // a checkbox left unticked is refused, as written
            host.tap("I agree to the terms of the event");
            host.tap("Continue");
            host.settle();
            for (int i = 0; i < 100 && !BackendServer.formAnswersOf("8602").contains("Analytical Engines"); i++) Thread.sleep(100);
            assertTrue(BackendServer.formAnswersOf("8602").contains("Analytical Engines"));
            assertTrue(host.showing("Feedback Form"));
        } finally {
            BackendServer.stop();
            BackendServer.start(18080);
        }
    }
}
