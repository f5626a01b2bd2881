/*
 * Serialises a Molecule into SKC bytes that the importer's parsers read back. write starts a new
 * buffer, then emits records through record in a fixed order: header, molecule object, segment
 * start, object count, the atom objects, the bond objects, segment end. writeAtom turns
 * coordinates, charge and mass into the offset forms that SkcAtomParser undoes. values and shorts
 * pack integers with the lowest byte first. Bonds refer to atoms by their index in the graph,
 * which matches the order in which the atom objects were written.
 */
package beldetia.marvin.io.formats.skc.skcexport;

import beldetia.marvin.io.formats.skc.skcimport.Constants.AtomConstants;
import beldetia.marvin.io.formats.skc.skcimport.Constants.BondConstants;
import beldetia.marvin.io.formats.skc.skcimport.Constants.HeaderConstants;
import beldetia.marvin.io.formats.skc.skcimport.Constants.HelperConstants;
import beldetia.marvin.io.formats.skc.skcimport.Constants.MoleculeConstants;
import beldetia.marvin.io.formats.skc.skcimport.Constants.ObjectTypes;
import beldetia.marvin.io.formats.skc.skcimport.SkcParser;
import beldetia.struc.BondPropertyType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PeriodicSystem;
import beldetia.util.ConversionUtil;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes a molecule as an SKC file: the header (version, object count), then one molecule object
 * whose segment holds an atom object per atom and a bond object per bond. A record is a code
 * byte, a 2-byte size that counts itself and the data, little-endian, as SkcParser reads it.
 */
public class SkcExportHelper {
    /**
     * Shared by record and the helpers. write replaces it, so record works only after write has
     * started, and each call returns a new stream.
     */
    private transient ByteArrayOutputStream out;

    /**
     * @return the whole file
     */
    public ByteArrayOutputStream write(Molecule mol) {
        out = new ByteArrayOutputStream();
        MoleculeGraph graph = mol.getGraphUnion();
        record(1, new byte[]{4});
        record(HeaderConstants.OBJECT_COUNT, shorts(1));
        record(SkcParser.SKC_OBJECT, new byte[]{ObjectTypes.MOLECULE});
        record(SkcParser.SKC_SEGMENT_START, new byte[0]);
        // Each atom and each bond gets exactly one object record, so the segment's count is their
        // sum, written in two bytes.
        record(MoleculeConstants.OBJECT_COUNT, shorts(graph.getAtomCount() + graph.getBondCount()));
        for (int i = 0; i < graph.getAtomCount(); i++) {
            writeAtom(graph.getAtom(i));
        }
        for (int i = 0; i < graph.getBondCount(); i++) {
            MolBond bond = graph.getBond(i);
            record(SkcParser.SKC_OBJECT, new byte[]{ObjectTypes.BOND});
            // Both indices come from the same graph whose atoms were written in index order, so
            // index n names the n-th atom object.
            record(BondConstants.HEADATOMS, shorts(graph.indexOf(bond.atom1), graph.indexOf(bond.atom2)));
            record(BondConstants.BONDTYPE, new byte[]{(byte) bond.type.ordinal()});
            // A zero code writes no stereo record at all.
            int stereo = stereoCode(bond);
            if (stereo != 0) {
                record(BondConstants.STEREOINFORMATION, new byte[]{(byte) stereo});
            }
        }
        record(SkcParser.SKC_SEGMENT_END, new byte[0]);
        return out;
    }

    private void writeAtom(MolAtom atom) {
        record(SkcParser.SKC_OBJECT, new byte[]{ObjectTypes.ATOM});
        // the inverse of SkcParserUtil.scale
        record(AtomConstants.COORDINATE, values(4,
                Float.floatToIntBits((float) (atom.x * HelperConstants.BONDLENGTH_SCALE_FACTOR + HelperConstants.X_OFFSET)),
                Float.floatToIntBits((float) (HelperConstants.Y_OFFSET - atom.y * HelperConstants.BONDLENGTH_SCALE_FACTOR))));
        record(AtomConstants.ATOMIC_NUMBER, shorts(atom.atno));
        byte[] symbol = atom.symbol.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        // The length takes one byte, since write keeps only the low 8 bits, and the UTF-8 bytes
        // follow; for "Cl" the data is 2, 'C', 'l'.
        text.write(symbol.length);
        text.writeBytes(symbol);
        record(AtomConstants.SYMBOL, text.toByteArray());
        if (atom.charge != 0) {
            // The charge is offset by 16, so -1 is written as 15 and +2 as 18; a zero charge
            // writes no record.
            record(AtomConstants.CHARGE, new byte[]{(byte) (atom.charge + 16)});
        }
        // The mass record needs a real element, because it holds the difference from
        // PeriodicSystem.getMass plus 19. A mass number of 13 against a getMass of 12 is stored as
        // 20, and SkcAtomParser turns that back into 12 + 20 - 19 = 13.
        if (atom.massno != 0 && atom.atno > 0) {
            record(AtomConstants.ISOTOPE, new byte[]{(byte) (atom.massno - PeriodicSystem.getMass(atom.atno) + 19)});
        }
        if (atom.radical != 0) {
            record(AtomConstants.RADICAL, new byte[]{(byte) atom.radical});
        }
        if (atom.atomMap != 0) {
            record(AtomConstants.ATOM_MAP, shorts(atom.atomMap));
        }
    }

    /**
     * The layout is the code byte, then the low and high bytes of the size. The size counts the
     * data and its own two bytes but not the code byte, so a one-letter symbol's 2-byte data gives
     * size 4, written 04 00.
     */
    private void record(int code, byte[] data) {
        out.write(code);
        out.write((data.length + 2) & 0xFF);
        out.write((data.length + 2) >> 8);
        out.writeBytes(data);
    }

    /**
     * Property 41 as SkcBondParser reads it: 1 up, 6 down, 4 wiggly, 3 cis or trans, 0 none.
     */
    private static int stereoCode(MolBond bond) {
        if (bond.stereo != null) {
            switch (bond.stereo) {
                case UP:
                    return 1;
                case DOWN:
                    return 6;
                case WIGGLY:
                    return 4;
            }
        }
        // A bond with no wedge value, or one not listed above, is then checked for cis-or-trans
        // double bond stereo.
        return bond.doubleBondStereo == BondPropertyType.DoubleBondStereo.CISORTRANS ? 3 : 0;
    }

    private static byte[] shorts(int... values) {
        return values(2, values);
    }

    /**
     * Each value in size bytes, lowest first, as ConversionUtil.joinToInt reads them back.
     */
    private static byte[] values(int size, int... values) {
        // With size 2 and values 3 and 5, the result is 4 bytes, 03 00 05 00; each value is copied
        // to offset size times its position.
        byte[] result = new byte[size * values.length];
        byte[] value = new byte[size];
        for (int i = 0; i < values.length; i++) {
            ConversionUtil.joinToBytes(value, values[i]);
            System.arraycopy(value, 0, result, size * i, size);
        }
        return result;
    }
}
