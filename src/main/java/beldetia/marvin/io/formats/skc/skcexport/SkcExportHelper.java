package beldetia.marvin.io.formats.skc.skcexport;

import beldetia.struc.Molecule;

import java.io.ByteArrayOutputStream;

/**
 * Shell until issue #6 lands.
 */
public class SkcExportHelper {
    public ByteArrayOutputStream write(Molecule mol) {
        return new ByteArrayOutputStream();
    }
}
