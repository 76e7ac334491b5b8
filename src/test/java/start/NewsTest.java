package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.sisglobalforum20197935.R;

import org.junit.Test;

import news.NewsRepository;

public class NewsTest extends AppTest {

    /** The news tile opens the tabs; the list shows the event's news (not its tweets) and a row opens its detail. */
    @Test
    public void theNewsTabsListTheEventsNewsAndOpenAnItem() throws Exception {
        Host host = new Host();
        host.launch();
        host.tap("News");
        host.settle();
        assertTrue(host.showing("General"));
        assertTrue(host.showing("Facebook"));
        assertTrue(host.showing("Lunch moved"));
        RecyclerView list = host.root().findViewById(R.id.rv_data);
        assertEquals(2, list.getAdapter().getItemCount());

        host.tap("Welcome to the forum");
        host.settle();
        assertTrue(host.showing("10-06-2019 08:00"));
        assertEquals("Doors open at 8:30.", host.root().findViewById(R.id.description).getTag());
        // shared with its picture, once storage is allowed
        shadowOf(host.stack.peek()).clickMenuItem(434);
        host.allowAskedPermissions();
        Intent send = host.outside.get(host.outside.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Welcome to the forum \nDoors open at 8:30.", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("image/*", send.getType());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().startsWith("content://com.melvovio.sisglobalforum20197935.fileprovider/external/Pictures/"));
        // an item without a picture is shared as its text
        host.stack.peek().finish();
        host.settle();
        host.tap("Lunch moved");
        host.settle();
        shadowOf(host.stack.peek()).clickMenuItem(434);
        host.settle();
        send = host.outside.get(host.outside.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Lunch moved \nLunch is served in hall B.", send.getStringExtra(Intent.EXTRA_TEXT));
        // the fetched items are kept for the detail read from the database (deep links)
        assertEquals("Lunch is served in hall B.", new NewsRepository().getNewsById("2002").getDescription());
    }
}
