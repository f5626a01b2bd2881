// Stand-in for the host library (beldetia): the members that the SKC module calls.
package beldetia.struc;

import java.util.ArrayList;
import java.util.List;

/**
 * An S-group: its atoms and, by type, its label, connectivity, repeat count, brackets, the central
 * atom of a multicenter, or the field of a data S-group.
 */
public class Sgroup {
    public final SgroupType type;
    public final List<MolAtom> atoms = new ArrayList<MolAtom>();
    public String label;
    /** HEAD_TO_TAIL, HEAD_TO_HEAD or UNKNOWN. */
    public String connectivity;
    public int repeatCount;
    public boolean flipped;
    public MolAtom centralAtom;
    public MGraphicalObject bracket;
    public String fieldName, value, unit;
    /** ATOM, SINGLEBOND, DOUBLEBOND, BOND or GROUP. */
    public String context;
    public DPoint3 position;
    /** The S-group a data S-group belongs to. */
    public Sgroup parent;

    public Sgroup(SgroupType type) {
        this.type = type;
    }

    public String toString() {
        StringBuilder s = new StringBuilder(type.toString()).append(' ').append(atoms.size()).append(" atoms");
        if (type == SgroupType.DATA) {
            s.append(' ').append(fieldName).append('=').append(value).append(unit != null ? " " + unit : "")
                    .append(" context ").append(context).append(" at ").append(position)
                    .append(parent != null ? " in " + parent.type : "");
        }
        if (label != null) {
            s.append(" label ").append(label);
        }
        if (connectivity != null) {
            s.append(' ').append(connectivity);
        }
        if (repeatCount != 0) {
            s.append(" repeat ").append(repeatCount);
        }
        if (flipped) {
            s.append(" flipped");
        }
        if (centralAtom != null) {
            s.append(" central ").append(centralAtom);
        }
        if (bracket != null) {
            s.append(" brackets ").append(bracket);
        }
        return s.toString();
    }
}
