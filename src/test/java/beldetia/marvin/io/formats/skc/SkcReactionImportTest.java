/*
 * Tests the SKC import of reactions and R-group structures. Each test appends objects to one
 * SkcBytes stream (molecules, reaction arrows, an R atom, R-group members and R-logic), imports it
 * into an MDocument and checks the structure's type, its parts and the arrow. The order of the
 * helper calls sets the order of objects in the stream. Coordinates are in SKC units, and the
 * checks expect 130 units to become a bond length of 1.54.
 */
package beldetia.marvin.io.formats.skc;

import beldetia.core.builders.graphical.GraphicalObjectBuilder.ReactionArrowType;
import beldetia.struc.MDocument;
import beldetia.struc.MGraphicalObject;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import org.junit.Test;

import java.io.IOException;
import java.util.List;

import static beldetia.marvin.io.formats.skc.SkcBytes.shorts;
import static beldetia.marvin.io.formats.skc.SkcImportModuleTest.concat;
import static beldetia.marvin.io.formats.skc.SkcImportModuleTest.symbols;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SkcReactionImportTest {

    /** A molecule object of two carbons, the first at (x, y), 130 units apart. */
    static SkcBytes ethane(SkcBytes skc, float x, float y) {
        // The bond is 130 units long. The reaction and R-group tests expect it to come out as 1.54
        // after import.
        return skc.obj(12).start().atom("C", x, y).atom("C", x + 130, y).bond(0, 1, 1).end();
    }

    /** A reaction arrow from x1 to x2; direction (56) 1 puts the head at x2, 2 at x1. */
    static SkcBytes arrow(SkcBytes skc, int x1, int x2, int type, int direction) {
        // Both arrow points sit at y 959, level with the molecules placed at that y.
        return skc.obj(14).rec(13, shorts(x1, 959, x2, 959)).rec(220, type).rec(56, direction);
    }

    @Test
    public void reactantsAgentAndProduct() throws IOException {
        SkcBytes skc = new SkcBytes();
        // These ethanes start at x 1100 and 1150, left of the arrow's 1400–1600 span, and the test
        // counts them as the two reactants.
        ethane(skc, 1100, 959);
        ethane(skc, 1150, 1100);
        arrow(skc, 1400, 1600, 4, 1);
        // This ethane, right of the arrow, is counted as the product. The one below, at x 1435
        // within the arrow's span and y 800, is counted as the agent.
        ethane(skc, 1700, 959);
        ethane(skc, 1435, 800);
        MDocument doc = skc.importDocument(null);

        RxnMolecule rxn = (RxnMolecule) doc.getMainMoleculeGraph();
        assertEquals("skc", rxn.getInputFormat());
        assertEquals(2, rxn.reactants.size());
        assertEquals(1, rxn.agents.size());
        assertEquals(1, rxn.products.size());
        assertTrue(rxn.agents.get(0).getAtom(0).y > 0);
        MGraphicalObject arrow = doc.objects.get(0);
        assertEquals(ReactionArrowType.EQUILIBRIUM, arrow.reactionArrowType);
        assertEquals(1, doc.objects.size());
        assertEquals(1.54, rxn.bondlength(), 1e-6);
        // the arrow is scaled with the atoms: 200 units are 200 / 130 bond lengths
        assertEquals(200 / 130.0 * 1.54, arrow.points[1].x - arrow.points[0].x, 1e-4);
    }

    @Test
    public void arrowPointingLeftTurnsTheReactionRound() throws IOException {
        SkcBytes skc = new SkcBytes();
        ethane(skc, 1100, 959);
        // Direction 2 puts the head at x 1400. The ethane at 1700 then becomes the reactant and
        // the one at 1100 the product, which the assertion checks by comparing their x.
        arrow(skc, 1400, 1600, 0, 2);
        ethane(skc, 1700, 959);
        RxnMolecule rxn = (RxnMolecule) skc.importDocument(null).getMainMoleculeGraph();

        assertTrue(rxn.reactants.get(0).getAtom(0).x > rxn.products.get(0).getAtom(0).x);
    }

    @Test
    public void resonanceTypeArrowWithOneHeadIsAPlainArrow() throws IOException {
        SkcBytes skc = new SkcBytes();
        ethane(skc, 1100, 959);
        // Type 3 is the resonance type, but with direction 1 only one end carries a head, so the
        // test expects DEFAULT.
        arrow(skc, 1400, 1600, 3, 1);
        ethane(skc, 1700, 959);

        assertEquals(ReactionArrowType.DEFAULT, skc.importDocument(null).objects.get(0).reactionArrowType);
    }

    /**
     * Root C-R1-C (R1 with its ligands swapped by 258); R1 has two members: N(1)-C(2) and O(1);
     * R-logic: R1 occurs more than zero times, rest H.
     */
    @Test
    public void rgroupStructure() throws IOException {
        SkcBytes skc = new SkcBytes().obj(12).start().atom("C", 1300, 959);
        // The R atom sits at x 1430, between the carbons at 1300 and 1560, and record 275 gives it
        // R-group 1. The 258 record makes the ligand order atom 2 then atom 0.
        skc.obj(33).rec(22, SkcImportModuleTest.floats(1430, 959)).rec(23, shorts(275)).rec(275, 1)
                .rec(60, 2, 3, 0, 4, 0).rec(258, 1);
        skc.atom("C", 1560, 959).bond(0, 1, 1).bond(1, 2, 1).end();
        // Each member's atoms take their attachment order from record 53. N is 1 and C is 2 in the
        // first member; O is 1 in the second, and its C has no record, so it gets 0.
        skc.obj(12).rec(59, 2).start().obj(17).rec(49, 1)
                .obj(12).start().atom("N", 1300, 1200).rec(53, 1).atom("C", 1430, 1200).rec(53, 2).bond(0, 1, 1).end()
                .obj(12).start().atom("O", 1600, 1200).rec(53, 1).atom("C", 1730, 1200).bond(0, 1, 1).end()
                .end();
        // The test expects this R-logic object to give R1 occurrence ">0", rest H set and no
        // if-then R-group.
        skc.obj(20).rec(50, concat(shorts(1, 0), new int[]{1, 2, '>', '0'}));
        MDocument doc = skc.importDocument(null);

        RgMolecule rg = (RgMolecule) doc.getMainMoleculeGraph();
        Molecule root = rg.getRoot();
        assertEquals("CR1C", symbols(root));
        MolAtom r = root.getAtom(1);
        assertEquals(1, r.rgroup);
        assertEquals(List.of(root.getAtom(2), root.getAtom(0)), r.ligandOrder);
        List<Molecule> members = rg.rgroups.get(1);
        assertEquals(2, members.size());
        assertEquals(1, members.get(0).getAtom(0).rgroupAttachment);
        assertEquals(2, members.get(0).getAtom(1).rgroupAttachment);
        assertEquals(1, members.get(1).getAtom(0).rgroupAttachment);
        assertEquals(0, members.get(1).getAtom(1).rgroupAttachment);
        assertEquals(">0", rg.logic.get(1).occurrence);
        assertTrue(rg.logic.get(1).restH);
        assertEquals(0, rg.logic.get(1).ifThen);
        // Members and root are scaled like the rest of the document, so a 130-unit bond is 1.54
        // long.
        assertEquals(1.54, members.get(1).getBond(0).length(), 1e-6);
        assertEquals(1.54, root.getBond(0).length(), 1e-6);
    }

    /** A bond object comes first, so the R atom is child 2 but the first atom after C. */
    @Test
    public void rAtomAfterABondGetsItsLigandOrder() throws IOException {
        SkcBytes skc = new SkcBytes().obj(12).start().bond(1, 2, 1).atom("C", 1300, 959);
        // Unlike the previous test, there is no 258 record here, so the expected ligand order is
        // atom 0 then atom 2.
        skc.obj(33).rec(22, SkcImportModuleTest.floats(1430, 959)).rec(23, shorts(275)).rec(275, 1).rec(60, 2, 0, 0, 4, 0);
        skc.atom("C", 1560, 959).bond(2, 3, 1).end();
        Molecule mol = (Molecule) skc.importDocument(null).getMainMoleculeGraph();

        assertEquals(List.of(mol.getAtom(0), mol.getAtom(2)), mol.getAtom(1).ligandOrder);
    }

    @Test
    public void twoArrowsAreNoReaction() throws IOException {
        SkcBytes skc = new SkcBytes();
        ethane(skc, 1100, 959);
        // With two arrows, the test expects no reaction: one plain Molecule of all four atoms,
        // both arrows kept as objects, and no arrow type.
        arrow(skc, 1400, 1600, 0, 1);
        arrow(skc, 1400, 1600, 4, 1);
        ethane(skc, 1700, 959);
        MDocument doc = skc.importDocument(null);

        Molecule mol = (Molecule) doc.getMainMoleculeGraph();
        assertEquals(Molecule.class, mol.getClass());
        assertEquals(4, mol.getAtomCount());
        assertEquals(2, doc.objects.size());
        assertNull(doc.objects.get(0).reactionArrowType);
    }
}
