/*
 * Converts a Molecule to SKC by having a new SkcExportHelper write it and returning the written
 * output as a byte array.
 */
package beldetia.marvin.io.formats.skc;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.formats.skc.skcexport.SkcExportHelper;
import beldetia.struc.Molecule;

public class SkcExport extends MolExportModule {

    public Object convert(Molecule mol) throws MolExportException {
        return new SkcExportHelper().write(mol).toByteArray();
    }

}
