/*
 * Tests SkcImportModule on sample files and on streams built with SkcBytes. It covers atoms and
 * bonds, charges, mass numbers, map numbers and wedges, abbreviations with their attachment bonds,
 * SRU and data S-groups, streams that arrive a byte at a time, and refused input. The static
 * helpers importSample, main, symbols, floats and concat are shared with the graphics and export
 * tests.
 */
package beldetia.marvin.io.formats.skc;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.struc.BondType;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;
import beldetia.struc.StereoType;
import beldetia.core.builders.graphical.GraphicalObjectBuilder.BracketType;
import org.junit.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static beldetia.marvin.io.formats.skc.SkcBytes.shorts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class SkcImportModuleTest {

    /**
     * Each call builds a new module and a new empty document, so no state carries over from one
     * sample to the next.
     */
    static MDocument importSample(String name) throws IOException {
        SkcImportModule module = new SkcImportModule();
        module.initMolImport(new MolInputStream(SkcImportModuleTest.class.getResourceAsStream("/" + name)));
        return module.readDocument(new MDocument());
    }

    static Molecule main(MDocument doc) {
        return (Molecule) doc.getMainMoleculeGraph();
    }

    /**
     * Joins the symbols in index order, so one string checks both which atoms were read and their
     * order.
     */
    static String symbols(Molecule mol) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < mol.getAtomCount(); i++) {
            s.append(mol.getAtom(i).symbol);
        }
        return s.toString();
    }

    @Test
    public void caffeine() throws IOException {
        MDocument doc = importSample("caffeine.skc");
        Molecule mol = main(doc);
        assertEquals("skc", doc.getInputFormat());
        assertEquals("skc", mol.getInputFormat());
        assertEquals("CNCNCCCONCONCC", symbols(mol));
        assertEquals(15, mol.getBondCount());
        int doubles = 0;
        for (int i = 0; i < mol.getBondCount(); i++) {
            doubles += mol.getBond(i).type == BondType.DOUBLE ? 1 : 0;
        }
        assertEquals(4, doubles);
        // An average bond length of exactly 1.54 is expected, so the import is expected to rescale
        // the molecule to that length.
        assertEquals(1.54, mol.bondlength(), 1e-6);
    }

    @Test
    public void chargesMassesMapsAndWedge() throws IOException {
        Molecule ions = main(importSample("ions.skc"));
        assertEquals(1, ions.getAtom(0).charge);
        assertEquals(-1, ions.getAtom(1).charge);
        Molecule isotope = main(importSample("isotope.skc"));
        assertEquals(13, isotope.getAtom(0).massno);
        assertEquals(0, isotope.getAtom(1).massno);
        assertEquals(2, isotope.getAtom(2).massno);
        Molecule mapped = main(importSample("mapped.skc"));
        assertEquals(1, mapped.getAtom(0).atomMap);
        assertEquals(2, mapped.getAtom(1).atomMap);
        Molecule alanine = main(importSample("alanine.skc"));
        MolBond wedge = alanine.getBond(1);
        // The wedge is expected to end at the nitrogen, so the test checks the order of the bond's
        // atoms as well as its stereo.
        assertEquals(StereoType.DOWN, wedge.stereo);
        assertEquals("N", wedge.atom2.symbol);
    }

    /** Three ring carbons, the first bonded to a COOH group (child 3) through bond 4. */
    @Test
    public void abbreviationBondedToRingAtom() throws IOException {
        // Children of the molecule: ring carbons 0 to 2, the COOH group at 3, then the bonds from
        // 4, so the group's record 60, one entry naming child 4, points at the bond from ring atom
        // 0 to the group.
        SkcBytes skc = new SkcBytes().obj(12).start()
                .atom("C", 1435, 959).atom("C", 1500, 1072).atom("C", 1370, 1072);
        // Inside the group, the fourth carbon sits where ring atom 0 does and stands in for the
        // atom at the outer end of the attachment bond; the group itself keeps only C, O and O.
        skc.obj(33).text(25, "COOH").rec(22, floats(1435, 829)).rec(60, 1, 4, 0).start()
                .atom("C", 1435, 829).atom("O", 1370, 716).atom("O", 1500, 716).atom("C", 1435, 959)
                .bond(0, 1, 2).bond(0, 2, 1).bond(0, 3, 1)
                // two attachment records, one per attachment bond: the second is never read
                .obj(34).rec(54, 2).rec(61, 1).rec(164, concat(new int[]{2, 0}, shorts(6, 0, 0), new int[]{0},
                        shorts(0xFFFF, 0xFFFF, 0), new int[]{0}))
                .end();
        // The first outer bond joins ring atom 0 to child 3, the group, and is the child 4 that
        // record 60 names.
        skc.bond(0, 3, 1).bond(0, 1, 1).bond(1, 2, 1).bond(2, 0, 1).end();
        Molecule mol = main(skc.importDocument(null));

        // The group appears as a single atom after the three ring carbons, with its name COOH as
        // its symbol.
        assertEquals("CCCCOOH", symbols(mol));
        MolAtom group = mol.getAtom(3);
        assertEquals("HOOC", group.leftName);
        assertEquals("COOH", group.rightName);
        assertEquals("COO", symbols(group.group));
        // the group end comes first, bonded through the group's attachment carbon
        MolBond crossing = mol.getBond(0);
        assertSame(group, crossing.atom1);
        assertSame(group.group.getAtom(0), crossing.inner1);
        assertSame(mol.getAtom(0), crossing.atom2);
    }

    /** A chain of four carbons whose middle two form an SRU with brackets and a data S-group. */
    @Test
    public void sruSgroupWithBrackets() throws IOException {
        // Children 0 to 3 are the chain carbons and 4 to 6 its bonds, so the values 4 and 6 in
        // record 164 name the bonds 0-1 and 2-3 that leave the middle pair, and 1 and 2 are the
        // atoms the SRU is expected to hold.
        SkcBytes skc = new SkcBytes().obj(12).start()
                .atom("C", 1300, 959).atom("C", 1430, 959).atom("C", 1560, 959).atom("C", 1690, 959)
                .bond(0, 1, 1).bond(1, 2, 1).bond(2, 3, 1);
        // Record 244 gives the repeat count 3, text 248 the label n, and record 242 the four
        // bracket points that the SRU is expected to keep.
        skc.obj(34).rec(54, 3).rec(164, concat(new int[]{2, 0}, shorts(4, 1, 0), new int[]{0}, shorts(6, 2, 0), new int[]{0}))
                .text(248, "n").rec(244, 3).rec(247, 1)
                .rec(242, concat(new int[]{0}, shorts(1400, 900, 1400, 1000, 1600, 900, 1600, 1000)));
        // The data object (35) comes right after the SRU object, with field name mw in text 252
        // and a text block whose text 28 becomes the value.
        skc.obj(35).rec(250, 1).rec(251, 7, 0).text(252, "mw").rec(253, 1)
                .textBlock("28", 17, new int[]{0, 0}, "Arial", 0, 100).end();
        Molecule mol = main(skc.importDocument(null));

        // the data S-group is built while its S-group is
        Sgroup data = mol.sgroups.get(0);
        Sgroup sru = mol.sgroups.get(1);
        assertSame(sru, data.parent);
        assertEquals("mw", data.fieldName);
        assertEquals("28", data.value);
        assertEquals("GROUP", data.context);
        assertEquals(2, mol.sgroups.size());
        assertEquals(SgroupType.SRU, sru.type);
        assertEquals(List.of(mol.getAtom(1), mol.getAtom(2)), sru.atoms);
        assertEquals("n", sru.label);
        assertEquals(3, sru.repeatCount);
        assertEquals("HEAD_TO_TAIL", sru.connectivity);
        assertEquals(BracketType.ROUND, sru.bracket.bracketType);
        assertEquals(4, sru.bracket.points.length);
        // Reading the S-groups neither adds nor removes a bond: the chain still has three.
        assertEquals(3, mol.getBondCount());
    }

    @Test
    public void dataSgroupOnAtom() throws IOException {
        // A carbon and an oxygen joined by one bond; the data object after them adds a unit (254)
        // and a frame (13).
        SkcBytes skc = new SkcBytes().obj(12).start().atom("C", 1435, 959).atom("O", 1565, 959).bond(0, 1, 1);
        skc.obj(35).rec(250, 1).rec(251, 1, 0).text(252, "pKa").rec(253, 1).text(254, "units")
                .textBlock("4.8", 17, new int[]{0, 0, 0}, "Arial", 0, 100).rec(13, shorts(1600, 900, 1700, 950)).end();
        Molecule mol = main(skc.importDocument(null));

        Sgroup data = mol.sgroups.get(0);
        assertEquals(SgroupType.DATA, data.type);
        assertEquals("pKa", data.fieldName);
        assertEquals("4.8", data.value);
        assertEquals("units", data.unit);
        assertEquals("ATOM", data.context);
        // The data S-group is expected on the oxygen alone, in ATOM context, and with no parent,
        // unlike the one built inside an SRU.
        assertEquals(List.of(mol.getAtom(1)), data.atoms);
        assertNull(data.parent);
    }

    /** Three outer carbons bonded to a three-carbon abbreviation, one bond to each inner carbon. */
    @Test
    public void abbreviationWithThreeAttachmentBonds() throws IOException {
        // Children 0 to 2 are the outer carbons, 3 the group and 4 to 6 the three attachment
        // bonds; without Fsg the import is expected to refuse the group, and with Fsg to lift it
        // into plain atoms.
        for (String options : new String[]{null, "Fsg"}) {
            SkcBytes skc = new SkcBytes().obj(12).start()
                    .atom("C", 1300, 800).atom("C", 1430, 800).atom("C", 1560, 800);
            threeBondGroup(skc, 0);
            if (options == null) {
                try {
                    skc.importDocument(null);
                    fail("refused without Fsg");
                } catch (MolFormatException e) {
                    assertEquals("Abbreviations with more than two attachment atoms not yet supported", e.getMessage());
                }
                continue;
            }
            Molecule mol = main(skc.importDocument(options));
            assertEquals("CCCCCC", symbols(mol));
            List<String> bonds = new ArrayList<String>();
            for (int i = 0; i < mol.getBondCount(); i++) {
                MolBond b = mol.getBond(i);
                bonds.add(mol.indexOf(b.atom1) + "-" + mol.indexOf(b.atom2) + " " + b.type);
            }
            // After lifting, the three outer bonds come first, joining each outer carbon i to
            // inner carbon 3 + i, followed by the group's own two bonds with the double bond kept.
            assertEquals(List.of("0-3 SINGLE", "1-4 SINGLE", "2-5 SINGLE", "3-4 SINGLE", "4-5 DOUBLE"), bonds);
            // Lifted atoms are expected to carry no attachment-point mark: atom 3 shows 0.
            assertEquals(0, mol.getAtom(3).attachmentPoint);
        }
    }

    /**
     * As above, but the third outer atom is a leaving group (OH): neither refused nor lifted, also
     * where 256 atoms come first, so that the bonds are children past 255.
     */
    @Test
    public void thirdBondToLeavingGroupKeepsTheGroup() throws IOException {
        // With 256 nitrogens first, every later child index passes 255, so each record 60 must
        // hold two-byte indexes.
        for (int first : new int[]{0, 256}) {
            for (String options : new String[]{null, "Fsg"}) {
                SkcBytes skc = new SkcBytes().obj(12).start();
                for (int i = 0; i < first; i++) {
                    skc.atom("N", 1000, 500);
                }
                skc.atom("C", 1300, 800).atom("C", 1430, 800);
                // The OH group's record 60 names child first + 6, the bond from it to the
                // three-carbon group; the LGRP text (202) in its inner object marks it as the
                // leaving group.
                skc.obj(33).text(25, "OH").rec(22, floats(1560, 800)).rec(60, concat(new int[]{1}, shorts(first + 6)))
                        .start().atom("O", 1560, 800).obj(34).rec(54, 2).text(202, "LGRP").end();
                threeBondGroup(skc, first);
                Molecule mol = main(skc.importDocument(options));
                // After the fillers, the symbols read C, C and C3: the OH group and its bond are
                // gone, the abbreviation stays one atom, and only its bonds to the two carbons
                // remain.
                assertEquals("CCC3", symbols(mol).substring(first));
                assertEquals(2, mol.getBondCount());
            }
        }
    }

    /**
     * A carbon of a two-carbon group bonded to children 0 and 1, the other to a leaving group:
     * each inner atom counts its own attachment points.
     */
    @Test
    public void attachmentPointsAreCountedPerAtom() throws IOException {
        // Children: carbons 0 and 1, the OH group at 2, the C2 group at 3, then bonds 4 to 6 from
        // each of those to the group; OH's record 60 names bond 6, and C2's names all three.
        SkcBytes skc = new SkcBytes().obj(12).start().atom("C", 1300, 800).atom("C", 1300, 1100);
        skc.obj(33).text(25, "OH").rec(22, floats(1690, 959)).rec(60, 1, 6, 0).start()
                .atom("O", 1690, 959).obj(34).rec(54, 2).text(202, "LGRP").end();
        skc.obj(33).text(25, "C2").rec(22, floats(1430, 959)).rec(60, concat(new int[]{3}, shorts(4, 5, 6))).start()
                .atom("C", 1430, 959).atom("C", 1560, 959)
                .atom("C", 1300, 800).atom("C", 1300, 1100).atom("C", 1690, 959)
                .bond(0, 2, 1).bond(0, 3, 1).bond(1, 4, 1).bond(0, 1, 1)
                .obj(34).rec(54, 2).rec(61, 1).rec(164, concat(new int[]{3, 0}, shorts(5, 0, 0), new int[]{0},
                        shorts(6, 0, 0), new int[]{0}, shorts(7, 1, 0), new int[]{0}))
                .end();
        skc.bond(0, 3, 1).bond(1, 3, 1).bond(2, 3, 1).end();
        // With the leaving group dropped, the abbreviation becomes atom 2 of the result.
        Molecule group = main(skc.importDocument(null)).getAtom(2).group;

        // Inner carbon 0 holds the bonds toward outer children 0 and 1 and is expected to show 2;
        // inner carbon 1, bonded only toward the leaving group, is expected to show 1.
        assertEquals(2, group.getAtom(0).attachmentPoint);
        assertEquals(1, group.getAtom(1).attachmentPoint);
    }

    /**
     * Child first + 3: a three-carbon abbreviation bonded (first + 4, 5 and 6) to children first,
     * first + 1 and first + 2.
     */
    static void threeBondGroup(SkcBytes skc, int first) {
        // The last three inner carbons stand in for the outer atoms and are bonded to inner
        // carbons 0, 1 and 2, so that the three attachment bonds each reach a different inner
        // atom.
        skc.obj(33).text(25, "C3").rec(22, floats(1430, 959))
                .rec(60, concat(new int[]{3}, shorts(first + 4, first + 5, first + 6))).start()
                .atom("C", 1300, 959).atom("C", 1430, 959).atom("C", 1560, 959)
                .atom("C", 1300, 800).atom("C", 1430, 800).atom("C", 1560, 800)
                .bond(0, 3, 1).bond(1, 4, 1).bond(2, 5, 1).bond(0, 1, 1).bond(1, 2, 2)
                .obj(34).rec(54, 2).rec(61, 1).rec(164, concat(new int[]{3, 0}, shorts(6, 0, 0), new int[]{0},
                        shorts(7, 1, 0), new int[]{0}, shorts(8, 2, 0), new int[]{0}))
                .end();
        // These three bonds are children first + 4 to first + 6, the indexes the group's record 60
        // lists.
        skc.bond(first, first + 3, 1).bond(first + 1, first + 3, 1).bond(first + 2, first + 3, 1).end();
    }

    /** Records and a one-byte atom list whose bytes come one a read are read whole. */
    @Test
    public void streamHandedOutAByteAtATime() throws IOException {
        SkcBytes skc = new SkcBytes().obj(12).start().atom("C", 1300, 959);
        // Record 24 is followed by the list's atomic numbers as raw two-byte values outside any
        // record; with one byte per read, the reader must keep reading until all of them have come
        // in.
        skc.obj(33).rec(22, floats(1430, 959)).rec(23, shorts(270)).rec(24, 2).raw(shorts(7, 8));
        skc.bond(0, 1, 1).end();
        SkcImportModule module = new SkcImportModule();
        module.initMolImport(new MolInputStream(SkcBytes.oneByteAtATime(skc.bytes())));
        Molecule mol = main(module.readDocument(new MDocument()));

        assertEquals("CL", symbols(mol));
        assertArrayEquals(new int[]{7, 8}, mol.getAtom(1).list);
        assertEquals(1, mol.getBondCount());
    }

    /** The document's main graph, as a host may give it, need not be a Molecule: nothing is rescaled. */
    @Test
    public void mainGraphOtherThanAMolecule() throws IOException {
        MoleculeGraph graph = new MoleculeGraph();
        MDocument doc = new MDocument() {
            public MoleculeGraph getMainMoleculeGraph() {
                return graph;
            }
        };
        SkcImportModule module = new SkcImportModule();
        module.initMolImport(new MolInputStream(getClass().getResourceAsStream("/caffeine.skc")));

        // The same document is expected back without failure, even though its main graph cannot be
        // rescaled as a Molecule.
        assertSame(doc, module.readDocument(doc));
    }

    @Test
    public void streamWithoutHeaderIsRefused() throws IOException {
        SkcImportModule module = new SkcImportModule();
        // These bytes form an object record (code 3, size 3, type 12) in place of the header
        // record 1.
        module.initMolImport(new MolInputStream(new java.io.ByteArrayInputStream(new byte[]{3, 3, 0, 12})));
        try {
            module.readDocument(new MDocument());
            fail("refused");
        } catch (MolFormatException e) {
            assertEquals("No SKC header record found.", e.getMessage());
        }
    }

    @Test
    public void sizeBelowTwoIsRefused() {
        SkcBytes skc = new SkcBytes();
        skc.obj(12);
        byte[] bytes = skc.bytes();
        // The last record reads 3, 3, 0, 12; setting its low size byte to 1 gives a size below the
        // two size bytes, so the message reports 1 - 2 = -1.
        bytes[bytes.length - 3] = 1;
        MDocument doc = new MDocument();
        try {
            SkcImportModule module = new SkcImportModule();
            module.initMolImport(new MolInputStream(new java.io.ByteArrayInputStream(bytes)));
            module.readDocument(doc);
            fail("refused");
        } catch (IOException e) {
            assertEquals("Invalid size information: -1", e.getMessage());
        }
        // The failure is expected to come before any molecule reaches the document.
        assertNull(doc.getMainMoleculeGraph());
    }

    /**
     * Two little-endian 4-byte floats, the layout SkcBytes.atom writes in coordinate record 22.
     */
    static byte[] floats(float x, float y) {
        return java.nio.ByteBuffer.allocate(8).order(java.nio.ByteOrder.LITTLE_ENDIAN).putFloat(x).putFloat(y).array();
    }

    /**
     * Joins int arrays so that one record can mix single bytes with shorts() pairs.
     */
    static int[] concat(int[]... parts) {
        return java.util.Arrays.stream(parts).flatMapToInt(java.util.Arrays::stream).toArray();
    }
}
