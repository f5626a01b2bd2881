// Stand-in for the host library (beldetia): the members that the SKC module calls.
package beldetia.formats;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The stream the host opens for an import module. It counts the bytes read through it, and the
 * lines once an encoding says that the data is text: binary data has no lines.
 */
public class MolInputStream extends FilterInputStream {
    private long filePointer;
    private int newLines;
    private String encoding;

    public MolInputStream(InputStream in) {
        super(in);
    }

    public int read() throws IOException {
        int b = super.read();
        if (b >= 0) {
            count(new byte[]{(byte) b}, 0, 1);
        }
        return b;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        count(b, off, n);
        return n;
    }

    private void count(byte[] b, int off, int n) {
        for (int i = off; i < off + n; i++) {
            filePointer++;
            if (encoding != null && b[i] == '\n') {
                newLines++;
            }
        }
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    /** The number of bytes read so far. */
    public long getFilePointer() {
        return filePointer;
    }

    /** The number of lines begun so far, the current one included. */
    public int getLineCount() {
        return newLines + 1;
    }
}
