// Stand-in for the host library (beldetia): the members that the SKC module calls.
package beldetia.marvin.io;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * An import module that the host loads by name: initMolImport, setOptions, then readDocument
 * (document importers) or readMol.
 */
public abstract class MolImportModule {
    public abstract void initMolImport(MolInputStream mis) throws MolFormatException, IOException;

    public abstract Molecule createMol();

    public abstract boolean readMol(Molecule mol) throws MolFormatException, IOException;

    public abstract MDocument readDocument(MDocument document) throws IOException;

    public boolean isDocumentImporter() {
        return false;
    }

    public void setOptions(String options) {
    }
}
