/*
 * Joins physical text lines into logical lines, as a BufferedReader whose readLine returns one
 * joined line per call. A line that ends in "=" and has QUOTED-PRINTABLE before its first colon
 * continues onto the following raw lines while each ends in "=". Any other line absorbs the
 * non-blank lines after it that start with whitespace. A line that ends a fold is held in
 * pendingLine and returned by the next call. Blank lines between logical lines are skipped, and
 * line numbers count every physical line read.
 */
package app.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.regex.Pattern;

public class QuotedPrintableReader extends BufferedReader {

    /**
     * Matches the whole line, case-insensitively: QUOTED-PRINTABLE must come before the first
     * colon, and the line must end in "=".
     */
    private static final Pattern softBreakPattern = Pattern.compile(
            "[^:]*?QUOTED-PRINTABLE.*?:.*?=", Pattern.CASE_INSENSITIVE);

    /**
     * Null unless the wrapped reader is an InputStreamReader that reports an encoding.
     */
    private final Charset charset;

    /**
     * One-based physical line number where the last returned logical line began. It is zero before
     * any read.
     */
    private int lastLineNumber = 0;
    /**
     * Count of every physical line consumed so far, blank lines included.
     */
    private int lineNumber = 0;
    /**
     * Line read ahead while checking for folding. It becomes the start of the next logical line.
     */
    private String pendingLine;

    public QuotedPrintableReader(Reader in) {
        super(in);
        if (in instanceof InputStreamReader) {
            String defaultCharset = ((InputStreamReader) in).getEncoding();
            if (defaultCharset == null) {
                charset = null;
            } else {
                charset = Charset.forName(defaultCharset);
            }
        } else {
            charset = null;
        }
    }

    private String readNonEmptyLine() throws IOException {
        String line;
        do {
            // Blank lines still advance lineNumber, so reported numbers match the physical file.
            line = super.readLine();
            if (line != null) {
                ++lineNumber;
            }
        } while (line != null && line.length() == 0);
        return line;
    }

    public Charset getCharset() {
        return charset;
    }

    @Override
    public String readLine() throws IOException {
        String line = pendingLine;
        if (line == null) {
            line = readNonEmptyLine();
        }
        pendingLine = null;
        if (line == null) {
            return null;
        }
        // Example: "NOTE;ENCODING=QUOTED-PRINTABLE:a=" matches, giving
        // "NOTE;ENCODING=QUOTED-PRINTABLE:a" plus the raw lines after it.
        boolean softBreak = (softBreakPattern.matcher(line).matches());
        if (softBreak) {
            line = line.substring(0, line.length() - 1); // remove the =
        }
        // When the line came from pendingLine, lineNumber has not moved since it was read, so it
        // still marks where this line began.
        lastLineNumber = lineNumber;
        StringBuilder builder = new StringBuilder(line);
        while (true) {
            if (softBreak) {
                // Plain super.readLine keeps blank lines, since a soft-broken value may continue
                // on an empty line.
                line = super.readLine();
                if (line != null) {
                    ++lineNumber;
                }
            } else {
                line = readNonEmptyLine();
            }
            if (line == null) {
                return builder.toString();
            }
            if (softBreak) {
                boolean breakAfterThisLine = line.endsWith("=");
                if (breakAfterThisLine) {
                    line = line.substring(0, line.length() - 1); // remove the =
                }
                builder.append(line);
                if (!breakAfterThisLine) {
                    break;
                }
            } else {
                // The whole leading whitespace run is removed, not just one character, before the
                // line is appended.
                if (line.length() > 0 && Character.isWhitespace(line.charAt(0))) {
                    int i = 1;
                    while (i < line.length() && Character.isWhitespace(line.charAt(i))) {
                        ++i;
                    }
                    builder.append(line.substring(i));
                } else {
                    // This line is not a continuation, so it is kept for the next readLine call
                    // instead of being lost.
                    pendingLine = line;
                    break;
                }
            }
        }
        return builder.toString();
    }

    public int getLineNumber() {
        return lastLineNumber;
    }
}
