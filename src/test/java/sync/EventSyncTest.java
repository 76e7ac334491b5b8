package sync;

import static org.junit.Assert.assertEquals;

import com.melvovio.app.utils.JsonSyncParser;
import com.melvovio.app.utils.ServerApi;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.database.AppDatabase;
import start.AppTest;

public class EventSyncTest extends AppTest {

    @Test
    public void syncsTheEventIntoTheLocalDatabase() {
        List<NameValuePair> data = new ArrayList<>();
        data.add(new BasicNameValuePair("eventid", "100"));
        data.add(new BasicNameValuePair("os", "Android"));
        JsonSyncParser.LoginResult result = new JsonSyncParser(RuntimeEnvironment.getApplication())
                .syncEvent(ServerApi.openGzipStream("getEvent", data, true), "100");
        assertEquals(JsonSyncParser.LoginResult.Continue, result);
        assertEquals("SIS Global Forum 2019", AppDatabase.getRowWhere("events", "id", "100").getString("name"));
    }
}
