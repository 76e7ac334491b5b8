/*
 * Static helper that writes a record with blank-string quoting turned on.
 */
package csv;

public final class CsvWriters {
    public static void writeRecord(CsvWriter csvWriter, String[] record) {
        csvWriter.writeRecord(record, true);
    }
}
