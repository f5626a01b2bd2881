package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.builders.graphical.DefaultGraphicalStructureBuilderFactory;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads an SKC stream for SkcImport with the parsers that SkcImportModule uses, into a new
 * document.
 */
public class SkcImportHelper {

    /**
     * @return the document's main molecule; its getDocument() is the document
     */
    public Molecule readSkcFile(DataInputStream dis) throws IOException {
        MDocument document = new MDocument();
        new SkcTreeParser<Integer, Integer>(SkcParser.read(dis), false)
                .readGraphicalStructure(new DefaultGraphicalStructureBuilderFactory(document));
        return (Molecule) document.getMainMoleculeGraph();
    }
}
