/*
 * Checks QuotingCsvWriter's output written into a StringWriter. By default fields are quoted and
 * embedded quotes are doubled. With blank quoting off, plain and null fields stay bare, while a
 * field holding a newline is still quoted.
 */
package csv;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;
import android.content.Context;
import com.melvovio.sisglobalforum20197935.R;
import java.io.StringWriter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Robolectric supplies the Context that the first check needs to read the app_name resource.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = start.AfterChecksApp.class)
public class QuotingCsvWriterTest {

    @Test
    public void exportsRecordsQuotedWithEmbeddedQuotesDoubled() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StringWriter out = new StringWriter();
        QuotingCsvWriter writer = new QuotingCsvWriter(out);
        writer.writeRecord(new String[]{"Name", "Company"});
        writer.writeRecord(new String[]{context.getString(R.string.app_name), "Acme, \"Inc\""});
        writer.close();
        assertEquals("\"Name\",\"Company\"\n\"SIS Global Forum\",\"Acme, \"\"Inc\"\"\"\n", out.toString());
    }

    @Test
    public void leavesPlainFieldsUnquotedWhenBlankQuotingIsOff() {
        StringWriter out = new StringWriter();
        // The null field is written as empty, which gives the two adjacent commas in the expected
        // line.
        new QuotingCsvWriter(out).writeRecord(new String[]{"a", null, "b\nc"}, false);
        assertEquals("a,,\"b\nc\"\n", out.toString());
    }
}
