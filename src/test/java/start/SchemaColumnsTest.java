package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.NetworkState;

import org.junit.Test;

import app.database.AppDatabase;

/**
 * The schema holds the columns the code's SQL names, once per join, under the names the sync
 * writes: a synced speaker keeps its lowercase keys, and the Questions and Exhibitors tiles open.
 */
public class SchemaColumnsTest extends AppTest {

    @Test
    public void syncedSpeakersKeepTheirKeysAndTheTilesQueriesRun() throws Exception {
        Host host = new Host();
        host.launch();
        assertTrue(NetworkState.isLauncherClass(host.stack.peek().getClass()));
        // the sync stores only the schema's names, case-sensitively ("Company" dropped "company")
        DataRow ada = AppDatabase.getRowWhere("speakers", "id", "4001");
        assertEquals("Ada", ada.getString("firstname"));
        assertEquals("Analytical Engines", ada.getString("company"));
        // "no such column: sessions.allowQandA", then "ambiguous column name: order_value"
        for (String tile : new String[]{"Questions", "Exhibitors"}) {
            host.tap(tile);
            host.settle();
            assertFalse(tile, NetworkState.isLauncherClass(host.stack.peek().getClass()));
            host.stack.peek().finish();
            host.settle();
        }
    }
}
