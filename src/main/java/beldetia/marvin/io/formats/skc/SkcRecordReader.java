package beldetia.marvin.io.formats.skc;

import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.AbstractMRecordReader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a SKC file record-by-record without parsing it.
 * Single SKC file is supposed to contain one molecule only.
 */
public class SkcRecordReader extends AbstractMRecordReader {

    /**
     * A stream yields at most one record. After that, nextRecord returns null.
     */
    private boolean hasRead = false;

    /**
     * Creates a SKC record reader.
     * @param istr stream with SKC data.
     * @throws IOException
     */
    public SkcRecordReader(final InputStream istr, final String opts)
            throws IOException {
        super(istr, opts);
    }

    public MRecord nextRecord() throws MRecordParseException, IOException {
        if (hasRead) {
            return null;
        }
        final long start = getFilePointer();
        MolInputStream mis = getMolInputStream();
        // Everything up to the end of the stream becomes the single record.
        byte[] bytes = mis.readAllBytes();
        // ISO-8859-1 maps each byte to exactly one char, so the bytes become text one-for-one.
        String encoding = "ISO-8859-1";
        mis.setEncoding(encoding);
        String text = new String(bytes, encoding);
        // The record's line number is zero-based.
        final int lineNumber = getLineCount() - 1;
        final long end = getFilePointer();
        final int[] lineOffsets = endRecord(false);
        hasRead = true;
        return new MRecord(start, end, lineNumber, text, null, lineOffsets);
    }

    public MRecord skipRecord() throws MRecordParseException, IOException {
        // Skipping consumes the same single record as reading it.
        return this.nextRecord();
    }

}
