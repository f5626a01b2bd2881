/*
 * Imports an SKC file as one document: initMolImport keeps the stream, then readDocument parses a
 * molecule from it via SkcImportHelper, marks it and its document as "skc", and returns that
 * document.
 */
package beldetia.marvin.io.formats.skc;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.formats.skc.skcimport.SkcImportHelper;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.DataInputStream;
import java.io.IOException;

public class SkcImport extends MolImportModule {
    /**
     * Set by initMolImport and read by readDocument, so initMolImport must run first.
     */
    private MolInputStream istream;

    public Molecule createMol() {
        return new Molecule();
    }

    public void initMolImport(MolInputStream mis) 
	    throws MolFormatException, IOException {
	istream=mis;
    }

    public boolean readMol(Molecule mol)
        throws MolFormatException, IOException {
	return true;
    }

    public boolean isDocumentImporter() {
        return true;
    }

    public MDocument readDocument(MDocument document) throws IOException {

	DataInputStream dataInputStream=new DataInputStream(istream);
    	SkcImportHelper sk=new SkcImportHelper();
	Molecule mol;
	try {
		mol = sk.readSkcFile( dataInputStream );
		mol.setInputFormat( "skc" );
		mol.getDocument().setInputFormat( "skc" );
        // calculate implicit H's
        mol.valenceCheck();
	} catch (Exception e) {
		// Any parse or tagging failure becomes an IOException that keeps the original as its
		// cause.
		throw new IOException("Error in Skc import.",e);
	}
	// Returns the parsed molecule's own document, not the document passed in.
	return mol.getDocument();
    }
}
