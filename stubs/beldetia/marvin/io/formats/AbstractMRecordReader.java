// Stand-in for the host library (beldetia): the members that the SKC module calls.
package beldetia.marvin.io.formats;

import beldetia.formats.MolInputStream;

import java.io.InputStream;

/**
 * Splits a stream into records. A subclass reads a record through getMolInputStream and closes
 * it with endRecord.
 */
public abstract class AbstractMRecordReader {
    private final MolInputStream mis;

    protected AbstractMRecordReader(InputStream is, String options) {
        this.mis = is instanceof MolInputStream ? (MolInputStream) is : new MolInputStream(is);
    }

    public MolInputStream getMolInputStream() {
        return mis;
    }

    /** The number of bytes read from the stream so far. */
    public long getFilePointer() {
        return mis.getFilePointer();
    }

    /** The number of lines begun in the stream, the current one included. */
    public int getLineCount() {
        return mis.getLineCount();
    }

    /**
     * Ends the current record and gives the offsets of its lines from the record's start. The
     * records here are read as binary data, which has no line breaks: one line, {0}.
     */
    protected int[] endRecord(boolean lastLineIncluded) {
        return new int[]{0};
    }
}
