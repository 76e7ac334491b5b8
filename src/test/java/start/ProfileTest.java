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

    /** She edits her personal info (a malformed e-mail is refused) and the back end keeps it. */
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
        for (int wait = 0; wait < 20 && !host.showing("Naval Research"); wait++) host.settle();
        assertTrue(host.showing("Naval Research"));
    }

    /** A job title she adds where her profile had none shows on her profile once saved. */
    @Test
    public void aJobTitleSheAddsShowsOnHerProfile() throws Exception {
        openProfile();
        host.tap("Personal info");
        host.settle();
        host.type("et_function", "Rear Admiral");
        host.tap("Save");
        android.view.View title = null;
        for (int wait = 0; wait < 20 && (title == null || title instanceof EditText); wait++) {
            host.settle();
            title = Host.find(host.root(), "Rear Admiral");
        }
        assertTrue(title != null && !(title instanceof EditText));
    }

    /** She picks a photo from the gallery for her profile; it is uploaded and her profile shows it. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void herNewPhotoIsUploadedAndShowsOnHerProfile() throws Exception {
        openProfile();
        host.tap("Personal info");
        host.settle();
        host.tap("Edit profile picture");
        host.tap("Choose from gallery");
        host.settle();
        host.allowAskedPermissions();
        host.pickPicture();
        for (int wait = 0; wait < 20 && !host.root().findViewById(R.id.image).isShown(); wait++) host.settle();
        assertTrue(host.root().findViewById(R.id.image).isShown());
        host.tap("Save");
        for (int wait = 0; wait < 20 && BackendServer.value("100", "registrant", "id", "6001", "imageurl") == null; wait++) host.settle();
        String url = BackendServer.value("100", "registrant", "id", "6001", "imageurl");
        assertTrue(url, url.startsWith("http://127.0.0.1:18080/images/profile/6001-"));

        // her profile, back in front, shows the picture the back end now names
        host.settle();
        android.widget.ImageView photo = host.root().findViewById(R.id.image);
        for (int wait = 0; wait < 20 && photo.getDrawable() == null; wait++) host.settle();
        assertTrue(photo.isShown());
        android.graphics.drawable.Drawable picture = photo.getDrawable();
        android.graphics.Bitmap shown = android.graphics.Bitmap.createBitmap(40, 40, android.graphics.Bitmap.Config.ARGB_8888);
        picture.setBounds(0, 0, 40, 40);
        picture.draw(new android.graphics.Canvas(shown));
        int green = shown.getPixel(20, 20);
        assertTrue(Integer.toHexString(green), android.graphics.Color.green(green) > 100 && android.graphics.Color.red(green) < 80);
    }

    /** She adds interests and picks a status; both reach the back end and show on her profile (ContactsTest makes her discoverable). */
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
        assertTrue(shows("Compilers", "Rust", "Kotlin"));

        host.tap("Status");
        host.settle();
        host.tap("Busy");
        host.settle();
        host.tap("Save");
        host.settle();
        for (int wait = 0; wait < 20 && !host.showing("Busy"); wait++) host.settle();
        assertTrue(host.showing("Busy"));
        assertEquals("Busy", BackendServer.value("100", "mood", "registrantid", "6001", "name"));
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
