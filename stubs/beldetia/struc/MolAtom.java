// Stand-in for the host library (beldetia): the members that the SKC module calls.
package beldetia.struc;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

/**
 * An atom: an element, or a query, pseudo, R-group, list or contracted group atom (atno 0, with its
 * symbol). Fields left at 0 or null are unset.
 */
public class MolAtom implements Cloneable {
    public int atno;
    public String symbol;
    public double x, y, z;
    public int charge;
    /** The mass number, 0 for the natural abundance. */
    public int massno;
    /** 1 singlet, 2 doublet, 3 triplet. */
    public int radical;
    public String alias;
    public int[] list;
    public boolean notList;
    public int valence;
    public int ringBondCount;
    public int substituentCount;
    public int atomMap;
    /** The R-group number of an R atom. */
    public int rgroup;
    public int reactionStereo;
    /** The attachment point count of an atom in an abbreviation's own structure. */
    public int attachmentPoint;
    /** The repeat count of a link node atom. */
    public int linkNode;
    /** The enhanced stereo group, such as "abs", "or1" or "and2". */
    public String stereoGroup;
    /** R-group attachment points of an R-group member atom, bit n - 1 for order n. */
    public int rgroupAttachment;
    /** The ligands of an R atom in their order. */
    public List<MolAtom> ligandOrder = new ArrayList<MolAtom>();
    public int implicitH;
    public Color color;
    public Font font;
    /** The own structure of a contracted group atom, with its names as drawn on either side. */
    public Molecule group;
    public String leftName, rightName;

    public MolAtom(int atno, String symbol) {
        this.atno = atno;
        this.symbol = symbol;
    }

    public void setXYZ(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public MolAtom cloneAtom() {
        try {
            return (MolAtom) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public String toString() {
        StringBuilder s = new StringBuilder(symbol).append(String.format(java.util.Locale.ROOT, " (%.3f, %.3f)", x, y));
        if (charge != 0) {
            s.append(" charge ").append(charge > 0 ? "+" : "").append(charge);
        }
        append(s, " mass ", massno);
        append(s, " radical ", radical);
        append(s, " map ", atomMap);
        append(s, " H", implicitH);
        append(s, " valence ", valence);
        append(s, " rb ", ringBondCount);
        append(s, " s ", substituentCount);
        append(s, " reaction stereo ", reactionStereo);
        append(s, " attachment ", attachmentPoint);
        append(s, " link node ", linkNode);
        append(s, " R-group attachment ", rgroupAttachment);
        if (list != null) {
            s.append(notList ? " NOT list " : " list ").append(java.util.Arrays.toString(list));
        }
        if (alias != null) {
            s.append(" alias ").append(alias);
        }
        if (stereoGroup != null) {
            s.append(" stereo ").append(stereoGroup);
        }
        if (!ligandOrder.isEmpty()) {
            s.append(" ligands ").append(ligandOrder.stream().map(a -> a.symbol).toList());
        }
        if (group != null) {
            s.append(" group ").append(leftName).append('/').append(rightName).append(" of ")
                    .append(group.getAtomCount()).append(" atoms");
        }
        return s.toString();
    }

    private static void append(StringBuilder s, String name, int value) {
        if (value != 0) {
            s.append(name).append(value);
        }
    }
}
