package beldetia.marvin.io.formats.skc.skcexport;

import beldetia.marvin.io.formats.skc.skcimport.Constants.HelperConstants;
import beldetia.struc.BondPropertyType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.StereoType;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Writes a molecule as an SKC file: the header (version, object count), then one molecule object
 * whose segment holds an atom object per atom and a bond object per bond. A record is a code
 * byte, a 2-byte size that counts itself and the data, little-endian, as SkcParser reads it.
 */
public class SkcExportHelper {
    private transient ByteArrayOutputStream out;

    /**
     * @return the whole file
     */
    public ByteArrayOutputStream write(Molecule mol) {
        out = new ByteArrayOutputStream();
        MoleculeGraph graph = mol.getGraphUnion();
        record(1, new byte[]{4});
        record(2, shorts(1));
        record(3, new byte[]{12});
        record(19, new byte[0]);
        record(2, shorts(graph.getAtomCount() + graph.getBondCount()));
        for (int i = 0; i < graph.getAtomCount(); i++) {
            writeAtom(graph.getAtom(i));
        }
        for (int i = 0; i < graph.getBondCount(); i++) {
            MolBond bond = graph.getBond(i);
            record(3, new byte[]{32});
            record(39, shorts(graph.indexOf(bond.atom1), graph.indexOf(bond.atom2)));
            record(40, new byte[]{(byte) bond.type.ordinal()});
            int stereo = bond.stereo == StereoType.UP ? 1 : bond.stereo == StereoType.DOWN ? 6
                    : bond.stereo == StereoType.WIGGLY ? 4 : bond.doubleBondStereo == BondPropertyType.DoubleBondStereo.CISORTRANS ? 3 : 0;
            if (stereo != 0) {
                record(41, new byte[]{(byte) stereo});
            }
        }
        record(20, new byte[0]);
        return out;
    }

    private void writeAtom(MolAtom atom) {
        record(3, new byte[]{33});
        // the inverse of SkcParserUtil.scale
        record(22, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                .putFloat((float) (atom.x * HelperConstants.BONDLENGTH_SCALE_FACTOR + HelperConstants.X_OFFSET))
                .putFloat((float) (HelperConstants.Y_OFFSET - atom.y * HelperConstants.BONDLENGTH_SCALE_FACTOR)).array());
        record(23, shorts(atom.atno));
        byte[] symbol = atom.symbol.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        text.write(symbol.length);
        text.writeBytes(symbol);
        record(232, text.toByteArray());
        if (atom.charge != 0) {
            record(27, new byte[]{(byte) (atom.charge + 16)});
        }
        if (atom.massno != 0 && atom.atno > 0) {
            record(29, new byte[]{(byte) (atom.massno - PeriodicSystem.getMass(atom.atno) + 19)});
        }
        if (atom.radical != 0) {
            record(28, new byte[]{(byte) atom.radical});
        }
        if (atom.atomMap != 0) {
            record(96, shorts(atom.atomMap));
        }
    }

    private void record(int code, byte[] data) {
        out.write(code);
        out.write((data.length + 2) & 0xFF);
        out.write((data.length + 2) >> 8);
        out.writeBytes(data);
    }

    private static byte[] shorts(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(2 * values.length).order(ByteOrder.LITTLE_ENDIAN);
        for (int value : values) {
            buffer.putShort((short) value);
        }
        return buffer.array();
    }
}
