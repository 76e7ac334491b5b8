/*
 * Writes string-array records to a sink that can also be flushed and closed.
 */
package csv;

import java.io.Closeable;
import java.io.Flushable;

public interface CsvWriter extends Closeable, Flushable {

    void writeRecord(String[] record, boolean quoteOnBlankStr);
    void writeRecord(String[] record);
}
