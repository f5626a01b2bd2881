package beldetia.marvin.io.formats.skc;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.formats.skc.skcexport.SkcExportHelper;
import beldetia.struc.Molecule;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

public class SkcExport extends MolExportModule {

    public Object convert(Molecule mol) throws MolExportException {
        // The cast below relies on write always returning a ByteArrayOutputStream; any other
        // stream type would throw ClassCastException.
        OutputStream os = new SkcExportHelper().write(mol);
        return ((ByteArrayOutputStream) os).toByteArray();
    }

}
