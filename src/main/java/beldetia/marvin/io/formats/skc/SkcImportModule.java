/*
 * Reads SKC data into an MDocument as a whole document; readMol always throws, so readDocument is
 * the only import path. initMolImport wraps the input and must be called before readDocument,
 * which passes that stream to SkcParser to build a node tree. SkcTreeParser then fills the
 * document through a graphical builder factory, using the fixSgroups flag that setOptions sets.
 * Afterwards the document, and the main graph if it is a Molecule, are marked as skc input, and 2D
 * coordinates are rescaled from their measured bond length.
 */
package beldetia.marvin.io.formats.skc;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.formats.skc.skcimport.SkcParser;
import beldetia.marvin.io.formats.skc.skcimport.SkcTreeParser;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;
import beldetia.struc.CTransform3D;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.builders.graphical.DefaultGraphicalStructureBuilderFactory;

import java.io.DataInputStream;
import java.io.IOException;

public class SkcImportModule extends MolImportModule {

    private transient DataInputStream istream;
    /**
     * Starts false and changes only through setOptions, so options must be set before readDocument
     * for the tree parser to see them.
     */
    private transient boolean fixSgroups = false;

    public boolean readMol(Molecule molecule) throws UnsupportedOperationException {
        throw new UnsupportedOperationException("Method is not supported for SKC format.");
    }

    public Molecule createMol() {
        return new RgMolecule();
    }

    public void initMolImport(MolInputStream mis) throws MolFormatException, IOException {
        istream = new DataInputStream(mis);
    }

    public boolean isDocumentImporter() {
        return true;
    }

    public MDocument readDocument(MDocument document) throws IOException {
        // istream is assigned only by initMolImport, so calling readDocument first passes a null
        // stream to the parser.
        SkcTreeNode root = SkcParser.read(istream);
        SkcTreeParser<Integer, Integer> skcImport = new SkcTreeParser<Integer, Integer>(root, fixSgroups);
        skcImport.readGraphicalStructure(new DefaultGraphicalStructureBuilderFactory(document));
        document.setInputFormat("skc");
        if (document.getMainMoleculeGraph() instanceof Molecule) {
            ((Molecule) document.getMainMoleculeGraph()).setInputFormat("skc");
        }
        // The boolean result is ignored here; atom coordinates may already have been scaled or
        // zeroed in place.
        rescaleIfRequired(document);
        return document;
    }

    /**
     * Scales a 2D document so that its bond length becomes 1.54.
     * Coordinates are zeroed if all bonds have zero length.
     */
    private boolean rescaleIfRequired(MDocument doc) {
        Molecule mol = doc.getMainMoleculeGraph() instanceof Molecule ? (Molecule) doc.getMainMoleculeGraph() : null;

        // With no Molecule or no bonds there is no length to scale by, so coordinates are left as
        // read and false is returned.
        if (mol == null || mol.getBondCount() == 0) {
            return false;
        } else {
            // Molecules that are not 2D keep their coordinates unscaled, yet the method still
            // returns true.
            if (mol != null && mol.getDim() == 2) {
                double scale, bondLen = 0.825;
                Molecule clone = mol.cloneMolecule();

                // Ungrouping is done on a clone, so the bond length is measured on the ungrouped
                // copy while mol keeps its S-groups.
                clone.ungroupSgroups();
                if (mol.getBondCount() > 0) {
                    double length = clone.bondlength();
                    // A zero measured length moves every atom of the graph union to the origin,
                    // sets the dimension to 0 and returns false without scaling.
                    if (length == 0.0) {
                        MoleculeGraph graphUnion = mol.getGraphUnion();
                        for (int i = 0; i < graphUnion.getAtomCount(); i++) {
                            graphUnion.getAtom(i).setXYZ(0.0, 0.0, 0.0);
                        }
                        mol.setDim(0);
                        return false;
                    }
                    // A length within 0.00005 of 0.825 counts as exactly 0.825; any other value is
                    // used as measured. For example, 1.1 gives a scale of 1.54 / 1.1 = 1.4, and
                    // 0.8250 gives about 1.8667.
                    if (length < 0.82495 || length > 0.82505) {
                        bondLen = length;
                    }
                }

                scale = 1.54 / bondLen;

                // Scales within 0.001 of 1 are skipped; a measured length of 1.5401 gives about
                // 0.99994, so no transform is applied.
                if (Math.abs(scale - 1.0) > 0.001) {
                    CTransform3D transform = new CTransform3D();

                    // All four diagonal entries get the same factor, and the transform is applied
                    // to the whole document, not only the main molecule.
                    transform.m00 = scale;
                    transform.m11 = scale;
                    transform.m22 = scale;
                    transform.m33 = scale;
                    doc.transform(transform);
                }
            }
        }
        return true;
    }

    /**
     * Null resets the flag to false and only the exact, case-sensitive string Fsg sets it to true;
     * any other string leaves the previous value.
     */
    public void setOptions(String options) {
        if (options == null) {
            fixSgroups = false;
        } else {
            if (options.equals("Fsg")) {
                fixSgroups = true;
            }
        }
    }


}
