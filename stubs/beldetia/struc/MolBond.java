// Stand-in for the host library (beldetia): the members that the SKC module calls.
package beldetia.struc;

import java.awt.Color;

/**
 * A bond. A bond to a contracted group atom also names the atom inside the group that it
 * attaches to (inner1 for atom1, inner2 for atom2).
 */
public class MolBond implements Cloneable {
    public MolAtom atom1, atom2;
    public MolAtom inner1, inner2;
    public BondType type = BondType.SINGLE;
    public StereoType stereo;
    public BondPropertyType.Topology topology;
    public BondPropertyType.ReactingCenter reactingCenter;
    public BondPropertyType.DoubleBondStereo doubleBondStereo;
    public boolean stereoSearch;
    /** How the bond is drawn: PLAIN, BOLD or HASHED. */
    public String displayMode;
    public double thickness;
    public Color color;

    public MolBond(MolAtom atom1, MolAtom atom2) {
        this.atom1 = atom1;
        this.atom2 = atom2;
    }

    public double length() {
        return Math.hypot(atom1.x - atom2.x, atom1.y - atom2.y);
    }

    public MolBond cloneBond() {
        try {
            return (MolBond) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public String toString() {
        return type + (stereo != null ? " " + stereo : "") + (topology != null ? " " + topology : "")
                + (reactingCenter != null ? " " + reactingCenter : "") + (doubleBondStereo != null ? " " + doubleBondStereo : "")
                + (displayMode != null && !"PLAIN".equals(displayMode) ? " " + displayMode : "");
    }
}
