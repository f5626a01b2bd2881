/*
 * Checks that molecules survive a round trip: out through SkcExport, then back in through
 * SkcImportModule. Each sample file is imported, its main molecule is converted to bytes, and
 * those bytes are read again by a fresh module. The original and the copy are then compared atom
 * by atom and bond by bond, in index order, so the export must keep the order of both atoms and
 * bonds.
 */
package beldetia.marvin.io.formats.skc;

import beldetia.formats.MolInputStream;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import org.junit.Test;

import java.io.ByteArrayInputStream;

import static org.junit.Assert.assertEquals;

public class SkcExportTest {

    @Test
    public void roundTrip() throws Exception {
        for (String sample : new String[]{"caffeine.skc", "ions.skc", "isotope.skc", "alanine.skc", "mapped.skc"}) {
            Molecule original = SkcImportModuleTest.main(SkcImportModuleTest.importSample(sample));
            // The bytes go straight from SkcExport into the new module's stream, so everything in
            // the copy comes from the exported data alone.
            byte[] bytes = (byte[]) new SkcExport().convert(original);
            SkcImportModule module = new SkcImportModule();
            module.initMolImport(new MolInputStream(new ByteArrayInputStream(bytes)));
            Molecule copy = (Molecule) module.readDocument(new MDocument()).getMainMoleculeGraph();

            assertEquals(sample, original.getAtomCount(), copy.getAtomCount());
            for (int i = 0; i < original.getAtomCount(); i++) {
                MolAtom a = original.getAtom(i);
                MolAtom b = copy.getAtom(i);
                String where = sample + " atom " + i;
                assertEquals(where, a.symbol, b.symbol);
                assertEquals(where, a.charge, b.charge);
                assertEquals(where, a.massno, b.massno);
                assertEquals(where, a.atomMap, b.atomMap);
                // Coordinates need only agree to within 0.001, so a small difference in the
                // written numbers still passes, while charge, mass number and map number must
                // match exactly.
                assertEquals(where, a.x, b.x, 1e-3);
                assertEquals(where, a.y, b.y, 1e-3);
            }
            assertEquals(sample, original.getBondCount(), copy.getBondCount());
            for (int i = 0; i < original.getBondCount(); i++) {
                MolBond a = original.getBond(i);
                MolBond b = copy.getBond(i);
                // Bond ends are compared by their index in each molecule, because the copy's atoms
                // are different objects from the original's.
                assertEquals(sample, original.indexOf(a.atom1), copy.indexOf(b.atom1));
                assertEquals(sample, original.indexOf(a.atom2), copy.indexOf(b.atom2));
                assertEquals(sample, a.type, b.type);
                assertEquals(sample, a.stereo, b.stereo);
            }
        }
    }
}
