/*
 * Checks that syncing event 100 from the getEvent endpoint writes the event into the local
 * database, and that a sync fed a truncated response keeps rows already stored. The second test
 * first runs the first one to fill the database.
 */
package sync;

import static org.junit.Assert.assertEquals;

import com.melvovio.app.utils.JsonSyncParser;
import com.melvovio.app.utils.ServerApi;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.database.AppDatabase;
import start.AppTest;

public class EventSyncTest extends AppTest {

    @Test
    public void syncsTheEventIntoTheLocalDatabase() {
        List<NameValuePair> data = new ArrayList<>();
        data.add(new BasicNameValuePair("eventid", "100"));
        data.add(new BasicNameValuePair("os", "Android"));
        // The parser runs on the Robolectric application context; "100" names the event the stream
        // belongs to.
        JsonSyncParser.LoginResult result = new JsonSyncParser(RuntimeEnvironment.getApplication())
                .syncEvent(ServerApi.openGzipStream("getEvent", data, true), "100");
        assertEquals(JsonSyncParser.LoginResult.Continue, result);
        assertEquals("SIS Global Forum 2019", AppDatabase.getRowWhere("events", "id", "100").getString("name"));
    }

    /** A stream that breaks off halfway (the connection drops) leaves the event's stored data as it was. */
    @Test
    public void aStreamThatBreaksOffKeepsTheStoredEvent() throws Exception {
        syncsTheEventIntoTheLocalDatabase();
        assertEquals(3, AppDatabase.countWhere("places", "eventid", "100"));
        List<NameValuePair> data = new ArrayList<>();
        data.add(new BasicNameValuePair("eventid", "100"));
        data.add(new BasicNameValuePair("os", "Android"));
        // The whole response is read first so that exactly its first half can be replayed; integer
        // division rounds an odd length down.
        byte[] whole;
        try (InputStream in = ServerApi.openGzipStream("getEvent", data, true)) {
            whole = in.readAllBytes();
        }
        // The sync's result is ignored; only the stored places are checked.
        new JsonSyncParser(RuntimeEnvironment.getApplication())
                .syncEvent(new ByteArrayInputStream(Arrays.copyOf(whole, whole.length / 2)), "100");
        // the places come last in the stream: they are still there
        assertEquals(3, AppDatabase.countWhere("places", "eventid", "100"));
    }
}
