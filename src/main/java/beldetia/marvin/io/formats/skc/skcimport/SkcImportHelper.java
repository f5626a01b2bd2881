package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.struc.Molecule;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Shell until issue #5 lands.
 */
public class SkcImportHelper {
    public Molecule readSkcFile(DataInputStream dis) throws IOException {
        throw new IOException("Not yet supported (issue #5).");
    }
}
