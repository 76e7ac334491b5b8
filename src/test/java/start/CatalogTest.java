package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.melvovio.app.views.zxing.ZXingScannerView;
import com.melvovio.sisglobalforum20197935.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;

/**
 * The catalog and exhibitors (tiles Exhibitors, module 15, and Exhibitor List, module 2) and the
 * notes (module 35) on the stand-in's data.
 */
public class CatalogTest extends AppTest {

    /** Categories, their exhibitors, sub-categories and catalog items, and each one's detail. */
    @Test
    public void theCategoriesLeadToExhibitorsAndProducts() throws Exception {
        Host host = startedHost();
        host.tap("Exhibitors");
        host.settle();
        assertTrue(host.showing("Exhibition Hall") && host.showing("Merchandise"));
        host.tap("Exhibition Hall");
        host.settle();
        assertTrue(host.showing("Acme Corp") && host.showing("B4") && host.showing("Products"));
        host.tap("Globex");
        host.settle();
        assertTrue(host.showing("Global exports."));
        host.stack.peek().onBackPressed();
        host.settle();
        host.tap("Products");
        host.settle();
        host.tap("Booth Kit");
        host.settle();
        assertTrue(host.showing("Everything for a stand."));
    }

    /** A catalog tile of one group (Shop) lists its sub-groups and items, as a grid on a tablet; a sub-group and an item open. */
    @Test
    public void aCatalogTileOfOneGroupListsItsItemsAndOnATabletShowsThemAsAGrid() throws Exception {
        Host host = startedHost();
        host.tap("Shop");
        host.settle();
        assertEquals(app.catalog.ItemListViewFragment.class, ((com.melvovio.app.BaseActivity) host.stack.peek()).getContentFragment().getClass());
        assertTrue(host.showing("Souvenirs") && host.showing("Forum Cap") && host.showing("Forum Pen"));
        host.tap("Souvenirs");
        host.settle();
        host.tap("Forum Poster");
        host.settle();
        assertTrue(host.showing("A2, rolled."));
        org.robolectric.RuntimeEnvironment.setQualifiers("+sw600dp");
        host.launch();
        host.tap("Shop");
        host.settle();
        assertEquals(app.catalog.ItemGridFragment.class, ((com.melvovio.app.BaseActivity) host.stack.peek()).getContentFragment().getClass());
        assertTrue(host.showing("Forum Cap"));
    }

    /** A note written in the app reaches the back end, an edit replaces it there, a blank edit removes it. */
    @Test
    public void aNoteIsAddedEditedAndRemovedOnTheServer() throws Exception {
        BackendServer.setClientKey(com.melvovio.app.utils.ServerUrls.getEnvironmentCode(org.robolectric.RuntimeEnvironment.getApplication()));
        Host host = startedHost();
        host.tap("Notes");
        host.settle();
        host.logIn("grace@example.org", "hopper42");
        host.tap("Notes");
        host.settle();
        // the add button shows its picture, a bitmap that the code can tint
        assertTrue(((android.widget.ImageView) host.root().findViewById(R.id.add_button)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        host.tap("Add note");
        host.settle();
        host.type("Title", "Lunch");
        host.type("Note", "Meet at noon");
        host.tap("Save");
        host.settle();
        assertTrue(host.showing("Lunch"));
        assertFalse(host.showing("No notes yet"));
        assertTrue(BackendServer.records("note"), BackendServer.records("note").contains("Meet at noon"));

        host.tap("Lunch");
        host.settle();
        assertTrue(host.showing("Meet at noon"));
        shadowOf(host.stack.peek()).clickMenuItem(987); // Edit
        host.settle();
        host.type("Note", "Meet at one");
        host.tap("Save");
        host.settle();
        String notes = BackendServer.records("note");
        assertTrue(notes, notes.contains("Meet at one") && !notes.contains("Meet at noon"));

        shadowOf(host.stack.peek()).clickMenuItem(987); // Edit
        host.settle();
        host.type("Title", "");
        host.type("Note", "");
        host.tap("Save");
        host.settle();
        assertEquals("[]", BackendServer.records("note"));
    }

    /** The conference bag: a scanned exhibitor is added and synced, the bag is mailed, a long press removes it. */
    @Test
    public void theConferenceBagTakesSendsAndDropsAScannedExhibitor() throws Exception {
        BackendServer.setClientKey(com.melvovio.app.utils.ServerUrls.getEnvironmentCode(org.robolectric.RuntimeEnvironment.getApplication()));
        Host host = startedHost();
        host.tap("Notes");
        host.settle();
        host.logIn("grace@example.org", "hopper42");
        host.tap("Conference Bag");
        host.settle();
        host.tap("Scan");
        host.settle();
        ZXingScannerView scanner = host.stack.peek().findViewById(R.id.scanner);
        assertTrue(scanner.deliverScan("/bravano/5001"));
        host.settle();
        // the bag asks for the address it is mailed to, then tells the item is in
        emailField(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText("grace@example.org");
        host.tap("OK");
        host.settle();
        assertTrue(host.showing("Item added to Conference Bag"));
        host.tap("OK");
        host.settle();
        host.stack.peek().onBackPressed();
        host.settle();
        host.tap("Conference Bag");
        host.settle();
        assertTrue(host.showing("Acme Corp"));
        assertTrue(BackendServer.records("personal"), BackendServer.records("personal").contains("5001"));

        shadowOf(host.stack.peek()).clickMenuItem(649); // receive by e-mail
        host.settle();
        assertTrue(BackendServer.records("sentoblevio"), BackendServer.records("sentoblevio").contains("grace@example.org"));
        host.tap("OK");
        host.settle();

        View row = Host.find(host.root(), "Acme Corp");
        while (!(row.getParent() instanceof ListView)) row = (View) row.getParent();
        ListView list = (ListView) row.getParent();
        list.getOnItemLongClickListener().onItemLongClick(list, row, list.getPositionForView(row), 0);
        host.tap("Yes");
        host.settle();
        assertFalse(host.showing("Acme Corp"));
    }

    private static EditText emailField(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = emailField(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        return null;
    }
}
