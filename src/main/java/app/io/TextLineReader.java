/*
 * Line reader that passes only the charset name to BaseLineReader.
 */
package app.io;

public class TextLineReader extends BaseLineReader {

    public TextLineReader(String sourceFile, String charset) {
        super(charset);
    }
}
