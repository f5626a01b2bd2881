/*
 * Tests the older SkcImport module and SkcRecordReader. It checks the implicit hydrogen counts
 * read from the caffeine sample, that a failure on an empty stream reaches the caller as one
 * IOException carrying its cause, and that the record reader returns a whole file as a single
 * record and then nothing.
 */
package beldetia.marvin.io.formats.skc;

import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecord;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

/** The older import module SkcImport and the record reader. */
public class SkcImportTest {

    static Molecule importOlder(InputStream in) throws IOException {
        SkcImport module = new SkcImport();
        module.initMolImport(new MolInputStream(in));
        MDocument doc = module.readDocument(new MDocument());
        assertEquals("skc", doc.getInputFormat());
        return (Molecule) doc.getMainMoleculeGraph();
    }

    @Test
    public void implicitHydrogens() throws IOException {
        Molecule caffeine = importOlder(getClass().getResourceAsStream("/caffeine.skc"));
        assertEquals(14, caffeine.getAtomCount());
        assertEquals("skc", caffeine.getInputFormat());
        assertEquals(3, caffeine.getAtom(0).implicitH);
        assertEquals(1, caffeine.getAtom(2).implicitH);
        assertEquals(0, caffeine.getAtom(4).implicitH);
        assertEquals(3, caffeine.getAtom(12).implicitH);
    }

    @Test
    public void failuresComeOutAsOneIOException() {
        try {
            // An empty stream has no header: the expected message is generic, and the underlying
            // failure is kept as its cause.
            importOlder(new ByteArrayInputStream(new byte[0]));
            fail("refused");
        } catch (IOException e) {
            assertEquals("Error in Skc import.", e.getMessage());
            assertNotNull(e.getCause());
        }
    }

    @Test
    public void recordReaderGivesTheWholeStreamOnce() throws Exception {
        byte[] file = getClass().getResourceAsStream("/alanine.skc").readAllBytes();
        // Each check runs on a plain stream and on one that gives a byte per read, so the reader
        // is expected to collect the whole file either way.
        for (InputStream in : new InputStream[]{new ByteArrayInputStream(file), SkcBytes.oneByteAtATime(file)}) {
            SkcRecordReader reader = new SkcRecordReader(in, null);
            MRecord record = reader.nextRecord();
            // ISO-8859-1 maps each byte to one char and back, so the comparison proves that every
            // byte of the file came through unchanged.
            assertArrayEquals(file, record.getText().getBytes(StandardCharsets.ISO_8859_1));
            assertEquals(0, record.getStart());
            assertEquals(file.length, record.getEnd());
            assertEquals(0, record.getLineNumber());
            // After the single record, both reading and skipping are expected to give null.
            assertNull(reader.nextRecord());
            assertNull(reader.skipRecord());
        }
    }
}
