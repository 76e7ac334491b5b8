/*
 * Writes CSV records and quotes a field when it holds the quote, escape or separator character or
 * a line break. Inside a quoted field, quote and escape characters are escaped. appendRecord
 * builds the whole line in the buffer that BaseCsvWriter passes in, then hands it to the writer in
 * one write call. The default constructor uses a comma, a double quote as both quote and escape
 * character, and \n, so an embedded quote is doubled: he"y becomes "he""y".
 */
package csv;

import java.io.IOException;
import java.io.Writer;

public class QuotingCsvWriter extends BaseCsvWriter {
    /**
     * A zero value turns escaping off; by default it equals quoteChar, so escaping doubles the
     * quote character.
     */
    protected final char escapeChar;
    /**
     * A zero value leaves fields without quote characters and makes needsEscape also escape
     * separators and newlines.
     */
    protected final char quoteChar;
    protected final char separator;


    public QuotingCsvWriter(Writer writer) {
        this(writer, ',', '\"', '\"', "\n");
    }

    /**
     * Emits one quote character when blank-string quoting is on or the field needs quoting. It is
     * called before and after each field, so the opening and closing quotes always pair up.
     */
    private void appendQuoteChar(boolean quoteBlankStr, Appendable ap, Boolean needToQuote) throws IOException {
        if (quoteBlankStr || needToQuote) {
            if (quoteChar != 0) {
                ap.append(quoteChar);
            }
        }
    }

    @Override
    protected void appendRecord(String[] record, boolean quoteBlankStr, Appendable ap) throws IOException {
        // A null record writes nothing at all, not even a line terminator.
        if (record == null) {
            return;
        }

        for (int i = 0; i < record.length; i++) {
            if (i != 0)
                ap.append(separator);
            String field = record[i];
            // A null field leaves an empty slot between separators and is never quoted, even with
            // quoteBlankStr true: {"a", null, "b"} gives "a",,"b".
            if (field == null)
                continue;

            Boolean needToQuote = needsQuoting(field);
            // With quoteBlankStr true, every non-null field is wrapped in quotes, but only fields
            // that need quoting are escaped. With false, {"a", "b,c"} gives a,"b,c".
            appendQuoteChar(quoteBlankStr, ap, needToQuote);
            if (needToQuote) {
                appendEscaped(field, ap);
            } else {
                ap.append(field);
            }
            appendQuoteChar(quoteBlankStr, ap, needToQuote);
        }
        ap.append(newline);
        // ap.toString() yields the built line because the base class passes a StringBuilder; the
        // writer receives each record as a single string.
        this.writer.write(ap.toString());
    }

    protected void appendChar(Appendable ap, char ch) throws IOException {
        if (escapeChar != 0 && needsEscape(ch))
            ap.append(escapeChar);
        ap.append(ch);
    }

    protected void appendEscaped(String str, Appendable ap) throws IOException {
        for (int i = 0; i < str.length(); i++)
            appendChar(ap, str.charAt(i));
    }

    /**
     * Inside quotes only the quote and escape characters need a prefix. Without a quote character,
     * the separator and \n must also be escaped, since nothing else marks where a field ends.
     */
    protected boolean needsEscape(char ch) {
        if (quoteChar == 0) {
            return ch == quoteChar || ch == escapeChar || ch == separator || ch == '\n';
        } else {
            return ch == quoteChar || ch == escapeChar;
        }
    }

    /**
     * Checks for \r as well as \n, so a field with either kind of line break gets quoted.
     */
    protected boolean needsQuoting(String str) {
        if (str.indexOf(quoteChar) != -1 || str.indexOf(escapeChar) != -1 ||
                str.indexOf(separator) != -1 || str.contains("\n") || str.contains("\r")) {
            return true;
        }
        return false;
    }

    public QuotingCsvWriter(Writer writer, char separator, char quotechar, char escapechar, String newline) {
        super(writer, newline);
        this.escapeChar = escapechar;
        this.quoteChar = quotechar;
        this.separator = separator;
    }
}
