// Stand-in for the host library (beldetia): the members that the SKC module calls.
package beldetia.struc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A molecule: atoms, bonds and S-groups. A reaction or an R-group structure is a Molecule made of
 * other molecules (see components), and what covers a structure as a whole (bond count, bond
 * length, clone, transform) covers all of them.
 */
public class Molecule extends MoleculeGraph {
    public final List<Sgroup> sgroups = new ArrayList<Sgroup>();
    /** The attachment atoms of an abbreviation group's own structure, in order. */
    public final List<MolAtom> attachAtoms = new ArrayList<MolAtom>();
    private String name = "";
    private int dim = 2;
    private String inputFormat;
    private MDocument document;

    /** The molecules that make up this structure: this one alone for a plain molecule. */
    public List<Molecule> components() {
        return List.of(this);
    }

    /** The atoms and bonds of all components together. */
    public MoleculeGraph getGraphUnion() {
        MoleculeGraph union = new MoleculeGraph();
        for (Molecule m : components()) {
            union.atoms.addAll(m.atoms);
            union.bonds.addAll(m.bonds);
        }
        return union;
    }

    public int getBondCount() {
        return getGraphUnion().bonds.size();
    }

    /** The mean length of the bonds, 0 without bonds. */
    public double bondlength() {
        MoleculeGraph union = getGraphUnion();
        double sum = 0;
        for (MolBond b : union.bonds) {
            sum += b.length();
        }
        return union.bonds.isEmpty() ? 0 : sum / union.bonds.size();
    }

    /** A plain molecule with copies of the atoms and bonds of the graph union. */
    public Molecule cloneMolecule() {
        Molecule clone = new Molecule();
        Map<MolAtom, MolAtom> copies = new HashMap<MolAtom, MolAtom>();
        MoleculeGraph union = getGraphUnion();
        for (MolAtom a : union.atoms) {
            copies.put(a, a.cloneAtom());
            clone.add(copies.get(a));
        }
        for (MolBond b : union.bonds) {
            MolBond copy = b.cloneBond();
            copy.atom1 = copies.get(b.atom1);
            copy.atom2 = copies.get(b.atom2);
            clone.add(copy);
        }
        clone.dim = dim;
        return clone;
    }

    /**
     * Expands each contracted group atom into its own structure, its bonds then ending at the
     * group's attachment atoms, and drops the S-groups.
     */
    public void ungroupSgroups() {
        for (MolAtom g : new ArrayList<MolAtom>(atoms)) {
            if (g.group == null) {
                continue;
            }
            atoms.remove(g);
            for (MolBond b : bonds) {
                if (b.atom1 == g) {
                    b.atom1 = b.inner1;
                }
                if (b.atom2 == g) {
                    b.atom2 = b.inner2;
                }
            }
            atoms.addAll(g.group.atoms);
            bonds.addAll(g.group.bonds);
        }
        sgroups.clear();
    }

    /**
     * Sets each element atom's implicit hydrogen count: the lowest usual valence of the element,
     * shifted by its charge, that its bond orders and radical fit in, less those. Query, pseudo and
     * group atoms get none.
     */
    public void valenceCheck() {
        MoleculeGraph union = getGraphUnion();
        for (MolAtom a : union.atoms) {
            double orders = 0;
            for (MolBond b : union.bonds) {
                if (b.atom1 == a || b.atom2 == a) {
                    orders += b.type == BondType.COORDINATE ? 0 : b.type == BondType.DOUBLE ? 2
                            : b.type == BondType.TRIPLE ? 3 : b.type == BondType.AROMATIC ? 1.5 : 1;
                }
            }
            int used = (int) Math.floor(orders) + (a.radical == 2 ? 1 : a.radical != 0 ? 2 : 0);
            a.implicitH = 0;
            for (int valence : PeriodicSystem.getValences(a.atno)) {
                int v = PeriodicSystem.chargedValence(a.atno, valence, a.charge);
                if (v >= used) {
                    a.implicitH = v - used;
                    break;
                }
            }
        }
    }

    /** Moves the atoms, those of contracted groups too, and the S-groups' brackets and positions. */
    public void transform(CTransform3D t) {
        for (Molecule m : components()) {
            for (MolAtom a : m.atoms) {
                DPoint3 p = new DPoint3(a.x, a.y, a.z);
                t.transform(p);
                a.setXYZ(p.x, p.y, p.z);
                if (a.group != null) {
                    a.group.transform(t);
                }
            }
            for (Sgroup sg : m.sgroups) {
                if (sg.bracket != null) {
                    sg.bracket.transform(t);
                }
                if (sg.position != null) {
                    t.transform(sg.position);
                }
            }
        }
    }

    public int getDim() {
        return dim;
    }

    public void setDim(int dim) {
        this.dim = dim;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getInputFormat() {
        return inputFormat;
    }

    public void setInputFormat(String inputFormat) {
        this.inputFormat = inputFormat;
    }

    public MDocument getDocument() {
        return document;
    }

    void setDocument(MDocument document) {
        this.document = document;
    }

    public String toString() {
        StringBuilder s = new StringBuilder("Molecule \"" + name + "\": " + atoms.size() + " atoms, " + bonds.size() + " bonds\n");
        for (int i = 0; i < atoms.size(); i++) {
            s.append("  atom ").append(i + 1).append(": ").append(atoms.get(i)).append('\n');
        }
        for (MolBond b : bonds) {
            s.append("  bond ").append(atoms.indexOf(b.atom1) + 1).append('-').append(atoms.indexOf(b.atom2) + 1)
                    .append(": ").append(b).append('\n');
        }
        for (Sgroup sg : sgroups) {
            s.append("  sgroup ").append(sg).append('\n');
        }
        return s.toString();
    }
}
