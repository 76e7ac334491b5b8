package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.melvovio.sisglobalforum20197935.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** My profile (tile 90): her personal info, interests and status go to the back-end stand-in. */
public class ProfileTest extends AppTest {

    private final Host host = new Host();

    /** She signs in and taps My Profile; each test starts from the stand-in's data file. */
    private void openProfile() throws Exception {
        signedInAt(host, "Notes", "My Profile");
    }

    /** Job 6: she edits her personal info (a malformed e-mail is refused) and the back end keeps it. */
    @Test
    public void herEditedProfileReachesTheBackEnd() throws Exception {
        openProfile();
        host.tap("Personal info");
        host.settle();
        host.type("et_company", "Naval Research");
        host.type("et_email", "grace-at-navy");
        host.tap("Save");
        host.settle();
        assertEquals("Please provide a valid e-mail address.", ShadowToast.getTextOfLatestToast());

        host.type("et_email", "grace@navy.example");
        host.tap("Save");
        host.settle();
        assertEquals("Naval Research", BackendServer.value("100", "registrant", "id", "6001", "company"));
        assertEquals("grace@navy.example", BackendServer.value("100", "registrant", "id", "6001", "email"));
        host.leaveAndReturn();
        for (int wait = 0; wait < 20 && !host.showing("Naval Research"); wait++) host.settle();
        assertTrue(host.showing("Naval Research"));
    }

    /** Jobs 6 and 3: she adds interests, picks a status and becomes discoverable; all reach the back end and show on her profile. */
    @Test
    public void herInterestsAndStatusShowOnHerProfile() throws Exception {
        openProfile();
        host.tap("Interests");
        host.settle();
        EditText interests = host.root().findViewById(R.id.et_interests);
        interests.setText("Rust, Kotlin");
        interests.onEditorAction(EditorInfo.IME_ACTION_DONE);
        host.settle();
        assertTrue(host.showing("Rust"));
        assertTrue(host.showing("Kotlin"));
        host.stack.peek().onBackPressed();
        host.settle();
        host.leaveAndReturn();
        assertTrue(shows("Compilers", "Rust", "Kotlin"));

        host.tap("Status");
        host.settle();
        host.tap("Busy");
        host.settle();
        host.tap("Save");
        host.settle();
        host.leaveAndReturn();
        for (int wait = 0; wait < 20 && !host.showing("Busy"); wait++) host.settle();
        assertTrue(host.showing("Busy"));
        assertEquals("Busy", BackendServer.value("100", "mood", "registrantid", "6001", "name"));

        // she makes herself discoverable for the networking
        host.root().findViewById(R.id.switchDiscoverable).performClick();
        for (int wait = 0; wait < 20 && !"1".equals(BackendServer.value("100", "registrant", "id", "6001", "isdiscoverable")); wait++) host.settle();
        assertEquals("1", BackendServer.value("100", "registrant", "id", "6001", "isdiscoverable"));
    }

    /** Whether one text on the screen holds all the parts (a list cell's summary). */
    private boolean shows(String... parts) {
        java.util.List<String> texts = new java.util.ArrayList<>();
        Host.collect(host.root(), texts);
        for (String text : texts) {
            boolean all = true;
            for (String part : parts) all &= text.contains(part);
            if (all) return true;
        }
        return false;
    }
}
