// Stand-in for the host library (beldetia): the members that the SKC module calls.
package beldetia.struc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * An R-group (Markush) structure: its root structure, the members of each R-group and each
 * R-group's logic.
 */
public class RgMolecule extends Molecule {
    /** The occurrence (such as ">0"), "rest H" and if-then R-group of one R-group. */
    public static class RLogic {
        public String occurrence;
        public boolean restH;
        public int ifThen;

        public String toString() {
            return "occurrence " + occurrence + (restH ? ", rest H" : "") + (ifThen != 0 ? ", if then R" + ifThen : "");
        }
    }

    private Molecule root = new Molecule();
    public final Map<Integer, List<Molecule>> rgroups = new TreeMap<Integer, List<Molecule>>();
    public final Map<Integer, RLogic> logic = new TreeMap<Integer, RLogic>();

    public Molecule getRoot() {
        return root;
    }

    public void setRoot(Molecule root) {
        this.root = root;
    }

    public void addMember(int rgroup, Molecule member) {
        rgroups.computeIfAbsent(rgroup, k -> new ArrayList<Molecule>()).add(member);
    }

    public List<Molecule> components() {
        List<Molecule> all = new ArrayList<Molecule>(root.components());
        rgroups.values().forEach(all::addAll);
        return all;
    }

    public String toString() {
        StringBuilder s = new StringBuilder("R-group structure \"" + getName() + "\", root: " + root);
        for (Map.Entry<Integer, List<Molecule>> e : rgroups.entrySet()) {
            s.append("R").append(e.getKey()).append(": ").append(e.getValue().size()).append(" members")
                    .append(logic.containsKey(e.getKey()) ? ", " + logic.get(e.getKey()) : "").append('\n');
            for (Molecule m : e.getValue()) {
                s.append("R").append(e.getKey()).append(" member ").append(m);
            }
        }
        return s.toString();
    }
}
