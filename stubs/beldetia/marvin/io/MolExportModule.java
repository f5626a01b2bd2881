// Stand-in for the host library (beldetia): the members that the SKC module calls.
package beldetia.marvin.io;

import beldetia.struc.Molecule;

/**
 * An export module that the host loads by name; convert gives the file's content.
 */
public abstract class MolExportModule {
    public abstract Object convert(Molecule mol) throws MolExportException;
}
