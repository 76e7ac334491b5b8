/*
 * Base for CSV writers. It holds the target Writer and the line terminator, and it makes close
 * flush before closing. writeRecord gives each record a fresh buffer, builds the line through the
 * subclass's appendRecord, and rethrows any IOException as UncheckedIOException. The one-argument
 * writeRecord goes through CsvWriters, which always passes true for blank-string quoting.
 */
package csv;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;

public abstract class BaseCsvWriter implements CsvWriter {
    protected final Writer writer;
    protected String newline;

    protected BaseCsvWriter(Writer writer, String newline) {
        this.writer = writer;
        this.newline = newline;
    }

    @Override
    public void close() throws IOException {
        // Flushing first pushes any buffered output to the underlying writer before it is closed.
        this.flush();
        this.writer.close();
    }

    @Override
    public void flush() throws IOException {
        this.writer.flush();
    }

    @Override
    public void writeRecord(String[] record, boolean quoteOnBlankStr) {
        try {
            // Each record gets its own builder, so the subclass can build a full line and write it
            // in one call.
            appendRecord(record, quoteOnBlankStr, new StringBuilder(1024));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
    protected abstract void appendRecord(String[] record, boolean quoteOnBlankStr, Appendable ap) throws IOException;

    @Override
    public void writeRecord(String[] record) {
        CsvWriters.writeRecord(this, record);
    }

}
