// Stand-in for the host library (beldetia): the members that the SKC module calls.
package beldetia.struc;

import java.util.ArrayList;
import java.util.List;

/**
 * Atoms and the bonds between them.
 */
public class MoleculeGraph {
    protected final List<MolAtom> atoms = new ArrayList<MolAtom>();
    protected final List<MolBond> bonds = new ArrayList<MolBond>();

    public int getAtomCount() {
        return atoms.size();
    }

    public MolAtom getAtom(int i) {
        return atoms.get(i);
    }

    public int getBondCount() {
        return bonds.size();
    }

    public MolBond getBond(int i) {
        return bonds.get(i);
    }

    public void add(MolAtom atom) {
        atoms.add(atom);
    }

    public void add(MolBond bond) {
        bonds.add(bond);
    }

    public int indexOf(MolAtom atom) {
        return atoms.indexOf(atom);
    }
}
