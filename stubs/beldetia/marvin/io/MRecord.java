// Stand-in for the host library (beldetia): the members that the SKC module calls.
package beldetia.marvin.io;

/**
 * One record of a stream, unparsed: where it starts and ends, its first line and its text.
 */
public class MRecord {
    private final long start;
    private final long end;
    private final int lineNumber;
    private final String text;
    private final int[] lineOffsets;

    public MRecord(long start, long end, int lineNumber, String text, Object properties, int[] lineOffsets) {
        this.start = start;
        this.end = end;
        this.lineNumber = lineNumber;
        this.text = text;
        this.lineOffsets = lineOffsets;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public String getText() {
        return text;
    }

    public String toString() {
        return "MRecord[start=" + start + ", end=" + end + ", line=" + lineNumber + ", chars=" + text.length()
                + ", lineOffsets=" + java.util.Arrays.toString(lineOffsets) + "]";
    }
}
